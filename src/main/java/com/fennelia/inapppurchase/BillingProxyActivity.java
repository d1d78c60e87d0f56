/*
 * Purchase step launched by BillingPlugin.purchaseProduct: it rebuilds the billing service if it
 * was stopped, makes itself the service's activity, starts the purchase named in its extras, then
 * forwards the purchase UI's result to the service and closes.
 */
package com.fennelia.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Proxy activity used when asking for billing.
 */
public class BillingProxyActivity extends Activity{

	private static final  String TAG = BillingProxyActivity.class.getName();
	
	@Override
	public void onCreate( Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Log.i(TAG, "launching proxy Activity");
		
		 try{
			 // Restarts billing only if a key was stored by an earlier StartInAppBilling;
			 // otherwise the check below reports failure.
			 if(BillingPlugin.getBillingService() == null && BillingPlugin.base64EncodedPublicKey != null)
		  		  BillingPlugin.StartInAppBilling(BillingPlugin.base64EncodedPublicKey);
		     
			 if(BillingPlugin.getBillingService() == null){
				 Toast.makeText(this, "Unable to start the Billing Service", Toast.LENGTH_LONG).show();
				 Log.e(TAG, "Unable to start the Billing Service");
			 }
			 else{
			 	// The purchase flow is launched from this activity, so its result arrives in
			 	// onActivityResult below.
			 	BillingPlugin.getBillingService().setActivity(this);
		   	    String productId;
				int action = this.getIntent().getExtras().getInt("action");
				
		    	
			    // Only PURCHASE_PRODUCT is handled; another action value does nothing.
			    switch(action){
			 	case BillingPlugin.PURCHASE_PRODUCT:
			 		productId = this.getIntent().getExtras().getString("productId");
				 	BillingPlugin.getBillingService().purchaseProduct(productId);
			 	break;
			    }
		    
		       }

		    } catch(IllegalStateException e) {
		        Log.e(TAG, e.getMessage());
		        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		    } catch (Exception e) {
		        Log.e(TAG, "Unexpected error: " + e.getMessage());
		    }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"proxy onActivityResult intercepted. resultCode: " + resultCode);
		if(BillingPlugin.getBillingService() == null)
			super.onActivityResult(requestCode, resultCode, data);
		else
			if (!BillingPlugin.getBillingService().handleActivityResult(requestCode, resultCode, data)) {
	            super.onActivityResult(requestCode, resultCode, data);
	        } else {
	         Log.d(TAG, "onActivityResult handled by IABUtil.");
	        }
		// Finishes whether or not the result was handled, returning to the activity that started
		// the proxy.
		finish();
		
	}
	
}
