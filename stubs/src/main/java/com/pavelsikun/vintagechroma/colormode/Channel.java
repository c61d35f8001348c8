// Replacement for vintage-chroma (not served): one channel of a colour mode, 0..max, with its current value.
package com.pavelsikun.vintagechroma.colormode;

/**
 * Unlike the vintage-chroma library, the name is a plain string and there is no minimum.
 */
public class Channel {

    private final String name;
    private final int max;
    private final ColorExtractor extractor;
    private int progress;

    public Channel(String name, int max, ColorExtractor extractor) {
        this.name = name;
        this.max = max;
        this.extractor = extractor;
    }

    public String getName() {
        return name;
    }

    public int getMax() {
        return max;
    }

    public int extract(int color) {
        return extractor.extract(color);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public interface ColorExtractor {

        int extract(int color);
    }
}
