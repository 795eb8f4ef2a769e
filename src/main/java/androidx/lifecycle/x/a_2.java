package androidx.lifecycle.x;

/**
 * Holds the view tag resource id for the view model store owner of a view tree.
 */
public final class a_2 {
    /**
     * The value must match the id generated for the resource table.
     */
    public static final int view_tree_view_model_store_owner = 2131296697;
}
