/*
 * FenneliaSDKFacebook.dialog starts this activity, passing the dialog method, a parameters bundle
 * and a callback name under extraPrefix keys. onComplete turns the outcome into a small JSON
 * message. An error gives {"error": ...}, a feed post gives its post_id as params, an app request
 * gives all result values URL-encoded as params, and anything else counts as a cancel. The
 * activity finishes after every completion.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;
import com.fennelia.common.Json;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Hosts a Facebook WebDialog described by intent extras and reports the result to Unity through
 * FenneliaSDKFacebook.onStatus.
 */
public class DialogActivity extends Activity implements WebDialog.OnCompleteListener {

    /**
     * Both FenneliaSDKFacebook.dialog and onCreate build the extra keys from this prefix, for
     * example "com.fennelia.sdk.social.DialogActivity.method".
     */
    public static String extraPrefix = "com.fennelia.sdk.social.DialogActivity";
    private WebDialog dialog = null;
    private String method;
    private String callback;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        FenneliaSDKFacebook.log("INFO - DialogActivity.onCreate");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);

        method = getIntent().getStringExtra(extraPrefix + ".method");
        Bundle parameters = getIntent().getBundleExtra(extraPrefix + ".parameters");
        callback = getIntent().getStringExtra(extraPrefix + ".callback");

        // Uses the shared FenneliaSDKFacebook.session, so init must have run first.
        dialog = new WebDialog.Builder(this, FenneliaSDKFacebook.session, method, parameters)
                .setOnCompleteListener(this)
                .build();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FenneliaSDKFacebook.log("INFO - DialogActivity.onActivityResult");
        // Any activity result closes this activity.
        finish();
    }

    @Override
    public void onComplete(Bundle values, FacebookException error) {
        FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete");

        // Without a callback name nothing is reported to Unity, but the activity still finishes.
        if(callback != null){
            if (error != null) {
                FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete, error " + error.getMessage());
                FenneliaSDKFacebook.onStatus(callback, "{ \"error\": " + Json.toJson(error.getMessage()) + " }");
                finish();
                return;
            }

            String postMessage = null;
            // The method name is compared case-insensitively, so "Feed" and "FEED" take this
            // branch as well.
            if(method.equalsIgnoreCase("feed"))
            {
                String postId = values.getString("post_id");
                if (postId != null)
                    postMessage = "{ \"params\": \"" + postId + "\" }";
            }
            else if(method.equalsIgnoreCase("apprequests"))
            {
                String request = values.getString("request");
                if (request != null){

                    // Every result value is sent, not only "request". Keys are appended as they
                    // are and values are URL-encoded, so request=123 and to[0]=456 become
                    // "request=123&to[0]=456", in the bundle's key order.
                    postMessage = "{ \"params\": \"" + bundleSetToURLEncoded(values) + "\" }";
                }
            }

            // A feed with no post_id, an app request with no "request" value, or any other method
            // is reported as a cancel.
            if (postMessage == null) {
                postMessage = "{ \"cancel\": true }";
            }

            FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete, postMessage " + postMessage);

            FenneliaSDKFacebook.onStatus(callback, postMessage);
        }

        finish();
    }

    /**
     * An empty bundle gives "". Each value is turned into text with toString before it is encoded
     * as UTF-8.
     */
    protected String bundleSetToURLEncoded(Bundle values) {
        StringBuilder sb = new StringBuilder();
        for (String key : values.keySet().toArray(new String[0])) {
            if (sb.length() > 0)
                sb.append("&");

            try {
                sb.append(key)
                        .append("=")
                        .append(URLEncoder.encode(values.get(key).toString(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return sb.toString();
    }
}
