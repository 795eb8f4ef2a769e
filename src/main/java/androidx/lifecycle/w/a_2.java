package androidx.lifecycle.w;

/**
 * Holds the view tag resource id for the lifecycle owner of a view tree.
 */
public final class a_2 {
    /**
     * The value must match the id generated for the resource table.
     */
    public static final int view_tree_lifecycle_owner = 2131296695;
}
