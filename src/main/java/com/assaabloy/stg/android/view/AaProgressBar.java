/*
 * Draws progress inside the largest centered square within the padding. In indeterminate mode it
 * shows a loader bitmap rotated in 22.5° steps by a self-reposting runnable; otherwise it shows a
 * ring with the whole-number percentage centered in it. onSizeChanged computes the square and its
 * center, then the active mode's metrics, and the progress setters recompute the percent string
 * and redraw only that square. The paints, bitmap and matrix are created lazily, and onDraw skips
 * drawing until they exist. Mode, percent and tint are kept across state save and restore through
 * SavedState.
 */
package com.assaabloy.stg.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * A progressbar that supports tinting of circle and percentage text
 * for determinate loads, with tintable loader for indeterminate loads.
 * <p>Usage:
 * <code><pre>&lt;com.assaabloy.stg.android.view.AaProgressBar
 *     android:id="@+id/determinate_loader"
 *     style="@android:style/Widget.ProgressBar.Large"
 *     android:indeterminate="false"
 *     app:tint="@color/stg_color_primary_500"
 *     tools:progress="50" /&gt;</pre></code>
 */
public class AaProgressBar extends ProgressBar {

    /**
     * Shown at or below min, and drawn when percent has not been computed yet.
     */
    private static final String PERCENT_MIN = "0";
    /**
     * Shown at or above max or for an empty range. It is also the string measured to place the
     * baseline, so every value shares one baseline.
     */
    private static final String PERCENT_MAX = "100";
    /**
     * Per-frame delays in milliseconds, shortest in the middle, so each turn speeds up and then
     * slows. The 16 frames of 22.5° make one full turn in 2 × 250 = 500 ms.
     */
    private static final long[] INDETERMINATE_FRAME_DELAYS = new long[]{ 51L, 45L, 40L, 34L, 28L, 23L, 17L, 12L, 12L, 17L, 23L, 28L, 34L, 40L, 45L, 51L };

    /**
     * This class's own mode flag; the runnable, the metrics and the draw code all read this field.
     */
    private boolean indeterminate;
    private int tint;
    /**
     * Whole-number percentage for determinate mode; it is null until calculatePercent or a restore
     * sets it.
     */
    private String percent;

    /**
     * Bounds of the drawing square in view pixels, set in onSizeChanged; they are all zero before
     * the first layout.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Center of the square, used as the rotation pivot and as the ring's center.
     */
    private float centerX;
    private float centerY;
    /**
     * Current loader angle in degrees, kept in [0, 360) by the runnable.
     */
    private float rotation = 0;
    /**
     * Index into INDETERMINATE_FRAME_DELAYS; it wraps back to 0 after the last entry.
     */
    private int indeterminateFrameDelayIndex = 0;
    /**
     * Baseline y for the percent text, chosen so the text is vertically centered in the square.
     */
    private float textBottom;

    private Bitmap indeterminateBitmap;
    private Matrix indeterminateMatrix;
    private Paint circlePaint;
    private Paint textPaint;

