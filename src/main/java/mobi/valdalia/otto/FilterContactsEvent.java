/*
 * Immutable event that carries one filter query, which may be null.
 */
package mobi.valdalia.otto;

public class FilterContactsEvent {

    private final CharSequence query;

    public FilterContactsEvent(final CharSequence query) {
        this.query = query;
    }

    public CharSequence getQuery() {
        return this.query;
    }

}
