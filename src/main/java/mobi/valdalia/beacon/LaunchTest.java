/*
 * Logs how many times each of four lifecycle hooks has been called. Each counter is static, starts
 * at 1 and is logged before it is increased, so the first call logs "1 times".
 */
package mobi.valdalia.beacon;

import com.evririo.android.library.log.Logger;

public class LaunchTest {
    private static int start = 1;
    private static int stop = 1;
    private static int pause = 1;
    private static int resume = 1;

    public static void onResume() {
        Logger.d("onResume() called " + resume + " times.");
        resume++;
    }

    public static void onPause() {
        Logger.d("onPause() called " + pause + " times.");
        pause++;
    }

    public static void onStop() {
        Logger.d("onStop() called " + stop + " times.");
        stop++;
    }

    public static void onStart() {
        Logger.d("onStart() called " + start + " times.");
        start++;
    }
}
