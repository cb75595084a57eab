/*
 * The constructor fixes one width per side, with 0 for any side not chosen. draw fills the bounds
 * with the background, then paints each non-zero border as a strip inside the bounds. Alpha and
 * colour filter are applied to both paints. draw never reads the inner flag; it and the widths are
 * only read back through the getters.
 */
package com.allalin.articlelibrary.ui.collection.base.decoration;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A background colour with a border on the chosen sides. An inner border is drawn over the
 * content; an outer one (the default) is added to the view's padding by the cell (see
 * TWXItemStyleViewHolder), so the content stays clear of it.
 */
public class TWXBorderDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final float leftBorderWidth;
    private final float rightBorderWidth;
    private final float topBorderWidth;
    private final float bottomBorderWidth;
    /**
     * draw does not read this; it is only returned by isInnerBorder.
     */
    private boolean innerBorder;

    public TWXBorderDrawable(int backgroundColor, int borderColor, float borderWidth,
                             boolean left, boolean right, boolean top, boolean bottom) {
        backgroundPaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        // For example, a width of 2 with left and bottom chosen gives 2, 0, 0, 2.
        leftBorderWidth = left ? borderWidth : 0;
        rightBorderWidth = right ? borderWidth : 0;
        topBorderWidth = top ? borderWidth : 0;
        bottomBorderWidth = bottom ? borderWidth : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The background covers the whole bounds, and the border strips are drawn over it. Where
        // two borders meet, the corner is painted twice in the same colour.
        canvas.drawRect(b, backgroundPaint);
        if (leftBorderWidth > 0) canvas.drawRect(b.left, b.top, b.left + leftBorderWidth, b.bottom, borderPaint);
        if (rightBorderWidth > 0) canvas.drawRect(b.right - rightBorderWidth, b.top, b.right, b.bottom, borderPaint);
        if (topBorderWidth > 0) canvas.drawRect(b.left, b.top, b.right, b.top + topBorderWidth, borderPaint);
        if (bottomBorderWidth > 0) canvas.drawRect(b.left, b.bottom - bottomBorderWidth, b.right, b.bottom, borderPaint);
    }

    public boolean isInnerBorder() {
        return innerBorder;
    }

    public void setInnerBorder(boolean innerBorder) {
        this.innerBorder = innerBorder;
    }

    public float getLeftBorderWidth() {
        return leftBorderWidth;
    }

    public float getRightBorderWidth() {
        return rightBorderWidth;
    }

    public float getTopBorderWidth() {
        return topBorderWidth;
    }

    public float getBottomBorderWidth() {
        return bottomBorderWidth;
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        // Asks the callback to redraw with the new alpha.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colours, so the drawable is never treated as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
