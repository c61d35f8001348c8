/*
 * An EditText for the card editor that keeps its own bold, italic, underline and alignment state
 * and the field type it stands for. Bold and italic are held as flags. styleText reapplies them on
 * the typeface last given to setTypeface, and also draws italic by skewing the paint. Measurement
 * widens the view on both sides by a frame size taken from a parent CardFrameLayout, unless the
 * text is marked as OCR. setReference derives the reference and text type from a WysiwygFieldType,
 * and getFieldType maps them back.
 */
package com.evririo.internal.wysiwyg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evririo.android.library.log.Logger;

public class RichEditText extends EditText{
    private boolean isBold;
    private boolean isItalic;
    private boolean isUnderline;

    private String reference;
    private String textType;
    /**
     * Null means not set; the extra frame width still applies in that case.
     */
    private Boolean ocr;

    /**
     * Stays left until setAlignment or one of the setAlign methods changes it.
     */
    private String alignment = ALIGN_LEFT;

    private static final String ALIGN_LEFT = "left";
    private static final String ALIGN_CENTER = "center";
    private static final String ALIGN_RIGHT = "right";

    /**
     * Typeface from the last setTypeface(Typeface, String) call; styleText rebuilds every style
     * from it.
     */
    private Typeface tf;
    private String typefaceAssetsName;

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Without font padding, the text height follows the font's ascent and descent with no
        // extra space above and below.
        setIncludeFontPadding(false);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setIncludeFontPadding(false);
    }

    public RichEditText(Context context) {
        super(context);
        setIncludeFontPadding(false);
    }

    public void setTypeface(Typeface tf, String typefaceAssetsName) {
        // The current bold and italic flags are not applied here; refreshStyledText or a toggle
        // does that through styleText.
        super.setTypeface(tf);

        this.tf = tf;
        this.typefaceAssetsName = typefaceAssetsName;

        requestLayout();
        invalidate();
    }

    public String getTypefaceAssetsName() {
        return typefaceAssetsName;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The extra width is added on top of what EditText measured, once for each side, while the
        // height stays as measured.
        int width = getMeasuredWidth();
        width += getExtraWidthLeft() + getExtraWidthRight();

        setMeasuredDimension(width, getMeasuredHeight());
    }

    public int getExtraWidthLeft() {
        return getExtraWidthForEachSide();
    }

    public int getExtraWidthRight() {
        return getExtraWidthForEachSide();
    }

    private int getExtraWidthForEachSide() {
        int extraWidth = 0;

        // OCR-marked text gets no extra width. Otherwise the size comes from the parent card
        // frame, using a fixed 120 and the frame's draggable ratio. Without such a parent, a fixed
        // 10 px is used and an error is logged.
        if (ocr == null || !ocr) {
            if (getParent() != null && getParent() instanceof CardFrameLayout) {
                extraWidth = CardFrameLayout.getCardFrameSize(120,
                        false, ((CardFrameLayout) getParent()).getDraggableRatio());
            } else {
                extraWidth = 10;

                Logger.e("EXTRA WIDTH FAILED");
            }
        }

        return extraWidth;
    }

    /**
     * Same computation as the instance version for a given ratio, for callers with no view inside
     * a frame; it ignores the OCR flag.
     */
    public static int getExtraWidthForEachSide(double draggableRatio) {
        return CardFrameLayout.getCardFrameSize(120,
                false, draggableRatio);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

        Drawable[] drawables = getCompoundDrawables();

        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right drawable.
        // Without one, only the text color changes.
        if (drawables == null || drawables.length < 3 || drawables[2] == null)
            return;

        // mutate gives this view its own drawable state, so the color filter does not reach other
        // users of the same drawable resource.
        Drawable dr = drawables[2].mutate();

        if (dr != null) {
            dr.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            // Only the tinted right drawable is set back; any left, top or bottom drawable is
            // replaced with none.
            setCompoundDrawables(null, null, dr, null);
        }
    }

    public void refreshStyledText() {
        styleText();
    }

    public void applyBold(){
        // The four cases amount to flipping isBold and keeping isItalic: italic alone becomes bold
        // italic, and bold italic becomes italic alone.
        if (!isItalic && !isBold) {
            isBold = true;
            isItalic = false;
        } else if (isItalic && !isBold) {
            isBold = true;
            isItalic = true;
        } else if (isItalic && isBold) {
            isBold = false;
            isItalic = true;
        } else if (!isItalic && isBold) {
            isBold = false;
            isItalic = false;
        }

        styleText();

        requestLayout();
        invalidate();
    }

    public void applyItalic(){
        // Likewise flips isItalic and keeps isBold: bold alone becomes bold italic, and bold
        // italic becomes bold alone.
        if (!isItalic && !isBold) {
            isBold = false;
            isItalic = true;
        } else if (isItalic && !isBold) {
            isBold = false;
            isItalic = false;
        } else if (isItalic && isBold) {
            isBold = true;
            isItalic = false;
        } else if (!isItalic && isBold) {
            isBold = true;
            isItalic = true;
        }

        styleText();

        requestLayout();
        invalidate();
    }

    private void styleText() {
        // Resetting to normal with no skew first means that clearing a flag also removes the style
        // it set on the previous call.
        super.setTypeface(tf, Typeface.NORMAL);
        getPaint().setTextSkewX(0f);

        if (isBold && isItalic) {
            super.setTypeface(tf, Typeface.BOLD_ITALIC);
            // The negative skew slants the glyphs to the right at draw time, on top of the ITALIC
            // style requested from the typeface.
            getPaint().setTextSkewX(-0.25f);
        } else if (isBold) {
            super.setTypeface(tf, Typeface.BOLD);
            getPaint().setTextSkewX(0f);
        } else if (isItalic) {
            super.setTypeface(tf, Typeface.ITALIC);
            getPaint().setTextSkewX(-0.25f);
        }
    }

    public void applyUnderline(){
        // Toggles on the actual paint flag rather than on isUnderline, then brings the field in
        // line with it.
        if ((getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) > 0) {
            isUnderline = false;
            setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        } else {
            isUnderline = true;
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        requestLayout();
        invalidate();
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public boolean isUnderline() {
        return isUnderline;
    }

    public String getAlignment(){
        // A null alignment reads as center; the setters shown never store null.
        return alignment == null ? ALIGN_CENTER : alignment;
    }

    public void setAlignment(String alignment){
        // Null and unrecognised values are ignored, keeping the current gravity and alignment.
        if(alignment == null)
            return;

        if(alignment.equals(ALIGN_CENTER))
            setAlignCenter();
        else if(alignment.equals(ALIGN_LEFT))
            setAlignLeft();
        else if(alignment.equals(ALIGN_RIGHT))
            setAlignRight();
    }

    public void setAlignCenter(){
        setGravity(Gravity.CENTER);

        alignment = ALIGN_CENTER;

        requestLayout();
        invalidate();
    }

    public void setAlignLeft(){
        // START and END follow the layout direction, so left alignment lands on the right side in
        // a right-to-left layout.
        setGravity(Gravity.START);

        alignment = ALIGN_LEFT;

        requestLayout();
        invalidate();
    }

    public void setAlignRight(){
        setGravity(Gravity.END);

        alignment = ALIGN_RIGHT;

        requestLayout();
        invalidate();
    }

    public boolean isAlignedLeft(){
        return getAlignment().equals(ALIGN_LEFT);
    }

    public boolean isAlignedCenter(){
        return getAlignment().equals(ALIGN_CENTER);
    }

    public boolean isAlignedRight(){
        return getAlignment().equals(ALIGN_RIGHT);
    }

    public int increaseFontSize(){
        // Sizes are in px and change by one px per call. The result is truncated, so 24.6 becomes
        // 25.6 and 25 is returned.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() + 1);

        return Float.valueOf(getTextSize()).intValue();
    }

    public int decreaseFontSize(){
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);

        return Float.valueOf(getTextSize()).intValue();
    }

    public String getReference() {
        return reference;
    }

    public void setReference(WysiwygFieldType fieldType) {
        // fieldType must not be null. Types not listed below, such as image or line types, keep
        // whatever text type was set before.
        this.reference = fieldType.getReference();

        switch (fieldType) {
            case TEXT_COMPANY_EMAIL:
            case TEXT_USER_EMAIL:
                setTextType("email");

                break;
            case TEXT_COMPANY_PHONE_LANDLINE:
            case TEXT_COMPANY_PHONE_MOBILE:
            case TEXT_USER_PHONE_LANDLINE:
            case TEXT_USER_PHONE_MOBILE:
            case TEXT_PHONE:
                setTextType("phone");

                break;
            case TEXT_COMPANY_WEBSITE:
            case TEXT_WEBSITE:
                setTextType("website");

                break;
            case TEXT_COMPANY_NIP:
            case TEXT_COMPANY_NAME:
            case TEXT_COMPANY_COUNTRY:
            case TEXT_COMPANY_CITY:
            case TEXT_COMPANY_FAX:
            case TEXT_COMPANY_POSTCODE:
            case TEXT_COMPANY_ADDRESS:
            case TEXT_USER_NAME_AND_SURNAME:
            case TEXT_USER_CORPORATE_TITLE:
            case TEXT:
                setTextType("text");

                break;
            default:
                break;
        }
    }

    public void setActiveFromTouch(Activity activity, MotionEvent event) {
        setCursorVisible(true);
        requestFocus();

        Layout layout = getLayout();

        // The touch coordinates are shifted by the scroll offsets to get positions within the
        // laid-out text.
        float x = event.getX() + getScrollX();
        float y = event.getY() + getScrollY();

        int cursor = 0;
        int line = 0;

        if (layout != null)
            line = layout.getLineForVertical((int) y);

        if (layout != null)
            cursor = layout.getOffsetForHorizontal(line, x);

        // An offset of 0, including the case with no layout yet, leaves the selection unchanged. A
        // touch beyond the line's right edge puts the cursor at the found offset. A touch inside
        // the line puts it one before that offset, so on a line "abc" a touch returning offset 2
        // selects position 1.
        if (cursor > 0) {
            if (x > layout.getLineMax(line)) {
                setSelection(cursor);
            } else {
                setSelection(cursor - 1);
            }
        }

        // The keyboard is requested only after the requestFocus call above, since showSoftInput
        // acts on a focused view.
        InputMethodManager ims = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ims.showSoftInput(this, 0);
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public WysiwygFieldType getFieldType() {
        WysiwygFieldType fieldType = WysiwygFieldType.getFieldType(getReference());

        // When the reference yields no type, the text type decides: website and phone map to their
        // generic types. Anything else, email included, falls back to TEXT.
        if (fieldType == null && getTextType() != null) {
                if (getTextType().equals("website")) {
                    fieldType = WysiwygFieldType.TEXT_WEBSITE;
                } else if (getTextType().equals("phone")) {
                    fieldType = WysiwygFieldType.TEXT_PHONE;
                }
        }

        if (fieldType == null)
            fieldType = WysiwygFieldType.TEXT;

        return fieldType;
    }

    public Boolean isOcr() {
        return ocr == null ? false : ocr;
    }

    public void setOcr(Boolean ocr) {
        this.ocr = ocr;
    }
}
