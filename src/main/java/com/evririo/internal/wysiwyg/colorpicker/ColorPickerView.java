/*
 * Builds a color picker from a layout with a swatch, a hex label and one SeekBarChannelView per
 * channel of the chosen color mode. Moving any bar rebuilds currentColor from all the channels,
 * repaints the swatch and the label, refreshes the HSV saturation gradient and notifies the
 * listener. Tapping the swatch reports onPickerActive. In wysiwyg mode, tapping the hex label
 * opens a dialog, and a hex value confirmed with OK becomes currentColor and is pushed back into
 * the bars by reconfigurePickerView. Both of these paths read and write currentColor.
 */
package com.evririo.internal.wysiwyg.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.log.Logger;
import com.pavelsikun.vintagechroma.ChromaUtil;
import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.colormode.Channel;
import com.pavelsikun.vintagechroma.colormode.ColorMode;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;

import pl.evririo.buenojava.utils.DimenConverter;

/**
 * Custom color picker view that consists of set of channel seekbars to change each channel.
 */
public class ColorPickerView extends RelativeLayout implements View.OnClickListener {

    /**
     * Also serves as the left end of every saturation gradient.
     */
    public static final int DEFAULT_COLOR = Color.GRAY;
    public static final ColorMode DEFAULT_MODE = ColorMode.RGB;
    public static final IndicatorMode DEFAULT_INDICATOR = IndicatorMode.DECIMAL;

    private final ColorMode colorMode;
    private IndicatorMode indicatorMode;

    /**
     * Holds the color last produced by a bar move or confirmed in the hex dialog.
     */
    @ColorInt private int currentColor;
    /**
     * Filled in the order of the mode's channel list. The HSV code below indexes it as hue,
     * saturation and brightness at 0, 1 and 2.
     */
    private final List<SeekBarChannelView> channelViews = new ArrayList<>();

    @Nullable
    private ColorPickerListener colorPickerListener;
    /**
     * When true, the hex label is clickable and opens the hex input dialog.
     */
    private final boolean wysiwygMode;

    /**
     * Seven stops 60 degrees apart, at saturation 0.6 and full brightness. Both the 0 and 360
     * stops give the same red, so the hue bar starts and ends on that red.
     */
    private final int[] huePalette = new int[] {
            Color.HSVToColor(new float[]{0, 0.6f, 1f}),
            Color.HSVToColor(new float[]{60, 0.6f, 1f}),
            Color.HSVToColor(new float[]{120, 0.6f, 1f}),
            Color.HSVToColor(new float[]{180, 0.6f, 1f}),
            Color.HSVToColor(new float[]{240, 0.6f, 1f}),
            Color.HSVToColor(new float[]{300, 0.6f, 1f}),
            Color.HSVToColor(new float[]{360, 0.6f, 1f})
    };
    /**
     * Rebuilt on init and after each bar move as {gray, current color}, so the saturation bar
     * fades from gray to the color in use.
     */
    private int[] saturationPalette = new int[] {};
    /**
     * Brightness bar background from black to white.
     */
    private final int[] vibrancyPalette = new int[] { Color.BLACK, Color.WHITE };

    public ColorPickerView(Context context) {
        this(DEFAULT_COLOR, DEFAULT_MODE, DEFAULT_INDICATOR, context, true);
    }

    public ColorPickerView(@ColorInt int initialColor, ColorMode colorMode, Context context, boolean wysiwygMode) {
        this(initialColor, colorMode, DEFAULT_INDICATOR, context, wysiwygMode);
    }

    /**
     * @param initialColor initial color of picker.
     * @param context context.
     * @param colorMode color mode.
     * @param indicatorMode indicator mode of the channel indicators.
     */
    public ColorPickerView(@ColorInt int initialColor, ColorMode colorMode, IndicatorMode indicatorMode, Context context, boolean wysiwygMode) {
        super(context);
        this.indicatorMode = indicatorMode;
        this.colorMode = colorMode;
        this.currentColor = initialColor;
        this.wysiwygMode = wysiwygMode;
        // init runs last because it reads every field assigned above.
        init();
    }

