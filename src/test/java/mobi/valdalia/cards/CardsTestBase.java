package mobi.valdalia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.vending.billing.Billing;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.internal.wysiwyg.LoadCardTask;
import com.evririo.internal.wysiwyg.model.CardLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the cards tests share: screens and database closed after each test, the sync service bindable, an own card. */
@RunWith(RobolectricTestRunner.class)
public abstract class CardsTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private int cards;
    private CloudServer server;

    @Before
    public void bindSyncService() {
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
    }

    /** The app's first run loads its sample card through the temp directory that every card a test loads goes through. */
    @Before
    public void letFirstRunFinish() throws Exception {
        TestSupport.settle();
    }

    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        Billing.reset();
        TestSupport.forgetSingletons();
    }

    /** Starts the activity the intent names and keeps it until the test ends (its bus registrations with it). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(c);
        TestSupport.settle();
        return c.get();
    }

    protected CardDetailsActivity details(ContactWrapper card) throws Exception {
        return open(CardDetailsActivity.prepareIntent(app, card, true, CardDetailsSource.Value.CARDS_LIST_NORMAL));
    }

    /** The next activity the app started, which must be of the given class. */
    protected static Intent started(Class<?> type) {
        Intent next = TestSupport.nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.settle();
    }

    /** The card's row is marked deleted, its files are gone and a sync was started. */
    protected void assertDeleted(ContactWrapper card) throws Exception {
        assertTrue(BcbDAO.getInstance(app).getContactById(card.getContactId()).isDeletedSafe());
        assertFalse(new File(BcbApplication.getNewBusinessCardsDirectory(app), card.getDirectoryUrl()).exists());
        assertEquals(SyncBusinessCardsIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The stub cloud server, on the port the app's settings name. */
    protected CloudServer server() throws Exception {
        if (server == null) {
            server = CloudServer.start(18089, "/bcb");
        }
        return server;
    }

    /** Logs in to the stub server with a new account that a paid subscription purchase created, through the app's own screen. */
    protected void subscribe() throws Exception {
        server();
        Billing.payNextPurchase();
        CreateAccountActivity screen = open(CreateAccountActivity.prepareIntent(app, false));
        ((EditText) screen.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.password)).setText("Secret123");
        ((CheckBox) screen.findViewById(R.id.terms_check_box)).setChecked(true);
        screen.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        TestSupport.nextStarted();
    }

    protected PagerActivity main() throws Exception {
        return open(PagerActivity.prepareIntent(app));
    }

    protected CardsListFragment myCards(PagerActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CardsListFragment) {
                return (CardsListFragment) f;
            }
        }
        throw new AssertionError("no My cards page");
    }

    protected ContactWrapper ownCard(String cloudId) throws Exception {
        return card(cloudId, true, false);
    }

    /** The sample card stored through the app's loader (archive unpacked under files/cards); a scanned one has an empty layout. */
    protected ContactWrapper card(String cloudId, boolean owner, boolean scanned) throws Exception {
        File zip = new File(BcbApplication.getNewBusinessCardsDirectory(app), "card_temp.bc");
        Files.write(zip.toPath(), archive(scanned));
        final ContactWrapper[] loaded = new ContactWrapper[1];
        new LoadCardTask(app, true) {
            @Override public void onSuccess(CardLayout layout, ContactWrapper contact, boolean insert) { loaded[0] = contact; }
            @Override public void onException(Exception e, boolean insert) { }
            @Override public void onFail(CardLayout layout, ContactWrapper contact) { }
        }.execute(zip);
        for (int i = 0; i < 20 && loaded[0] == null; i++) {
            TestSupport.settle();
        }
        loaded[0].setOwner(owner);
        loaded[0].setScanned(scanned);
        loaded[0].setCloudId(cloudId);
        BcbDAO.getInstance(app).insertContact(loaded[0], true);
        return BcbDAO.getInstance(app).getContactByCardId(loaded[0].getCardId());
    }

    /** A card archive: the sample card under its own card id and directory (apart from the sample the app stores on its first run). */
    protected byte[] archive(boolean scanned) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(app.getAssets().open("bcb_sample_card_temp.bc"));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                if (e.getName().equals("contact_json.txt")) {
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    copy(in, json);
                    out.write(json.toString("UTF-8").replace("j1omqati6hn", "own" + ++cards).getBytes("UTF-8"));
                } else {
                    boolean layout = scanned && e.getName().equals("card_json.txt");
                    copy(layout ? app.getResources().openRawResource(R.raw.scanned_card_json) : in, out);
                }
            }
        }
        return bytes.toByteArray();
    }

    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** The dialog fragment of the given type shown by the activity or one of its fragments, or null. */
    protected static <T extends DialogFragment> T shown(FragmentActivity activity, Class<T> type) {
        return shown(activity.getSupportFragmentManager(), type);
    }

    private static <T extends DialogFragment> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
