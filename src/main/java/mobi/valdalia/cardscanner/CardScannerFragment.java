/*
 * Runs the card-scanning camera screen. It hosts a CameraView and lets the user cycle the flash
 * through the modes the camera supports. A captured photo is turned into a scaled image, saved,
 * and opened in the preview screen, and then the activity finishes. Flash modes arrive either from
 * the view once its surface is ready or from an Otto event, which is delivered only between
 * onResume and onPause; both paths rebuild supportedFlashModes and may pick a default. The camera
 * is released in onStop, and the view reference is restored in onStart.
 */
package mobi.valdalia.cardscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.graphics.BitmapUtils;
import mobi.valdalia.otto.OttoBusProvider;

public class CardScannerFragment extends BaseFragment implements CameraViewCallback {

    private CameraView cameraView;

    private ImageButton changeFlashModeImageButton;

    private String currentFlashMode;

    private RelativeLayout cameraViewFrame;

    /**
     * Holds only off, torch and auto, in that fixed order, which is also the order a click cycles
     * through.
     */
    private List<String> supportedFlashModes;

    private FileOutputStream fos;
    private FileInputStream fis;
    private ByteArrayOutputStream bos;
    ByteArrayInputStream byteInputStream;
    private File dir_image;
    private BitmapFactory.Options options, sampleOptions, boundsOptions;
    private Bitmap bmp, bmp1;
    private File bcbDirectory;