    private void init() {

        // inflate picker to self
        inflate(getContext(), R.layout.layout_picker_view, this);

        setClipToPadding(false);

        // fulfill saturation palette
        saturationPalette = new int[] { DEFAULT_COLOR, currentColor };

        // set initial color and click listener
        final View colorView = findViewById(R.id.color_view);
        // The swatch shows the starting color before any bar has moved.
        colorView.setBackgroundColor(this.currentColor);
        colorView.setOnClickListener(this);

        // set initial color info and click listener
        final TextView colorHex = (TextView) findViewById(R.id.color_hex);
        colorHex.setText(ChromaUtil.getFormattedColorString(this.currentColor, false));
        // Picks a muted label color of opposite brightness to the swatch so the text stays
        // readable.
        colorHex.setTextColor(getContrastVersionForColor(currentColor));
        if (this.wysiwygMode) {
            colorHex.setOnClickListener(this);
        }

        // create channel views
        final List<Channel> channels = colorMode.getColorMode().getChannels();
        // Each bar starts at the position matching currentColor.
        for (Channel c : channels) {
            channelViews.add(new SeekBarChannelView(c, currentColor, indicatorMode, getContext()));
        }

        if (colorMode == ColorMode.HSV) {
            fillChannelGradient(channelViews.get(0), huePalette, null);
            // This flag lets the listener tell when the saturation bar itself moved, and such
            // moves skip repainting its own gradient.
            channelViews.get(1).setSaturationBar(true);
            fillChannelGradient(channelViews.get(1), saturationPalette, null);
            fillChannelGradient(channelViews.get(2), vibrancyPalette, null);
        }

        // One listener is shared by every bar, so any bar move recomputes the color from all of
        // them.
        final SeekBarChannelView.OnProgressChangedListener seekBarChangeListener = new SeekBarChannelView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(boolean isSaturationBar) {

                // The current channel values are gathered in the same order as channelViews, which
                // is the order evaluateColor reads them.
                final List<Channel> channels = new ArrayList<>();

                for (SeekBarChannelView chan : channelViews)
                    channels.add(chan.getChannel());

                currentColor = ColorPickerView.this.colorMode.getColorMode().evaluateColor(channels);

                colorView.setBackgroundColor(currentColor);
                colorHex.setText(ChromaUtil.getFormattedColorString(currentColor, false));
                colorHex.setTextColor(getContrastVersionForColor(currentColor));

                // The new palette ends at the color just computed. For example, with hue dragged
                // to blue, the saturation bar then runs from gray to that blue.
                saturationPalette = new int[] { DEFAULT_COLOR, currentColor };

                // The saturation gradient is refreshed only when hue or brightness moves. It keeps
                // its background while the saturation bar itself is dragged.
                if (ColorPickerView.this.colorMode == ColorMode.HSV && !isSaturationBar)
                    fillChannelGradient(channelViews.get(1), saturationPalette, null);

                if (colorPickerListener != null)
                    colorPickerListener.onColorChange(currentColor);
            }

            @Override
            public void onStopTracking() {
                if (colorPickerListener != null)
                    colorPickerListener.onPickerActive();
            }
        };

        ViewGroup channelContainer = (ViewGroup)findViewById(R.id.channel_container);

