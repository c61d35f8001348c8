/*
 * Drives the card editor screen end to end under Robolectric. Each test opens a new or saved card,
 * then clicks the editor's buttons, dialogs and popups and dispatches touch and key events. It
 * checks the views on the card's front and back frames. Activities the editor starts are launched
 * by hand from the recorded intents, and their results are fed back with receiveResult. Static
 * helpers find fields by reference, lay lists out so that their rows exist, and compare two frames
 * field by field.
 */
package com.evririo.internal.wysiwyg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evririo.android.library.app.BcbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.creator.ContactEditorActivity;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WysiwygJobsTest {

    private Application app;
    private BcbDAO dao;
    /**
     * Root of the stored cards; the saved-card test looks for the saved card's files under it.
     */
    private String cards;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shared DAO instance; the tests read template 1, background 1 and the owned contacts from
        // it.
        dao = BcbDAO.getInstance(app);
        // what the main screen's CopyAssetsTask and the application leave in the cards directory
        cards = BcbApplication.getNewBusinessCardsDirectory(app);
        for (String dir : new String[]{"templates", "redesign_backgrounds", "placeholders"}) {
            BcbApplication.copyFileOrDir(dir, app.getAssets(), app);
        }
    }

    @Test
    public void newCardOpensFromTemplateWithContactData() throws Exception {
        WysiwygActivity a = openNewCard();
        CardFrameLayout front = frame(a, R.id.cardFront);
        CardFrameLayout back = frame(a, R.id.cardBack);

        // The name, email and mobile number typed in openNewCard show up in the front's fields.
        assertEquals("Ann Lee", text(front, "user_name_and_surname"));
        assertEquals("ann@lee.com", text(front, "user_email"));
        assertEquals("600100200", text(front, "user_phone_mobile"));
        // background 1 is dark: the front texts turn white
        assertEquals(Color.WHITE, ((TextView) field(front, "user_email")).getCurrentTextColor());
        // The template's front holds exactly one line.
        assertEquals(1, count(front, LineImageView.class));
        assertNotNull(field(back, "company_name"));
        // openNewCard chose background 1, and its image path is kept on the front frame.
        assertEquals("redesign_backgrounds/1.jpg", front.getBackgroundImagePath());
        // the background covers the whole card
        assertTrue(front.getChildAt(0).getHeight() >= front.getHeight());
        assertEquals("redesign_backgrounds/back_card_background.jpg", back.getBackgroundImagePath());
        // The create-card on-boarding dialog appears when a new card first opens.
        assertTrue(shownTitles().contains(app.getString(R.string.onboard_title_create_card)));
    }

    @Test
    public void editFieldStylesDragsAndRemoves() throws Exception {
        WysiwygActivity a = openNewCard();
        CardFrameLayout front = frame(a, R.id.cardFront);
        RichEditText name = (RichEditText) field(front, "user_name_and_surname");
        // A tap selects the field, which makes the toolbar show its size.
        tap(name);
        TextView size = (TextView) a.findViewById(R.id.rte_text_size);
        int before = (int) name.getTextSize();
        // The label shows the field's text size as an int, cut off by the cast.
        assertEquals(String.valueOf(before), size.getText().toString());
        a.findViewById(R.id.rte_bigger).performClick();
        // Each click on "bigger" adds 1.
        assertEquals(String.valueOf(before + 1), size.getText().toString());

        a.findViewById(R.id.rte_text_options).performClick();
        // The text options open in a popup, and the latest popup is that panel.
        View fonts = shadowOf(app).getLatestPopupWindow().getContentView();
        fonts.findViewById(R.id.rte_italic).performClick();
        fonts.findViewById(R.id.rte_underline).performClick();
        fonts.findViewById(R.id.rte_center).performClick();
        ListView list = (ListView) fonts.findViewById(R.id.listView);
        // Picks the third font in the list; the assets name is checked just below.
        shadowOf(list).performItemClick(2);
        assertTrue(name.isItalic() && name.isUnderline() && name.isAlignedCenter());
        assertEquals("Great Vibes.ttf", name.getTypefaceAssetsName());

        a.findViewById(R.id.rte_color_picker).performClick();
        // The fourth preset colour in the picker is expected to make the text black.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.defined_color4).performClick();
        assertEquals(Color.BLACK, name.getCurrentTextColor());

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) name.getLayoutParams();
        int left = p.leftMargin, top = p.topMargin;
        // Worked example: a left margin of 20 dragged 43 px right ends at 63, which snaps to 60; a
        // top of 20 moved 18 px down ends at 38, which snaps to 40.
        drag(name, 43, 18);
        // snapped to the 10 px grid
        assertEquals(Math.round((left + 43) / 10f) * 10, p.leftMargin);
        assertEquals(Math.round((top + 18) / 10f) * 10, p.topMargin);

        // the phone field takes only what a phone number is written with
        EditText phone = (EditText) field(front, "user_phone_mobile");
        phone.requestFocus();
        phone.setSelection(phone.length());
        for (int key : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_5}) {
            phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The letter is dropped while the space and the digit are kept, so only " 5" is appended.
        assertEquals("600100200 5", phone.getText().toString());

        // a line gets longer
        View line = first(front, LineImageView.class);
        tap(line);
        int width = line.getLayoutParams().width;
        a.findViewById(R.id.rte_wide).performClick();
        // The "wide" button lengthens the selected line by 10 px.
        assertEquals(width + 10, line.getLayoutParams().width);

        tap(name);
        a.findViewById(R.id.rte_remove).performClick();
        // Removing the selected field takes it off the frame, so the lookup returns null.
        assertNull(field(front, "user_name_and_surname"));
    }

    @Test
    public void addFieldFromList() throws Exception {
        WysiwygActivity a = openNewCard();
        CardFrameLayout front = frame(a, R.id.cardFront);
        a.findViewById(R.id.show_fab_menu).performClick();
        a.findViewById(R.id.rte_add_new).performClick();
        RecyclerView list = fieldList();
        // existing fields of both sides are not offered again; the social media group is third
        List<String> names = rowNames(list);
        assertFalse(names.contains(app.getString(R.string.name_and_surname)));
        assertFalse(names.contains(app.getString(R.string.company_name_label)));
        assertEquals(app.getString(R.string.social_media), names.get(2));
        // Picking a row adds that field to the front, the side on show.
        row(list, app.getString(R.string.company_city_label)).performClick();
        assertNotNull(field(front, "company_city"));

        a.findViewById(R.id.show_fab_menu).performClick();
        a.findViewById(R.id.rte_add_new).performClick();
        list = fieldList();
        // A field once added is no longer offered.
        assertFalse(rowNames(list).contains(app.getString(R.string.company_city_label)));
        ViewGroup social = (ViewGroup) list.getChildAt(2);
        // The group's first child opens it, and its second child holds the group's entries; the
        // first entry adds the field with reference facebook as an icon.
        social.getChildAt(0).performClick();
        ViewGroup children = (ViewGroup) social.getChildAt(1);
        assertEquals(View.VISIBLE, children.getVisibility());
        children.getChildAt(0).performClick();
        RichImageView facebook = (RichImageView) field(front, "facebook");
        assertTrue(facebook.isIcon());

        // a tap on an icon edits its link
        tap(facebook);
        // The link editor is a child fragment of the editor fragment, found by its tag.
        DialogFragment editor = (DialogFragment) fragment(a).getChildFragmentManager().findFragmentByTag("TextEditorDialogFragment");
        ((EditText) first(editor.getDialog().getWindow().getDecorView(), EditText.class)).setText("http://facebook.com/ann");
        ((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the dialog's result reach the icon before the link is read.
        TestSupport.settle();
        assertEquals("http://facebook.com/ann", facebook.getUrl());

        addField(a, R.string.line_vertical);
        // The added vertical line joins the template's one.
        assertEquals(2, count(front, LineImageView.class));
    }

    @Test
    public void changeBackgroundAndContactData() throws Exception {
        WysiwygActivity a = openNewCard();
        CardFrameLayout front = frame(a, R.id.cardFront);
        // a stock background from the background screen
        chooseBackground(a, 14, null, -1);
        // Position 14 of the background list is the stock image 14.jpg.
        assertEquals("redesign_backgrounds/14.jpg", front.getBackgroundImagePath());
        assertNotNull(((BitmapDrawable) front.getBackgroundImageDrawable()).getBitmap());
        // a plain colour, typed into the colour picker's hex field
        chooseBackground(a, -1, "#3366CC", -1);
        // The typed hex becomes an opaque ARGB colour with alpha FF.
        assertEquals(0xFF3366CC, front.getColor());
        // the hue bar moved after a colour was typed keeps the typed saturation and brightness
        chooseBackground(a, -1, "#3366CC", 0);
        // Worked example: #3366CC is red 51, green 102 and blue 204, so brightness is 204/255 =
        // 0.8 and saturation is (204 - 51) / 204 = 0.75; hue 0 with those values gives red 204 and
        // green and blue 51, which is CC3333.
        assertEquals(0xFFCC3333, front.getColor());
        // Choosing a colour drops the background image: the path is null and the drawable has no
        // bitmap.
        assertNull(front.getBackgroundImagePath());
        assertNull(((BitmapDrawable) front.getBackgroundImageDrawable()).getBitmap());

        // new contact data from the contact editor
        a.findViewById(R.id.rte_edit_profile).performClick();
        // The contact editor is started for a result and launched here by hand.
        Intent started = TestSupport.nextStarted();
        Activity editor = TestSupport.launch(started);
        // It opens filled with the card's current contact data.
        assertEquals("Ann", ((EditText) editor.findViewById(R.id.userName)).getText().toString());
        ((EditText) editor.findViewById(R.id.userSurname)).setText("Lee-Smith");
        ((EditText) editor.findViewById(R.id.userEmail)).setText("ann@smith.com");
        next(editor);
        // The editor's result is handed back the way the system does when the activity returns.
        shadowOf(a).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Ann Lee-Smith", text(front, "user_name_and_surname"));
        assertEquals("ann@smith.com", text(front, "user_email"));
    }

    @Test
    public void backSideIsForThePaidVersion() throws Exception {
        WysiwygActivity a = openNewCard();
        a.findViewById(R.id.rte_turn_card).performClick();
        // In the free version, turning the card opens the buy dialog and leaves the back hidden.
        assertNotNull(fragment(a).getChildFragmentManager().findFragmentByTag(PaymentHelper.BuyPaidVersionDialog.class.getSimpleName()));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cardBack).getVisibility());

        // a signed "pro" package makes this the paid version
        PackageInfo pro = new PackageInfo();
        pro.packageName = "mobi.valdalia.pro";
        pro.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(pro);
        // Installs the pro package and gives this app the same signatures, which the editor is
        // expected to take as the paid version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = pro.signatures;
        a.findViewById(R.id.rte_turn_card).performClick();
        TestSupport.settle();
        // Now turning the card shows the back and hides the front.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardBack).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cardFront).getVisibility());
        // fields are now added to the back
        addField(a, R.string.company_city_label);
        // With the back on show, added fields go to the back frame.
        assertNotNull(field(frame(a, R.id.cardBack), "company_city"));
    }

    @Test
    public void cardThatCannotBeReadClosesTheEditor() throws Exception {
        ContactWrapper contact = new ContactWrapper();
        // A directory name with no card files under it, so the card cannot be read.
        contact.setDirectoryUrl("AnnLeeMissing");
        WysiwygActivity a = TestSupport.launch(WysiwygActivity.prepareIntent(contact, app, true));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_occurred_while_opening_card), shadowOf((AlertDialog) error).getMessage().toString());
        error.dismiss();
        TestSupport.settle();
        // Dismissing the error alert is expected to finish the editor.
        assertTrue(a.isFinishing());
    }

    @Test
    public void savedCardOpensAgainWithItsFields() throws Exception {
        WysiwygActivity a = openNewCard();
        CardFrameLayout front = frame(a, R.id.cardFront);
        addField(a, R.string.company_logo);
        // Image fields, so the save has image files to write as well.
        addField(a, R.string.user_photo);
        a.findViewById(R.id.show_fab_menu).performClick();
        a.findViewById(R.id.rte_add_new).performClick();
        // Twitter, in the social media group
        ((ViewGroup) ((ViewGroup) fieldList().getChildAt(2)).getChildAt(1)).getChildAt(1).performClick();
        ((EditText) field(front, "user_corporate_title")).setText("Designer");
        // A drag, so a moved position is saved too and compared by assertSameFields.
        drag(field(front, "user_email"), 30, -10);
        TestSupport.settle();

        save(a);
        Intent main = TestSupport.nextStarted();
        assertEquals(PagerActivity.class.getName(), main.getComponent().getClassName());
        // After the save, the app goes back to the main pager, with card_created set.
        assertTrue(main.getBooleanExtra("card_created", false));
        List<ContactWrapper> owned = dao.getContacts(true, null, null);
        assertEquals(1, owned.size());
        ContactWrapper saved = owned.get(0);
        assertEquals("Designer", saved.getUserCorporateTitle());
        File dir = new File(cards, saved.getDirectoryUrl());
        // The files a saved card's directory must hold; the photo's file is named by the hash code
        // of the user image value, and the card file is the directory name plus .bc.
        for (String name : new String[]{"card_json.txt", "contact_json.txt", "properties_json.txt", "bitmap", "bitmapBack",
                "backgroundImage.jpg", String.valueOf(saved.getUserImage().hashCode()), saved.getDirectoryUrl() + ".bc"}) {
            assertTrue(name, new File(dir, name).exists());
        }

        // "edit card" in the card details
        WysiwygActivity edit = TestSupport.launch(WysiwygActivity.prepareIntent(saved, app, true));
        // The reopened card must match the edited one on both sides.
        assertSameFields(front, frame(edit, R.id.cardFront));
        assertSameFields(frame(a, R.id.cardBack), frame(edit, R.id.cardBack));
        assertNotNull(field(frame(edit, R.id.cardFront), "twitter"));
        ((EditText) field(frame(edit, R.id.cardFront), "user_corporate_title")).setText("Art director");
        save(edit);
        owned = dao.getContacts(true, null, null);
        // Saving an edited card updates the same contact instead of adding a new one.
        assertEquals(1, owned.size());
        assertEquals("Art director", owned.get(0).getUserCorporateTitle());

        // the on-boarding dialogs show once
        TestSupport.launch(WysiwygActivity.prepareIntent(saved, app, true));
        // The editor is opened three times in this test, yet each on-boarding dialog is counted
        // once.
        assertEquals(1, Collections.frequency(shownTitles(), app.getString(R.string.onboard_title_edit_card)));
        assertEquals(1, Collections.frequency(shownTitles(), app.getString(R.string.onboard_title_create_card)));
    }

    /** Picks the background at that list position (-1: the colour entry, its colour typed in first, then its hue bar set unless hue is -1) and returns it to the editor. */
    private static void chooseBackground(WysiwygActivity a, int position, String hex, int hue) throws Exception {
        a.findViewById(R.id.rte_background_image_select).performClick();
        Intent started = TestSupport.nextStarted();
        Activity changer = TestSupport.launch(started);
        RecyclerView list = laidOut((RecyclerView) first(changer.getWindow().getDecorView(), RecyclerView.class));
        // -1 picks the last row, which is where the colour entry sits.
        View row = list.getChildAt(position < 0 ? list.getChildCount() - 1 : position);
        if (hex != null) {
            row.findViewById(R.id.color_picker).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            // The hex button opens a second dialog on top of the picker.
            picker.findViewById(R.id.color_hex).performClick();
            AlertDialog hexDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) hexDialog.findViewById(R.id.hex_input)).setText(hex);
            hexDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (hue >= 0) {
                // Settling first lets the typed colour reach the picker's channel bars, of which
                // the first SeekBar is the hue.
                TestSupport.settle();
                ((SeekBar) first(picker.findViewById(R.id.channel_container), SeekBar.class)).setProgress(hue);
            }
            ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.settle();
            // Choosing a colour rebuilds the list, so the row is looked up again after a fresh
            // layout.
            row = laidOut(list).getChildAt(list.getChildCount() - 1);
        }
        row.performClick();
        // A tap on a row finishes the background screen with that choice.
        assertTrue(changer.isFinishing());
        shadowOf(a).receiveResult(started, shadowOf(changer).getResultCode(), shadowOf(changer).getResultIntent());
        TestSupport.settle();
    }

    private static void addField(Activity a, int name) {
        // Opens the add-field list from the floating menu and clicks the row with that label.
        a.findViewById(R.id.show_fab_menu).performClick();
        a.findViewById(R.id.rte_add_new).performClick();
        row(fieldList(), a.getString(name)).performClick();
    }

    private static void save(Activity a) throws InterruptedException {
        // Clicks save and confirms the dialog; settling lets the save finish before the caller
        // checks its results.
        a.findViewById(R.id.save_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    /** The create-card flow: the contact entered in the contact editor, then "next". */
    private WysiwygActivity openNewCard() throws Exception {
        // Uses the template and background with id 1.
        Activity editor = TestSupport.launch(ContactEditorActivity.prepareIntent(dao.getCardTemplateById(1L),
                dao.getCardBackgroundById(1L), app, false));
        ((EditText) editor.findViewById(R.id.userName)).setText("Ann");
        ((EditText) editor.findViewById(R.id.userSurname)).setText("Lee");
        ((EditText) editor.findViewById(R.id.userEmail)).setText("ann@lee.com");
        ((EditText) editor.findViewById(R.id.userPhoneMobile)).setText("600100200");
        next(editor);
        // "Next" starts the editor, whose intent is launched here by hand.
        return TestSupport.launch(TestSupport.nextStarted());
    }

    /** "Next" in the contact editor; settling lets ButterKnife's click debounce end. */
    private static void next(Activity editor) throws InterruptedException {
        editor.findViewById(R.id.next).performClick();
        TestSupport.settle();
    }

    private static WysiwygFragment fragment(WysiwygActivity a) {
        return (WysiwygFragment) a.getSupportFragmentManager().findFragmentByTag("wysiwyg_fragment_tag");
    }

    private static CardFrameLayout frame(Activity a, int id) {
        return (CardFrameLayout) a.findViewById(id);
    }

    private static View field(ViewGroup frame, String reference) {
        // Returns the first direct child that is a RichEditText or RichImageView with that
        // reference, or null when there is none; the tests rely on null to show that a field was
        // removed.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof RichEditText && reference.equals(((RichEditText) v).getReference())
                    || v instanceof RichImageView && reference.equals(((RichImageView) v).getReference())) {
                return v;
            }
        }
        return null;
    }

    private static String text(ViewGroup frame, String reference) {
        return ((TextView) field(frame, reference)).getText().toString();
    }

    private static int count(ViewGroup frame, Class<?> type) {
        int n = 0;
        // Counts direct children only.
        for (int i = 0; i < frame.getChildCount(); i++) {
            n += type.isInstance(frame.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }

    /** Both sides show the same fields: kind, reference, text, style, and place and size within the editor's grid snapping. */
    private static void assertSameFields(ViewGroup expected, ViewGroup actual) {
        assertEquals(expected.getChildCount(), actual.getChildCount());
        // Starts at 1 because child 0 is the background view, the one the first test checks covers
        // the card.
        for (int i = 1; i < expected.getChildCount(); i++) {
            View e = expected.getChildAt(i), v = actual.getChildAt(i);
            assertEquals(describe(e), describe(v));
            FrameLayout.LayoutParams ep = (FrameLayout.LayoutParams) e.getLayoutParams(), p = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Each difference may be at most 5 px either way; for example, left margins of 60 and
            // 64 pass, while 60 and 66 fail.
            int[] diffs = {ep.leftMargin - p.leftMargin, ep.topMargin - p.topMargin, e.getWidth() - v.getWidth(), e.getHeight() - v.getHeight()};
            for (int d : diffs) {
                assertTrue(describe(v) + " moved " + d, Math.abs(d) <= 5);
            }
        }
    }

    private static String describe(View v) {
        String s = v.getClass().getSimpleName();
        if (v instanceof RichEditText) {
            RichEditText t = (RichEditText) v;
            // Fields are joined without spaces, so the style flags and alignment come out as one
            // run such as truefalsefalse followed by the rest.
            s += " " + t.getReference() + " '" + t.getText() + "' " + (int) t.getTextSize() + " " + t.getCurrentTextColor() + " " + t.isBold()
                    + t.isItalic() + t.isUnderline() + t.getAlignment() + t.getTypefaceAssetsName();
        } else if (v instanceof RichImageView) {
            RichImageView image = (RichImageView) v;
            // Icons are compared by link and colour, and other images only by whether a drawable
            // is set.
            s += " " + image.getReference() + " " + (image.isIcon() ? image.getUrl() + image.getIconColor() : image.getDrawable() != null);
        } else if (v instanceof LineImageView) {
            s += " " + ((LineImageView) v).getLineColor();
        }
        return s;
    }

    private static List<String> shownTitles() {
        // Titles of every alert shown so far in the test, repeats included, which the once-only
        // checks count.
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && shadowOf(d).getTitle() != null) {
                titles.add(shadowOf(d).getTitle().toString());
            }
        }
        return titles;
    }

    private static RecyclerView fieldList() {
        // The latest dialog is the add-field dialog opened just before.
        return laidOut((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.fieldList));
    }

    /** The list laid out tall enough to hold all its rows. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Measured at exactly 300 by 5000 px, so the RecyclerView creates every row as a child and
        // getChildAt can reach each by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 5000);
        return list;
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fieldName)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        // indexOf gives -1 for a missing name, and getChildAt(-1) then returns null.
        return list.getChildAt(rowNames(list).indexOf(name));
    }

    private static View first(View v, Class<?> type) {
        // A depth-first search that checks a view before its children; the view passed in can
        // match itself, and null comes back when nothing matches.
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(View v) {
        // Down and then up at (5, 5), 10 ms apart: a short tap inside the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void drag(View v, int dx, int dy) {
        // Down at (100, 100), a single move by (dx, dy), then up at that point; only the offset
        // matters, so callers pass just that.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }
}
