// Stand-in for Google Play services' GoogleApiClient: it connects when the device has a Google
// account, and otherwise fails with SIGN_IN_REQUIRED, resolved by the device's account chooser.
// Its callbacks run on the main thread. connect() does nothing while the client is connected or
// connecting.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting needs no Play services and no user consent: the first Google account on the device is
 * taken, whatever APIs or scopes were asked for.
 */
public class GoogleApiClient {

    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * Ignored here, while the real builder keeps the API and its build() throws when none was
         * added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private Account account;
    private boolean connecting;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        if (connecting || account != null)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    account = accounts[0];
                    for (ConnectionCallbacks c : callbacks)
                        c.onConnected(null);
                } else {
                    Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{ACCOUNT_TYPE}, null, null, null, null);
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
                    for (OnConnectionFailedListener l : failedListeners)
                        l.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        account = null;
    }

    /** The name of the account that the client is connected with. */
    public String getAccountName() {
        return account == null ? null : account.name;
    }
}
