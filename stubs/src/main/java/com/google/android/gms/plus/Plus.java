// Stand-in for Google+ (Play services): the signed-in person is the stand-in person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<Void> API = new Api<>();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static final class People {

        public void loadVisible(GoogleApiClient client, String pageToken) {
        }

        /** Null while the client is not connected to this API. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.hasConnectedApi(API) ? Person.STAND_IN : null;
        }
    }

    public static final class Account {

        /**
         * Does nothing, while Play services clears the account the client signs in with.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<>(new Status(Status.SUCCESS));
        }
    }
}
