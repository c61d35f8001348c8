/*
 * Shows one colour channel as a row with the channel name, a seekbar and the current value. The
 * Channel object holds the value: the constructor and setColor extract it from a colour, and user
 * drags write it back. Once registerListener has run, every seekbar change updates the text and
 * tells the listener.
 */
package com.evririo.internal.wysiwyg.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.colormode.Channel;

/**
 * One channel of a color mode as a labelled seekbar showing the channel's value.
 */
public class SeekBarChannelView extends LinearLayout {

    private final Channel channel;
    private final SeekBar seekBar;
    private final TextView progressText;
    /**
     * Passed unchanged to the listener so it can tell this bar apart from the others.
     */
    private boolean saturationBar;

    public SeekBarChannelView(Channel channel, @ColorInt int color, IndicatorMode indicatorMode, Context context) {
        super(context);
        this.channel = channel;
        setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(context);
        label.setText(channel.getName());
        addView(label);
        seekBar = new SeekBar(context);
        // Zero width with weight 1 makes the seekbar fill the space between the name and the
        // value.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        progressText = new TextView(context);
        addView(progressText);

        channel.setProgress(channel.extract(color));
        // The maximum must be set before the progress, because the seekbar clamps progress to its
        // maximum. A value of 200 set against the default maximum of 100 would become 100.
        seekBar.setMax(channel.getMax());
        seekBar.setProgress(channel.getProgress());
        progressText.setText(String.valueOf(channel.getProgress()));
    }

    public void setColor(@ColorInt int color) {
        channel.setProgress(channel.extract(color));
        // If the value changes and a listener is registered, the seekbar's change callback runs,
        // so the value text and the listener are updated too.
        seekBar.setProgress(channel.getProgress());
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

    public void registerListener(final OnProgressChangedListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so setColor changes reach the channel and the listener
                // like drags do.
                channel.setProgress(progress);
                progressText.setText(String.valueOf(progress));
                listener.onProgressChanged(saturationBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once when a drag ends, unlike onProgressChanged, which fires at every
                // step.
                listener.onStopTracking();
            }
        });
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(boolean isSaturationBar);

        void onStopTracking();
    }
}
