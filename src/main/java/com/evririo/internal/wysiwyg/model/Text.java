/*
 * Carries one text element of a card: its string, type label and look (size, color, typeface,
 * bold, italic, underline, alignment, gravity), plus the OCR flag and box size. Position and z
 * order come from Draggable, and the class is a plain bean with no logic of its own.
 */
package com.evririo.internal.wysiwyg.model;

/**
 * Text element; OCR texts are invisible boxes of ocrWidth x ocrHeight over a scanned card.
 */
public class Text extends Draggable {

    /**
     * Part of the serialized form; changing it makes previously saved Text objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = -2150837601519208763L;

    private String text;
    private String textType;
    private boolean ocr;
    private int ocrWidth;
    private int ocrHeight;
    /**
     * gravity, alignment, textType and typeface are free strings that nothing here checks, so
     * readers must cope with null or unknown values.
     */
    private String gravity;
    /**
     * Size is a float, unlike the int coordinates, so fractional sizes are kept as given.
     */
    private float size;
    private int textColor;
    private String typeface;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private String alignment;

    public Text() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public boolean isOcr() {
        return ocr;
    }

    public int getOcrWidth() {
        return ocrWidth;
    }

    public int getOcrHeight() {
        return ocrHeight;
    }

    public String getGravity() {
        return gravity;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getTypeface() {
        return typeface;
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }
}
