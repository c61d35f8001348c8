/*
 * Carries a list of flash mode names over the event bus to CardScannerFragment, which filters it.
 */
package mobi.valdalia.cardscanner;

import java.util.List;

public class FlashModesAvailableEvent {

    private List<String> flashModes;

    public FlashModesAvailableEvent(List<String> flashModes) {
        // Stores the given list reference as is.
        this.flashModes = flashModes;
    }

    public List<String> getFlashModes() {
        return flashModes;
    }
}
