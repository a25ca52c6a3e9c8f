package com.talsanor.videocropmaster.mycrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with a crop rectangle over its bitmap: the outside is dimmed, corners carry handles.
 * Dragging a corner or an edge resizes the rectangle, dragging inside moves it, always within the
 * view; with a fixed aspect ratio it keeps that ratio. The rectangle, in view pixels, is held in
 * the static fields, so it can still be read after the screen has gone.
 */
public class CropVideoView extends AppCompatImageView {

    public static int left, top, right, bottom;

    private boolean fixedAspectRatio;
    private int ratioX = 1;
    private int ratioY = 1;

    // The edges that the touch in progress drags; all four when it moves the whole rectangle.
    private boolean dragLeft, dragTop, dragRight, dragBottom;
    private float lastX, lastY;

    private final float handleSize = 24 * getResources().getDisplayMetrics().density;
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint handlePaint = new Paint();

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(handleSize / 12);
        handlePaint.setColor(Color.WHITE);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    /**
     * Keeps x:y from now on while the ratio is fixed, starting from the largest x:y rectangle
     * centred in the view.
     */
    public void setAspectRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        resetRect();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetRect();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetRect();
    }

    private void resetRect() {
        left = 0;
        top = 0;
        right = getWidth();
        bottom = getHeight();
        if (fixedAspectRatio) {
            dragLeft = dragTop = dragRight = dragBottom = false;
            fitRatio(getWidth() / 2f, getHeight() / 2f, getWidth());
        }
        invalidate();
    }

    /**
     * Sets the rectangle to the largest ratioX:ratioY one at most width wide that stands
     * around (anchorX, anchorY) as the dragged edges leave it: the anchor is the edge opposite a
     * dragged one, else the middle, and the rectangle stays within the view.
     */
    private void fitRatio(float anchorX, float anchorY, float width) {
        float maxWidth = dragLeft == dragRight ? 2 * Math.min(anchorX, getWidth() - anchorX)
                : dragLeft ? anchorX : getWidth() - anchorX;
        float maxHeight = dragTop == dragBottom ? 2 * Math.min(anchorY, getHeight() - anchorY)
                : dragTop ? anchorY : getHeight() - anchorY;
        width = Math.min(Math.min(width, maxWidth), maxHeight * ratioX / ratioY);
        float height = width * ratioY / ratioX;
        left = Math.round(dragLeft == dragRight ? anchorX - width / 2 : dragLeft ? anchorX - width : anchorX);
        top = Math.round(dragTop == dragBottom ? anchorY - height / 2 : dragTop ? anchorY - height : anchorY);
        right = left + Math.round(width);
        bottom = top + Math.round(height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), top, dimPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, top, left, bottom, dimPaint);
        canvas.drawRect(right, top, getWidth(), bottom, dimPaint);
        canvas.drawRect(left, top, right, bottom, borderPaint);
        float half = handleSize / 6;
        for (int x : new int[]{left, right}) {
            for (int y : new int[]{top, bottom}) {
                canvas.drawRect(x - half, y - half, x + half, y + half, handlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean inY = y > top - handleSize && y < bottom + handleSize;
                boolean inX = x > left - handleSize && x < right + handleSize;
                dragLeft = inY && Math.abs(x - left) < handleSize;
                dragRight = inY && !dragLeft && Math.abs(x - right) < handleSize;
                dragTop = inX && Math.abs(y - top) < handleSize;
                dragBottom = inX && !dragTop && Math.abs(y - bottom) < handleSize;
                if (!dragLeft && !dragRight && !dragTop && !dragBottom) {
                    // Inside the rectangle the touch moves it whole.
                    dragLeft = dragRight = dragTop = dragBottom = x > left && x < right && y > top && y < bottom;
                }
                lastX = x;
                lastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragLeft || dragRight || dragTop || dragBottom;
            case MotionEvent.ACTION_MOVE:
                drag(Math.round(x - lastX), Math.round(y - lastY));
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void drag(int dx, int dy) {
        if (dragLeft && dragRight && dragTop && dragBottom) {
            dx = Math.max(-left, Math.min(dx, getWidth() - right));
            dy = Math.max(-top, Math.min(dy, getHeight() - bottom));
            left += dx;
            right += dx;
            top += dy;
            bottom += dy;
            return;
        }
        int minSize = Math.round(handleSize * 2);
        if (dragLeft) left = Math.max(0, Math.min(left + dx, right - minSize));
        if (dragRight) right = Math.min(getWidth(), Math.max(right + dx, left + minSize));
        if (dragTop) top = Math.max(0, Math.min(top + dy, bottom - minSize));
        if (dragBottom) bottom = Math.min(getHeight(), Math.max(bottom + dy, top + minSize));
        if (fixedAspectRatio) {
            // A dragged side edge sets the width, else the dragged top or bottom sets the height.
            float width = dragLeft || dragRight ? right - left : (bottom - top) * (float) ratioX / ratioY;
            fitRatio(dragLeft ? right : dragRight ? left : (left + right) / 2f,
                    dragTop ? bottom : dragBottom ? top : (top + bottom) / 2f,
                    width);
        }
    }
}
