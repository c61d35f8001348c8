package mobi.valdalia.otto;

import com.squareup.otto.Bus;

/**
 * The app's one event bus, used on the main thread.
 */
public final class OttoBusProvider {

    private static final Bus BUS = new Bus();

    private OttoBusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
