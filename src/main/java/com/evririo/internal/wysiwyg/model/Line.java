/*
 * Draggable line element with a horizontal thickness, a vertical thickness and a colour int, kept
 * inside a card layout's lists.
 */
package com.evririo.internal.wysiwyg.model;

public class Line extends Draggable  {

    private static final long serialVersionUID = -4454686441271383502L;

    private int thicknessX;
    private int thicknessY;
    private int color;

    /**
     * The no-argument constructor leaves thickness and colour at 0 until the setters run.
     */
    public Line() {
    }

    public int getThicknessX() {
        return thicknessX;
    }

    public void setThicknessX(int thicknessX) {
        this.thicknessX = thicknessX;
    }

    public int getThicknessY() {
        return thicknessY;
    }

    public void setThicknessY(int thicknessY) {
        this.thicknessY = thicknessY;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }


}
