package mobi.valdalia.beacon.events;

/**
 * Marker event with no data, signalling that Bluetooth was enabled.
 */
public class BluetoothEnabledEvent {
}
