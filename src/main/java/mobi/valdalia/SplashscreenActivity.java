/*
 * Starts the app: it sets the sync flag, then a background task moves any business card files from
 * the old directory to the new one and keeps the screen up for at least one second. After that it
 * opens the tutorial when the user is not logged in, or the pager screen otherwise. If the move
 * fails with an I/O error, an insufficient-storage dialog is shown instead. The window style
 * follows the stored theme.
 */
package mobi.valdalia;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.valdalia.tutorial.TutorialActivity;

public class SplashscreenActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        getApplication();

        ImageView whiteLabelImage = (ImageView)findViewById(R.id.image);



        PropertiesManager.setPerformSync(getActivity(), true);

        new SplashscreenCounterTask(getApplicationContext()).execute();
    }

    @Override
    protected void displayFragment() {
        // do nothing
    }

    @Override
    protected int getBcbTheme()
    {
        // Only DARK picks the brown style; LIGHT and any other value keep the blue default.
        int theme = R.style.Bcb_Theme_Blue_NoActionBar;
        switch (PropertiesManager.getBcbTheme(getApplicationContext()))
        {
            case DARK:
                theme = R.style.Bcb_Theme_Brown_NoActionBar;
                break;
            default:
                break;
        }
        return theme;
    }

    private class SplashscreenCounterTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * result visible on the main thread.
         */
        private boolean insufficientStorage;
        private Context context;

        private SplashscreenCounterTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                long time = System.currentTimeMillis();
                File oldBcbCardsDir = new File(BcbApplication.getOldBusinessCardsDirectory());
                // list() gives null when the path is missing or not a directory, so both null and
                // an empty array skip the move.
                String[] oldCards = oldBcbCardsDir.list();
                if (oldCards != null && oldCards.length > 0) {
                    File newBcbCardsDir = new File(BcbApplication.getNewBusinessCardsDirectory(context));

                    copyDirectory(oldBcbCardsDir, newBcbCardsDir);
                    Logger.i("moving cards from external to internal time: " + (System.currentTimeMillis() - time));
                } else {
                    Logger.i("no cards to move from external to internal");
                }
                // Keep the splash screen visible for at least one second
                long durationTime = System.currentTimeMillis() - time;
                // time was taken before the copy, so the copy counts toward the minimum. Example:
                // a 300 ms copy sleeps 700 ms more; a 1500 ms copy does not sleep.
                if (durationTime < 1000L) {
                    Thread.sleep(1000L - durationTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the task early, but only an IOException (a failed mkdirs,
                // open, read or write) marks storage as insufficient; others, such as an
                // interrupted sleep, still lead to normal navigation.
                if (e instanceof IOException) {
                    insufficientStorage = true;
                }
            }
            return null;
        }

        /**
         * Recursive move: files are copied and then deleted at the source, and directories are
         * created at the target and walked child by child. Source directories are left in place.
         */
        private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
            Logger.i("copying " + sourceLocation.getAbsolutePath() + " to " + targetLocation.getAbsolutePath());
            if (!sourceLocation.isDirectory()) {
                // Makes sure the target's parent exists before the file is opened for writing.
                File dir = targetLocation.getParentFile();
                if (dir != null && !dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("Cannot create dir " + dir.getAbsolutePath());
                    }
                }
                InputStream in = new FileInputStream(sourceLocation);
                // The nested try/finally closes the output before the input, and each is closed
                // even when copying throws.
                try {
                    OutputStream out = new FileOutputStream(targetLocation);
                    try {
                        // Copy the bits from input stream to output stream
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, which ends the loop; each pass writes
                        // only the len bytes read.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // The delete result is only logged; a failed delete does not stop the move.
                Logger.i("deleting " + sourceLocation.getAbsolutePath() + "result = " + sourceLocation.delete());
                return;
            } else {
                if (!targetLocation.exists()) {
                    if (!targetLocation.mkdirs()) {
                        throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
                    }
                }

                String[] children = sourceLocation.list();
                for (String aChildren : children) {
                    File childSourceLocation = new File(sourceLocation, aChildren);
                    File childTargetLocation = new File(targetLocation, aChildren);
                    copyDirectory(childSourceLocation, childTargetLocation);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (insufficientStorage) {
                    FileManager.showInsufficientStorageDialog(SplashscreenActivity.this, true);
                } else {
                    // Each branch finishes the splash screen, so Back does not return to it.
                    if (!PropertiesManager.isLoggedIn(SplashscreenActivity.this)) {
                            startActivity(TutorialActivity.prepareIntent(SplashscreenActivity.this));
                            SplashscreenActivity.this.finish();
                    } else {
                        startActivity(PagerActivity.prepareIntent(context));
                        SplashscreenActivity.this.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
