/*
 * Renders one face of a card, front or back, as a FrameLayout of text, image and line children
 * placed from a CardLayout model whose coordinates use a 9600-unit width. onMeasure sets the
 * height from the width and derives draggableRatio, the model units per pixel; every position,
 * text size and icon size is divided by it. restoreCardLayout builds the children, so it needs a
 * prior measure, which the callback reports. Child index doubles as z order, and each add, remove
 * or reorder renumbers child ids, so onOrientationChanged can find a child by its model z.
 * Referenced fields are filled from a contact by reflection, and the face can be rendered to a
 * 1024 by 568 bitmap.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.reflection.ReflectionUtil;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.evririo.internal.wysiwyg.model.Icon;
import com.evririo.internal.wysiwyg.model.Image;
import com.evririo.internal.wysiwyg.model.Line;
import com.evririo.internal.wysiwyg.model.Logo;
import com.evririo.internal.wysiwyg.model.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.graphics.BitmapUtils;
import mobi.valdalia.model.ContactWrapper;

public class CardFrameLayout extends FrameLayout {

    /**
     * Card version used for the icon set; the factories and onOrientationChanged pick the newer
     * drawables when cardVer is at least 4.
     */
    public static final int CURRENT_VER = 4;
    /**
     * Model width in layout units; a view W pixels wide gets draggableRatio = 9600 / W, e.g. 10.0
     * for a 960 px card.
     */
    public static final int BASE_WIDTH = 9600;
    private static final String BACK_CARD_DEFAULT_BG = "redesign_backgrounds/back_card_background.jpg";
    private static final String DEFAULT_TYPEFACE = "Roboto.ttf";

    public final static String CARD_BITMAP_FILENAME = "bitmap";
    public final static String CARD_BACK_BITMAP_FILENAME = "bitmapBack";

    public final static String NORMAL_PLACEHOLDER_FILENAME = "normal_placeholder.png";
    public final static String LOGO_PLACEHOLDER_FILENAME = "logo_placeholder.png";
    public final static String LOGO_PLACEHOLDER_FILENAME_NEW = "logo_placeholder_red.png";
    public final static String USER_PLACEHOLDER_FILENAME = "user_placeholder_2.png";

    /**
     * Snap step in pixels for edit-mode placement; onDraw draws its guide grid at the same 10 px
     * step, written as a literal there.
     */
    public final static int GRID_SPACING = 10;

    /**
     * Width-to-height ratio forced in onMeasure: a 960 px wide card gets a height of 960 / 1.8 =
     * 533 px after truncation.
     */
    public final static double CARD_HEIGHT_FACTOR = 1.8;

    /**
     * Set only when the first measure is reported to a non-null callback, so orientation relayout
     * in onMeasure waits for that report.
     */
    private boolean firstMeasureCalled;
    /**
     * Model units per pixel, assigned only in onMeasure; placements made before the first measure
     * divide by 0.0.
     */
    private double draggableRatio;

    private ImageView backgroundImage;
    private String backgroundImagePath;

    public enum CardFrameType {FRONT, BACK};

    private boolean drawBorder;
    private Paint paint;
    private int verticalBorderLinesCount;
    private int horizontalBorderLinesCount;
    /**
     * Chosen from the view id in init; it selects the front or back draggable list, background and
     * bitmap file name.
     */
    private CardFrameType type;
    private CardFrameLayoutCallback callback;
    /**
     * Set by onConfigurationChanged and consumed by the next onMeasure that follows a reported
     * first measure.
     */
    private boolean orientationChanged;
    /**
     * Kept only by non-edit restores; onMeasure replays it through onOrientationChanged after a
     * configuration change.
     */
    private CardLayout cardLayout;
    /**
     * Stays -1 until a restore passes a version, and -1 selects the older drawables wherever
     * cardVer >= 4 is tested.
     */
    private int cardVer = -1;

    /**
     * Background color: starts white and changes through setColor or a non-zero
     * setBackgroundImageColor.
     */
    private int color;

    public CardFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public CardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Reads the contact property named by a snake_case reference, e.g. "user_phone_mobile" becomes
     * the property "userPhoneMobile". Any exception, including a value that is not a String or a
     * failed name conversion, is printed and treated as missing. The result is never null: missing
     * values become "" and others are trimmed.
     */
    private static String getValueFromField(String reference, ContactWrapper contact) {

        String value = null;

        try {

            value = (String) ReflectionUtil.getPropertyValue(toJavaMethodNameWithSplits(reference), contact);

        } catch (Exception e) {

            e.printStackTrace();

        }

        if (value == null) {

            value = "";

        }

        return value.trim();

    }

    /**
     * Converts snake_case to lowerCamelCase by upper-casing the first letter of every part after
     * the first, e.g. "company_post_code" to "companyPostCode". String.split drops trailing empty
     * parts, so "name_" gives "name"; a doubled underscore leaves an empty part, and substring(0,
     * 1) on it throws StringIndexOutOfBoundsException.
     */
    public static String toJavaMethodNameWithSplits(String name) {

        String[] parts = name.split("_");
        StringBuilder res = new StringBuilder(name.length());
        res.append(parts[0]);

        for (int i = 1; i < parts.length; i++) {

            res.append(parts[i].substring(0, 1).toUpperCase());
            res.append(parts[i].substring(1));

        }

        return res.toString();
    }

    /**
     * Runs from every constructor. getId() here already holds the id given in the inflating XML,
     * which is how a face knows it is front or back.
     */
    private void init(Context context) {

        orientationChanged = false;

        // If the id matches neither face id, type stays null; code that tests only for FRONT then
        // uses the back resources for this view.
        if (getId() == R.id.cardFront) {

            type = CardFrameType.FRONT;

        } else if (getId() == R.id.cardBack) {

            type = CardFrameType.BACK;

        }

        this.color  = Color.WHITE;
        drawBorder  = false;
        // Paint for the guide grid in onDraw: 2 px black lines.
        paint       = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#000000"));

    }

    /**
     * Caches the background ImageView once the children are inflated. Holding it in a field
     * matters because the add and remove overrides below overwrite the ids of direct children,
     * after which a lookup by the XML id would fail.
     */
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        if (type == CardFrameType.FRONT) {

            backgroundImage = (ImageView) findViewById(R.id.backgroundFront);

        } else {

            backgroundImage = (ImageView) findViewById(R.id.backgroundBack);

        }

    }

    /**
     * Keeps the measured width but overrides the height with width / 1.8. It then derives the grid
     * line counts and draggableRatio from the final width. This runs before the orientation
     * relayout, so repositioning uses the new ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width     = getMeasuredWidth();
        final Double height = width / CARD_HEIGHT_FACTOR;
        setMeasuredDimension(width, height.intValue());
        // Both counts come from the width: for 960 px, 960 / 10 + 1 = 97, so onDraw draws lines at
        // 10, 20, up to 960.
        verticalBorderLinesCount    = Double.valueOf(getMeasuredWidth() / 10.0).intValue() + 1;
        horizontalBorderLinesCount  = Double.valueOf(getMeasuredWidth() / 10.0).intValue() + 1;
        draggableRatio              = ( double ) BASE_WIDTH / getMeasuredWidth();

        // Relayout happens only if the layout was kept by a non-edit restore and the first measure
        // has been reported.
        if (orientationChanged && firstMeasureCalled) {

        	orientationChanged = false;
            if (cardLayout != null){

                onOrientationChanged(cardLayout);

            }

        }

        // Fires once per view, and only while a callback is set; a measure with no callback does
        // not count as the first.
        if (callback != null && !firstMeasureCalled) {

            firstMeasureCalled = true;
            callback.onFirstMeasureFinished(width, height.intValue(), type);

        }

    }

    /**
     * Draws the 10 px guide grid while editing borders are on; children and the background image
     * are drawn by the FrameLayout itself.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if (drawBorder) {

            int point;
            for (int i = 1; i < verticalBorderLinesCount; i++) {

                point = i * 10;
                canvas.drawLine(point, 0, point, getMeasuredHeight(), paint);

            }

            for (int i = 1; i < horizontalBorderLinesCount; i++) {

                point = i * 10;
                canvas.drawLine(0, point, getMeasuredWidth(), point, paint);

            }

        }

    }

    public boolean getBorderVisibility() {
        return drawBorder;
    }

    /**
     * Shows or hides the grid and redraws; with the grid on, the background image is set to 95%
     * opacity.
     */
    public void setBorderVisibility(boolean drawBorder) {

        this.drawBorder = drawBorder;
        invalidate();
        backgroundImage.setAlpha(drawBorder ? 0.95f : 1.0f);

    }

    /**
     * Returns card frame layout linear dimension value based on passed view dimension, calculated in runtime.
     *
     * @param dimension   Dimension of the passed view in runtime
     * @param roundToGrid <code>true</code> calculations will be rounded to grid spacing
     *                    <code>false</code> calculations will be with 1 pixel precision
     * @return card frame layout linear dimension value
     */
    public static int getCardFrameSize(int dimension, boolean roundToGrid,
    		double draggableRatio) {

        // Negative values pass through unscaled, so -5 stays -5 whatever the ratio.
        if (dimension >= 0){

        	// Model units to pixels: with ratio 10.0, 1234 units give 123.4 px, which becomes 123
        	// unrounded or 120 snapped to the grid.
        	double newDimension = ((double) dimension) / draggableRatio;

            if (roundToGrid) {

                return round(newDimension, GRID_SPACING);

            } else {

                return (int)Math.round(newDimension);

            }

        }

        return dimension;
    }

    /**
     * Rounds to the nearest multiple of n, rounding halves up: round(123.4, 10) = 120 and
     * round(125, 10) = 130.
     */
    public static int round(double input, int n) {

        return (int) (Math.round(input / n)*n);

    }

    public void setCardFrameLayoutCallback(CardFrameLayoutCallback callback) {

        this.callback = callback;

    }

    /**
     * Renders this face into a 1024 by 568 ARGB bitmap and saves it under the front or back file
     * name for bitmapName. The scale is 1024 / width, e.g. about 1.067 for 960 px, so a 533 px
     * tall card fills about 568 px. The view must be laid out, since a width of 0 makes the scale
     * infinite.
     */
    public void saveViewScreenShot(String bitmapName) throws IOException {

        Bitmap bitmap = Bitmap.createBitmap(1024, 568, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        float scaleBy = 1024f / getWidth();
        canvas.scale(scaleBy, scaleBy, 0, 0);
        Drawable background = getBackground();

        // The background, or white when there is none, is painted before draw so the bitmap has no
        // transparent areas.
        if (background != null) {

            background.draw(canvas);

        } else {

            canvas.drawColor(Color.WHITE);

        }

        draw(canvas);
        canvas.restore();

        BitmapUtils.saveBCBCardBitmap(bitmapName, type == CardFrameType.FRONT ? CARD_BITMAP_FILENAME : CARD_BACK_BITMAP_FILENAME, bitmap, getContext());

    }
    
    /**
     * Saves a hi res screen shot to specified file name
     * @param bitmapName
     * @throws IOException
     */
    public void saveViewScreenShotExternally(String bitmapName, String filename) throws IOException {

        Bitmap bitmap = Bitmap.createBitmap(1024, 568, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        float scaleBy = ((float)1024) / getWidth();
        canvas.scale(scaleBy, scaleBy, 0, 0);
        Drawable background = getBackground();

        if (background != null) {

            background.draw(canvas);

        } else {

            canvas.drawColor(Color.WHITE);

        }

        draw(canvas);
        canvas.restore();

        BitmapUtils.saveBCBCardBitmapExternally(bitmapName, filename, bitmap, getContext());

    }
    
    /**
     * Saves a hi res screen shot to specified file name
     * @param bitmapName
     * @throws IOException
     */
    public String savePictureForMMS(String bitmapName, String filename) throws IOException {

    	Bitmap bitmap = Bitmap.createBitmap(1024, 568, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        float scaleBy = ((float)1024) / getWidth();
        canvas.scale(scaleBy, scaleBy, 0, 0);
        Drawable background = getBackground();

        if (background != null) {

            background.draw(canvas);

        } else {

            canvas.drawColor(Color.WHITE);

        }

        draw(canvas);
        canvas.restore();

        return BitmapUtils.saveBitmapExternally(bitmapName, filename, bitmap, getContext());

    }

    /**
     * Restores custom card view from card layout model.
     * @param cardLayout Card layout model.
     * @param context Android context.
     * @param editTextTouchListener Listener that will be used in WYSIWYG editing mode.
     * @param editMode Decides if restore method is used in regular datafetch or in WYSIWYG editing mode.
     * @param contact Data from contact will be set for all reference fields.
     */
    public void restoreCardLayout(CardLayout cardLayout, Context context, View.OnTouchListener editTextTouchListener, boolean editMode, ContactWrapper contact) {

        // Uses the directory from BcbApplication.getNewBusinessCardsDirectory as the image base,
        // and -1 to keep the current card version.
        restoreCardLayout(cardLayout, context, BcbApplication.getNewBusinessCardsDirectory(context), editTextTouchListener, editMode, contact, -1);

    }

    /**
     * Adds one child per draggable of this face, in list order at index z, then applies the face's
     * background. editMode is also the snap flag: edit-mode positions round to the 10 px grid,
     * while line thickness is never snapped. The ratio from the last measure is used, so call this
     * after the first measure, e.g. from onFirstMeasureFinished. Existing children are not
     * removed, so a second restore adds to them.
     */
    public void restoreCardLayout(CardLayout cardLayout, Context context, String newBC, View.OnTouchListener editTextTouchListener, boolean editMode, ContactWrapper contact, int cardVer) {

    	Logger.w("FRAME: " + cardVer);

        if (cardVer != -1) {

        	this.cardVer = cardVer;
        }

        // Edit-mode restores are not kept for orientation relayout, so only a display layout is
        // repositioned after rotation.
        if (!editMode) {
            this.cardLayout = cardLayout;
        }

        List<Draggable> draggableToRestore;

        if (type == CardFrameType.FRONT){

            draggableToRestore = cardLayout.getDraggable();

        } else {

            draggableToRestore = cardLayout.getDraggableBack();

        }

        // A face with no draggable list restores with no children but still gets its background.
        if (draggableToRestore == null) {

            draggableToRestore = new ArrayList<>();

        }

        for (Draggable draggable : draggableToRestore) {

            if (draggable instanceof Text) {

                Text text                   = (Text)draggable;
                // The reference decides the field type; a text with no known reference can still
                // become a phone or website field through its textType.
                WysiwygFieldType fieldType  = WysiwygFieldType.getFieldType(text.getReference());

                if (fieldType == null) {

                    String textType = text.getTextType();

                    if ( textType != null && textType.equals("phone") ) {

                        fieldType = WysiwygFieldType.TEXT_PHONE;

                    }

                    if ( textType != null && textType.equals("website") ) {

                        fieldType = WysiwygFieldType.TEXT_WEBSITE;

                    }

                }

                // The factory sets the default font, icon, input rules and default size, and fills
                // contact data; the steps below then override these with the stored values.
                RichEditText richEditText   = createNewEditText(context, fieldType, contact, this, cardVer);
                richEditText.setOcr(text.isOcr());

                // OCR text has no icon and no padding, so its box matches the recognised region
                // exactly.
                if (text.isOcr()) {
                    Logger.w("--- OCR --- " + text.getText());
                    richEditText.setCompoundDrawables(null, null, null, null);
                    richEditText.setPadding(0, 0, 0, 0);
                }

                FrameLayout.LayoutParams params     = ( FrameLayout.LayoutParams )richEditText.getLayoutParams();
                // Padding is subtracted so the text content, not the view edge, lands at the model
                // y.
                final int topMargin  = getCardFrameSize(text.getY(), editMode, draggableRatio);
                params.topMargin    = topMargin - richEditText.getPaddingTop();

                // A named gravity aligns the text to the card instead of an x position. A
                // non-empty value other than center, left or right keeps the inflated gravity and
                // leftMargin.
                if (text.getGravity() != null && !text.getGravity().equals("")) {
                    if (text.getGravity().equalsIgnoreCase("center")) {
                        params.leftMargin = 0;
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (text.getGravity().equalsIgnoreCase("left")) {
                        params.leftMargin = 0;
                        params.gravity = Gravity.LEFT;
                    } else if (text.getGravity().equalsIgnoreCase("right")) {
                        params.leftMargin = 0;
                        params.gravity = Gravity.RIGHT;
                    }
                } else {
                    params.gravity = Gravity.NO_GRAVITY;
                    // Non-OCR text also moves left by RichEditText.getExtraWidthForEachSide, so
                    // the content, not the widened view, starts at the model x.
                    params.leftMargin = getCardFrameSize(text.getX(), editMode, draggableRatio) - (text.isOcr() ? 0 : RichEditText.getExtraWidthForEachSide(draggableRatio)) - richEditText.getPaddingLeft();
                    Logger.i("left margin " + params.leftMargin);
                }

                if (fieldType != null) {
                    richEditText.setReference(fieldType);
                }

                if (text.isOcr()) {
                    richEditText.setPadding(0, 0, 0, 0);
                    // OCR text gets an explicit box of the recognised size instead of wrapping its
                    // content.
                    params.width = getCardFrameSize(text.getOcrWidth(), editMode, draggableRatio);
                    params.height = getCardFrameSize(text.getOcrHeight(), editMode, draggableRatio);
                }

                // Set text view layout param
                richEditText.setLayoutParams(params);

                // OCR text is given size 0 here and color 0, fully transparent, so it stays on the
                // card without showing.
                if (text.isOcr()) {
                    richEditText.setTextSize(0);
                } else {

                    // Model size to pixels, e.g. 345 units at ratio 10.0 give 34.5 px.
                    float textSize = Double.valueOf(((double)text.getSize()) / draggableRatio).floatValue();
                    Logger.i("text size for " + text.getText() + " = " + textSize + " ratio = " + draggableRatio);
                    richEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                richEditText.setText(text.getText());
                richEditText.setTextColor(text.isOcr() ? 0 : text.getTextColor());
                // The typeface name is passed with the Typeface, which lets the view report the
                // name it uses.
                Typeface tf = FontHelper.getTypeface(context.getAssets(), text.getTypeface());
                richEditText.setTypeface(tf, text.getTypeface());

                if (text.isBold()) {

                    richEditText.applyBold();

                }

                if (text.isItalic()) {

                    richEditText.applyItalic();

                }

                if (text.isUnderline()) {

                    richEditText.applyUnderline();

                }

                richEditText.setAlignment(text.getAlignment());

                if (editTextTouchListener != null) {

                    richEditText.setOnTouchListener(editTextTouchListener);

                }

                // Runs after setText, so a non-empty contact value replaces the stored text, and
                // an empty one leaves it.
                setDataFromContact(contact, richEditText, false);
                // z is used as the child index; the addView override appends it when z is past the
                // end.
                addView(richEditText, text.getZ());

            }

            if (draggable instanceof Image) {

                Image image                 = (Image)draggable;
                WysiwygFieldType fieldType  = WysiwygFieldType.getFieldType(image.getReference());
                // A null placeholder name falls back to the normal placeholder; reference types
                // then replace it with their own icon.
                RichImageView richImageView = createNewImageView(context, image.getPlaceholder(), fieldType, contact, this, cardVer);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)richImageView .getLayoutParams();

                params.topMargin    = getCardFrameSize(image.getY(), editMode, draggableRatio) - richImageView.getPaddingTop();
                params.leftMargin   = getCardFrameSize(image.getX(), editMode, draggableRatio) - richImageView.getPaddingLeft();
                params.height       = FrameLayout.LayoutParams.WRAP_CONTENT;
                // Width is scaled and padding added around it, while height wraps the bitmap,
                // which keeps its aspect ratio.
                params.width        = getCardFrameSize(image.getWidth(), editMode, draggableRatio) + richImageView.getPaddingLeft() + richImageView.getPaddingRight();
                params.gravity      = Gravity.NO_GRAVITY;

                if (fieldType != null) {

                    richImageView.setReference(fieldType);

                }

                // Icons come from drawables chosen by field type; other images load from the card
                // directory, and a file that cannot be decoded gives a null bitmap.
                if (!(image instanceof Icon)) {

                    final String absolutePath = new File(newBC, image.getImagePath()).getAbsolutePath();
                    Logger.w("absolutePath = " + absolutePath);
                    Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
                    richImageView.setImageBitmap(bitmap);
                    // The relative path, not the absolute one, is kept on the view.
                    richImageView.setFilename(image.getImagePath());

                }

                if (editTextTouchListener != null) {

                    richImageView.setOnTouchListener(editTextTouchListener);

                }

                if (image instanceof Logo) {

                    Logo logo = (Logo)image;
                    richImageView.setUrl(logo.getUrl());

                }

                if (image instanceof Icon) {

                    Icon icon = (Icon)image;
                    richImageView.setUrl(icon.getUrl());
                    richImageView.setIconColor(icon.getIconColor());

                }

                richImageView.setLayoutParams(params);
                setDataFromContact(contact, richImageView, false);
                addView(richImageView, image.getZ());

            }

            // Lines are inflated directly and their size comes from the model thickness in each
            // direction.
            if (draggable instanceof Line) {

                Line line               = (Line)draggable;
                LineImageView lineView  = (LineImageView)LayoutInflater.from(context).inflate(R.layout.rte_line, this, false);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)lineView.getLayoutParams();

                params.topMargin    = getCardFrameSize(line.getY(), editMode, draggableRatio) - lineView.getPaddingTop();
                params.leftMargin   = getCardFrameSize(line.getX(), editMode, draggableRatio) - lineView.getPaddingLeft();
                // Thickness is never snapped, so a thin line cannot round to 0 or 10 px in edit
                // mode.
                params.height       = getCardFrameSize(line.getThicknessY(), false, draggableRatio) + lineView.getPaddingTop() + lineView.getPaddingBottom();
                params.width        = getCardFrameSize(line.getThicknessX(), false, draggableRatio) + lineView.getPaddingLeft() + lineView.getPaddingRight();

                // Keeps at least 1 px of line inside the padding on each axis, e.g. a 3-unit
                // thickness at ratio 10.0 gives 0.3 px, which rounds to 0 and is raised to 1.
                if (params.width < lineView.getPaddingLeft() + lineView.getPaddingRight() + 1) {

                    params.width = lineView.getPaddingLeft() + lineView.getPaddingRight() + 1;

                }

                if (params.height < lineView.getPaddingTop() + lineView.getPaddingBottom() + 1) {

                    params.height = lineView.getPaddingTop() + lineView.getPaddingBottom() + 1;

                }

                params.gravity = Gravity.NO_GRAVITY;
                lineView.setOnTouchListener(editTextTouchListener);
                lineView.setLayoutParams(params);
                lineView.setLineColor(line.getColor());
                addView(lineView, line.getZ());

            }

        }

        // A background color of 0 counts as unset, because setBackgroundImageColor ignores 0.
        if (type == CardFrameType.FRONT){

            setBackgroundImageColor(cardLayout.getBackgroundColor());

            if (cardLayout.getBackgroundImage() != null) {

                setBackgroundImagePath(cardLayout.getBackgroundImage(), newBC);

            }

        } else {

            setBackgroundImageColor(cardLayout.getBackgroundColorBack());

            if (cardLayout.getBackgroundImageBack() != null) {

                setBackgroundImagePath(cardLayout.getBackgroundImageBack(), newBC);

            } else if (cardLayout.getBackgroundColorBack() == 0) {

                Logger.w("setting default back bg image");
                cardLayout.setBackgroundColorBack(Color.WHITE);
                setBackgroundImageColor(Color.WHITE);
                setBackgroundImagePath(BACK_CARD_DEFAULT_BG, null);

            }

        }

    }

    /**
     * Only flags the change; the relayout waits for the next onMeasure, when the new width and
     * ratio are known.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        orientationChanged = true;
    }

    /**
     * Moves and resizes the existing children for the current draggableRatio without creating
     * views. Each draggable is matched to the child at index z, so child order must still match
     * the model z values. Types must agree: a text needs a RichEditText at its index, and a
     * mismatch or missing child is skipped. Positions are never snapped here.
     */
    public void onOrientationChanged(CardLayout cardLayout) {

        List<Draggable> draggableToRestore;

        if (type == CardFrameType.FRONT){

            draggableToRestore = cardLayout.getDraggable();

        } else {

            draggableToRestore = cardLayout.getDraggableBack();

        }

        if (draggableToRestore == null) {

            draggableToRestore = new ArrayList<>();

        }

        for (int i = 0; i < draggableToRestore.size(); i++) {

            Draggable draggable = draggableToRestore.get(i);
            // getChildAt returns null when z is outside the child range, so such a draggable is
            // skipped.
            View child        = getChildAt(draggable.getZ());
            
            if (draggable instanceof Text && child instanceof RichEditText) {
            	
            	Text text 				= (Text) draggable;
            	RichEditText view		= (RichEditText) child;
                view.setOcr(text.isOcr());

                if (text.isOcr()) {
                    Logger.w("--- OCR --- " + text.getText());
                    view.setCompoundDrawables(null, null, null, null);
                    view.setPadding(0, 0, 0, 0);
                }
            	
            	FrameLayout.LayoutParams params	= (LayoutParams) view.getLayoutParams();
            	
            	params.topMargin = getCardFrameSize(text.getY(), false, draggableRatio) - view.getPaddingTop();

                if (text.getGravity() != null && !text.getGravity().equals("")) {
                    params.leftMargin = 0;
                    if (text.getGravity().equalsIgnoreCase("center")) {
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (text.getGravity().equalsIgnoreCase("left")) {
                        params.gravity = Gravity.LEFT;
                    } else if (text.getGravity().equalsIgnoreCase("right")) {
                        params.gravity = Gravity.RIGHT;
                    }
                } else {
                    params.gravity = Gravity.NO_GRAVITY;
                    params.leftMargin = getCardFrameSize(text.getX(), false, draggableRatio) - (text.isOcr() ? 0 : RichEditText.getExtraWidthForEachSide(draggableRatio)) - view.getPaddingLeft();
                }

                view.setOcr(text.isOcr());

                if (text.isOcr()) {
                    view.setPadding(0, 0, 0, 0);
                    params.width = getCardFrameSize(text.getOcrWidth(), false, draggableRatio);
                    params.height = getCardFrameSize(text.getOcrHeight(), false, draggableRatio);
                }

                view.setLayoutParams(params);

                if (text.isOcr()) {
                    view.setTextSize(0);
                } else {

                    float textSize = Double.valueOf(((double)text.getSize()) / draggableRatio).floatValue();
                    Logger.i("text size for " + text.getText() + " = " + textSize + " ratio = " + draggableRatio);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                WysiwygFieldType fieldType  = WysiwygFieldType.getFieldType(draggable.getReference());

                if (fieldType == null && "phone".equals(text.getTextType())) {

                    fieldType = WysiwygFieldType.TEXT_PHONE;

                }

                if (fieldType == null && "website".equals(text.getTextType())) {

                    fieldType = WysiwygFieldType.TEXT_WEBSITE;

                }

                // Icons use fixed pixel bounds, so they are rebuilt at the new ratio. OCR text has
                // no icon, and other field types keep whatever they have.
                if (fieldType != null && !text.isOcr()) {

                    switch (fieldType) {
                        case TEXT_PHONE:
                        case TEXT_USER_PHONE_LANDLINE:
                        case TEXT_COMPANY_PHONE_LANDLINE: {

                            Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_phone_landline : R.drawable.bcb_wysiwyg_phone, draggableRatio, getContext());
                            view.setCompoundDrawables(null, null, drawable, null);
                            break;

                        }
                        case TEXT_USER_PHONE_MOBILE:
                        case TEXT_COMPANY_PHONE_MOBILE: {

                            Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_phone_cell : R.drawable.bcb_wysiwyg_phone_cell, draggableRatio, getContext());
                            view.setCompoundDrawables(null, null, drawable, null);
                            break;

                        }

                        case TEXT_USER_EMAIL:
                        case TEXT_COMPANY_EMAIL: {

                            Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_email : R.drawable.bcb_wysiwyg_email, draggableRatio, getContext());
                            view.setCompoundDrawables(null, null, drawable, null);
                            break;

                        }

                        case TEXT_WEBSITE:
                        case TEXT_COMPANY_WEBSITE: {

                            Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_website : R.drawable.bcb_wysiwyg_website, draggableRatio, getContext());
                            view.setCompoundDrawables(null, null, drawable, null);
                            break;
                        }
                    }

                }
                // Reapplied so OCR text stays transparent.
                view.setTextColor(text.isOcr() ? 0 : text.getTextColor());
            	
            } else if (draggable instanceof Image && child instanceof RichImageView) {
            	
            	Image image				= (Image) draggable;
            	RichImageView view		= (RichImageView) child;
            	
            	FrameLayout.LayoutParams params	= (LayoutParams) view.getLayoutParams();
            	
            	// Only geometry is updated; the image content and URL stay as they were.
            	params.topMargin = getCardFrameSize(image.getY(), false, draggableRatio) - view.getPaddingTop();
            	
            	params.leftMargin = getCardFrameSize(image.getX(), false, draggableRatio) - view.getPaddingLeft();
                params.height       = FrameLayout.LayoutParams.WRAP_CONTENT;
                params.width        = getCardFrameSize(image.getWidth(), false, draggableRatio) + view.getPaddingLeft() + view.getPaddingRight();
                params.gravity      = Gravity.NO_GRAVITY;
            	
            	view.setLayoutParams(params);
            	
            } else if (draggable instanceof Line && child instanceof LineImageView) {
            	
            	Line line               		= (Line)draggable;
                LineImageView lineView  		= (LineImageView)child;

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)lineView.getLayoutParams();
            	
            	params.topMargin = getCardFrameSize(line.getY(), false, draggableRatio) - lineView.getPaddingTop();
            	
            	params.leftMargin = getCardFrameSize(line.getX(), false, draggableRatio) - lineView.getPaddingLeft();
                params.height       = getCardFrameSize(line.getThicknessY(), false, draggableRatio) + lineView.getPaddingTop() + lineView.getPaddingBottom();
                params.width        = getCardFrameSize(line.getThicknessX(), false, draggableRatio) + lineView.getPaddingLeft() + lineView.getPaddingRight();

                params.gravity      = Gravity.NO_GRAVITY;
            	
            	lineView.setLayoutParams(params);
            	
            }

            if (child != null) {
            	child.requestLayout();
            	child.invalidate();
            }

        }

    }

    /**
     * Model units per pixel from the last measure; the static factories use it to size text and
     * icons.
     */
    public double getDraggableRatio(){

    	return draggableRatio;

    }

    /**
     * After every add, each child's id is set to its index plus one, so ids always follow drawing
     * order.
     */
    @Override
    public void addView(View child) {
        super.addView(child);

        for (int i=0; i<getChildCount(); i++) {

            View view = getChildAt(i);
            view.setId(i+1);

        }

    }

    @Override
    public void addView(View child, int index) {

        // An index past the end appends instead of throwing, which lets restore use model z values
        // directly; -1 also appends, as in ViewGroup.
        if ( index > getChildCount() ) {

            super.addView(child, getChildCount());
        } else {

            super.addView(child, index);

        }

        for (int i=0; i<getChildCount(); i++) {

            View view = getChildAt(i);
            view.setId(i + 1);

        }

    }

    /**
     * Removing shifts later children down one index, so all ids are renumbered to stay index plus
     * one.
     */
    @Override
    public void removeView(View view) {

        super.removeView(view);

        for(int i = 0; i < getChildCount(); i++) {

            View viewInner = getChildAt(i);
            viewInner.setId(i+1);

        }

    }

    @Override
    public void removeViewAt(int index) {

        super.removeViewAt(index);

        for(int i = 0; i < getChildCount(); i++) {

            View viewInner = getChildAt(i);
            viewInner.setId(i+1);

        }

    }

    /**
     * Renumbers the children again after this view is brought to front in its own parent.
     */
    @Override
    public void bringToFront() {

        super.bringToFront();

        for(int i = 0; i < getChildCount(); i++) {

            View view = getChildAt(i);
            view.setId(i+1);

        }

    }

    /**
     * Moving a child to the end changes the indexes of those after it, so all ids are recomputed.
     */
    @Override
    public void bringChildToFront(View child) {

        super.bringChildToFront(child);

        for(int i = 0; i < getChildCount(); i++) {

            View view = getChildAt(i);
            view.setId(i+1);

        }

    }

    /**
     * Lists the field types of text and image children that have both a type and a reference, in
     * child order, with duplicates kept.
     */
    public ArrayList<WysiwygFieldType> getExistingFields() {

        ArrayList<WysiwygFieldType> fields = new ArrayList<WysiwygFieldType>();

        for (int i=0; i<getChildCount(); i++) {

            View view = getChildAt(i);

            if (view instanceof RichEditText) {

                RichEditText richEditText   = (RichEditText)view;
                WysiwygFieldType fieldType  = richEditText.getFieldType();
                String reference            = richEditText.getReference();

                if (fieldType != null && reference != null) {

                    fields.add(fieldType);

                }

            }

            if (view instanceof RichImageView) {

                RichImageView richImageView = (RichImageView)view;
                WysiwygFieldType fieldType  = richImageView.getFieldType();
                String reference            = richImageView.getReference();

                if (fieldType != null && reference != null) {

                    fields.add(fieldType);

                }

            }

        }

        return fields;

    }

	/**
	 * Inflates a text field with the card as parent but not attached, so it gets
	 * FrameLayout.LayoutParams that callers cast and edit. Phone fields accept phone digits, email
	 * and website fields get matching input types, and the last two types take postcode digits.
	 * Contact, email and website fields get a right-side icon sized from the card's ratio.
	 */
	public static RichEditText createNewEditText(Context context, WysiwygFieldType fieldType, ContactWrapper contact, CardFrameLayout cfl, int cardVer) {

		RichEditText richEditText = (RichEditText)LayoutInflater.from(context).inflate(R.layout.rte_edit_text, cfl, false);
        richEditText.setTypeface(FontHelper.getTypeface(context.getAssets(), DEFAULT_TYPEFACE), DEFAULT_TYPEFACE);

        final double draggableRatio = cfl.getDraggableRatio();

        if (fieldType != null){

        	switch (fieldType){

        		case TEXT_PHONE:
	        	case TEXT_USER_PHONE_LANDLINE:
	        	case TEXT_COMPANY_PHONE_LANDLINE:{

	        		richEditText.setKeyListener(new PhoneDigitsKeyListener());
                    Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_phone_landline : R.drawable.bcb_wysiwyg_phone, draggableRatio, context);
                    richEditText.setCompoundDrawables(null, null, drawable, null);
	            	break;

	        	}

	        	case TEXT_USER_PHONE_MOBILE:
	        	case TEXT_COMPANY_PHONE_MOBILE:{

	        		richEditText.setKeyListener(new PhoneDigitsKeyListener());
                    Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_phone_cell : R.drawable.bcb_wysiwyg_phone_cell, draggableRatio, context);
                    richEditText.setCompoundDrawables(null, null, drawable, null);
	            	break;

	        	}

	        	case TEXT_USER_EMAIL:
	        	case TEXT_COMPANY_EMAIL:{

	        		richEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_email : R.drawable.bcb_wysiwyg_email, draggableRatio, context);
                    richEditText.setCompoundDrawables(null, null, drawable, null);
	            	break;

	        	}

	        	case TEXT_WEBSITE:
	        	case TEXT_COMPANY_WEBSITE:{

	        		richEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    Drawable drawable = getFixedSizeDrawable(cardVer >= 4 ? R.drawable.ic_wysiwyg_website : R.drawable.bcb_wysiwyg_website, draggableRatio, context);
                    richEditText.setCompoundDrawables(null, null, drawable, null);
	            	break;

	        	}

	        	case TEXT_COMPANY_NIP:
	        	case TEXT_COMPANY_POSTCODE:{

	        		richEditText.setKeyListener(new PostcodeDigitsKeyListener());
	            	break;

	        	}

        	}

            // A reference already set by the inflated layout is kept; otherwise the field type
            // becomes the reference.
            if (richEditText.getReference() == null) {

                richEditText.setReference(fieldType);

            }

        }

        // Default size of 345 model units, e.g. 34.5 px at ratio 10.0; restore replaces it with
        // the stored size.
        final float textSize = Double.valueOf( 345 / draggableRatio ).floatValue();
		richEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setDataFromContact(contact, richEditText, false);

        return richEditText;

    }

	/**
	 * Loads a resource drawable and gives it square bounds of 350 model units, e.g. 35 by 35 px at
	 * ratio 10.0.
	 */
	public static Drawable getFixedSizeDrawable(int id, double draggableRatio, Context context) {

		Drawable drawable = context.getResources().getDrawable(id);
		return getFixedSizeDrawable(drawable, draggableRatio);

	}

	/**
	 * Only the bounds change, which is what setCompoundDrawables uses to size the icon.
	 */
	private static Drawable getFixedSizeDrawable(Drawable drawable, double draggableRatio) {

		final int fixedSize = getCardFrameSize(350, false, draggableRatio);
		Logger.i("fixed size drawable: " + fixedSize);
		Rect newBounds = new Rect(0, 0, fixedSize, fixedSize);
		drawable.setBounds(newBounds);

		return drawable;

	}

	/**
	 * Inflates an image view with the card as parent but not attached. It loads the placeholder
	 * from the placeholders folder of the new business cards directory and records that absolute
	 * path as the filename. Social, skype and map field types then replace the image with a
	 * drawable from the set chosen by cardVer.
	 */
	public static RichImageView createNewImageView(Context context, String placeholderFilename, WysiwygFieldType fieldType, ContactWrapper contact, CardFrameLayout cfl, int cardVer) {

		if (placeholderFilename == null) {

			placeholderFilename = NORMAL_PLACEHOLDER_FILENAME;

		}

		RichImageView richImageView = (RichImageView)LayoutInflater.from(context).inflate(R.layout.rte_image_view, cfl, false);

        String absolutePath = BcbApplication.getNewBusinessCardsDirectory(context) + "/" + "placeholders/" + placeholderFilename;

        Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
        richImageView.setImageBitmap(bitmap);
        richImageView.setFilename(absolutePath);

        if (fieldType != null){

        	switch (fieldType){

        		case IMAGE_FACEBOOK: {

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_social_facebook : R.drawable.bcb_wysiwyg_facebook);
	            	break;

	        	}
	        	
	        	case IMAGE_TWITTER:{

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_social_twitter : R.drawable.bcb_wysiwyg_twitter);
	            	break;

	        	}
	        	
	        	case IMAGE_YOUTUBE:{

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_social_youtube : R.drawable.bcb_wysiwyg_youtube);
	            	break;

	        	}
	        	
	        	case IMAGE_GOOGLE_PLUS:{

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_social_google : R.drawable.bcb_wysiwyg_google_plus);
	            	break;

	        	}
	        	
	        	case IMAGE_LINKED_IN:{

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_social_linked_in : R.drawable.bcb_wysiwyg_linkedin);
	            	break;

	        	}

	        	case IMAGE_SKYPE:{

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_social_skype : R.drawable.bcb_wysiwyg_skype);
	            	break;

	        	}

	        	case IMAGE_PLACE_ON_MAP: {

                    richImageView.setImageResource(cardVer >= 4 ? R.drawable.ic_wysiwyg_location_map : R.drawable.ic_location_map);
	            	break;

	        	}
        	}

            if (richImageView.getReference() == null) {

                richImageView.setReference(fieldType);

            }

        }

        setDataFromContact(contact, richImageView, false);

        return richImageView;

    }
	
	/**
	 * Line sizes here are raw pixels, not model units: a 200 by 3 px line, horizontal or vertical,
	 * plus padding. Other field types keep the inflated size.
	 */
	public static LineImageView createNewLineView(Context context, WysiwygFieldType fieldType, CardFrameLayout cfl) {
		
		LineImageView lineView = (LineImageView)LayoutInflater.from(context).inflate(R.layout.rte_line, cfl, false);
		FrameLayout.LayoutParams params = (LayoutParams) lineView.getLayoutParams();
		if (fieldType == WysiwygFieldType.LINE_HORIZONTAL) {
			
			params.height = lineView.getPaddingTop() + lineView.getPaddingBottom() + 3;
			params.width = lineView.getPaddingRight() + lineView.getPaddingLeft() + 200;
			
		} else if (fieldType == WysiwygFieldType.LINE_VERTICAL) {
			
			params.height = lineView.getPaddingTop() + lineView.getPaddingBottom() + 200;
			params.width = lineView.getPaddingRight() + lineView.getPaddingLeft() + 3;
			
		}
		
		lineView.setLayoutParams(params);
		lineView.setLineColor(Color.BLACK);

		return lineView;
		
	}

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    /**
     * Stores the path, then loads the image after a post on the background view so decoding runs
     * on its message queue. It tries the path as given, then under basePath, then under the new
     * business cards directory. A null basePath skips the middle step, and if every attempt fails
     * the previous image remains. A null or empty path clears the image at once.
     */
    public void setBackgroundImagePath(final String backgroundImagePath, final String basePath) {

        this.backgroundImagePath = backgroundImagePath;

        if (backgroundImage != null && backgroundImagePath != null && !backgroundImagePath.equals("")) {

            backgroundImage.post(new Runnable() {
                @Override
                public void run() {

                    // try loading it directly
                    Bitmap bm = decodeBackgroundBitmap(backgroundImagePath, backgroundImage);

                    if (bm != null) {
                        Logger.i("bitmap width " + bm.getWidth() + " height " + bm.getHeight());
                        backgroundImage.setImageBitmap(bm);

                    } else if (basePath != null) {

                        final File imagePathFile = new File(basePath, backgroundImagePath);
                        final String absolutePath = imagePathFile.getAbsolutePath();
                        bm = decodeBackgroundBitmap(absolutePath, backgroundImage);

                        if (bm != null) {
                            Logger.i("bitmap width " + bm.getWidth() + " height " + bm.getHeight());
                            backgroundImage.setImageBitmap(bm);

                        } else {

                            String abs = BcbApplication.getNewBusinessCardsDirectory(getContext()) + "/" + backgroundImagePath;
                            bm = decodeBackgroundBitmap(abs, backgroundImage);

                            if (bm != null) {
                                Logger.i("bitmap width " + bm.getWidth() + " height " + bm.getHeight());
                                backgroundImage.setImageBitmap(bm);
                            }

                        }

                    } else {

                        String abs = BcbApplication.getNewBusinessCardsDirectory(getContext()) + "/" + backgroundImagePath;
                        bm = decodeBackgroundBitmap(abs, backgroundImage);

                        if (bm != null) {
                            Logger.i("bitmap width " + bm.getWidth() + " height " + bm.getHeight());
                            backgroundImage.setImageBitmap(bm);
                        }

                    }

                }

            });


        } else if (backgroundImage != null) {

            backgroundImage.setImageBitmap(null);

        }

    }

    /**
     * Reads only the bounds first, then halves the sample size while both halves still cover 1024
     * by 568. For example, 4096 by 2272 becomes 2048 by 1136 and then 1024 by 568, giving a scale
     * of 4. Unreadable files leave the bounds too small, so the scale stays 1 and the final decode
     * returns null.
     */
    private static Bitmap decodeBackgroundBitmap(String absolutePath, View v) {

        // first decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, o);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while(width_tmp/2>=1024 && height_tmp/2>=568) {
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        Logger.i("scale = " + scale);

        // decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        o2.inPreferredConfig=Bitmap.Config.ARGB_8888;
        o2.inDither=true;
        // Purgeable and input-shareable options let the system reclaim the pixel memory and reuse
        // the input; they are ignored on newer platform versions.
        o2.inPurgeable=true;
        o2.inInputShareable=true;

        return BitmapFactory.decodeFile(absolutePath, o2);

    }
    
    /**
     * A color of 0 means unset and is ignored; any other value is applied and also stored as the
     * card color.
     */
    public void setBackgroundImageColor(int color) {
        if (backgroundImage != null) {

            if (color != 0) {

                backgroundImage.setBackgroundColor(color);
                this.color = color;
            }

        }
    }

    /**
     * Returns the drawable shown by the background ImageView, or null when there is no background
     * view.
     */
    public Drawable getBackgroundImageDrawable() {

        if (backgroundImage != null) {
            return backgroundImage.getDrawable();
        }

        return null;
    }

    /**
     * Pushes contact data into every child. With fillBlanks true, an empty contact value clears
     * the text of its field.
     */
    public void setDataFromContact(ContactWrapper contact, boolean fillBlanks) {

        for (int i = 0; i < getChildCount(); i++){

            View view = getChildAt(i);
            setDataFromContact(contact, view, fillBlanks);

        }

    }

    /**
     * Image fields of the listed social and logo types take a non-empty contact value as their
     * URL. Text fields with a reference get the value as text when it is non-empty or fillBlanks
     * is set, then restyle. A null contact changes nothing.
     */
    private static void setDataFromContact(ContactWrapper contact, View view, boolean fillBlanks) {

        if (contact != null) {

            if (view instanceof RichImageView) {

                RichImageView richImageView = (RichImageView)view;
                WysiwygFieldType fieldType  = richImageView.getFieldType();

                switch (fieldType) {

                	case IMAGE_FACEBOOK:
                	case IMAGE_TWITTER:
                	case IMAGE_YOUTUBE:
                	case IMAGE_GOOGLE_PLUS:
                	case IMAGE_LINKED_IN:
                	case IMAGE_SKYPE:
                	case IMAGE_COMPANY_LOGO: {

                		String reference = richImageView.getReference();
                		Logger.d("reference = " + reference);
                		
                		if (reference != null) {

                			String value = getValueFromField(reference, contact);

                			if (!value.equals("")) {

                				richImageView.setUrl(value);

                			}
                			
                		}
                    	break;

                	}

                }

            }

            if (view instanceof RichEditText) {

                RichEditText richEditText   = (RichEditText)view;
                String reference 			= richEditText.getReference();
                Logger.d("reference = " + reference);

                if (reference != null) {

                	String value = getValueFromField(reference, contact);

                    if (fillBlanks || !value.equals("")) {

                		richEditText.setText(value);
                        richEditText.refreshStyledText();

                    }
                	
                }


            }

        }

    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * onFirstMeasureFinished is called once from onMeasure with the final pixel size and the face
     * type, the point at which restoreCardLayout can place children.
     */
    public interface CardFrameLayoutCallback {

        public void onFirstMeasureFinished(int width, int height, CardFrameType type);
        public void onCardLayoutSaved(File newCardFile);

    }
	
}
