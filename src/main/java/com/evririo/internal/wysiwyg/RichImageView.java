package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Card image with the field reference it shows, the file it came from and, for icons, a link and a tint.
 */
public class RichImageView extends ImageView {

    private String reference;
    private String filename;
    private String url;
    private int iconColor;

    public RichImageView(Context context) {
        super(context);
    }

    public RichImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getReference() {
        return reference;
    }

    public void setReference(WysiwygFieldType fieldType) {
        this.reference = fieldType.getReference();
    }

    /**
     * A reference that names no field type is a plain IMAGE.
     */
    public WysiwygFieldType getFieldType() {
        WysiwygFieldType fieldType = WysiwygFieldType.getFieldType(reference);
        return fieldType == null ? WysiwygFieldType.IMAGE : fieldType;
    }

    public boolean isIcon() {
        switch (getFieldType()) {
            case IMAGE_FACEBOOK:
            case IMAGE_TWITTER:
            case IMAGE_YOUTUBE:
            case IMAGE_GOOGLE_PLUS:
            case IMAGE_LINKED_IN:
            case IMAGE_SKYPE:
            case IMAGE_PLACE_ON_MAP:
                return true;
            default:
                return false;
        }
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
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

    /**
     * Only icons are tinted; photos and logos keep their colours.
     */
    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        if (isIcon()) {
            setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
