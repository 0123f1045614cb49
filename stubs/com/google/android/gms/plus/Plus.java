// Stand-in for Google Play services: the entry point of the Google+ API.
package com.google.android.gms.plus;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();

    public static final class People {
        /**
         * @return the signed-in person, whose ID is the device's Google+ ID (possibly null)
         * @throws IllegalStateException when the client is not connected with Plus.API
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            PlayServicesDevice.check(client, API);
            return new Person(PlayServicesDevice.getPlusId());
        }

        private People() { }
    }

    private Plus() { }
}
