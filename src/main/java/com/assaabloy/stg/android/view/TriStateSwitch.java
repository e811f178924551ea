package com.assaabloy.stg.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A switch that has three states; off, on and unknown.
 */
public class TriStateSwitch extends View {

    /**
     * The possible states of this switch, off, on and unknown.
     */
    public enum State {
        OFF(0),
        ON(1),
        UNKNOWN(2);

        /**
         * Tint arrays are sized by this and indexed by ordinal(), while XML attributes use
         * intValue. The two agree only while the constants keep this order.
         */
        static final int NUM_STATES = State.values().length;

        // Default state is OFF
        static final State DEFAULT = State.OFF;

        final int intValue;

        State(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Any unrecognized value, such as a bad XML attribute, falls back to OFF.
         */
        static State fromIntValue(int intValue) {
            for (State s : State.values()) {
                if (intValue == s.intValue) {
                    return s;
                }
            }
            // Default to DEFAULT if we can't recognize
            return DEFAULT;
        }
    }

    /**
     * A callback that will be invoked when the state of this switch has been changed.
     */
    public interface OnStateChangeListener {
        /**
         * Called when the state of the switch has been changed.
         *
         * @param view The switch.
         * @param oldState The previous state.
         * @param newState The new state.
         */
        void onStateChanged(TriStateSwitch view, State oldState, State newState);
    }

    private static final long ANIMATION_DURATION_MILLIS = 200;

    private final int[] thumbTints = new int[State.NUM_STATES];
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] trackTints = new int[State.NUM_STATES];
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final GestureDetector gestureDetector;

    private OnStateChangeListener onStateChangeListener;
    private State state = State.OFF;

    private int left;
    private int top;
    private int right;
    private int bottom;
    private float centerX;
    private float centerY;
    private float trackCenterXMin;
    private float trackCenterXMax;
    private float trackRadius;
    private float thumbRadius;
    private float thumbCenterX;
    private float thumbCenterXMin;
    private float thumbCenterXMax;

    private ValueAnimator animator;

    public TriStateSwitch(Context context) {
        this(context, null);
    }

