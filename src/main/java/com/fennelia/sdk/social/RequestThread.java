/*
 * Performs one Graph API call synchronously and turns the reply into a single string for
 * FenneliaSDKFacebook.onStatus. The shared FenneliaSDKFacebook.session supplies both the request
 * session and the access token added to the parameters. The string is chosen in order: the JSON
 * object, then the JSON array, then the error message. An exception is sent to the same callback
 * with its message, or an empty string.
 */
package com.fennelia.sdk.social;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;

/**
 * Runs one Graph API request on its own thread and passes the result to
 * FenneliaSDKFacebook.onStatus under the callback name.
 */
public class RequestThread extends Thread {
	
	private Bundle parameters;
	private String graphPath;
	private String httpMethod;
	private String callback;
	
	
	/**
	 * httpMethod must name an HttpMethod constant such as "GET" or "POST", because run passes it
	 * to HttpMethod.valueOf; any other text makes valueOf throw, and the catch in run reports that
	 * to the callback.
	 */
	public RequestThread(String graphPath, Bundle parameters, String httpMethod, String callback){
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		
		String data = null;
		FenneliaSDKFacebook.log("INFO - RequestThread.run");
		if(FenneliaSDKFacebook.session!=null){
			FenneliaSDKFacebook.log("INFO - RequestThread.run "
					+ (FenneliaSDKFacebook.session.getAccessToken() != null ? "[access token present]" : null));
		}
		
		// A null bundle is replaced so that the access token can be added.
		if (parameters == null){
			parameters = new Bundle();
			
		}
		// Before init there is no session, and the request goes out without a token.
		if (FenneliaSDKFacebook.session != null)
			parameters.putString("access_token", FenneliaSDKFacebook.session.getAccessToken());

        Request request = null;
        try{
            if (parameters != null){
            	FenneliaSDKFacebook.log("INFO - RequestThread.run 1");
                request = new Request(FenneliaSDKFacebook.session, graphPath, parameters, HttpMethod.valueOf(httpMethod));
            } else{
            	FenneliaSDKFacebook.log("INFO - RequestThread.run 2 " + FenneliaSDKFacebook.session.isOpened());
                request = new Request(FenneliaSDKFacebook.session, graphPath);
            }

            // This call blocks until the server replies, so it runs on this thread and not on the
            // caller's.
            Response response = request.executeAndWait();
            
            // Only the first non-null of object, array or error is kept; if all three are null,
            // data stays null and no callback is sent.
            if (response.getGraphObject() != null){
                data = response.getGraphObject().getInnerJSONObject().toString();
            } else if (response.getGraphObjectList() != null){
                data = response.getGraphObjectList().getInnerJSONArray().toString();
            } else if (response.getError() != null){
            	data = response.getError().getErrorMessage();
            }
            
            FenneliaSDKFacebook.log("INFO - RequestThread.run, data = "+ data );
            
        } catch(Exception e){
        	FenneliaSDKFacebook.log("ERROR - RequestThread.run, " + e.getMessage());
        	e.printStackTrace();
        	// A null message becomes an empty string so the callback still gets a value.
        	String error = (e.getMessage() != null)? e.getMessage() : "";
        	FenneliaSDKFacebook.onStatus(callback, error);
        }
        
        // Without a callback name the result is only logged.
        if (data != null && callback != null){
        	FenneliaSDKFacebook.log("INFO - RequestThread.run, calling callback with data "+ data );
    		
        	FenneliaSDKFacebook.onStatus(callback, data);
        }
	}
}
