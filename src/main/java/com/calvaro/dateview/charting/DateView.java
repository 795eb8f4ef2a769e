/*
 * Lets the user enter a time as four digit slots, shown as H H : M M on a button above a keypad.
 * The slots live in digits, where Integer.MIN_VALUE means empty and digitIndex points at the next
 * slot to fill. Each edit rebuilds the button text, and while the view is expanded a Handler
 * blinks the slot at digitIndex. Tapping the button animates the height between collapsed (button
 * only) and expanded (button plus keypad); onMeasure and both animations share currentHeight, the
 * two target heights and the animating flag. OK, pressed by hand or fired after the fourth digit,
 * collapses the view, turns the slots into hour and minute, and calls OnTimeChangeListener.
 */
package com.calvaro.dateview.charting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.alarm.widget.LayoutIds;
import app.alarm.widget.StyleableIds;
import app.alarm.widget.ViewIds;

/**
 * 日期视图
 */
public class DateView extends ViewGroup {

    //点击监听
    public interface OnTimeChangeListener {
        void onTimeCleared();

        void onTimeSet(int hour, int minute);
    }

    /**
     * Stays null until setOnChangeListener is called, and every callback site checks for null.
     */
    private OnTimeChangeListener listener = null;
    /**
     * While true, onMeasure leaves currentHeight to the running animation instead of snapping it
     * to the target height.
     */
    private boolean animating = false;
    private RelativeLayout digitsLayout;
    private Button timeButton;
    /**
     * Holds the time button's top margin, which onMeasure counts twice in both the collapsed and
     * the expanded height.
     */
    private int timeMargin;

    private Button okButton;
    private Button backspaceButton;
    private Button clearButton;

    /**
     * Holds the height that onMeasure reports. The animations step it between collapsedHeight and
     * expandedHeight.
     */
    private int currentHeight;
    private int collapsedHeight;
    private int expandedHeight;

    private boolean expanded = true;

    /**
     * Integer.MIN_VALUE means no hour (or minute) is set.
     */
    private int hour = Integer.MIN_VALUE;
    private int minute = Integer.MIN_VALUE;

    /**
     * Non-null only while a blink is scheduled; stopCursorBlink sets it back to null.
     */
    private Handler handler = null;

