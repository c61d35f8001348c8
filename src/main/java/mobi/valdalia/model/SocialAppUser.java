/*
 * Holds an immutable profile of a user who signed in through Google, Facebook or LinkedIn, built
 * only through the nested Builder. The Builder can also start from an existing user to make
 * modified copies. Three nested mappers turn each provider's response into this profile: JSON for
 * Facebook and LinkedIn, and a Person plus a GoogleSignInAccount for Google. ContactWrapper's
 * social mapper then consumes the result and needs accountType to be set.
 */
package mobi.valdalia.model;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.plus.model.people.Person;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set once from a Builder; any field the builder left unset is null.
 */
public class SocialAppUser implements Serializable {

    private final String id;
    /**
     * None of the three mappers below sets a token, so it stays null unless a caller sets it on
     * the Builder.
     */
    private final String token;
    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String userEmail;
    /**
     * Like token, this is never filled by the mappers below.
     */
    private final String userImage;
    private final String profileUrl;
    private final String location;
    private final String profession;
    private final AccountType accountType;

    private SocialAppUser(Builder builder){
        this.id = builder.id;
        this.token = builder.token;
        this.userName = builder.userName;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.userEmail = builder.userEmail;
        this.userImage = builder.userImage;
        this.profileUrl = builder.profileUrl;
        this.location = builder.location;
        this.profession = builder.profession;
        this.accountType = builder.accountType;
    }

    public String getId() {
        return id;
    }

    @Deprecated
    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getProfession() {
        return profession;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * Quotes each string value; a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "SocialAppUser{" +
                "id='" + id + '\'' +
                ", token='" + token + '\'' +
                ", userName='" + userName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", userImage='" + userImage + '\'' +
                ", profileUrl='" + profileUrl + '\'' +
                ", location='" + location + '\'' +
                ", profession='" + profession + '\'' +
                ", accountType=" + accountType +
                '}';
    }

    /**
     * Any missing key becomes "" instead of null, and userName and location are never set here.
     * The object must be non-null. If a JSONException is thrown, it is ignored and null is
     * returned, so callers must check the result.
     */
    public static class LINKED_IN_TO_USER_MAPPER implements Mapper<JSONObject, SocialAppUser> {
        @Override
        public SocialAppUser map(JSONObject object) {
            SocialAppUser user = null;
            try {
                user = new Builder()
                        .id(object.has("id") ? object.getString("id") : "")
                        .firstName(object.has("firstName") ? object.getString("firstName") : "")
                        .lastName(object.has("lastName") ? object.getString("lastName") : "")
                        .userEmail(object.has("emailAddress") ? object.getString("emailAddress") : "")
                        .profession(object.has("headline") ? object.getString("headline") : "")
                        .profileUrl(object.has("publicProfileUrl") ? object.getString("publicProfileUrl") : "")
                        .accountType(AccountType.LINKED_IN)
                        .build();
            } catch (JSONException e) {

            }

            return user;
        }
    }

    /**
     * Id and email come from the sign-in account, and the other fields come from the Person.
     * Unlike the JSON mappers, missing values stay null rather than "", and profession is never
     * set.
     */
    public static class GOOGLE_TO_USER_MAPPER implements Mapper2<Person, GoogleSignInAccount, SocialAppUser> {
        @Override
        public SocialAppUser map(Person object, GoogleSignInAccount acct) {
            return new Builder()
                    .id(acct.getId())
                    .userName(object.getDisplayName())
                    .firstName(object.getName().getGivenName())
                    .lastName(object.getName().getFamilyName())
                    .userEmail(acct.getEmail())
                    .profileUrl(object.getUrl())
                    .location(object.getCurrentLocation())
                    .accountType(AccountType.GOOGLE)
                    .build();
        }
    }

    /**
     * Returns null for null input, and missing keys become "". Location is read from
     * location.name, and profession from the position name of the first work entry. An empty work
     * array, or a first entry without a position, throws a JSONException.
     */
    public static class FACEBOOK_TO_USER_MAPPER implements Mapper<JSONObject, SocialAppUser> {
        @Override
        public SocialAppUser map(JSONObject object) {
            SocialAppUser user = null;
            try {
                if (object != null) {
                    user = new Builder()
                            .id(object.has("id") ? object.getString("id") : "")
                            .userName(object.has("name") ? object.getString("name") : "")
                            .firstName(object.has("first_name") ? object.getString("first_name") : "")
                            .lastName(object.has("last_name")? object.getString("last_name") : "")
                            .userEmail(object.has("email") ? object.getString("email") : "")
                            .profileUrl(object.has("link") ? object.getString("link") : "")
                            .location(object.has("location") ? object.getJSONObject("location").getString("name") : "")
                            .profession(object.has("work") ? object.getJSONArray("work")
                                    .getJSONObject(0).getJSONObject("position").getString("name") : "")
                            .accountType(AccountType.FACEBOOK)
                            .build();
                }
            } catch (JSONException e) {
                // After the trace is printed, user stays null, so one malformed nested field
                // discards the whole profile.
                e.printStackTrace();
            }

            return user;
        }
    }

    /**
     * Each setter returns this for chaining. build() copies the current values into a new user, so
     * later setter calls don't change users already built, and one builder can produce several
     * users.
     */
    public static final class Builder {
        private String id;
        private String token;
        private String userName;
        private String firstName;
        private String lastName;
        private String userEmail;
        private String userImage;
        private String profileUrl;
        private String location;
        private String profession;
        private AccountType accountType;

        public Builder(){

        }

        /**
         * SocialAppUser has no setters, so this is the way to change a few fields of an existing
         * user and build a modified copy.
         */
        public Builder(SocialAppUser copy) {
            this.id = copy.id;
            this.token = copy.token;
            this.userName = copy.userName;
            this.firstName = copy.firstName;
            this.lastName = copy.lastName;
            this.userEmail = copy.userEmail;
            this.userImage = copy.userImage;
            this.profileUrl = copy.profileUrl;
            this.location = copy.location;
            this.profession = copy.profession;
            this.accountType = copy.accountType;
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        public Builder token(String val) {
            token = val;
            return this;
        }

        public Builder userName(String val) {
            userName = val;
            return this;
        }

        public Builder firstName(String val) {
            firstName = val;
            return this;
        }

        public Builder lastName(String val) {
            lastName = val;
            return this;
        }

        public Builder userEmail(String val) {
            userEmail = val;
            return this;
        }

        public Builder userImage(String val) {
            userImage = val;
            return this;
        }

        public Builder profileUrl(String val) {
            profileUrl = val;
            return this;
        }

        public Builder location(String val) {
            location = val;
            return this;
        }

        public Builder profession(String val) {
            profession = val;
            return this;
        }

        public Builder accountType(AccountType val) {
            accountType = val;
            return this;
        }

        /**
         * Nothing is validated, so a user without accountType can be built even though
         * ContactWrapper's mapper needs one.
         */
        public SocialAppUser build() {
            return new SocialAppUser(this);
        }
    }
}
