package mobi.valdalia.beacon.exception;

/**
 * Checked exception with no fields, for a disabled Bluetooth adapter.
 */
public class BluetoothDisabledException extends Exception {
}
