package com.fennelia.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.fennelia.inapppurchase.util.IabHelper;
import com.fennelia.inapppurchase.util.IabResult;
import com.fennelia.inapppurchase.util.Inventory;
import com.fennelia.inapppurchase.util.Purchase;
import com.fennelia.inapppurchase.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps IabHelper and reports every outcome as JSON to the Unity object "Fennelia". It tracks the
 * owned managed purchases and a queue of purchases waiting to be consumed.
 */
public class BillingPluginService{
	   
	   private static final String TAG = BillingPluginService.class.getName();
	   public static final int IABHELPER_INVALID_DEVELOPER_PAYLOAD = -1011;
	   private String base64EncodedPublicKey;
	   // The helper object
	   private static IabHelper mHelper;
	   private Activity currentActivity;
	   /**
	    * Owned "inapp" purchases, filled by the startup inventory query and by successful
	    * purchases.
	    */
	   private ArrayList<Purchase> purchases = new ArrayList<Purchase>();
	   /**
	    * FIFO queue. The head is the purchase currently being consumed and stays in the queue
	    * until its consume callback removes it.
	    */
	   private ArrayList<Purchase> consumePendings = new ArrayList<Purchase>();
	   /**
	    * Starts empty, so every managed purchase is consumed unless its SKU is listed here.
	    */
	   private String [] noConsumables = new String[0];
	   private static final SecureRandom payloadRandom = new SecureRandom();
	   private String expectedPayload = null;
	   boolean isConsumeStartOpPending = false;
	   
