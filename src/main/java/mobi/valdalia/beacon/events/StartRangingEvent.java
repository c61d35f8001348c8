package mobi.valdalia.beacon.events;

/**
 * Marker event with no data, signalling that ranging should start.
 */
public class StartRangingEvent {
}
