package com.evririo.internal.wysiwyg.model;

import java.io.Serializable;

/**
 * Card element placed in model units (a card is 9600 wide); z is its child index on the card side.
 */
public abstract class Draggable implements Serializable {

    private static final long serialVersionUID = 2797405395623478431L;

    private int x;
    private int y;
    private int z;
    private String reference;

    public Draggable() {
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