    /**
     * Advances the loader by one frame and reposts itself. Once indeterminate is false it returns
     * without reposting, which ends the loop.
     */
    private final Runnable indeterminateAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            if (indeterminate) {
                // Each step adds 22.5°, and subtracting 360 at the wrap keeps the angle small,
                // e.g. 337.5 + 22.5 = 360 becomes 0.
                rotation += 22.5;
                if (rotation >= 360.f) {
                    rotation -= 360.f;
                }
                // Reposted with the current frame's delay before the index advances, so the delays
                // play in order.
                postOnAnimationDelayed(this, INDETERMINATE_FRAME_DELAYS[indeterminateFrameDelayIndex]);
                indeterminateFrameDelayIndex = (indeterminateFrameDelayIndex + 1) % INDETERMINATE_FRAME_DELAYS.length;
                // The matrix must be rebuilt for the new angle before the redraw reads it.
                updateIndeterminateDrawMetrics();
                invalidateExclSpacing();
            }
        }
    };

    public AaProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tint attribute falls back to black when absent. Each TypedArray is recycled in
        // finally, even if reading fails.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AaProgressBar, 0, 0);
        try {
            setTint(styledAttrs.getColor(R.styleable.AaProgressBar_tint, getColor(context, android.R.color.black)));
        } finally {
            styledAttrs.recycle();
        }
        // A one-element attribute array, so index 0 is the platform indeterminate attribute; it
        // defaults to true when absent.
        styledAttrs = context.getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.indeterminate }, 0, 0);
        try {
            setIndeterminate(styledAttrs.getBoolean(0, true));
        } finally {
            styledAttrs.recycle();
        }
        // Starts the animation loop, or fills in the percent text before the first draw.
        if (indeterminate) {
            postOnAnimation(indeterminateAnimationRunnable);
        } else {
            calculatePercent();
        }
    }

    public AaProgressBar(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // Content size inside the padding. The longer side is cut to the shorter and the excess
        // split evenly to center the square; e.g. 200×100 with no padding gives left 50, right
        // 150, top 0, bottom 100 and center (100, 50).
        h = h - paddingTop - paddingBottom;
        w = w - paddingLeft - paddingRight;
        if (w > h) {
            paddingLeft = paddingLeft + (w - h) / 2;
            w = h;
        } else if (w < h) {
            paddingTop = paddingTop + (h - w) / 2;
            h = w;
        }
        left = paddingLeft;
        top = paddingTop;
        right = paddingLeft + w;
        bottom = paddingTop + h;
        centerX = (right + left) / 2.0f;
        centerY = (bottom + top) / 2.0f;
        // Only the active mode's metrics are computed; setIndeterminate computes the other mode's
        // metrics when the mode changes.
        if (indeterminate) {
            updateIndeterminateDrawMetrics();
        } else {
            updateDeterminateDrawMetrics();
        }
    }

    private void updateIndeterminateDrawMetrics() {
        Bitmap bm = getIndeterminateBitmap();
        if (indeterminateMatrix == null) {
            indeterminateMatrix = new Matrix();
        }
        // setScale resets the matrix, so the transform is rebuilt in full on each call: scale the
        // bitmap to the square, move it to the square's corner, then rotate about the center so it
        // spins in place.
        indeterminateMatrix.setScale(((float) (right - left)) / bm.getWidth(),
                ((float) (bottom - top)) / bm.getHeight());
        indeterminateMatrix.postTranslate(left, top);
        indeterminateMatrix.postRotate(rotation, centerX, centerY);
    }

    private Bitmap getIndeterminateBitmap() {
        // Created once and reused across frames and size changes.
        if (indeterminateBitmap == null) {
            indeterminateBitmap = createIndeterminateBitmap();
        }
        return indeterminateBitmap;
    }

    private Bitmap createIndeterminateBitmap() {
        // Renders the drawable once, at its intrinsic size, into an ARGB_8888 bitmap. A missing
        // drawable throws IllegalStateException.
        Drawable loaderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_loader);
        if (loaderDrawable == null) {
            throw new IllegalStateException("Unable to find loader drawable " + R.drawable.ic_loader);
        }
        Bitmap bm = Bitmap.createBitmap(loaderDrawable.getIntrinsicWidth(), loaderDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        loaderDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        loaderDrawable.draw(canvas);
        return bm;
    }

    private void updateDeterminateDrawMetrics() {
        Paint circlePaint = getCirclePaint();
        Paint textPaint = getTextPaint();
        // The ring's stroke is 5% of the square's side.
        circlePaint.setStrokeWidth((right - left) * 0.05f);
        // Text size is calibrated by measuring at size 200, then scaling so the ascent becomes 45%
        // of the square's height; e.g. height 100 and an ascent of -180 at size 200 give 45 × 200
        // / 180 = 50.
        textPaint.setTextSize(200.f);
        float wantedTextHeight = (bottom - top) * 0.45f;
        textPaint.setTextSize(wantedTextHeight * 200.f / -textPaint.ascent());
        Rect textBounds = new Rect();
        // The bounds of "100" are relative to the baseline, so their centerY is negative.
        // Subtracting it from the center moves the baseline down by half the glyph height, which
        // centers the text.
        textPaint.getTextBounds(PERCENT_MAX, 0, PERCENT_MAX.length(), textBounds);
        textBottom = centerY - textBounds.centerY();
    }

    private Paint getCirclePaint() {
        // This stroke paint draws both the ring and the loader bitmap, so the tint filter in
        // setTint colors both.
        if (circlePaint == null) {
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.STROKE);
        }
        return circlePaint;
    }

    private Paint getTextPaint() {
        // Centered horizontally on the x passed to drawText; a missing font leaves the typeface
        // null.
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(getFont(R.font.opensans_semibold));
        }
        return textPaint;
    }

    @Override
    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        // Nothing happens when the mode is unchanged, so repeated calls neither repost the
        // runnable nor recompute metrics.
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            if (indeterminate) {
                // The matrix is built before the first frame is posted, so the first draw has a
                // transform.
                updateIndeterminateDrawMetrics();
                postOnAnimation(indeterminateAnimationRunnable);
            } else {
                updateDeterminateDrawMetrics();
                calculatePercent();
            }
            invalidateExclSpacing();
        }
    }

    @Override
    public void setProgress(int progress) {
        // Each progress setter calls the superclass first, so calculatePercent reads the updated
        // value.
        super.setProgress(progress);
        onProgressChanged();
    }

    @Override
    public void setProgress(int progress, boolean animate) {
        // The animate flag is ignored: progress is always set without animation, and the percent
        // jumps straight to the new value.
        super.setProgress(progress, false);
        onProgressChanged();
    }

    @Override
    public void setMin(int min) {
        super.setMin(min);
        onProgressChanged();
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
        onProgressChanged();
    }

    private void onProgressChanged() {
        // In indeterminate mode the superclass stores progress changes, but nothing here
        // recomputes or redraws them.
        if (!indeterminate) {
            calculatePercent();
            invalidateExclSpacing();
        }
    }

    private void calculatePercent() {
        // getMin exists only from API 26; older versions use a min of 0.
        final int min = (Build.VERSION.SDK_INT >= 26) ? getMin() : 0;
        final int max = getMax();
        final int progress = getProgress();
        // An empty or inverted range returns "100" before the division, so max - min is never zero
        // there.
        if (progress >= max || min >= max) {
            percent = PERCENT_MAX;
        } else if (progress <= min) {
            percent = PERCENT_MIN;
        } else {
            // Integer division truncates; e.g. min 0, max 200 and progress 51 give 5100 / 200 =
            // 25.
            percent = Integer.toString((progress - min) * 100 / (max - min));
        }
    }

    public int getTint() {
        return tint;
    }

    public void setTint(int tint) {
        this.tint = tint;

        // Apply tint to paints
        Paint circlePaint = getCirclePaint();
        // SRC_IN keeps each drawn pixel's alpha but replaces its color with the tint, which
        // recolors the loader bitmap and the ring.
        circlePaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        getTextPaint().setColor(tint);

        invalidateExclSpacing();
    }

    private void invalidateExclSpacing() {
        // Invalidates only the drawing square, not the padding; with all bounds still zero, the
        // area is empty.
        invalidate(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indeterminate) {
            onDrawIndeterminate(canvas);
        } else {
            onDrawDeterminate(canvas);
        }
    }

    private void onDrawIndeterminate(Canvas canvas) {
        // Draws nothing until the bitmap, the matrix and the paint exist; the paint carries the
        // tint filter.
        if (indeterminateBitmap != null && indeterminateMatrix != null && circlePaint != null) {
            canvas.drawBitmap(indeterminateBitmap, indeterminateMatrix, circlePaint);
        }
    }

    private void onDrawDeterminate(Canvas canvas) {
        if (circlePaint != null && textPaint != null) {
            // The radius is pulled in by half the stroke so the whole ring stays inside the
            // square; e.g. side 100 gives stroke 5 and radius 50 - 2.5 = 47.5.
            canvas.drawCircle(centerX, centerY, centerX - left - circlePaint.getStrokeWidth() / 2.f, circlePaint);
            canvas.drawText(percent == null ? PERCENT_MIN : percent, centerX, textBottom, textPaint);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.indeterminate = isIndeterminate();
        // The percent string is saved as it stands, not recomputed from progress.
        savedState.percent = percent;
        savedState.tint = getTint();
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // setIndeterminate may recompute percent, so the saved percent is assigned afterwards and
        // overrides it; setTint then reapplies the paints and redraws.
        setIndeterminate(savedState.indeterminate);
        percent = savedState.percent;
        setTint(savedState.tint);
    }

    @SuppressWarnings("deprecation")
    private static int getColor(final Context context, final int colorId) {
        // Resolves the color with the older Resources.getColor, which applies no theme.
        return context.getResources().getColor(colorId);
    }

    private Typeface getFont(final int fontId) {
        try {
            return ResourcesCompat.getFont(getContext(), fontId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Holds the mode, percent and tint on top of the superclass state. The fields are read back in
     * the order they were written: boolean, then string, then int.
     */
    private static class SavedState extends View.BaseSavedState {
        boolean indeterminate;
        String percent;
        int tint;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            indeterminate = readBoolean(in);
            percent = in.readString();
            tint = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            writeBoolean(out, indeterminate);
            out.writeString(percent);
            out.writeInt(tint);
        }

        /**
         * Rebuilds the state from a Parcel through the private constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private static boolean readBoolean(Parcel in) {
            // Booleans are stored as an int, 1 for true and 0 for false; any nonzero value reads
            // as true.
            return in.readInt() != 0;
        }

        private static void writeBoolean(Parcel out, boolean value) {
            out.writeInt(value ? 1 : 0);
        }
    }
}