    public static CardScannerFragment newInstance() {
        return new CardScannerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved mode may be null on first use; onSurfaceReady or the flash event then takes
        // the first supported mode as the default.
        currentFlashMode = PropertiesManager.getFlashMode(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_scanner, container, false);
        cameraViewFrame = (RelativeLayout) view.findViewById(R.id.camera_view_container);
        cameraView = (CameraView) view.findViewById(R.id.camera_view);
        // Wires the close_camera click through CardScannerFragment_ViewBinding; the other views
        // are looked up by hand above and below.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts empty so changeFlashMode has a non-null list before the camera reports its modes.
        supportedFlashModes = new ArrayList<>();

        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so it uses whichever view onStart last restored.
                cameraView.takePhoto();
            }
        });
        changeFlashModeImageButton = (ImageButton) findViewById(R.id.change_flash_mode);

        // Lets the view call back into onSurfaceReady and onPictureTaken on this fragment.
        cameraView.setCameraViewCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("register otto");
        // Registering here and unregistering in onPause means flash mode events reach this
        // fragment only while it is resumed.
        OttoBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is kept across a stop, so the reference cleared in onStop is taken from it again,
        // and the holder callback that releaseCamera removed is added back so the camera reopens.
        if (cameraView == null) {
            cameraView = (CameraView) getView().findViewById(R.id.camera_view);
            cameraView.getHolder().addCallback(cameraView);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the camera on every stop; the cleared reference is what onStart checks before
        // reattaching the view.
        if (cameraView != null) {
            cameraView.releaseCamera();
            cameraView = null;
        }
    }

    /**
     * Rebuilds the supported list from the event, keeping only off, torch and auto in that order,
     * and takes the first as the default if no mode is saved. Unlike onSurfaceReady, it neither
     * shows the button nor attaches its click listener.
     */
    @Subscribe
    public void flashModesAvailableEvent(FlashModesAvailableEvent event) {
        supportedFlashModes = new ArrayList<>();
        if (event.getFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
            supportedFlashModes.add(Camera.Parameters.FLASH_MODE_OFF);
        }
        if (event.getFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            supportedFlashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
        }
        if (event.getFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            supportedFlashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
        }

        if (currentFlashMode == null && !supportedFlashModes.isEmpty()) {
            currentFlashMode = supportedFlashModes.get(0);
        }
        setFlashModeDrawable(currentFlashMode);
    }

    /**
     * Advances to the next supported mode, wrapping at the end, then applies it to the camera,
     * saves it and updates the icon. For [off, torch, auto] with auto current, index 2 equals size
     * - 1, so off is chosen; a mode not in the list gives index -1, so the next entry is index 0.
     */
    private void changeFlashMode() {
        if (supportedFlashModes != null && currentFlashMode != null) {
            int currentFlashModeIndexInSupportedFlashModes = supportedFlashModes.indexOf(currentFlashMode);
            if (currentFlashModeIndexInSupportedFlashModes == supportedFlashModes.size() - 1) {
                currentFlashMode = supportedFlashModes.get(0);
                cameraView.setFlashMode(currentFlashMode);
            } else {
                currentFlashMode = supportedFlashModes.get(currentFlashModeIndexInSupportedFlashModes + 1);
                cameraView.setFlashMode(currentFlashMode);
            }
            PropertiesManager.setFlashMode(getActivity(), currentFlashMode);
            setFlashModeDrawable(currentFlashMode);
        }
    }

    /**
     * Null and any other mode string leave the icon unchanged.
     */
    private void setFlashModeDrawable(String flashMode) {
        if (flashMode != null) {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                changeFlashModeImageButton.setImageResource(R.drawable.ic_flash_disabled);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                changeFlashModeImageButton.setImageResource(R.drawable.ic_flash_mode);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                changeFlashModeImageButton.setImageResource(R.drawable.ic_flash_auto);
            }
        }
    }

    /**
     * Runs once the view reports its surface ready, reading the flash modes from the view itself
     * rather than from an event.
     */
    @Override
    public void onSurfaceReady() {
        Logger.d("Surface ready");
        supportedFlashModes = new ArrayList<>();
        if (cameraView.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
            supportedFlashModes.add(Camera.Parameters.FLASH_MODE_OFF);
        }
        if (cameraView.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            supportedFlashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
        }
        if (cameraView.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            supportedFlashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
        }

        if (currentFlashMode == null && !supportedFlashModes.isEmpty()) {
            currentFlashMode = supportedFlashModes.get(0);
        }
        setFlashModeDrawable(currentFlashMode);
        changeFlashModeImageButton.setVisibility(View.VISIBLE);
        // The click listener is attached only when at least two modes exist, so with one or none
        // the button is shown but does nothing.
        if (supportedFlashModes.size() > 1) {
            changeFlashModeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeFlashMode();
                }
            });
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Logger.d("Picture taken");
        // Works through a temporary file in a bcb folder on external storage; mkdirs leaves an
        // existing folder as it is.
        bcbDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "bcb");
        bcbDirectory.mkdirs();
        File tmpFile = new File(bcbDirectory, "temp.png");
        try {
            fos = new FileOutputStream(tmpFile);

            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG)
                    .show();
            // A failed write shows a toast and returns before finish, so the user stays on the
            // camera screen.
            return;
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG)
                    .show();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The subsampled decode brings the longest side near 1000 pixels before the full scaling
        // below.
        bmp1 = decodeFile(tmpFile);

        // Stretches the image to the camera view's exact width and height, whatever the photo's
        // own aspect ratio.
        bmp = Bitmap.createScaledBitmap(bmp1, cameraView.getWidth(), cameraView.getHeight(), true);

        // The temp file is deleted whether or not the save below succeeds.
        tmpFile.delete();
        try {
            String cardsPath = BcbApplication.getScannedCardDirectory(getActivity());
            BitmapUtils.saveBitmap(cardsPath, "scannedCard.jpg", bmp);
            startActivity(CardScanPreviewActivity.prepareIntent(getActivity(), new File(cardsPath, "scannedCard.jpg")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Finishes even when saving failed, in which case no preview activity was started.
        getActivity().finish();
    }

    /**
     * Decodes the file twice: first only its bounds, then the pixels with a power-of-two
     * inSampleSize. For 4000x3000, 1000/4000 = 0.25 and log(0.25)/log(0.5) = 2, so the scale is 4
     * and the result is about 1000x750. For 2592x1944 the ratio gives 1.37, which rounds to 1, so
     * the scale is 2 and the result is 1296x972, still above 1000. Returns null if reading the
     * file fails.
     */
    public Bitmap decodeFile(File f) {
        Bitmap bo = null;
        try {
            // Decode image size
            boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, boundsOptions);
            fis.close();
            int scale = 1;
            final int IMAGE_MAX_SIZE = 1000;
            // Images with both sides at or below 1000 keep a scale of 1 and decode at full size.
            if (boundsOptions.outHeight > IMAGE_MAX_SIZE
                    || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
                scale = (int) Math
                        .pow(2,
                                (int) Math.round(Math.log(IMAGE_MAX_SIZE
                                        / (double) Math.max(
                                        boundsOptions.outHeight,
                                        boundsOptions.outWidth))
                                        / Math.log(0.5)));
            }
            sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = scale;
            // A fresh stream is opened because the bounds pass consumed the first one.
            fis = new FileInputStream(f);
            bo = BitmapFactory.decodeStream(fis, null, sampleOptions);

            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bo;
    }

    /**
     * Bound by ButterKnife to the close_camera button; closes the screen without saving anything.
     */
    @OnClick(R.id.close_camera)
    public void onClick() {
        getActivity().finish();
    }
}