        // pass components to layout
        for (SeekBarChannelView c : channelViews) {
            channelContainer.addView(c);
            // addView gives the child layout params generated by the container, so this cast holds
            // only while channel_container is a LinearLayout.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) c.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.channel_view_margin_top);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.channel_view_margin_bottom);
            c.registerListener(seekBarChangeListener);
        }
    }

    /**
     * Gives a bar a horizontal gradient through the given colors. Null positions spread the colors
     * evenly, so the seven hue stops fall at 0, 1/6, 2/6 and so on up to 1.
     */
    private void fillChannelGradient(final SeekBarChannelView channelView, final int[] colors, final float[] positions) {
        Drawable[] layers = new Drawable[1];

        // The shader factory rebuilds the gradient at whatever size the drawable is laid out with,
        // so the gradient always spans the full bar width.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient lg = new LinearGradient(0, 0, width, 0, colors, positions, Shader.TileMode.CLAMP);
                return lg;
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        int corner = DimenConverter.dpToPx(getContext(), 14);
        // PaintDrawable takes an x and a y radius for each of the four corners, so all eight
        // values round every corner by 14 dp.
        p.setCornerRadii(new float[] { corner, corner, corner, corner, corner, corner, corner, corner });
        layers[0] = p;

        LayerDrawable composite = new LayerDrawable(layers);
        channelView.setSeekBarDrawable(composite);
    }

    /**
     * @return current color mode instance.
     */
    public ColorMode getColorMode() {
        return colorMode;
    }

    /**
     * @return current color.
     */
    @ColorInt
    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * @return current indicator mode instance.
     */
    public IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    /**
     * Sets color picker listener. It will be invoked each time when color changes.
     * @param colorPickerListener color picker listener. Pass <b>null</b> to remove listener.
     */
    public void setColorPickerListener(@Nullable ColorPickerListener colorPickerListener) {
        this.colorPickerListener = colorPickerListener;
    }

    /**
     * Removes currently assigned listener.
     */
    public void removeColorPickerListener() {
        colorPickerListener = null;
    }

    @Override
    public void onClick(View v) {
        // The color_hex case is reached only in wysiwyg mode, since init registers the label's
        // click listener only then.
        switch (v.getId()) {
            case R.id.color_view:
                if (colorPickerListener != null)
                    colorPickerListener.onPickerActive();
                break;
            case R.id.color_hex:
                showHexDialog();
                break;
            default:
                break;
        }
    }

    private void showHexDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A one-element array lets the anonymous listeners below write the entered color. It
        // starts at currentColor, so OK without typing keeps the color.
        final int[] enteredColor = new int[] { currentColor };
        View view = LayoutInflater.from(getContext()).inflate(R.layout.color_row, null);

        builder.setTitle(getContext().getString(R.string.hex_input_color));
        builder.setView(view);
        builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // currentColor is set before reconfigurePickerView, which reads it as the color to
                // push into the bars.
                currentColor = enteredColor[0];
                reconfigurePickerView();
            }
        });

        // The dialog is shown first because its views from the custom layout can be found only
        // after that.
        final AlertDialog dialog = builder.show();
        final View backgroundView = dialog.findViewById(R.id.backgroundView);

        final EditText hexEdit = (EditText) dialog.findViewById(R.id.hex_input);
        final String formattedColor = ChromaUtil.getFormattedColorString(currentColor, false);
        // The field is pre-filled with the current hex, and the cursor is placed at its end.
        if (formattedColor != null && !formattedColor.isEmpty()) {
            hexEdit.setText(formattedColor);
            hexEdit.setSelection(formattedColor.length());
        }

        hexEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int i, int i2) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int i, int i2) {
                int color;
                // An emptied field gets a lone "#" back with the cursor after it, so the prefix
                // stays while a new value is typed.
                if (text.length() == 0) {
                    hexEdit.setText("#");
                    hexEdit.setSelection(1);
                }
                String hex = text.toString();
                if (hex.length() > 0) {
                    try {
                        // Each keystroke records the entered color; currentColor changes only when
                        // OK is pressed. Text that Color.parseColor rejects, such as "#12", sets
                        // the entered color to black.
                        color = Color.parseColor(hex);
                        backgroundView.setBackgroundColor(color);
                        enteredColor[0] = color;
                    } catch (IllegalArgumentException e) {
                        color = Color.BLACK;
                        backgroundView.setBackgroundColor(color);
                        enteredColor[0] = color;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable text) { }
        });
        // Before any typing, the preview shows the color the picker already holds.
        backgroundView.setBackgroundColor(currentColor);
    }

    /**
     * This refreshes the swatch, the hex label, the channel bars and the listener, so a later drag
     * starts from the entered color.
     */
    private void reconfigurePickerView() {

        Logger.d("RECONFIGURATION");

        // Each bar move rebuilds currentColor from the bars, rounded to their steps, so the
        // entered color is kept aside and restored once all bars show it.
        final int enteredColor = currentColor;
        for (SeekBarChannelView channelView : channelViews)
            channelView.setColor(enteredColor);
        currentColor = enteredColor;

        final View colorView = findViewById(R.id.color_view);
        // Repaints the swatch and the hex label the same way a bar move does.
        colorView.setBackgroundColor(this.currentColor);

        final TextView colorHex = (TextView) findViewById(R.id.color_hex);
        colorHex.setText(ChromaUtil.getFormattedColorString(this.currentColor, false));
        colorHex.setTextColor(getContrastVersionForColor(currentColor));

        colorMode.getColorMode().getChannels();

        // Listeners get the same onColorChange event that a bar move sends.
        if (colorPickerListener != null)
            colorPickerListener.onColorChange(currentColor);
    }

    /**
     * Flips brightness to give a readable text color. Value below 0.5 becomes 0.7, anything else
     * becomes 0.3, and saturation is cut to a fifth. For example, pure red (S 1, V 1) gives S 0.2,
     * V 0.3, a dark muted red, and black (V 0) gives a light gray at V 0.7.
     */
    private int getContrastVersionForColor(int color) {
        float hsv[] = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        if (hsv[2] < 0.5) {
            hsv[2] = 0.7f;
        } else {
            hsv[2] = 0.3f;
         }
        hsv[1] = hsv[1] * 0.2f;
        return Color.HSVToColor(hsv);
    }

    /**
     * onColorChange fires on every bar move and after a hex value is confirmed. onPickerActive
     * fires on a swatch tap and when a bar reports onStopTracking.
     */
    public interface ColorPickerListener {

        /**
         * Invoked when color is changed by any component.
         * @param newColor new color.
         */
        void onColorChange(@ColorInt int newColor);

        void onPickerActive();
    }
}