	   public BillingPluginService(String pKey, Activity pActivity){
		   
		   this.setPublicKey(pKey);
		   this.setActivity(pActivity);
		   Log.d(BillingPluginService.TAG, "Creating IAB helper.");
		   
		   // Built on the application context rather than on the activity passed in.
		   mHelper = new IabHelper(pActivity.getApplicationContext(), this.base64EncodedPublicKey);
		   
		   // debug logging stays off
		   mHelper.enableDebugLogging(false);

		   // Start setup. This is asynchronous and the specified listener
		   // will be called once setup completes.
		   Log.d(BillingPluginService.TAG, "Starting setup.");
		   mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
			       Log.d(BillingPluginService.TAG, "Setup finished.");
		           if (!result.isSuccess()) {
		               // Oh noes, there was a problem.
		               Log.e(BillingPluginService.TAG, "Problem setting up in-app billing: " + result);
		               return;
		           }

		           
		           if (mHelper == null) return;
		           
		           // IAB is fully set up. Now, let's get an inventory of stuff we have
		           // owned.
		           Log.d(BillingPluginService.TAG, "Setup successful.");
		           
		 
		           // This startup query fills purchases, which setNoConsumableProducts later scans
		           // for items to consume.
		           mHelper.queryInventoryAsync(mGotInventoryListener);

			
		   }
		  });
		
	   }
	   /**
	    * Dispose the helper IabHelper
	    */
	    public void dispose(){
	    	
	    	mHelper.dispose();
	    	
	    }
	    
	    /**
	     * Set the Public Key of Google Play
	     * @param pKey the key
	     */
	    public void setPublicKey( String pKey ){ this.base64EncodedPublicKey = pKey; }
	    
	    /**
	     * Set the current activity for show purchases dialogs
	     * @param pActivity Current Activity
	     */
	    public void setActivity( Activity pActivity ) { this.currentActivity = pActivity; }
	    
	    /**
	     * Returns the current activity
	     * @return Current Activity
	     */
	    public Activity getActivity( ) { return this.currentActivity; }
	    
	    /**
	     * Get the status of the BillingHelper
	     * @return <b>true</b> if an async operation is in progress
	     */
	    public boolean isOperationInProgress(){
	    	
	    	return mHelper.isAsyncInProgress();
	    	
	    }
	    
	    /**
	     * Requests the products given their IDs.
	     * @param pProductIdentifiers is the array of productIds
	     */
	    public void requestProducts( String [] pProductIdentifiers ){
	    	mHelper.queryInventoryAsync(true, Arrays.asList(pProductIdentifiers), mGotRequestListener);
	    }
	    
	    /**
	     * Use this method for preform a purchase products
	     * @param pProductId is the productId which was set in the system
	     */
	    public void purchaseProduct( String pProductId ){
	    	// 130 random bits written in base 32 give at most 26 characters, because 32^26 =
	    	// 2^130. The result can be shorter when there are leading zeros.
	    	String payload = new BigInteger(130, payloadRandom).toString(32);
	    	// Only one expected payload is kept. A second purchase started before the first one
	    	// finishes overwrites it.
	    	this.expectedPayload = payload;
	    	mHelper.launchPurchaseFlow(this.currentActivity, pProductId, RC_REQUEST, mPurchaseFinishedListener, payload);
	    	
	    }
	    
	    /**
	     * Set the products no consumables
	     * @param pProductIdentifiers: the array of productIds
	     */
	    public void setNoConsumableProducts(String [] pProductIdentifiers){
	    	this.noConsumables = pProductIdentifiers;

            // Queues every owned purchase whose SKU is not listed. The queue is not cleared first,
            // and entries already in it are not checked.
            for (Purchase purchase : purchases) {
                if (!Arrays.asList(noConsumables).contains(purchase.getSku()))
                {
                    consumePendings.add(purchase);
                }
            }

            // Starts with the head only. mConsumeFinishedListener chains the rest one at a time.
            if(!consumePendings.isEmpty())
	    		consumeFirstPending();

	    	String product = Json.toJson(pProductIdentifiers).toString();
	    	Log.d(BillingPluginService.TAG, "Products no consumables setted: " + product);
	    	// Unity is told the list was set before any queued consumption finishes.
	    	if(AppHelper.isRunningOnUnity())
	    		UnityPlayer.UnitySendMessage("Fennelia" , "ProductsNoConsumablesSetted", product);
	    	
	    }
	    /**
	     * Consumes the head without removing it, because the consume callback reads and removes
	     * the head.
	     */
	    private void consumeFirstPending(){
	    	if(!this.consumePendings.isEmpty()){
    		  Purchase prod = this.consumePendings.get(0);
    		  
				mHelper.consumeAsync(prod, mConsumeFinishedListener);
	    	}
	    }


	    /**
	     * Should be called when the outer activity gets the result
	     * @param requestCode
	     * @param resultCode
	     * @param data
	     * @return true if handled
	     */
	    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
	    	
	    	Log.d(BillingPluginService.TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);
	    	// Pass on the activity result to the helper for handling
            if (mHelper == null) return false;

            // Returns false for request codes the helper did not start, and the proxy then passes
            // them to the default handler.
            return mHelper.handleActivityResult(requestCode, resultCode, data);
	    	
	    }
	    
	    // Listener that's called when we finish querying the items and subscriptions we own
	    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

	    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    		Log.d(BillingPluginService.TAG, "Query inventory finished.");

	    		// Have we been disposed of in the meantime? If so, quit.
	    		if (result.isFailure() || mHelper == null) {
	    			Log.e(BillingPluginService.TAG, "Failed to query inventory: " + result);
	    			return;
	    		}

            Log.d(BillingPluginService.TAG, "Query inventory was successful.");

            // Get all owned products
            for (String productId : inventory.getAllOwnedSkus()) {
                Purchase p = inventory.getPurchase(productId);
                Log.d(BillingPluginService.TAG, p.toString());
                // Purchases of any other item type are neither tracked nor consumed.
                if(p.getItemType().equals("inapp")){ // For now, only handle managed products
                    purchases.add(p);
                }
            }
            // Notify we're done running callbacks, so that we're ready for our next request
            mHelper.processPendingInventoryQueries();

	    } // onQueryInventoryFinished(IABResult, Inventory)
	    		
	    }; // mGotInventoryListener

	    // Listener called after requesting info
	    IabHelper.QueryInventoryFinishedListener mGotRequestListener = new IabHelper.QueryInventoryFinishedListener() {

	        @Override
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	            Log.d(BillingPluginService.TAG, "Query inventory finished.");

	            // Have we been disposed of in the meantime? If so, quit.
	            if (result.isFailure() || mHelper == null) {
	                // A failure still sends "ProductsRequested" with success false, so the Unity
	                // side always gets a reply.
	                Map<String, Object> requestProductInfo = new HashMap<String, Object>();
	                requestProductInfo.put("success", false);
                    requestProductInfo.put("message", result.getMessage());
                    String requestProductInfoJSON = Json.toJson(requestProductInfo).toString();
                    Log.d(BillingPluginService.TAG, "Requested products: " + requestProductInfoJSON);
                    if(AppHelper.isRunningOnUnity())
                        UnityPlayer.UnitySendMessage("Fennelia", "ProductsRequested", requestProductInfoJSON);
	                Log.e(BillingPluginService.TAG, "Failed to query inventory: " + result);
	                return;
	            }

	            Log.d(BillingPluginService.TAG, "Query inventory was successful.");

	            ArrayList<Map<String, Object>> productList = new ArrayList<Map<String, Object>>();
	            // SKUs with no details returned are simply missing from the list. For example,
	            // {"a","b"} with only "a" known yields one product entry.
	            for (String productId : inventory.getAllDetailsSkus())
	            {
	                SkuDetails detail = inventory.getSkuDetails(productId);

	                Log.d(BillingPluginService.TAG, detail.toString());
                    
	                Map<String, Object> product = new HashMap<String, Object>();
                    product.put("identifier", detail.getSku());
                    product.put("description", detail.getDescription());
                    product.put("priceLocale", detail.getPrice());
	                productList.add(product);
	            }
			    Map<String, Object> requestProductInfo = new HashMap<String, Object>();
			    requestProductInfo.put("success", true);
			    requestProductInfo.put("message", "");
			    requestProductInfo.put("products", productList);
			    String requestProductInfoJSON = Json.toJson(requestProductInfo).toString();
			    Log.d(BillingPluginService.TAG, "Requested products: " + requestProductInfoJSON);
			    if(AppHelper.isRunningOnUnity())
			      UnityPlayer.UnitySendMessage("Fennelia", "ProductsRequested", requestProductInfoJSON);

	            // Notify we're done running callbacks, so that we're ready for our next request
	            mHelper.processPendingInventoryQueries();

	        } // onQueryInventoryFinished(IABResult, Inventory)
	                
	    }; // mGotRequestListener
	    
	    
	    
	    
	    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase UI
	    
	    // Callback for when a purchase is finished
	    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	            Log.d(BillingPluginService.TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	            String productInfoJSON = null;
	            Map<String, Object> productInfo = new HashMap<String, Object>();
	            // If the helper is null, the callback returns with no Unity message.
	            productInfo.put("success", result.isSuccess());
	            if (mHelper == null) return;

                if (result.isFailure()) {
                    Log.e(BillingPluginService.TAG, "Error purchasing: " + result);
                    // A cancelled purchase is reported as status "cancel". Every other failure is
                    // reported as "error".
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        productInfo.put("status", "cancel");
                    } else {
                        productInfo.put("status", "error");
                    }
                    productInfo.put("message", result.getMessage());
                    if (mHelper.productId != null) {
                        productInfo.put("identifier", mHelper.productId);
                    }
                    productInfoJSON = Json.toJson(productInfo).toString();
                    Log.d(BillingPluginService.TAG, "Purchased product: " + productInfoJSON);
                    if (AppHelper.isRunningOnUnity())
                        UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productInfoJSON);
                    // Only these response codes finish currentActivity from this listener.
                    if (result.getResponse() == IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE
                            || result.getResponse() == IabHelper.IABHELPER_SEND_INTENT_FAILED
                            || result.getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION
                            || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                            || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ERROR) {
                        currentActivity.finish();
                    }
                    return;
                } else {
                    // Verification clears expectedPayload, so a second result for the same request
                    // fails the check.
                    if (!verifyDeveloperPayload(purchase)) {
                        Log.e(BillingPluginService.TAG, "Error purchasing. Authenticity verification failed.");
                        productInfo.put("message", "Error purchasing. Authenticity verification failed.");
                        productInfo.put("status", "error");
                        if (mHelper.productId != null) {
                            productInfo.put("identifier", mHelper.productId);
                        }
                        productInfoJSON = Json.toJson(productInfo).toString();
                        Log.d(BillingPluginService.TAG, "Purchased product: " + productInfoJSON);
                        if (AppHelper.isRunningOnUnity())
                            UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productInfoJSON);
                        return;
                    }

		            Log.d(BillingPluginService.TAG, "Purchase successful.");
                    // Purchases of other item types get no Unity message at all.
                    if (purchase.getItemType().equals("inapp")) { // For now, only handle managed products

                        purchases.add(purchase);

                        // A consumable is reported only after consumption, from
                        // mConsumeFinishedListener. A non-consumable is reported here with its
                        // receipt.
                        if (!Arrays.asList(noConsumables).contains(purchase.getSku())) {
                            consumePendings.add(purchase);
                            consumeFirstPending();
                        } else {

                            productInfo.put("success", result.isSuccess());
                            productInfo.put("message", result.getMessage());
                            productInfo.put("identifier", purchase.getSku());
                            productInfo.put("status", "success");
                            productInfo.put("transactionId", purchase.getOrderId());
                            Map<String, Object> receiptInfo = new HashMap<String, Object>();

                            // The receipt is nested as a JSON string with the keys
                            // base64PublicKey, signedData and signature.
                            receiptInfo.put("base64PublicKey", mHelper.mSignatureBase64);
                            receiptInfo.put("signedData", purchase.getOriginalJson());
                            receiptInfo.put("signature", purchase.getSignature());
                            String receiptJSON = Json.toJson(receiptInfo).toString();
                            productInfo.put("receipt", receiptJSON);
                            productInfoJSON = Json.toJson(productInfo).toString();
                            Log.d(BillingPluginService.TAG, "Purchased product: " + productInfoJSON);

                            if (AppHelper.isRunningOnUnity())
                                UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productInfoJSON);
                            mHelper.processPendingInventoryQueries();
                        }
                    }

            
	        }
	        
	        }
	    }; // mPurchaseFinishedListener
	
	    
	    // Called when consumption is complete
	    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	        public void onConsumeFinished(Purchase purchase, IabResult result) {
	            Log.d(BillingPluginService.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	            String productInfoJSON = null;
	            Map<String, Object> productInfo = new HashMap<String, Object>();
	            productInfo.put("success", result.isSuccess());
	            productInfo.put("message", result.getMessage());
	            productInfo.put("identifier", purchase.getSku());
	            productInfo.put("status", "success");
	            // transactionId comes from the queue head, not from the callback's purchase. This
	            // relies on the head being the item just consumed.
	            productInfo.put("transactionId",consumePendings.get(0).getOrderId());
	            Map<String, Object> receiptInfo = new HashMap<String, Object>();
	            receiptInfo.put("base64PublicKey", mHelper.mSignatureBase64);
	            receiptInfo.put("signedData", purchase.getOriginalJson());
	            receiptInfo.put("signature", purchase.getSignature());
	            String receiptJSON = Json.toJson(receiptInfo).toString();
	            productInfo.put("receipt", receiptJSON);
	            
	            // The map above is built before this check, so mHelper is dereferenced even when
	            // it is null.
	            if (mHelper == null) return;

	            if (result.isSuccess()) {
	                Log.d(BillingPluginService.TAG, "Consumption successful. Provisioning.");
	            }
	            else {
	                Log.e(BillingPluginService.TAG, "Error while consuming: " + result);
	                // A failed consumption still removes the item from both lists, but it is
	                // reported with status "error".
	                productInfo.put("status", "error");
	                
	            }

	            
	            Log.d(BillingPluginService.TAG, "End consumption flow.");
	            
	            //buscamos en la lista de compras un elemento con el mismo SKU
	            int pos = -1;
	            // Matches the first tracked purchase with the same SKU, not the same order id.
	            for(int i=0;i<purchases.size();i++){
	                Purchase prod = purchases.get(i);
	                if(prod.getSku().equals(purchase.getSku())){
	                	pos = i;
	                	break;
	                }
	            }
	            
	            //Si encontramos 
	            if(pos != -1){
	                
	                //lo borramos de la lista y notificamos
	            	purchases.remove(pos);
		            productInfoJSON = Json.toJson(productInfo).toString();
		            Log.d(BillingPluginService.TAG, "Purchased product: " + productInfoJSON);
		            if(AppHelper.isRunningOnUnity())
		            	UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productInfoJSON);
	            } else {
	                
	                // si no esta, es un error seguramente porque llego un callback
	                // de un consumo anterior. Mientras estemos en el listener y recibamos la notificacion
	                // se ven a entrar peticiones extra.
	            	Log.e(BillingPluginService.TAG, "Error purchasing: " + purchase.getSku() + " not found in the list of products purchased.");
	            	productInfo.put("success", false);
	            	productInfo.put("message", "Error purchasing: " +purchase.getSku() + " not found in the list of products purchased.");
	                productInfo.put("status", "error");
		            productInfoJSON = Json.toJson(productInfo).toString();
		            Log.d(BillingPluginService.TAG, "Purchased product: " + productInfoJSON);
		            if(AppHelper.isRunningOnUnity())
		            	UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productInfoJSON);
	            }
	            
	            
	            // The head is removed whether or not a match was found. Then the next consumption
	            // starts, or pending queries are processed once the queue is empty.
	            consumePendings.remove(0);
    		    Log.d(BillingPluginService.TAG, "Removed consume product: "+ purchase.getSku ());

                if(!consumePendings.isEmpty())
    			   consumeFirstPending();
    		    else
    			   mHelper.processPendingInventoryQueries();

	        }
	    };
	    /**
	     * @param p Purchase obtained from the Inventory listener
	     * @return true if the payload matches the one sent with the purchase request
	     */
	    private boolean verifyDeveloperPayload(Purchase p) {
	        String payload = p.getDeveloperPayload();
	        Log.d(TAG, "verifyDeveloperPayload: " + payload);
	        String expected = this.expectedPayload;
	        this.expectedPayload = null;
	        // A null or empty expected payload always fails the check, for example on a result
	        // arriving after an earlier one already cleared the payload.
	        return expected != null && expected.length() > 0 && expected.equals(payload);
	    }
}
