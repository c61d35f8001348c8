/*
 * A checked exception that only passes an optional message and cause on to Exception, so callers
 * must catch or declare it.
 */
package mobi.valdalia;

public class SQLiteCheckedException extends Exception {

    public SQLiteCheckedException() {
        super();
    }

    public SQLiteCheckedException(String detailMessage) {
        super(detailMessage);
    }

    public SQLiteCheckedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
