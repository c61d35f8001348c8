/*
 * Shows a live camera preview in a SurfaceView and takes still photos with the legacy Camera API.
 * Creating the surface opens the camera and attaches it to the holder; the following
 * surfaceChanged picks preview and picture sizes, JPEG quality and a focus mode, starts the
 * preview and signals the registered callback. takePhoto hands that same callback to the camera as
 * its JPEG receiver. The previewStarted flag links these steps: surfaceChanged configures only
 * while it is false, and takePhoto works only while it is true. releaseCamera must run before the
 * view is discarded, since nothing is released when the surface is destroyed.
 */
package mobi.valdalia.cardscanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evririo.android.library.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Checked in order in surfaceChanged; the first mode the camera supports is used, so the
     * earlier entries take priority.
     */
    private static final String[] PREFERRED_FOCUS_MODE_OPTIONS = new String[]{
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_MACRO,
            Camera.Parameters.FOCUS_MODE_EDOF,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_FIXED,
            Camera.Parameters.FOCUS_MODE_INFINITY
    };

    @NonNull
    private final SurfaceHolder holder;
    @Nullable
    private Camera camera;

    /**
     * Stays null until surfaceChanged has configured the preview.
     */
    private Camera.Size optimalSize;

    @NonNull
    private final Context context;
    /**
     * Set once the preview runs and cleared when a photo is taken or the camera is reopened.
     */
    private boolean previewStarted = false;
    @Nullable
    private CameraViewCallback callback;

    @Nullable
    private List<String> supportedFlashModes;

    /**
     * Each constructor registers this view for surface events, which drive camera setup, and sets
     * the push-buffer surface type.
     */
    public CameraView(@NonNull Context context){
        super(context);
        this.context = context;

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public CameraView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    public CameraView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Any earlier camera is released first, and the flag is reset so the next surfaceChanged
     * reconfigures the new camera; if the display cannot be attached the camera is released again.
     */
    private void createCameraSurface(final SurfaceHolder holder) {
        releaseCamera();
        previewStarted = false;
        camera = getCameraInstance();
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                releaseCamera();
            }
        }
    }

    /**
     * Besides freeing the camera, this unregisters the view from surface events, so later surface
     * changes no longer reopen or configure a camera; with camera set to null, every other method
     * becomes a no-op.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            holder.removeCallback(this);
            getHolder().removeCallback(this);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        createCameraSurface(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped before any parameters are changed.
        if(camera != null && !previewStarted) {
            camera.stopPreview();

            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> sizesPre = parameters.getSupportedPreviewSizes();
            List<Camera.Size> imageSizes = parameters.getSupportedPictureSizes();
            supportedFlashModes = new ArrayList<>();
            // getSupportedFlashModes may return null, in which case the empty list is kept.
            if (parameters.getSupportedFlashModes() != null) supportedFlashModes = parameters.getSupportedFlashModes();

            Logger.w("---------CAMERA PARAM INFO---------");
            Logger.d("Listing all supported flash modes");
            // Cameras without a flash report no flash modes at all
            if (supportedFlashModes != null) {
                for (String mode : supportedFlashModes) {
                    Logger.i("  m: ", mode);
                }
            }

            Logger.d("Listing all supported preview sizes");
            for (Camera.Size size: sizesPre) {
                Logger.i("  w: " + size.width + ", h: " + size.height);
            }
            Logger.d("Listing all supported picture sizes");
            for (Camera.Size size : imageSizes) {
                Logger.i("  w: " + size.width + ", h: " + size.height);
            }

            // Portrait is false, so the surface's width and height are matched as they are.
            optimalSize = determinePreviewSize(sizesPre, false, width, height);

            if(Build.DEVICE.equals("espressowifi")){
                optimalSize.height = 600;
                optimalSize.width = 800;
            }

            parameters.setPreviewSize(optimalSize.width, optimalSize.height);

            Camera.Size pictureSize = determinePictureSize(imageSizes, width);

            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setJpegQuality(100);
            Logger.w("---------CAMERA PARAM INFO---------");

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();

            // If no listed mode is supported, the camera keeps its default focus mode.
            for (String option : PREFERRED_FOCUS_MODE_OPTIONS) {
                if (supportedFocusModes.contains(option)) {
                    parameters.setFocusMode(option);
                    Logger.i("Focus mode: ", option);
                    break;
                }
            }

            camera.setParameters(parameters);
            camera.startPreview();

            // Listeners are told only after startPreview, so they can rely on a running preview.
            if(callback != null){ callback.onSurfaceReady(); }
            previewStarted = true;
        }
    }

    /**
     * Returns the size whose width/height ratio is closest to the requested one, the first on
     * ties. Example: for a 1080x1920 request (ratio 0.5625), 1920x1080 differs by 1.21 and 640x480
     * by 0.77, so 640x480 wins.
     */
    private Camera.Size determinePreviewSize(List<Camera.Size> mPreviewSizeList, boolean portrait, int reqWidth, int reqHeight) {
        int reqPreviewWidth;
        int reqPreviewHeight;
        if (portrait) {
            reqPreviewWidth = reqHeight;
            reqPreviewHeight = reqWidth;
        } else {
            reqPreviewWidth = reqWidth;
            reqPreviewHeight = reqHeight;
        }

        float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size : mPreviewSizeList) {
            float curRatio = ((float) size.width) / size.height;
            float deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        if(retSize != null){ Logger.w("Final preview size: w: " + retSize.width +" h: "+ retSize.height); }

        return retSize;
    }

    /**
     * Orders sizes by width only; sizes of equal width compare equal, so the stable sort keeps
     * their given order.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if(lhs.width == rhs.width){
                return 0;
            }
            else if(lhs.width > rhs.width){
                return 1;
            }
            else{
                return -1;
            }
        }
    }

    /**
     * Sorts the list in place by width, then takes the narrowest size wider than th whose ratio is
     * within 0.2 of 1.66; if none qualifies, the widest is used. Example: with 640x480 and
     * 1280x720 and th 1080, 1280x720 (ratio 1.78) is chosen; with th 1920 the loop ends at index
     * 2, which is clamped to 1, again giving 1280x720.
     */
    public Camera.Size determinePictureSize(final List<Camera.Size> list, final int th){

        Collections.sort(list, new CameraSizeComparator());
        int i = 0;
        for (Camera.Size s : list)
        {
            if (s.width > th && equalRate(s, 1.66f))
            {
                Logger.d("Final picture size: w: " + s.width +" h: "+ s.height);
                break;
            }
            i++;
        }
        // Reaching this without a break means no match, so the index is pulled back to the last,
        // widest entry.
        if ( i >= list.size() )
            i = list.size() - 1;
        return list.get(i);
    }

    public boolean equalRate(final Camera.Size s, final float rate)
    {
        final float r = ((float) s.width) / (float) s.height;
        // The tolerance is inclusive.
        return ( Math.abs( r - rate) <= 0.2 );
    }

    @Nullable
    public static Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Camera.open();
            if(camera == null && Camera.getNumberOfCameras() > 0){
                camera = Camera.open(Camera.getNumberOfCameras() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    public void takePhoto(){
        // The callback becomes the JPEG receiver, with no shutter or raw callback; clearing the
        // flag makes repeat calls no-ops until surfaceChanged starts the preview again.
        if(camera != null && previewStarted){
            camera.takePicture(null, null, callback);
            previewStarted = false;
        }
    }

    /**
     * The mode is written without checking it against getSupportedFlashModes.
     */
    public void setFlashMode(String flashMode) {
        if(camera != null){
            Logger.d("Set flash mode: ", flashMode);
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashMode);
            camera.setParameters(params);
        }
    }

    @Nullable
    public List<String> getSupportedFlashModes() {
        // Null until surfaceChanged has run, and empty when the camera reports no flash modes.
        return supportedFlashModes;
    }

    public Camera.Size getCameraSize() {
        return optimalSize;
    }

    /**
     * One listener at a time; a new call replaces the previous one.
     */
    public void setCameraViewCallback(final CameraViewCallback callback){
        this.callback = callback;
    }

    public void removeCameraCallback(){
        this.callback = null;
    }
}
