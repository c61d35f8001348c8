/*
 * Defines the app's custom permission name as a string constant.
 */
package mobi.valdalia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mobi.valdalia.gcm.permission.C2D_MESSAGE";
    }
}
