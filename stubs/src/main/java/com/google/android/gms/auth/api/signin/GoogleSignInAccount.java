// Stand-in for Google Play services: the signed-in Google account (the stand-in account).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    public static final GoogleSignInAccount STAND_IN = new GoogleSignInAccount("stand-in-google-id", "stand-in@example.com", "Stand-in User");

    private final String id;
    private final String email;
    private final String displayName;

    /**
     * The constructor is public here, while Play services builds accounts only internally.
     */
    public GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
