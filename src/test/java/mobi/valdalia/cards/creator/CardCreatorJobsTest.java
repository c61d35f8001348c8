/*
 * Runs card creation and background changes through the app's own screens, using the shared base
 * to open activities and store own cards. Creation goes from a My cards row to the background
 * selector, then the contact form, then the WYSIWYG editor, with the intent checked at each hop;
 * paid backgrounds and a second own card in the free version bring up the buy dialog, and a
 * logged-in user picks a sync account first. In the editor, the background button starts the
 * background changer, whose result is delivered back and checked on the card front.
 */
package mobi.valdalia.cards.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.internal.wysiwyg.CardFrameLayout;
import com.evririo.internal.wysiwyg.WysiwygActivity;
import com.evririo.internal.wysiwyg.colorpicker.ColorPickerDialogFragment;

import mobi.valdalia.PagerActivity;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.CardsTestBase;
import mobi.valdalia.cloud.SelectSyncAccountDialogFragment;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

import org.junit.Test;

public class CardCreatorJobsTest extends CardsTestBase {

    @Test
    public void createCardFromPlaceholderThroughBackgroundAndForm() throws Exception {
        PagerActivity main = main();
        ((RecyclerView) myCards(main).getView().findViewById(R.id.cardList)).getChildAt(0).performClick();
        Intent selector = started(BackgroundSelectorActivity.class);
        // The default template travels in the "item" extra.
        assertEquals("templates/red/redtemp5.bct", ((CardTemplateWrapper) selector.getSerializableExtra("item")).getArchiveUrl());

        BackgroundSelectorActivity backgrounds = open(selector);
        RecyclerView list = (RecyclerView) backgrounds.findViewById(R.id.cardList);
        int count = list.getAdapter().getItemCount();
        // Row 1 is a stock background: clicking it starts the contact form with a background id
        // above zero.
        row(list, 1).performClick();
        Intent editor = started(ContactEditorActivity.class);
        CardBackgroundWrapper stock = (CardBackgroundWrapper) editor.getSerializableExtra("cardBackground");
        assertTrue(stock.getBackgroundId() > 0);

        // The row two from the end is a paid one, which in the free version shows the buy dialog.
        row(list, count - 2).performClick();
        TestSupport.settle();
        assertNotNull(shown(backgrounds, PaymentHelper.BuyPaidVersionDialog.class));

        // The last row has a colour picker; setting its last seek bar to 0 and confirming makes
        // the row yield background id 0, Color.BLACK and a dark flag.
        row(list, count - 1).findViewById(R.id.color_picker).performClick();
        TestSupport.settle();
        last(shown(backgrounds, ColorPickerDialogFragment.class).getDialog().getWindow().getDecorView()).setProgress(0);
        press(AlertDialog.BUTTON_POSITIVE);
        row(list, count - 1).performClick();
        CardBackgroundWrapper colour = (CardBackgroundWrapper) TestSupport.nextStarted().getSerializableExtra("cardBackground");
        assertEquals(0L, colour.getBackgroundId().longValue());
        assertEquals(Color.BLACK, colour.getColor());
        assertTrue(colour.isDark());

        // Stored before the form opens; choosing spinner item 1 then fills the first name, here
        // Alex, which the test completes with a surname.
        ownCard(null);
        ContactEditorActivity form = open(editor);
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.settle();
        assertEquals("Alex", ((EditText) form.findViewById(R.id.userName)).getText().toString());
        ((EditText) form.findViewById(R.id.userSurname)).setText("Newman");
        // Next starts the WYSIWYG editor with the stock background picked earlier, not the later
        // colour one, and an owner contact named Alex Newman.
        form.findViewById(R.id.next).performClick();
        Intent wysiwyg = started(WysiwygActivity.class);
        assertEquals(stock.getBackgroundId(), ((CardBackgroundWrapper) wysiwyg.getSerializableExtra("cardBackground")).getBackgroundId());
        ContactWrapper contact = (ContactWrapper) wysiwyg.getSerializableExtra("contact");
        assertEquals("Alex Newman", contact.getUserNameAndSurname());
        assertTrue(contact.isOwner());
    }

    @Test
    public void freeVersionGetsTheBuyDialogForASecondCard() throws Exception {
        // With one own card already stored, the menu icon taps below bring up the buy dialog and
        // start no activity.
        ownCard(null);
        PagerActivity main = main();
        GradientFloatingActionMenu fab = (GradientFloatingActionMenu) main.findViewById(R.id.floatingMenu);
        fab.getMenuIconView().performClick();
        fab.getMenuIconView().performClick();
        TestSupport.settle();
        assertNotNull(shown(main, PaymentHelper.BuyPaidVersionDialog.class));
        // nextStarted gives null when nothing was started.
        assertEquals(null, TestSupport.nextStarted());
    }

    @Test
    public void loggedInUserChoosesSyncAccountFirst() throws Exception {
        // Only the logged-in flag is set; no server or account is created.
        PropertiesManager.setLoggedIn(app, true);
        PagerActivity main = main();
        ((RecyclerView) main.findViewById(R.id.cardList)).getChildAt(0).performClick();
        TestSupport.settle();
        assertNotNull(shown(main, SelectSyncAccountDialogFragment.class));
        // Confirming the account choice starts the selector with an accountId extra.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(started(BackgroundSelectorActivity.class).hasExtra("accountId"));
    }

    @Test
    public void editorChangesTheCardBackground() throws Exception {
        WysiwygActivity editor = open(WysiwygActivity.prepareIntent(ownCard(null), app, true));
        editor.findViewById(R.id.rte_background_image_select).performClick();
        TestSupport.settle();
        // Started for a result, so the request is taken from the shadow and the answer later
        // delivered against it.
        Intent changer = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(BackgroundChangerActivity.class.getName(), changer.getComponent().getClassName());

        BackgroundChangerActivity backgrounds = open(changer);
        RecyclerView list = (RecyclerView) backgrounds.findViewById(R.id.cardList);
        // Same paid-row rule as in the selector: the buy dialog, not a result.
        row(list, list.getAdapter().getItemCount() - 2).performClick();
        TestSupport.settle();
        assertNotNull(shown(backgrounds, PaymentHelper.BuyPaidVersionDialog.class));
        // A stock row finishes the changer with RESULT_OK and the chosen background in
        // "cardBackground".
        row(list, 1).performClick();
        assertTrue(backgrounds.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backgrounds).getResultCode());
        Intent result = shadowOf(backgrounds).getResultIntent();
        CardBackgroundWrapper chosen = (CardBackgroundWrapper) result.getSerializableExtra("cardBackground");

        // Once the result is delivered, the card front's image path must equal the chosen
        // background's URL.
        shadowOf(editor).receiveResult(changer, Activity.RESULT_OK, result);
        TestSupport.settle();
        assertEquals(chosen.getBackgroundUrl(), ((CardFrameLayout) editor.findViewById(R.id.cardFront)).getBackgroundImagePath());
    }

    /**
     * A RecyclerView only creates holders for rows it has laid out, so the list is scrolled to the
     * position, measured and laid out in a 1000 by 10000 box; a position that still gets no holder
     * would make the last line throw.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first over the view tree, keeping the last seek bar met in child order: with seek bars
     * A then B inside the dialog, B is returned; null if there is none.
     */
    static SeekBar last(View view) {
        SeekBar found = view instanceof SeekBar ? (SeekBar) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar s = last(((ViewGroup) view).getChildAt(i));
            found = s != null ? s : found;
        }
        return found;
    }
}
