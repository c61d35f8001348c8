package mobi.valdalia.view;

import android.content.Context;

import com.evririo.internal.wysiwyg.CardFrameLayout;

/**
 * An empty card frame: it only keeps the card's 1.8 aspect ratio, e.g. to mark where a scanned card goes.
 */
public class LightCardFrameLayout extends CardFrameLayout {

    public LightCardFrameLayout(Context context) {
        super(context);
    }
}
