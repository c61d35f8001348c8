package pl.evririo.buenojava.transformation;

import android.widget.ImageView;

import java.util.List;

/** Changes Bueno's views as the pager scrolls from page position by positionOffset (0 to 1). */
public interface Transformation {

    void init(List<ImageView> views);

    void transform(List<ImageView> views, int position, float positionOffset);
}
