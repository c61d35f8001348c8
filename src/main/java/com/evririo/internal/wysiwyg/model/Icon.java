package com.evririo.internal.wysiwyg.model;

/**
 * Social or map icon drawn from a resource in iconColor; url is the link it opens.
 */
public class Icon extends Image {

    private static final long serialVersionUID = -5387924016623954802L;

    private String url;
    private int iconColor;

    public Icon() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }
}
