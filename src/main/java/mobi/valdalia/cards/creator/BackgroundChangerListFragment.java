/*
 * Lets the user pick a card background and returns it to the host activity as the "cardBackground"
 * extra with RESULT_OK. A plain color becomes the transparent background tinted with that color. A
 * stock background is returned as it is. A custom background opens the gallery picker in the paid
 * version and a buy dialog otherwise. A picked image is re-encoded as PNG into a cache file, and
 * that file's path becomes the custom background's URL.
 */
package mobi.valdalia.cards.creator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.evririo.android.common.imageloader.ImagesHelper;
import com.evririo.android.library.io.MediaHelper;
import com.evririo.android.library.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;

public class BackgroundChangerListFragment extends BackgroundSelectorListFragment {

    /**
     * Request code for the gallery picker; handleNewBackground ignores results with any other
     * code.
     */
    private static final int REQ_PICK_BACKGROUND = 5;

    /**
     * Arguments use the same "item" and "mode" keys as the extras on the launching intent.
     */
    public static BackgroundChangerListFragment newInstance(CardTemplateWrapper cardTemplate, boolean editMode) {
        Bundle args = new Bundle();
        args.putSerializable("item", cardTemplate);
        args.putBoolean("mode", editMode);

        BackgroundChangerListFragment f = new BackgroundChangerListFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onColorSelected(int color) {
        CardBackgroundWrapper item = BcbDAO.getTransparentCardBackground();
        item.setColor(color);
        // Copying the launching intent carries its extras, such as "item" and "mode", back to the
        // caller along with the chosen background.
        Intent intent = new Intent(getActivity().getIntent());
        intent.putExtra("cardBackground", item);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onBackgroundSelected(CardBackgroundWrapper item) {
        if (!item.isCustomBackground()){
            Intent intent = new Intent(getActivity().getIntent());
            intent.putExtra("cardBackground", item);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            // In the free version only the dialog appears; no result is set, so the screen stays
            // open.
            if (PaymentHelper.isPaidVersion(getApplicationContext())) {
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(i, "Select Picture"), REQ_PICK_BACKGROUND);
            } else {
                PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_no_custom_background, false, getChildFragmentManager());
            }
        }
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Three-column grid, so ordinary backgrounds sit three to a row.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 spans the full row
                return adapter.getItemViewType(position) == 0 ? 3 : 1;
            }
        });
        return manager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Swaps the inherited fabNext icon for the save drawable.
        fabNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wysiwyg_save));
    }

    @Override
    protected void handleNewBackground(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes are ignored, and the list stays
        // open.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_PICK_BACKGROUND) {
            // resample and save as png
            try {
                Bitmap bitmap = MediaHelper.getBitmapFromGallery(data, 1024, getApplicationContext());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 80 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bytes);
                // The file name is fixed, so each pick replaces the previous photo.png in the
                // cache directory. If the file already exists, createNewFile returns false and the
                // stream then truncates it.
                File f = new File(ImagesHelper.getCacheDir(getApplicationContext()), "photo.png");
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }
                // The custom background's URL is the local absolute file path, not a remote
                // address.
                CardBackgroundWrapper cardBackground = BcbDAO.getCustomCardBackground();
                cardBackground.setBackgroundUrl(f.getAbsolutePath());
                Logger.i("background url absolute path = " + f.getAbsolutePath());
                Logger.i("getFilesDir().getAbsolutePath() "+getApplicationContext().getFilesDir().getAbsolutePath());

                Intent intent = new Intent(getActivity().getIntent());
                intent.putExtra("cardBackground", cardBackground);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
