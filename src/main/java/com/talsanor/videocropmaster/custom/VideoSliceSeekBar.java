/*
 * Draws a horizontal track with two pins that mark a range, plus an optional marker for the
 * current position. The state is the pins' pixel x values. Touches and the progress setters change
 * these values, then clampAndNotify bounds them to the padded track, converts them to progress on
 * a 0..maxValue scale and reports to the listener. updateLayout derives the pin, marker and track
 * positions from the view's size and bitmaps, so it must run (on window focus or bitmap change)
 * before drawing is correct.
 */
package com.talsanor.videocropmaster.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class VideoSliceSeekBar extends AppCompatImageView {

    /**
     * Top of the progress scale; the padded track width maps linearly onto 0..maxValue.
     */
    private int maxValue = 100;
    /**
     * Pixel centers of the two pins; 0 means not placed yet.
     */
    private int leftThumbX;
    private int rightThumbX;

    /**
     * Last computed progress values. computeProgress refreshes them only while a listener is set.
     */
    private int leftProgress;
    private int rightProgress;

    private Paint trackPaint = new Paint();

    private Paint bitmapPaint = new Paint();

    //color fields
    private int progressColor = getResources().getColor(com.talsanor.videocropmaster.R.color.white);
    /**
     * progressColor paints the track outside the pins; this color paints the span between them.
     */
    private int secondaryProgressColor = getResources().getColor(com.talsanor.videocropmaster.R.color.colorEnd);

    /**
     * Pixel x of the position marker, set by showCurrentPosition.
     */
    private int currentPosX;

    //half thickness of the progress track
    private int progressHeight = 3;

    private int minDiffPx;
    /**
     * Least progress gap the progress setters keep between the pins; dragging does not apply it.
     */
    private int minDiff = 15;

    private boolean currentVisible;
    /**
     * While true, the pins are hidden and touches change nothing.
     */
    private boolean sliceBlocked;

    private Bitmap sliceThumb;
    private Bitmap currentThumb;
    private Bitmap rightThumb;

    /**
     * Pixel inset at both ends: the track runs from thumbPadding to getWidth() - thumbPadding.
     */
    private int thumbPadding = 20;


    /**
     * 0 is none, 1 is the left pin, 2 is the right pin.
     */
    private int selectedThumb;
    private int currentThumbY;
    /**
     * Top edge of the pin bitmaps, 10 px above the vertical center; currentThumbY centers the
     * marker on that same line.
     */
    private int sliceY;

    //other "optimization" fields
    private int sliceHalfWidth;
    private int thumbHalfWidth;

    private int trackTop;
    private int trackBottom;

    public VideoSliceSeekBar(Context context) {
        super(context);
        // The left and right pins decode the same resource as separate bitmaps; all three
        // constructors do the same.
        sliceThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.pin);
        currentThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.thumb);
        rightThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.pin);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        sliceThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.pin);
        currentThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.thumb);
        rightThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.pin);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sliceThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.pin);
        currentThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.thumb);
        rightThumb = BitmapFactory.decodeResource(getResources(), com.talsanor.videocropmaster.R.mipmap.pin);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The view has its real size by window focus, so positions are derived here.
        updateLayout();
    }

    private void updateLayout() {
        // This raises only the requested height; the values below still use the current
        // getHeight().
        if (sliceThumb.getHeight() > getHeight()) {
            getLayoutParams().height = sliceThumb.getHeight();
        }

        sliceY = (getHeight() / 2) - 10;
        currentThumbY = (getHeight() / 2) - 10 - (currentThumb.getHeight() / 2);
        sliceHalfWidth = sliceThumb.getWidth() / 2;
        thumbHalfWidth = currentThumb.getWidth() / 2;

        // Both pins reset to the track ends only while one is still 0, so later calls keep the
        // user's positions.
        if (leftThumbX == 0 || rightThumbX == 0) {
            leftThumbX = thumbPadding;
            rightThumbX = getWidth() - thumbPadding;
        }

        minDiffPx = progressToX(minDiff) - thumbPadding * 2;
        trackTop = (getHeight() / 2) - progressHeight - 10;
        trackBottom = getHeight() / 2 + progressHeight - 10;

        invalidate();
    }

    private OnRangeChangeListener listener;

    public void setSeekBarChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //левый неактивный трекбар
        trackPaint.setColor(progressColor);
        Rect leftSideTrackBar = new Rect(thumbPadding, trackTop, leftThumbX, trackBottom);
        canvas.drawRect(leftSideTrackBar, trackPaint);

        //правый неактивный трекбар
        Rect rightSideTrackBar = new Rect(rightThumbX, trackTop, getWidth() - thumbPadding, trackBottom);
        canvas.drawRect(rightSideTrackBar, trackPaint);

        //трекбар между ползунками
        trackPaint.setColor(secondaryProgressColor);
        Rect rect = new Rect(leftThumbX, trackTop, rightThumbX, trackBottom);
        canvas.drawRect(rect, trackPaint);


        //левый и правый ползунок
        if (!sliceBlocked) {
            // Bitmaps are offset by half their width so they sit centered on the pin x.
            canvas.drawBitmap(sliceThumb, leftThumbX - sliceHalfWidth, sliceY, bitmapPaint);
            canvas.drawBitmap(rightThumb, rightThumbX - sliceHalfWidth, sliceY, bitmapPaint);
        }

        //бегающий ползунок
        if (currentVisible) {
            canvas.drawBitmap(currentThumb, currentPosX - thumbHalfWidth, currentThumbY, bitmapPaint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!sliceBlocked) {
            int x = (int) event.getX();
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                // A touch on or left of the left pin picks the left pin, and a touch on or right
                // of the right pin picks the right one. Between them, the nearer one wins. For
                // left 100, right 500, half-width 20 and x 250: 130 vs 230, so left. A tie keeps
                // the previous selection.
                if (x >= leftThumbX - sliceHalfWidth && x <= leftThumbX + sliceHalfWidth) {
                    selectedThumb = 1;
                } else if (x < leftThumbX - sliceHalfWidth) {
                    selectedThumb = 1;
                } else if (x >= rightThumbX - sliceHalfWidth && x <= rightThumbX + sliceHalfWidth) {
                    selectedThumb = 2;
                } else if (x >= leftThumbX - sliceHalfWidth && x <= rightThumbX + sliceHalfWidth) {
                    int distanceToLeft = x - leftThumbX - sliceHalfWidth ;
                    int distanceToRight = rightThumbX - sliceHalfWidth - x ;

                    if (distanceToLeft < distanceToRight) {
                        selectedThumb = 1;
                    } else if(distanceToLeft > distanceToRight) {
                        selectedThumb = 2 ;
                    }
                } else {
                    selectedThumb = 2 ;
                }

            } else if (action == MotionEvent.ACTION_UP) {
                selectedThumb = 0;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A pin dragged up to the other pin's near edge is released and not moved, so
                // dragging cannot cross them.
                if ((x <= leftThumbX + sliceHalfWidth && selectedThumb == 2)
                    || (x >= rightThumbX - sliceHalfWidth) && selectedThumb == 1) {
                    selectedThumb = 0;
                }

                if (selectedThumb == 1) {
                    leftThumbX = x;
                } else if (selectedThumb == 2) {
                    rightThumbX = x;
                }
            }
            // Runs for every action, so down and up also notify the listener.
            clampAndNotify();
        }

        // Consuming every event keeps move and up events coming.
        return true;
    }

    /**
     * Clamps each pin into [thumbPadding, getWidth() - thumbPadding], but does not enforce the
     * order of the pins.
     */
    private void clampAndNotify() {
        if (leftThumbX < thumbPadding)
            leftThumbX = thumbPadding;
        if (rightThumbX < thumbPadding)
            rightThumbX = thumbPadding;
        if (leftThumbX > getWidth() - thumbPadding)
            leftThumbX = getWidth() - thumbPadding;
        if (rightThumbX > getWidth() - thumbPadding)
            rightThumbX = getWidth() - thumbPadding;

        invalidate();

        if (listener != null) {
            computeProgress();
            listener.onRangeChanged(leftProgress, rightProgress);
        }
    }

    private void computeProgress() {
        // Width 1000, padding 20, max 100, leftThumbX 500: 100*480/960 = 50. Division truncates.
        leftProgress = maxValue * (leftThumbX - thumbPadding) / (getWidth() - thumbPadding * 2);
        rightProgress = maxValue * (rightThumbX - thumbPadding) / (getWidth() - thumbPadding * 2);
    }

    private int progressToX(int progress) {
        // Inverse of computeProgress: progress 50 on width 1000 gives 960/100*50 + 20 = 500.
        return (int) ((double) (getWidth() - thumbPadding * 2) / maxValue * progress) + thumbPadding;
    }

    public int getSelectedThumb() {
        return selectedThumb;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(int leftProgress) {
        // The pin moves only if it stays more than minDiff below the stored rightProgress.
        // Otherwise it stays put, and the listener is still notified.
        if (leftProgress < this.rightProgress - minDiff)
            this.leftThumbX = progressToX(leftProgress);
        clampAndNotify();
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(int rightProgress) {
        if (rightProgress > this.leftProgress + minDiff)
            this.rightThumbX = progressToX(rightProgress);
        clampAndNotify();
    }

    public void showCurrentPosition(int currentProgress) {
        currentVisible = true;
        // Uses the same scale as the pins, so a progress on 0..maxValue lands on the track.
        this.currentPosX = progressToX(currentProgress);
        invalidate();
    }

    public void hideCurrentPosition() {
        currentVisible = false;
        invalidate();
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        // Does not move the pins or recompute progress; the new scale applies at the next
        // computeProgress or progressToX.
        this.maxValue = maxValue;
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.minDiff = progressMinDiff;
        this.minDiffPx = progressToX(progressMinDiff);
    }

    public void setProgressHeight(int progressHeight) {
        // The argument is full thickness and half is stored. trackTop and trackBottom change only
        // at the next updateLayout.
        this.progressHeight = progressHeight / 2;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setSecondaryProgressColor(int secondaryProgressColor) {
        this.secondaryProgressColor = secondaryProgressColor;
        invalidate();
    }

    public void setThumbSlice(Bitmap thumbSlice) {
        // One bitmap serves both pins.
        this.sliceThumb = thumbSlice;
        this.rightThumb = thumbSlice;
        updateLayout();
    }

    public void setThumbCurrentVideoPosition(Bitmap thumbCurrentVideoPosition) {
        this.currentThumb = thumbCurrentVideoPosition;
        updateLayout();
    }

    public void setThumbPadding(int thumbPadding) {
        // The pins stay where they are, but the clamp bounds and progress mapping use the new
        // inset at once.
        this.thumbPadding = thumbPadding;
        invalidate();
    }


    /**
     * Gets both progress values after each touch event and each progress setter call.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(int leftProgress, int rightProgress);
    }

}
