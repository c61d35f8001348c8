/*
 * Compound color picker that inflates its layout, binds a picker view and five preset swatches
 * with ButterKnife, and lets the user choose a preset. One click listener is shared by all five
 * swatches. It tracks the chosen swatch in activeDefinedColor, so at most one swatch carries the
 * highlight background, and it forwards that swatch's color to the picker view. resetDefinedColors
 * clears every swatch background, but activeDefinedColor still refers to the last clicked swatch
 * afterward.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.valdalia.R;

public class FloatingColorPicker extends LinearLayout {

    @BindView(R.id.rte_color_picker_view)
    ColorPickerView rteColorPickerView;

    @BindView(R.id.defined_color1)
    ImageView definedColor1;

    @BindView(R.id.defined_color2)
    ImageView definedColor2;

    @BindView(R.id.defined_color3)
    ImageView definedColor3;

    @BindView(R.id.defined_color4)
    ImageView definedColor4;

    @BindView(R.id.defined_color5)
    ImageView definedColor5;

    @BindView(R.id.definedColors)
    LinearLayout definedColors;

    public ImageView activeDefinedColor;

    private OnDefinedColorClickListener definedColorClickListener;

    public FloatingColorPicker(Context context) {
        super(context);
        init();

    }

    public FloatingColorPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingColorPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void resetDefinedColors() {
        definedColor1.setBackgroundDrawable(null);
        definedColor2.setBackgroundDrawable(null);
        definedColor3.setBackgroundDrawable(null);
        definedColor4.setBackgroundDrawable(null);
        definedColor5.setBackgroundDrawable(null);
    }

    /**
     * All three constructors funnel here; the layout must be inflated into this view before
     * ButterKnife.bind, because binding looks the swatch views up among this view's children.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_floating_color_picker, this);
        ButterKnife.bind(this);

        definedColorClickListener = new OnDefinedColorClickListener();
        definedColor1.setOnClickListener(definedColorClickListener);
        definedColor2.setOnClickListener(definedColorClickListener);
        definedColor3.setOnClickListener(definedColorClickListener);
        definedColor4.setOnClickListener(definedColorClickListener);
        definedColor5.setOnClickListener(definedColorClickListener);
    }

    private class OnDefinedColorClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The previous swatch's highlight is removed first, which keeps at most one swatch
            // highlighted.
            if (activeDefinedColor != null) {
                activeDefinedColor.setBackgroundDrawable(null);
            }
            if (v instanceof ImageView) {
                activeDefinedColor = (ImageView) v;
                activeDefinedColor.setBackgroundColor(getResources().getColor(R.color.holo_blue_bright));

                // Each swatch's image must be a ColorDrawable; any other drawable type makes this
                // cast throw a ClassCastException.
                ColorDrawable colorDrawable = (ColorDrawable) activeDefinedColor.getDrawable();
                int color = colorDrawable.getColor();
                rteColorPickerView.setColor(color, true);

            }
        }
    }

}
