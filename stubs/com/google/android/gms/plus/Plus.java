// Stand-in for Google Play services' Plus: its API and the signed-in account's name.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Accounts AccountApi = new Accounts();

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
