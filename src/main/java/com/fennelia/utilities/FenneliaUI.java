/*
 * Builds and shows a native alert dialog from a JSON description, and reports button presses back
 * to Unity as messages. The single static method moves onto the activity's UI thread and parses
 * the JSON into a map. It then sets the title and message, adds an optional negative button plus
 * up to two buttons from the otherButtons list, and shows the dialog. Each click handler sends a
 * message naming a target object and a function, with an empty argument, and only when running on
 * Unity.
 */
package com.fennelia.utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FenneliaUI {
	static final String module = FenneliaUI.class.getName();

	public static void showAlertDialog(final String jsonParams) {
    	// Building and showing a dialog must happen on the UI thread, so all the work, parsing
    	// included, runs inside this Runnable and the call returns before the dialog appears.
    	AppHelper.getActivity().runOnUiThread(new Runnable(){
    			public void run() {
    		    	try {
	        			Log.v(module, ">>>>>>>>> Params: " + jsonParams);

				    	@SuppressWarnings("unchecked")
						final Map<String,Object> params = Json.fromJson(jsonParams, Map.class);
				    	
			    		AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getActivity());
				    	Log.v(module, ">>>>>>>>> 1");

		    			builder.setMessage((String)params.get("message"))
		    			       .setTitle((String)params.get("title"));
		    			
		    			// The negative button is added only when cancelButtonTitle is present; its
		    			// click sends cancelFunction to cancelTarget.
		    			if(params.get("cancelButtonTitle") != null) {
			    			builder.setNegativeButton((String)params.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	        	   Log.i(module, "Clicked Btn " + params.get("cancelButtonTitle"));
			    	        	   if(AppHelper.isRunningOnUnity()) {
			    	        		   UnityPlayer.UnitySendMessage((String)params.get("cancelTarget"),(String)params.get("cancelFunction"), "");
			    	        	   }
			    	           }
			    	       });
		    			}
				    	
				    	int num = 1;
				    	// A missing otherButtons key yields an empty iterator, so the dialog then
				    	// shows only the message, the title and any cancel button.
				    	Iterator<Object> iterator = params.get("otherButtons") != null
				    			? ((List<Object>)params.get("otherButtons")).iterator() : Collections.emptyIterator();
				    	while(iterator.hasNext()) {
				    		final Map<String,Object> btn = (Map<String,Object>)iterator.next();
				    		
				    		// num counts list entries in order: the first becomes the positive
				    		// button and the second the neutral one, while a third or later entry
				    		// is only logged, so a list of four shows two.
				    		switch(num++) {
				    			case 1:
					    			builder.setPositiveButton((String)btn.get("title"), new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int id) {
						    	        	Log.i(module, "Clicked Btn " + btn.get("title"));
						    	        	if(AppHelper.isRunningOnUnity()) {
					    	        			UnityPlayer.UnitySendMessage((String)btn.get("target"),(String)btn.get("function"), "");
					    	        		}
					    	            }
					    	        });
					    			break;
					    			
				    			case 2:
					    			builder.setNeutralButton((String)btn.get("title"), new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int id) {
						    	        	Log.i(module, "Btn " + btn.get("title"));
						    	        	if(AppHelper.isRunningOnUnity()) {
					    	        			UnityPlayer.UnitySendMessage((String)btn.get("target"),(String)btn.get("function"), "");
					    	        		}
					    	            }
					    	        });
					    			break;
					    			
				    			default:
				    				Log.w(module, "Only to additional buttons supported");
				    		}
				    	}
				    	
				    	AlertDialog dialog = builder.create();
		    			dialog.show();
	    			
    		    	}
    		    	catch(Exception ex) {
    		    		// A failure before show, such as a value of the wrong type for a cast, is
    		    		// only logged and no dialog appears.
    		    		Log.v(module, ">>>>>>>>> " + ex.getMessage());
    		    	}
	        	}
	        });
	}
}
