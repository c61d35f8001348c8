package pl.evririo.buenojava.transformation;

import android.widget.ImageView;

import java.util.List;

/** Shrinks the views with their distance from the front of the ring: full size there, minScale opposite. */
public class ScaleTransformation implements Transformation {

    private final float minScale;

    public ScaleTransformation(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void init(List<ImageView> views) {
        transform(views, 0, 0);
    }

    @Override
    public void transform(List<ImageView> views, int position, float positionOffset) {
        for (int i = 0; i < views.size(); i++) {
            float scale = 1 - (1 - minScale) * distance(i, views.size(), position + positionOffset);
            views.get(i).setScaleX(scale);
            views.get(i).setScaleY(scale);
        }
    }

    /**
     * 0 for the view of the current page, 1 for the place opposite to it on a ring of count views.
     */
    static float distance(int index, int count, float page) {
        return (float) (1 - Math.cos(2 * Math.PI * (index - page) / count)) / 2;
    }
}
