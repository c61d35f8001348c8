package com.evririo.internal.wysiwyg.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.colormode.Channel;

/**
 * One colour channel of ColorPickerView: a seek bar over the channel's range and its value.
 */
public class SeekBarChannelView extends LinearLayout {

    private final Channel channel;
    private final IndicatorMode indicatorMode;
    private final SeekBar seekBar;
    private final TextView progressText;
    private boolean saturationBar;
    private OnProgressChangedListener listener;

    public SeekBarChannelView(Channel channel, @ColorInt int color, IndicatorMode indicatorMode, Context context) {
        super(context);
        this.channel = channel;
        this.indicatorMode = indicatorMode;
        seekBar = new SeekBar(context);
        seekBar.setMax(channel.getMax());
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        progressText = new TextView(context);
        addView(progressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setColor(color);
        showProgress(seekBar.getProgress());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarChannelView.this.channel.setProgress(progress);
                showProgress(progress);
                if (listener != null) listener.onProgressChanged(saturationBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTracking();
            }
        });
    }

    /**
     * Moves the bar to this channel's value of the colour; listeners hear of it only if the value changes.
     */
    public void setColor(@ColorInt int color) {
        int progress = channel.getExtractor().extract(color);
        channel.setProgress(progress);
        seekBar.setProgress(progress);
    }

    private void showProgress(int progress) {
        progressText.setText(indicatorMode == IndicatorMode.DECIMAL ? String.valueOf(progress) : Integer.toHexString(progress));
    }

    public Channel getChannel() {
        return channel;
    }

    public void setSaturationBar(boolean saturationBar) {
        this.saturationBar = saturationBar;
    }

    public void setSeekBarDrawable(Drawable drawable) {
        seekBar.setProgressDrawable(drawable);
    }

    public void registerListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(boolean isSaturationBar);

        void onStopTracking();
    }
}
