/*
 * Lists card backgrounds for a chosen template and hands the user's choice to
 * ContactEditorActivity. The template and edit flag arrive as fragment arguments and are read in
 * onActivityCreated. They then go, with an optional account id, into every editor intent. A stock
 * background opens the editor at once, and a chosen color is first set on the transparent
 * background. A custom background either opens the image picker, whose result comes back through
 * onActivityResult and handleNewBackground as a cached PNG, or asks a free-version user to
 * upgrade.
 */
package mobi.valdalia.cards.creator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.common.imageloader.ImagesHelper;
import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardCreateModeParam;
import com.evririo.android.library.io.MediaHelper;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.colorpicker.ColorPickerDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class BackgroundSelectorListFragment extends BaseFragment implements BackgroundSelectorRecyclerAdapter.BackgroundSelectCallback, ColorPickerDialogFragment.DialogPickerCallback {

    /**
     * These are argument keys. MODE is also the intent extra key that ContactEditorActivity reads,
     * so both sides must change together.
     */
    public static final String ITEM = "item";
    public static final String MODE = "mode";

    @BindView(R.id.cardList)
    RecyclerView backgroundList;
    @BindView(R.id.next)
    GradientFloatingActionButton fabNext;

    protected BackgroundSelectorRecyclerAdapter adapter;

    /**
     * This request code is sent with the image-picker request in onBackgroundSelected and checked
     * in handleNewBackground.
     */
    protected static final int CUSTOM_BACKGROUND_REQUEST_CODE = 5;

    private CardTemplateWrapper template;

    private boolean editMode;

    public static BackgroundSelectorListFragment newInstance(CardTemplateWrapper cardTemplate, boolean editMode) {

        Bundle args = new Bundle();
        args.putSerializable(ITEM, cardTemplate);
        args.putBoolean(MODE, editMode);
        BackgroundSelectorListFragment f = new BackgroundSelectorListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The account id is stored under the literal key "accountId". Each method that builds an
     * editor intent tests for that key, so a fragment made by the other overload never passes an
     * account id on.
     */
    public static BackgroundSelectorListFragment newInstance(CardTemplateWrapper cardTemplate, long accountId, boolean editMode) {

        Bundle args = new Bundle();
        args.putSerializable(ITEM, cardTemplate);
        args.putBoolean(MODE, editMode);
        args.putLong("accountId", accountId);
        BackgroundSelectorListFragment f = new BackgroundSelectorListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes only when it sits directly in an
        // activity. In that case the adapter field survives, and onActivityCreated reuses it
        // instead of querying again.
        setRetainInstance(getParentFragment() == null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_background_selector, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleNewBackground(requestCode, resultCode, data);
    }

    // Saves the picked gallery image to the cache and opens the editor with it as a custom background
    protected void handleNewBackground(int requestCode, int resultCode, Intent data) {

        // A cancelled picker and results for any other request code are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == CUSTOM_BACKGROUND_REQUEST_CODE) {
            try {
                Bitmap bitmap = MediaHelper.getBitmapFromGallery(data, 1024, getApplicationContext());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 80 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bytes);
                // The name is fixed, so each new pick overwrites the previously cached image.
                File f = new File(ImagesHelper.getCacheDir(getApplicationContext()), "photo.png");
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }
                CardBackgroundWrapper cardBackground = BcbDAO.getCustomCardBackground();
                File file = new File(ImagesHelper.getCacheDir(getApplicationContext()), "photo.png");
                // The custom background refers to the image by its absolute file path rather than
                // a URL. The accountId overload is used when that argument is present.
                cardBackground.setBackgroundUrl(file.getAbsolutePath());
                Intent i;
                if (getArguments().containsKey("accountId")) {
                    long accountId = getArguments().getLong("accountId");
                    i = ContactEditorActivity.prepareIntent(template, cardBackground, accountId, getApplicationContext(), editMode);
                } else {
                    i = ContactEditorActivity.prepareIntent(template, cardBackground, getApplicationContext(), editMode);
                }
                startActivity(i);
            } catch (Exception e) {
                // A failure while reading, writing or building the intent is only printed, and no
                // editor opens.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The intent-building callbacks rely on these two fields being set here.
        template = (CardTemplateWrapper) getArguments().getSerializable(ITEM);
        editMode = getArguments().getBoolean(MODE);

        if (editMode) {
            FlurrySendEventHelper.sendCardCreateBackgroundScreen(CardCreateModeParam.Value.EDIT_CARD);
        } else {
            FlurrySendEventHelper.sendCardCreateBackgroundScreen(CardCreateModeParam.Value.ADD_CARD);
        }

        // The view is rebuilt each time, so the layout manager and adapter must be attached again
        // even when the adapter was retained.
        backgroundList.setLayoutManager(getLayoutManager());

        backgroundList.setItemAnimator(null);

        // A null adapter means a fresh instance, so it is created empty and filled from the
        // database. A non-null adapter was retained across a configuration change and already
        // holds its items.
        if (adapter == null) {
            adapter = new BackgroundSelectorRecyclerAdapter(new ArrayList<>(), getApplicationContext(), this);
            getContent();
        } else {
            backgroundList.setAdapter(adapter);
        }
    }

    /**
     * Subclasses can override this to lay the list out differently. The default is a vertical
     * list.
     */
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    private void getContent() {

        // The query runs on the calling thread, which here is the main thread during
        // onActivityCreated.
        BcbDAO dao = BcbDAO.getInstance(getApplicationContext());

        try {
            adapter.addAll(dao.getCardBackgrounds(this.template, getApplicationContext()));
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            // After a database error the adapter stays empty but is still attached below, so an
            // empty list shows behind the error dialog.
            BcbDAO.showSQLiteErrorDialog(getActivity());
        }

        backgroundList.setAdapter(adapter);
    }

    @Override
    public void onBackgroundSelected(CardBackgroundWrapper item) {

        Logger.i("Background selected");

        // There are three cases. A stock background goes straight to the editor, a custom one in
        // the paid version opens the gallery picker, and a custom one in the free version shows
        // the purchase dialog.
        if (!item.isCustomBackground()) {
            Intent i;
            if (getArguments().containsKey("accountId")) {
                long accountId = getArguments().getLong("accountId");
                Logger.i("BackgroundSelectorListFragment accountId " + accountId);
                i = ContactEditorActivity.prepareIntent(template, item, accountId, getApplicationContext(), editMode);
            } else {
                i = ContactEditorActivity.prepareIntent(template, item, getApplicationContext(), editMode);
            }

            startActivity(i);
        } else if (PaymentHelper.isPaidVersion(getApplicationContext())) {

            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            i.setType("image/*");
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // The picked image arrives in onActivityResult, which passes it on to
            // handleNewBackground.
            startActivityForResult(Intent.createChooser(i, "Select Picture"), CUSTOM_BACKGROUND_REQUEST_CODE);
        } else {
            PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_no_custom_background, false, getChildFragmentManager());
        }
    }

    @Override
    public void onColorSelected(int color) {

        Logger.i("Color selected");

        // A solid color is represented as the transparent background with the color set on it,
        // plus a dark flag computed from that color.
        CardBackgroundWrapper item = BcbDAO.getTransparentCardBackground();
        item.setColor(color);

        item.setDark(selectedColorIsDark(color));

        Intent i;

        if (this.getArguments().containsKey("accountId")) {
            long accountId = getArguments().getLong("accountId");
            i = ContactEditorActivity.prepareIntent(template, item, accountId, getApplicationContext(), editMode);
        } else {
            i = ContactEditorActivity.prepareIntent(template, item, getApplicationContext(), editMode);
        }

        startActivity(i);

    }

    @Override
    public void onColorPickerDialogSelected() {

        // The dialog starts from the adapter's current color, and its choice comes back through
        // onPickerColorSelected.
        int color = adapter.getColor();
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(color);
        ActivityHelper.showFragmentDialog(f, getChildFragmentManager());

    }

    @OnClick(R.id.next)
    public void onNextClick() {
        adapter.getSelectedItem();
    }

    @Override
    public void onPickerColorSelected(int color) {
        // This only stores the color in the adapter and does not open the editor itself.
        adapter.setColor(color);
    }

    /**
     * A color counts as dark when its HSV value, the largest of its red, green and blue channels
     * divided by 255, is below one half; alpha is ignored. For 0xFF336699 the largest channel is
     * 0x99 = 153, which gives 0.6, so the color is not dark. A largest channel of 127 gives about
     * 0.498, which is dark.
     */
    private boolean selectedColorIsDark(int color) {

        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        boolean result = hsv[2] < 0.5f;
        return result;
    }
}
