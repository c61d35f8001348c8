/*
 * Holds an image element's file reference, placeholder name and width and height, on top of the
 * position and reference from Draggable; Icon and Logo extend it and share these fields.
 */
package com.evririo.internal.wysiwyg.model;

/**
 * Image element; imagePath is relative to the card directory, placeholder is a file in cards/placeholders.
 */
public class Image extends Draggable {

    /**
     * Part of the serialized form; changing it stops earlier serialized Image objects, and those
     * of its subclasses, from being read back.
     */
    private static final long serialVersionUID = 6318209435771580062L;

    private String placeholder;
    private String imagePath;
    private int width;
    private int height;

    public Image() {
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
