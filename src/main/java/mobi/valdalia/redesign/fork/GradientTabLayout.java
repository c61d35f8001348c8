package mobi.valdalia.redesign.fork;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * The tabs of the pager fragment; a TabLayout styled from XML.
 */
public class GradientTabLayout extends TabLayout {

    public GradientTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
