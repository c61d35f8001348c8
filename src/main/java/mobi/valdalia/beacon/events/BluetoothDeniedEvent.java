package mobi.valdalia.beacon.events;

/**
 * Marker event with no data, signalling that Bluetooth was denied.
 */
public class BluetoothDeniedEvent {
}
