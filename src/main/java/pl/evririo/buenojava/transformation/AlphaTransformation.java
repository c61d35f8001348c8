package pl.evririo.buenojava.transformation;

import android.widget.ImageView;

import java.util.List;

/** Fades the views with their distance from the front of the ring: opaque there, minAlpha opposite. */
public class AlphaTransformation implements Transformation {

    private final float minAlpha;

    public AlphaTransformation(float minAlpha) {
        this.minAlpha = minAlpha;
    }

    @Override
    public void init(List<ImageView> views) {
        transform(views, 0, 0);
    }

    @Override
    public void transform(List<ImageView> views, int position, float positionOffset) {
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setAlpha(1 - (1 - minAlpha) * ScaleTransformation.distance(i, views.size(), position + positionOffset));
        }
    }
}
