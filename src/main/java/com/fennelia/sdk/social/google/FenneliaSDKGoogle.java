/*
 * Holds the static state for Google sign-in that GoogleLoginActivity shares: the server client ID
 * set by init, and the GoogleApiClient that the activity registers. signIn starts that activity
 * from AppHelper's current activity. Results come back through onStatus as JSON events for Unity.
 * init must set a non-empty client ID before signIn, or no ID token is requested.
 */
package com.fennelia.sdk.social.google;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class FenneliaSDKGoogle {

	private static String TAG = FenneliaSDKGoogle.class.getName();
	private static String clientId;
	private static GoogleApiClient mGoogleApiClient; 
		
	
	public static String getClientId() {
		return clientId;
	}

	public static void init(String clientId){
		FenneliaSDKGoogle.clientId = clientId;
	}
	

	public static void signIn(){
		Log.d(TAG, "Sign In!!!");
		Intent i = new Intent(AppHelper.getActivity(), GoogleLoginActivity.class);
		// The extras bundle is empty; GoogleLoginActivity reads the client ID through getClientId
		// instead.
		Bundle bundle = new Bundle();
		i.putExtras(bundle);
		AppHelper.getActivity().startActivity(i);
		
	}
	
	/**
	 * Sends {eventName, message} as JSON to Unity's "Fennelia" object. Outside Unity the message
	 * is only logged.
	 */
	public static void onStatus(String eventName, String message){
		Map<String, String> data = new HashMap<>();
		data.put("eventName", eventName);
		data.put("message", message);
		Log.d(TAG, "Sending Unity Message to Fennelia - OnGoogleStatus with data: " + Json.toJson(data).toString());
		
		if(AppHelper.isRunningOnUnity()){
			UnityPlayer.UnitySendMessage("Fennelia", "OnGoogleStatus", Json.toJson(data).toString());
		}
	}

	public static GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * Called from GoogleLoginActivity.onCreate, so getGoogleApiClient returns null until a sign-in
	 * activity has been created, and each new activity replaces the client.
	 */
	public static void setGoogleApiClient(GoogleApiClient gApiClient) {
		mGoogleApiClient = gApiClient;
	}
	
}
