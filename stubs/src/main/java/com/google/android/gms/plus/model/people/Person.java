// Stand-in for Google+ (Play services): a person's profile (the stand-in person).
package com.google.android.gms.plus.model.people;

/**
 * A concrete class with a constructor here, while in Play services Person is an interface that the
 * library implements.
 */
public class Person {

    public static final Person STAND_IN = new Person("Stand-in User", new Name("Stand-in", "User"),
            "https://example.com/stand-in", "Stand-in City");

    private final String displayName;
    private final Name name;
    private final String url;
    private final String currentLocation;

    public Person(String displayName, Name name, String url, String currentLocation) {
        this.displayName = displayName;
        this.name = name;
        this.url = url;
        this.currentLocation = currentLocation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Name getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public static class Name {

        private final String givenName;
        private final String familyName;

        public Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
