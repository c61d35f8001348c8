package mobi.valdalia.beacon.exception;

/**
 * Checked exception with no fields, for a device with no Bluetooth.
 */
public class BluetoothNotPresentException extends Exception {
}
