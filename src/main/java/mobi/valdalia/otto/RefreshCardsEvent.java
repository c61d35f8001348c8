/*
 * Marker event with no fields; its type alone carries the meaning.
 */
package mobi.valdalia.otto;

public class RefreshCardsEvent {

    public RefreshCardsEvent() {
    }

}
