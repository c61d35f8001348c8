/*
 * Robolectric test that the navigation drawer's QR-code entry opens the app-store QR codes dialog,
 * and that tapping the dialog's content closes it. The main screen comes from CardsTestBase, and
 * slide() advances the drawer after each open or close.
 */
package mobi.valdalia.qr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;

import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.CardsTestBase;

import org.junit.Test;

public class AppStoresQrCodesJobsTest extends CardsTestBase {

    @Test
    public void drawerShowsTheAppStoreQrCodesUntilTapped() throws Exception {
        PagerActivity main = main();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.open_drawer).performClick();
        slide(drawer);
        main.findViewById(R.id.menu_drawer_qr_code).performClick();
        slide(drawer);
        AppStoresQrCodesDialogFragment codes = shown(main, AppStoresQrCodesDialogFragment.class);
        assertTrue(codes.getDialog().isShowing());
        ((ViewGroup) codes.getDialog().findViewById(android.R.id.custom)).getChildAt(0).performClick();
        TestSupport.settle();
        assertFalse(codes.isAdded());
    }

    /** Lets the drawer's slide finish: time passes, then a frame moves it to its end. */
    static void slide(DrawerLayout drawer) throws Exception {
        TestSupport.settle();
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
