/*
 * Drives Google sign-in as a loop. onStart connects, onConnectionFailed may open a prompt under
 * RC_SIGN_IN, and onActivityResult reconnects. mShouldResolve allows prompts from onStart until
 * the user backs out or a connection succeeds. mIsResolving keeps a second prompt from opening
 * while one is shown. On success, GetIdTokenTask requests a token bound to the server client ID
 * off the main thread. The outcome reaches Unity as OPEN_SESSION_SUCCESS, OPEN_SESSION_ERROR or
 * OPEN_SESSION_CANCEL.
 */
package com.fennelia.sdk.social.google;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

/**
 * Connects to Google Plus and resolves sign-in prompts. It then fetches an ID token, reports the
 * outcome through FenneliaSDKGoogle.onStatus and finishes.
 */
public class GoogleLoginActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	private GoogleApiClient mGoogleApiClient;

	private static String TAG = GoogleLoginActivity.class.getName();

	/* Request code used to invoke sign in user interactions. */
	private static final int RC_SIGN_IN = 0;

	/* Is there a ConnectionResult resolution in progress? */
	private boolean mIsResolving = false;

	/* Should we automatically resolve ConnectionResults when possible? */
	private boolean mShouldResolve = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(new Scope("profile")).build();
		Log.d(TAG, "Starting Google Login Activity!!!");
		FenneliaSDKGoogle.setGoogleApiClient(mGoogleApiClient);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect to Google Services
		mShouldResolve = true;
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart connects again.
		mGoogleApiClient.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		Log.d(TAG, "onActivityResult:" + requestCode + ":" + responseCode + ":"
				+ intent);

		if (requestCode == RC_SIGN_IN) {
			// A result other than OK means the prompt was dismissed. Clearing mShouldResolve makes
			// the reconnect's failure end in OPEN_SESSION_CANCEL instead of prompting again.
			if (responseCode != RESULT_OK) {
				mShouldResolve = false;
			}

			// Cleared before reconnecting so that onConnectionFailed reacts to the next failure.
			mIsResolving = false;
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "onConnectionFailed:" + result);

		// There are three cases. If no prompt is open and prompts are allowed, a prompt or an
		// error follows. If prompts are not allowed, the flow is cancelled. If a prompt is already
		// open, the failure is ignored, and the prompt's result reconnects.
		if (!mIsResolving && mShouldResolve) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, RC_SIGN_IN);
					// Set only after the prompt has launched. If launching throws, the catch
					// reconnects, and a further failure tries the prompt again.
					mIsResolving = true;
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, "Could not resolve ConnectionResult.", e);
					mIsResolving = false;
					mGoogleApiClient.connect();
				}
			} else {
				FenneliaSDKGoogle.onStatus("OPEN_SESSION_ERROR", result.toString());
				finish();
			}
		} 
		else if(!mShouldResolve){
			FenneliaSDKGoogle.onStatus("OPEN_SESSION_CANCEL",
					"Google Sign Canceled");
			finish();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Cleared so that a later failure ends in OPEN_SESSION_CANCEL instead of a prompt, unless
		// onStart sets it again.
		mShouldResolve = false;

		new GetIdTokenTask().execute();

	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "onConnectionSuspended:" + ">>>> Por Suspended");
	}

	private class GetIdTokenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// A null or empty client ID cannot form the audience scope, so the error is reported
			// here, and onPostExecute then skips its own error event.
			if (FenneliaSDKGoogle.getClientId() != null
					&& !FenneliaSDKGoogle.getClientId().equals("")) {
				String accountName = Plus.AccountApi
						.getAccountName(mGoogleApiClient);
				Account account = new Account(accountName, "com.google");
				// For example, client ID abc gives the scope audience:server:client_id:abc, which
				// asks for an ID token whose audience is that client.
				String scopes = "audience:server:client_id:"
						+ FenneliaSDKGoogle.getClientId(); 
				String res = null;

				try {
					// getToken does network I/O and must not run on the main thread, which is why
					// it is called from doInBackground.
					res = GoogleAuthUtil.getToken(
							getApplicationContext(), account, scopes);
				} catch (IOException e) {
					Log.e(TAG, "Error retrieving ID token.", e);
					// Both failure kinds become null, which onPostExecute turns into a generic
					// error event.
					res = null;
				} catch (GoogleAuthException e) {
					Log.e(TAG, "Error retrieving ID token.", e);
					res = null;
				}
				return res;
			} else {
				FenneliaSDKGoogle.onStatus(
						"OPEN_SESSION_ERROR",
						"Google Client ID not setup, unable to request Account information to Google");
				return null;
			}

		}

		@Override
		protected void onPostExecute(String idToken) {
			Log.i(TAG, "ID token: " + (idToken != null ? "[received]" : null));
			if (idToken != null) {
				FenneliaSDKGoogle.onStatus("OPEN_SESSION_SUCCESS", idToken);
			} else if (!TextUtils.isEmpty(FenneliaSDKGoogle.getClientId())) {
				// Without a client ID, doInBackground has already reported the error.
				FenneliaSDKGoogle.onStatus("OPEN_SESSION_ERROR", "Error getting the ID Token");
			}
			
			// The activity finishes after every token attempt, whether it succeeded or failed.
			finish();
		}
	}

}