    //光标控制
    private Runnable cursorBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("west_mCursorRunnable",Integer.toString(hashCode()));
            // Each tick flips cursorVisible and reposts itself 700 ms later, so it keeps running
            // until stopCursorBlink removes it. The text is redrawn only while the last slot is
            // still empty.
            cursorVisible = !cursorVisible;
            if (digits[3] < 0) {
                updateTimeText();
            }
            handler.postDelayed(this, 700);
        }
    };


    //光标是否可见
    private boolean cursorVisible = false;

    //数值
    private int digitIndex = 0;
    /**
     * The slots are hour tens, hour ones, minute tens and minute ones. digitIndex runs from 0 to
     * 4, where 4 means all four are filled.
     */
    private int [] digits = { Integer.MIN_VALUE, Integer.MIN_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE };

    //无效时间文本
    private String emptyDigitText = "_";
    //光标时间文本
    private String cursorDigitText = " ";

    /**
     * For example, digits 0, 9 and 3 with the last slot empty render as 0 9 : 3 _.
     */
    private static String TIME_FORMAT = "%s %s : %s %s";

    private View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (digitIndex < digits.length) {
                // Each keypad button carries its digit as its tag, so the tag must parse as an
                // int.
                int digitValue = Integer.parseInt(v.getTag().toString());

                if (digitIndex == 0 && digitValue > 2) {
                    //首位大于2时小时十位补0
                    digits[0] = 0;
                    // Pressing 7 first therefore gives 0 7 : _ _, and the next key goes to the
                    // minute tens slot.
                    digitIndex = 1;
                }
                digits[digitIndex] = digitValue;
                // Empty slots count as 0, so a partial entry is checked as if zero-padded. After 2
                // then 4 the hour is 24, so the 4 is rejected; a 7 in the minute tens slot gives
                // 70 and is rejected too.
                int hourValue = (digits[0] > 0 ? digits[0] : 0) * 10 + (digits[1] > 0 ? digits[1] : 0);
                int minValue = (digits[2] > 0 ? digits[2] : 0) * 10 + (digits[3] > 0 ? digits[3] : 0);
                if (hourValue < 24 && minValue < 60) {
                    updateTimeText();
                    digitIndex++;
                    if (digitIndex > digits.length) {
                        digitIndex = digits.length;
                    }
                } else {
                    // A rejected key leaves digitIndex unchanged, so the same slot waits for
                    // another digit.
                    digits[digitIndex] = Integer.MIN_VALUE;
                }

                // check to see if we are done
                if (digitIndex == digits.length && digits[3] != Integer.MIN_VALUE) {
                    // The fourth valid digit triggers OK, which collapses the view and reports the
                    // time to the listener.
                    okButton.performClick();
                }
            }
        }
    };

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Each attribute falls back to the field's current value, so hour and minute stay
        // Integer.MIN_VALUE when the XML omits them.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.DateView, defStyle, 0);
        expanded = a.getBoolean(StyleableIds.DateView_isExpand,expanded);
        hour = a.getInteger(StyleableIds.DateView_hour,hour);
        minute = a.getInteger(StyleableIds.DateView_minute,minute);
        a.recycle();

        digitsFromTime();

        initViews(getContext());
    }

    private void digitsFromTime(){
        // Hour 7 with minute 5 gives slots 0 7 0 5 and digitIndex 4. Hour 7 with no minute gives 0
        // 7 _ _ and digitIndex 2. digitIndex becomes 4 whenever the minute is set, even when the
        // hour is not.
        if(hour>= 0){
            digits[0] = hour /10;
            digits[1] = hour %10;
            digitIndex = 2;
        }else{
            digits[0] = Integer.MIN_VALUE;
            digits[1] = Integer.MIN_VALUE;
            digitIndex = 0;
        }
        if(minute >=0){
            digits[2] = minute /10;
            digits[3] = minute %10;
            digitIndex = digits.length;
        }else{
            digits[2] = Integer.MIN_VALUE;
            digits[3] = Integer.MIN_VALUE;
        }
    }

    private void initViews(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(LayoutIds.date_view,null);
        timeButton = v.findViewById(ViewIds.btn_time);
        digitsLayout = v.findViewById(ViewIds.rl_digits);
        // btn10, btn11 and btn12 are wired as OK, backspace and clear, and btn0 to btn9 all share
        // digitClickListener.
        okButton = digitsLayout.findViewById(ViewIds.btn10);
        backspaceButton = digitsLayout.findViewById(ViewIds.btn11);
        clearButton = digitsLayout.findViewById(ViewIds.btn12);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAnimationExpand(false);
                // Recomputes hour and minute from the slots before the listener runs, so onTimeSet
                // receives the digits as they now stand.
                updateTimeFromDigits();
                if(listener != null){
                    // A set time is reported only once all four digits exist.
                    if(isTimeComplete()){
                        listener.onTimeSet(hour,minute);
                    }else{
                        listener.onTimeCleared();
                    }
                }
            }
        });

        backspaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At digitIndex 0 nothing is erased, but onTimeCleared still fires below.
                if (digitIndex > 0) {
                    digitIndex--;
                    digits[digitIndex] = Integer.MIN_VALUE;
                    updateTimeText();
                }
                if(listener!=null)
                    listener.onTimeCleared();
            }
        });


        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < digits.length; i++) {
                    digits[i] = Integer.MIN_VALUE;
                }
                // Clearing also resets hour and minute, so getHour and getMinute return
                // Integer.MIN_VALUE until OK or setTime sets them again.
                hour = Integer.MIN_VALUE;
                minute = Integer.MIN_VALUE;
                digitIndex = 0;
                updateTimeText();
                if(listener!=null)
                    listener.onTimeCleared();
            }
        });

        timeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setAnimationExpand(!expanded);
            }
        });

        //字体样式
        timeButton.setTypeface(Typeface.MONOSPACE);

        //时间按钮的上边距
        RelativeLayout.LayoutParams timeButtonLayoutParams = (RelativeLayout.LayoutParams) timeButton.getLayoutParams();
        // Read from the inflated layout params, which the cast above requires to be
        // RelativeLayout.LayoutParams.
        timeMargin = timeButtonLayoutParams.topMargin;

        //数字点击
        digitsLayout.findViewById(ViewIds.btn0).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn1).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn2).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn3).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn4).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn5).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn6).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn7).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn8).setOnClickListener(digitClickListener);
        digitsLayout.findViewById(ViewIds.btn9).setOnClickListener(digitClickListener);

        //添加子布局
        addView(v);
        updateTimeText();
    }

    private void stopCursorBlink() {
        if (handler != null) {
            handler.removeCallbacks(cursorBlinkRunnable);
            handler = null;
        }
    }

    private void startCursorBlink() {
        // A blink already running is stopped first, so only one runnable is ever posted.
        stopCursorBlink();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The first toggle comes after 700 ms.
        handler = new Handler();
        handler.postDelayed(cursorBlinkRunnable, 700);
    }

    /**
     * Filled slots show their digit and empty slots take their text from getDigitText, so only the
     * slot at digitIndex can blink.
     */
    private void updateTimeText() {
        // update time text
        timeButton.setText(String.format(TIME_FORMAT,
                (digits[0] >= 0 ? Integer.toString(digits[0]) : getDigitText(0)),
                (digits[1] >= 0 ? Integer.toString(digits[1]) : getDigitText(1)),
                (digits[2] >= 0 ? Integer.toString(digits[2]) : getDigitText(2)),
                (digits[3] >= 0 ? Integer.toString(digits[3]) : getDigitText(3))
        ));
    }

    private void updateTimeFromDigits(){
        // Assumes every slot is filled. For example, slots 0 7 3 0 give hour 7 and minute 30.
        hour = digits[0] * 10 + digits[1];
        minute = digits[2] * 10 + digits[3];
    }

    private void setAnimationExpand(boolean expand){
        invalidate();
        // Set before the animation starts, so any measure pass in the meantime keeps currentHeight
        // instead of jumping to the new target.
        animating = true;
        if(expand)
            startCursorBlink();
        else
            stopCursorBlink();
        // Starting with cursorVisible true makes the slot at digitIndex show _ first.
        cursorVisible = true;
        expanded = expand;
        timeButton.setText(String.format(TIME_FORMAT,
                (digits[0] >= 0 ? Integer.toString(digits[0]) : getDigitText(0)),
                (digits[1] >= 0 ? Integer.toString(digits[1]) : getDigitText(1)),
                (digits[2] >= 0 ? Integer.toString(digits[2]) : getDigitText(2)),
                (digits[3] >= 0 ? Integer.toString(digits[3]) : getDigitText(3))
        ));

        if(expand){
            expandView(this);
        }else{
            collapseView(this);
        }
    }

    private String getDigitText(int digitIndex) {
        // When cursorVisible is false, the slot at digitIndex shows a space; otherwise it shows _.
        // As the blink flips the flag, that slot alternates between the two, while other empty
        // slots always show _.
        if (cursorVisible == false && digitIndex == this.digitIndex) {
            return cursorDigitText;
        }
        else {
            return emptyDigitText;
        }
    }

    public boolean isTimeComplete() {
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A negative hour or minute empties that half of the slots. The listener is not called.
     */
    public void setTime(int hour,int minute){
        this.hour = hour;
        this.minute = minute;
        digitsFromTime();
        updateTimeText();
    }

    public int getHour(){
        return hour;
    }

    public int getMinute(){
        return minute;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i("west_onAttachedTo","onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCursorBlink();// 解绑光标的无限刷新
        Log.i("west_onDetachedFrom","onDetachedFromWindow");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is placed at the origin and sized to this view's width and height.
        final int childLefts = 0;
        final int childTops = 0;
        int childRights;
        int childBottoms;
        for(int i=0;i<getChildCount();i++) {
            View child = getChildAt(i);
            // r - l and b - t give this view's own size, and the child's coordinates are relative
            // to this view.
            childRights = r - l;
            childBottoms = b - t;
            Log.i("west_onLayout",String.format("l=%d - t=%d - r=%d - b=%d",l,t,r,b));
            child.layout(childLefts, childTops, childRights, childBottoms);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight;
        for(int i=0;i<getChildCount();i++) {
            View child = getChildAt(i);
            // Measured once unconstrained first, so the heights below come from the child's sizes.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Only the height for the current state is refreshed; the other keeps whatever an
            // earlier pass in that state stored, and the animations read both. With a 100 px
            // button, 10 px margin and 400 px keypad, the expanded height is 100 + 20 + 400 = 520
            // and the collapsed height is 120.
            if(expanded){
                measuredHeight = timeButton.getMeasuredHeight() + (timeMargin * 2) + digitsLayout.getMeasuredHeight();
                expandedHeight = measuredHeight;
                if(!animating)
                    currentHeight = expandedHeight;
            }else {
                measuredHeight = timeButton.getMeasuredHeight() + (timeMargin * 2);
                collapsedHeight = measuredHeight;
                if(!animating)
                    currentHeight = collapsedHeight;
            }

            // Remeasures the child at exactly currentHeight, which during an animation is the
            // animated value rather than either target.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(parentWidth, currentHeight);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // Restore the current time
            digits[0] = bundle.getInt("DIGIT1", digits[0]);
            digits[1] = bundle.getInt("DIGIT2", digits[1]);
            digits[2] = bundle.getInt("DIGIT3", digits[2]);
            digits[3] = bundle.getInt("DIGIT4", digits[3]);

            // Each half is rebuilt only when both of its slots were saved filled; otherwise it is
            // reset to Integer.MIN_VALUE.
            if (digits[0] != Integer.MIN_VALUE && digits[1] != Integer.MIN_VALUE) {
                hour = digits[0] * 10 + digits[1];
            }
            else {
                hour = Integer.MIN_VALUE;
            }

            if (digits[2] != Integer.MIN_VALUE && digits[3] != Integer.MIN_VALUE) {
                minute = digits[2] * 10 + digits[3];
            }
            else {
                minute = Integer.MIN_VALUE;
            }

            // Restore the current digit index being entered
            digitIndex = bundle.getInt("DIGIT_INDEX", digitIndex);

            // restore the last expanded state
            expanded = bundle.getBoolean("EXPANDED_STATE", expanded);

            // Only the text is refreshed here; the cursor blink is not restarted.
            updateTimeText();
            // The superclass must get back the state it saved, nested under instanceState, not
            // this Bundle.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();

        // Save the current time
        bundle.putParcelable("instanceState", superState);
        bundle.putInt("DIGIT1", digits[0]);
        bundle.putInt("DIGIT2", digits[1]);
        bundle.putInt("DIGIT3", digits[2]);
        bundle.putInt("DIGIT4", digits[3]);

        // Save the current digit index being entered
        bundle.putInt("DIGIT_INDEX", digitIndex);

        // save the last expanded state
        bundle.putBoolean("EXPANDED_STATE", expanded);

        return bundle;
    }

    public void setExpand(boolean expand){
        // Switches state without animating. Setting animating to false lets the next onMeasure
        // snap currentHeight to the target, and because only invalidate is called, the height
        // changes on the next layout pass.
        animating = false;
        if(expand)
            startCursorBlink();
        else
            stopCursorBlink();
        cursorVisible = true;
        expanded = expand;
        updateTimeText();
        invalidate();
    }

    public void setOnChangeListener(OnTimeChangeListener listener){
        this.listener = listener;
    }

    public void collapseView(final View target){
        // Each frame moves currentHeight from expandedHeight down toward collapsedHeight over 300
        // ms. With 520 and 120 px, interpolatedTime 0.25 gives 120 + 400 × 0.75 = 420.
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // animating stays true until the last frame, where the height lands exactly on
                // collapsedHeight.
                animating = (interpolatedTime != 1.0f);
                if (interpolatedTime == 1.0f) {
                    currentHeight = collapsedHeight;
                }
                else {
                    int diff = expandedHeight - collapsedHeight;
                    currentHeight = collapsedHeight + (int) ((float)diff * (1.0f - interpolatedTime));
                }

                target.getLayoutParams().height = currentHeight;
                target.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(300);
        target.startAnimation(anim);
    }

    public void expandView(final View target){
        final ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        // setAnimationExpand sets expanded before calling this, so this measure pass refreshes
        // expandedHeight from the children's natural sizes while animating keeps currentHeight
        // unchanged.
        target.measure(MeasureSpec.makeMeasureSpec(target.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layoutParams.height = collapsedHeight;
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                animating = (interpolatedTime != 1.0f);
                if (interpolatedTime == 1.0f) {
                    currentHeight = expandedHeight;
                }
                else {
                    // With 120 and 520 px, interpolatedTime 0.5 gives 120 + 400 × 0.5 = 320.
                    currentHeight = collapsedHeight + (int)((float)(expandedHeight - collapsedHeight) * interpolatedTime);
                }

                target.getLayoutParams().height = currentHeight;
                target.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(300);
        target.startAnimation(anim);
    }
}
