package com.allalin.pageslibrary.layoutManager;

import android.view.View;

import java.io.Serializable;

/**
 * A rectangle in unscaled XML units that TWXFreeFlowLayoutManager lays out at a scale. Java, because
 * callers use both the getters and the property forms (getId() and .id, getWidth() and .width).
 */
public class TWXLayoutData implements Serializable {
    private final String id;
    private double top;
    private double bottom;
    private double left;
    private double right;
    private final boolean keepOnScreen;
    /**
     * transient: the view and visibility are not serialized. After reading back, v is null and
     * visible is false.
     */
    private transient View v;
    private transient boolean visible;

    public TWXLayoutData(String id, double top, double bottom, double left, double right, boolean keepOnScreen) {
        this.id = id;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.keepOnScreen = keepOnScreen;
    }

    public String getId() {
        return id;
    }

    public double getTop() {
        return top;
    }

    public double getBottom() {
        return bottom;
    }

    public double getLeft() {
        return left;
    }

    public double getRight() {
        return right;
    }

    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return bottom - top;
    }

    public int getTop(double scale) {
        // Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
        return (int) Math.round(top * scale);
    }

    public int getBottom(double scale) {
        return (int) Math.round(bottom * scale);
    }

    public int getLeft(double scale) {
        return (int) Math.round(left * scale);
    }

    public int getRight(double scale) {
        return (int) Math.round(right * scale);
    }

    /**
     * Difference of rounded edges, so rectangles that share an edge also share a pixel. Left 0.5
     * and right 10.4 at scale 1 give 1 and 10, width 9.
     */
    public int getWidth(double scale) {
        return getRight(scale) - getLeft(scale);
    }

    public int getHeight(double scale) {
        return getBottom(scale) - getTop(scale);
    }

    public View getV() {
        return v;
    }

    public void setV(View v) {
        this.v = v;
    }

    /** Kept on screen: the layout manager never recycles its view once shown (players, web views). */
    public boolean isKeepOnScreen() {
        return keepOnScreen;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Moves the rectangle by a scroll delta in XML units. */
    public void updateData(double dx, double dy) {
        // All four edges move, so width and height are unchanged.
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }
}