    public TriStateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TriStateSwitch, 0, 0);
        try {
            setEnabled(typedArray.getBoolean(R.styleable.TriStateSwitch_enabled, true));
            // The all-state tints come first so the per-state attributes below override them.
            setThumbTint(typedArray.getColor(R.styleable.TriStateSwitch_thumbTint, getColor(android.R.color.white)));
            setTrackTint(typedArray.getColor(R.styleable.TriStateSwitch_trackTint, getColor(R.color.assa_abloy_black_10)));
            // Set before the per-state tints, so a per-state tint for the initial state reaches
            // the paint at once. No size is known yet, so onSizeChanged places the thumb again.
            setState(State.fromIntValue(typedArray.getInt(R.styleable.TriStateSwitch_state, State.DEFAULT.intValue)), false);
            setThumbStateTintIfAvailable(typedArray, R.styleable.TriStateSwitch_thumbOffTint, State.OFF);
            setThumbStateTintIfAvailable(typedArray, R.styleable.TriStateSwitch_thumbOnTint, State.ON);
            setThumbStateTintIfAvailable(typedArray, R.styleable.TriStateSwitch_thumbUnknownTint, State.UNKNOWN);
            setTrackStateTintIfAvailable(typedArray, R.styleable.TriStateSwitch_trackOffTint, State.OFF);
            setTrackStateTintIfAvailable(typedArray, R.styleable.TriStateSwitch_trackOnTint, State.ON);
            setTrackStateTintIfAvailable(typedArray, R.styleable.TriStateSwitch_trackUnknownTint, State.UNKNOWN);
        } finally {
            typedArray.recycle();
        }
        // Software layer so that the shadow layer of the thumb paint is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running snap so a drag starts from where the thumb is drawn.
                cancelAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so subtracting it makes the
                // thumb follow the finger. The value may leave the thumb range; onDraw clamps it.
                thumbCenterX -= distanceX;
                invalidateExclSpacing();
                return true;
            }
        });
    }

    private void setThumbStateTintIfAvailable(TypedArray typedArray, int attributeIndex, State state) {
        if (typedArray.hasValue(attributeIndex)) {
            setThumbTint(typedArray.getColor(attributeIndex, 0), state);
        }
    }

    private void setTrackStateTintIfAvailable(TypedArray typedArray, int attributeIndex, State state) {
        if (typedArray.hasValue(attributeIndex)) {
            setTrackTint(typedArray.getColor(attributeIndex, 0), state);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch consumes no touches, so they reach the parent.
        if (!isEnabled()) {
            return false;
        }
        // onDown returns true, so ACTION_DOWN is consumed and the view keeps getting the gesture.
        // A tap is consumed by onSingleTapUp. After a drag the detector does not consume
        // ACTION_UP, so it falls through to the snap below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                // Puts a dragged thumb back at the end for the current state.
                setState(state);
                return true;
            case MotionEvent.ACTION_UP:
                // Snaps by which side of the center the unclamped drag position is on. Dropping on
                // the current side still calls setState, which animates the thumb back to its end.
                if (thumbCenterX < centerX) {
                    setState(State.OFF);
                    return true;
                } else if (thumbCenterX > centerX) {
                    setState(State.ON);
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean performClick() {
        // Kept for the click listener and accessibility events that View.performClick sends.
        super.performClick();
        // A tap never leaves UNKNOWN; only a drag to one side does.
        switch (state) {
            case OFF:
                setState(State.ON);
                break;
            case ON:
                setState(State.OFF);
                break;
            default:
                // Unknown state, do nothing...
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // If the content area is narrower than it is tall, shrink the height to the width
        // and center it vertically.
        int inWidth = w - paddingLeft - paddingRight;
        int inHeight = h - paddingTop - paddingBottom;
        // Example: content 40 wide and 100 tall gives paddingTop += 30 and inHeight 40. An odd
        // difference loses one pixel to the integer division.
        if (inWidth < inHeight) {
            paddingTop += (inHeight - inWidth) / 2;
            inHeight = inWidth;
        }

        left = paddingLeft;
        top = paddingTop;
        right = left + inWidth;
        bottom = top + inHeight;
        centerX = (left + right) / 2f;
        centerY = (top + bottom) / 2f;

        // The thumb diameter is about 0.75 of the height. Example: inHeight 60 gives a radius of
        // 60*80/213, about 22.5.
        thumbRadius = inHeight * 80 / 213f;
        // Example for a 100x60 content area at left 0: the thumb center runs from 30 to 70, the
        // track radius is 15 and the track end circles sit at 40 and 60, so the track spans 25 to
        // 75.
        thumbCenterXMin = left + inHeight / 2f;
        thumbCenterXMax = right - inHeight / 2f;
        // Blur and downward offset grow with the thumb; the color is translucent black.
        thumbPaint.setShadowLayer(1 + thumbRadius * 0.04f, 0, 3 + thumbRadius * 0.04f, 0x3d000000);

        trackRadius = inHeight / 4f;
        trackCenterXMin = left + 2 * inHeight / 3f;
        trackCenterXMax = right - 2 * inHeight / 3f;

        // Placed again after every resize because the end positions depend on the size; this also
        // drops any drag in progress.
        thumbCenterX = getThumbCenterXForCurrentState();
    }

    private float getThumbCenterXForCurrentState() {
        // UNKNOWN rests at the middle of the track.
        return state == State.OFF ? thumbCenterXMin : state == State.ON ? thumbCenterXMax : centerX;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            thumbPaint.setColor(getThumbTint());
            trackPaint.setColor(getTrackTint());
        } else {
            thumbPaint.setColor(getColor(R.color.assa_abloy_black_30));
            trackPaint.setColor(getColor(R.color.assa_abloy_black_10));
        }
    }

    /**
     * Get the current state, {@link TriStateSwitch.State#OFF}, {@link TriStateSwitch.State#ON} or {@link TriStateSwitch.State#UNKNOWN}.
     *
     * @return The current state.
     */
    public State getState() {
        return state;
    }

    /**
     * Set switch state, {@link TriStateSwitch.State#OFF}, {@link TriStateSwitch.State#ON} or {@link TriStateSwitch.State#UNKNOWN}.
     *
     * @param newState The state to set.
     */
    public void setState(State newState) {
        setState(newState, true);
    }

    public void setState(State newState, boolean animate) {
        // Cancelled first so a running animation's update listener cannot overwrite the position
        // set below.
        cancelAnimation();
        State oldState = this.state;

        if (oldState != newState) {
            state = newState;
            // While disabled the paints keep the grey colors; setEnabled(true) later applies the
            // tint of whatever state is current.
            if (isEnabled()) {
                thumbPaint.setColor(getThumbTint(newState));
                trackPaint.setColor(getTrackTint(newState));
            }
        }

        // Recomputed even when the state is unchanged, so setState with the current state pulls a
        // dragged thumb back to its resting position. The ACTION_UP snap relies on this.
        float thumbTargetCenterX = getThumbCenterXForCurrentState();
        if (animate && thumbCenterX != thumbTargetCenterX) {
            animator = ValueAnimator.ofFloat(thumbCenterX, thumbTargetCenterX);
            animator.setDuration(ANIMATION_DURATION_MILLIS);
            animator.addUpdateListener(updatedAnimation -> {
                thumbCenterX = (float) updatedAnimation.getAnimatedValue();
                invalidateExclSpacing();
            });
            animator.start();
        } else {
            thumbCenterX = thumbTargetCenterX;
        }

        invalidateExclSpacing();
        // Fires only on a real change, synchronously and after the animation has started, so
        // listeners already see getState() return newState.
        notifyStateChange(oldState, newState);
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private void notifyStateChange(State oldState, State newState) {
        if (onStateChangeListener != null && oldState != newState) {
            onStateChangeListener.onStateChanged(this, oldState, newState);
        }
    }

    /**
     * Set the {@link TriStateSwitch.OnStateChangeListener} that will be invoked when this switch changes state, e.g.
     * from {@link TriStateSwitch.State#OFF} to {@link TriStateSwitch.State#ON}.
     *
     * @param onStateChangeListener The listener to set.
     */
    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Get the tint color of the thumb for the current state. Conveniently this method is equivalent to {@link
     * #getThumbTint(State) getThumbTint(getState())}.
     *
     * @return The tint color.
     */
    public int getThumbTint() {
        return getThumbTint(state);
    }

    /**
     * Get the tint color of the thumb for a specific {@link #State}.
     *
     * @return The tint color.
     */
    public int getThumbTint(State state) {
        return thumbTints[state.ordinal()];
    }

    /**
     * Set the tint color of the thumb for all states.
     *
     * @param color The tint color.
     */
    public void setThumbTint(int color) {
        for (int s = 0; s < State.NUM_STATES; ++s) {
            // Overwrites every per-state tint set before.
            thumbTints[s] = color;
        }
        if (isEnabled()) {
            thumbPaint.setColor(color);
            invalidateExclSpacing();
        }
    }

    /**
     * Set the tint color of the thumb for a specific {@link #State}. The color will be reflected immediately if
     * {@code state} is the current state.
     * @param color The tint color.
     * @param state The state for which to apply this tint color.
     */
    public void setThumbTint(int color, State state) {
        thumbTints[state.ordinal()] = color;
        // Tints for other states are only stored and take effect once that state becomes current.
        if (state == this.state && isEnabled()) {
            thumbPaint.setColor(color);
            invalidateExclSpacing();
        }
    }

    /**
     * Get the tint color of the track for the current state. Conveniently this method is equivalent to {@link
     * #getTrackTint(State) getTrackTint(getState())}.
     *
     * @return The tint color.
     */
    public int getTrackTint() {
        return getTrackTint(state);
    }

    /**
     * Get the tint color of the track for a specific {@link #State}.
     *
     * @return The tint color.
     */
    public int getTrackTint(State state) {
        return trackTints[state.ordinal()];
    }

    /**
     * Set the tint color of the track for all states.
     *
     * @param color The tint color.
     */
    public void setTrackTint(int color) {
        for (int s = 0; s < State.NUM_STATES; ++s) {
            trackTints[s] = color;
        }
        if (isEnabled()) {
            trackPaint.setColor(color);
            invalidateExclSpacing();
        }
    }

    /**
     * Set the tint color of the track for a specific {@link #State}. The color will be reflected immediately if
     * {@code state} is the current state.
     *
     * @param color The tint color.
     * @param state The state for which to apply this tint color.
     */
    public void setTrackTint(int color, State state) {
        trackTints[state.ordinal()] = color;
        if (state == this.state && isEnabled()) {
            trackPaint.setColor(color);
            invalidateExclSpacing();
        }
    }

    private void invalidateExclSpacing() {
        // Only the content rectangle is redrawn, not the padding.
        invalidate(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the track
        canvas.drawRect(trackCenterXMin, centerY - trackRadius, trackCenterXMax, centerY + trackRadius, trackPaint);
        canvas.drawCircle(trackCenterXMin, centerY, trackRadius, trackPaint);
        canvas.drawCircle(trackCenterXMax, centerY, trackRadius, trackPaint);
        // Draw the thumb
        canvas.drawCircle(coerceToRange(thumbCenterX, thumbCenterXMin, thumbCenterXMax), centerY, thumbRadius, thumbPaint);
    }

    float coerceToRange(float value, float min, float max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return value;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // The SavedState arrays are final and already sized, so values are copied into them.
        copyIntArray(thumbTints, savedState.thumbTints);
        copyIntArray(trackTints, savedState.trackTints);
        savedState.state = getState();
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable savedState) {
        // Assumes the state was produced by onSaveInstanceState of this class.
        SavedState ss = (SavedState) savedState;
        super.onRestoreInstanceState(ss.getSuperState());
        copyIntArray(ss.thumbTints, thumbTints);
        copyIntArray(ss.trackTints, trackTints);
        if (isEnabled()) {
            thumbPaint.setColor(getThumbTint());
            trackPaint.setColor(getTrackTint());
        }
        // Tints are restored first so a state change here paints with them. There is no animation,
        // but the listener is notified if the state differs.
        setState(ss.state, false);
    }

    private static class SavedState extends BaseSavedState {
        final int[] thumbTints = new int[State.NUM_STATES];
        final int[] trackTints = new int[State.NUM_STATES];
        State state;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // readIntArray fills the preallocated arrays, so the written length must equal
            // NUM_STATES. Reads must follow the write order in writeToParcel.
            in.readIntArray(thumbTints);
            in.readIntArray(trackTints);
            state = (State) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeIntArray(thumbTints);
            out.writeIntArray(trackTints);
            out.writeSerializable(state);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    private static void copyIntArray(int[] src, int[] dest) {
        // dest must be at least as long as src; both are NUM_STATES long here.
        System.arraycopy(src, 0, dest, 0, src.length);
    }

    private int getColor(int resourceId) {
        return ContextCompat.getColor(getContext(), resourceId);
    }
}
