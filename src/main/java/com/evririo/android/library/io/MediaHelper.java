package com.evririo.android.library.io;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ArrayAdapter;

import com.evririo.android.common.imageloader.ImagesHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;

import java.io.File;
import java.io.IOException;

import mobi.valdalia.R;

/**
 * Loads pictures picked from the gallery or taken with the camera, scaled down to a maximum size.
 */
public class MediaHelper {

    private MediaHelper() {
    }

    public static Bitmap getBitmapFromGallery(Intent data, int maxSize, Context context) throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(data.getData(), "r");
        try {
            return ImagesHelper.loadImageFromFileDescriptor(pfd.getFileDescriptor(), maxSize);
        } finally {
            pfd.close();
        }
    }

    public static Bitmap getBitmapFromFile(File file, int maxSize) {
        return ImagesHelper.loadImageFromFile(file, maxSize);
    }

    /**
     * The file the camera wrote to getTempFile, turned upright as its EXIF orientation says.
     */
    public static File getFileFromCamera(int maxSize, Context context) {
        return ImagesHelper.createRotateMediaImageFile(getTempFile(context), context, maxSize);
    }

    /**
     * Where the camera app is asked to write the photo; in the external cache so it can.
     */
    public static File getTempFile(Context context) {
        return new File(ImagesHelper.getCacheDir(context), "camera.jpg");
    }

    public static SelectPhotoSourceDialogFragment createDialogForCameraOrGallery() {
        return new SelectPhotoSourceDialogFragment();
    }

    /**
     * Offers the camera and the gallery; the choice goes to the parent fragment, else the activity.
     */
    public static class SelectPhotoSourceDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

        public enum Source {
            CAMERA, GALLERY
        }

        public interface SelectPhotoSourceCallback {
            void onPhotoSourceSelected(Source source);
        }

        @Override
        public AlertDialog onCreateDialog(Bundle savedInstanceState) {
            // The R.array.photo_sources entries follow the order of Source.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_action)
                    .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                            getResources().getStringArray(R.array.photo_sources)), this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SelectPhotoSourceCallback callback = getParentFragment() instanceof SelectPhotoSourceCallback
                    ? (SelectPhotoSourceCallback) getParentFragment() : (SelectPhotoSourceCallback) getActivity();
            callback.onPhotoSourceSelected(Source.values()[which]);
        }
    }
}
