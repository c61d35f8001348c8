// Replacement for vintage-chroma (not served): the colour modes, their channels and the colour they make.
package com.pavelsikun.vintagechroma.colormode;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * Only RGB and HSV exist here; vintage-chroma also offers ARGB, HSL, CMYK and CMYK255.
 */
public enum ColorMode {
    RGB {
        @Override
        public List<Channel> getChannels() {
            return Arrays.asList(new Channel("R", 255, Color::red),
                    new Channel("G", 255, Color::green),
                    new Channel("B", 255, Color::blue));
        }

        @Override
        public int evaluateColor(List<Channel> channels) {
            return Color.rgb(channels.get(0).getProgress(), channels.get(1).getProgress(), channels.get(2).getProgress());
        }
    },
    HSV {
        @Override
        public List<Channel> getChannels() {
            return Arrays.asList(new Channel("H", 360, color -> Math.round(hsv(color)[0])),
                    new Channel("S", 100, color -> Math.round(hsv(color)[1] * 100)),
                    new Channel("V", 100, color -> Math.round(hsv(color)[2] * 100)));
        }

        @Override
        public int evaluateColor(List<Channel> channels) {
            return Color.HSVToColor(new float[] { channels.get(0).getProgress(),
                    channels.get(1).getProgress() / 100f, channels.get(2).getProgress() / 100f });
        }
    };

    public ColorMode getColorMode() {
        return this;
    }

    public abstract List<Channel> getChannels();

    public abstract int evaluateColor(List<Channel> channels);

    private static float[] hsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }
}
