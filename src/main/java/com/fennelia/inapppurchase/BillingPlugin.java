/*
 * Static entry points that forward to the shared plugin instance and drive one static
 * BillingPluginService. StartInAppBilling must come first: it stores the key and builds the
 * service, and every later call returns early while the service is null. Product requests and
 * non-consumable lists go to the service through runSafelyOnUiThread. A purchase goes through
 * BillingProxyActivity, which receives the purchase UI's result. StopInAppBilling drops the
 * service so a later start can build a new one.
 */
package com.fennelia.inapppurchase;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class BillingPlugin extends BillingPluginBase {

  public static final int PURCHASE_PRODUCT = 1;
  /**
   * Shared by all entry points and by BillingProxyActivity; null means not started or stopped.
   */
  private static BillingPluginService mBillingService = null;
  /**
   * Kept after StartInAppBilling so BillingProxyActivity can rebuild the service with the same key
   * if it was stopped.
   */
  public static String base64EncodedPublicKey = null;

  /**
   * 
   * @return instance of the BillingService
   */
  public static BillingPluginService getBillingService(){
	  return BillingPlugin.mBillingService;
  }
  
  /**
   * Initiates the Billing Service. Call this only once during init.
   * @param pBase64EncodedPublicKey
   * 
   */
  public static void StartInAppBilling(String pBase64EncodedPublicKey){
	  BillingPlugin.base64EncodedPublicKey = pBase64EncodedPublicKey;
	  BillingPlugin.instance().startInAppBilling(pBase64EncodedPublicKey);
  }
  
  /**
   * {@link BillingPlugin#StartInAppBilling(String)} See the BillingService class
   * @param pBase64EncodedPublicKey
   */
  protected void startInAppBilling(String pBase64EncodedPublicKey){

	// A second start is ignored while a service exists, so the service keeps the first key even
	// though the field was overwritten.
	if(BillingPlugin.mBillingService != null)
		return;
	try {
	  // Looper.prepare throws if the calling thread already has a Looper; that case is ignored,
	  // and either way the thread ends up with one, which StopInAppBilling later quits.
	  Looper.prepare();
	 } catch (Throwable e){

	 }
	 
	 try{
		// An IllegalStateException is shown to the user; any other exception is only logged, and
		// in both cases the service stays null.
		BillingPlugin.mBillingService = new BillingPluginService(pBase64EncodedPublicKey,getActivity());
	 } catch(IllegalStateException e) {
		Log.e(BillingPlugin.TAG, e.getMessage());
        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
	 } catch(Exception e){
	 	Log.e(BillingPlugin.TAG, "Unexpected error: " + e.getMessage());
	 }
  }
  
  /**
   * Get the products information.
   * @param pProductIdentifiers
   */
  public static void RequestProducts(String [] pProductIdentifiers){
	  BillingPlugin.instance().requestProducts(pProductIdentifiers);
  }
  
  /**
   * {@link BillingPlugin#RequestProducts(String[])}
   * @param pProductIdentifiers
   */
 protected void requestProducts(String [] pProductIdentifiers){
	 if(BillingPlugin.mBillingService == null) {
		 Log.i(BillingPlugin.TAG, "Billing not initialized");
		 return;
	 }
	 
	 mBillingService.setActivity(this.getActivity());
	 runSafelyOnUiThread(new MyRunnableRequest(pProductIdentifiers){
		    @Override
		    public void run(){
		    	
	  	    	mBillingService.requestProducts(this.productIdentifiers);
			    
		    }
	  });
	
 }
 
 /**
  * Its run is empty; callers subclass it anonymously so the array is held in a final field the
  * override can read.
  */
 private static class MyRunnableRequest implements Runnable {
	final protected String []productIdentifiers;
	
    MyRunnableRequest(String [] pProductIdentifiers){
    	this.productIdentifiers = pProductIdentifiers;
    }

    public void run(){
 	   
     }
}
  
  /**
   * Use this method for preform a purchase products
   * @param pProductId is the productId which was set in the system
   */
	public static void PurchaseProduct(String pProductId){
		BillingPlugin.instance().purchaseProduct(pProductId);
	}
	
	/**
	 * {@link BillingPlugin#PurchaseProduct(String)}
	 * @param pProductId the productId which was set in the system
	 */
	protected void purchaseProduct(String pProductId){
		
		if(BillingPlugin.mBillingService == null)
			return;
		// Only one helper operation runs at a time: while one is running, the purchase is refused
		// with a log and a Toast rather than queued.
		if(!BillingPlugin.mBillingService.isOperationInProgress()){
			runSafelyOnUiThread(new MyRunnablePurchase(pProductId){
			  @Override
			  public void run(){

				    // The purchase itself starts in the proxy activity, which receives the
				    // purchase UI's result; the action extra tells it what to do.
				    Intent proxyStarter = new Intent(BillingPlugin.getActivity(), BillingProxyActivity.class);
					proxyStarter.putExtra("productId", this.productId);
					proxyStarter.putExtra("action", BillingPlugin.PURCHASE_PRODUCT);
					BillingPlugin.getActivity().startActivity(proxyStarter);
				
					
			    }
		  });
				
			
		}
		else
		{
			Log.d(BillingPlugin.TAG, "PurchaseProduct: Another operation is in progress. Please wait.");
			Toast.makeText(this.getActivity(), "Another operation is in progress. Please wait.",
	              Toast.LENGTH_LONG).show();
		}
	}
	
	private static class MyRunnablePurchase implements Runnable{
		final protected String productId;
		    
		MyRunnablePurchase(String pProductId){
			this.productId = pProductId;
		}
		
	    public void run(){
	    }
	}
	
	/**
     * Set the product no consumables
     * @param pProductIdentifiers
     */
   public static void SetNoConsumableProducts(String [] pProductIdentifiers){
 	  BillingPlugin.instance().setNoConsumableProducts(pProductIdentifiers);
   }
	
	/**
     * {@link BillingPlugin#SetNoConsumableProducts(String [])}
     * @param pProductIdentifiers
     */
	protected void setNoConsumableProducts(String [] pProductIdentifiers) {
		if(BillingPlugin.mBillingService == null)
			return;
		
		mBillingService.setActivity(this.getActivity());
		if(!BillingPlugin.mBillingService.isOperationInProgress()){
			runSafelyOnUiThread(new MyRunnableRequest(pProductIdentifiers){
			  @Override
			  public void run(){
		    	 mBillingService.setNoConsumableProducts(this.productIdentifiers);
			    }
		  });
		}
		else
		{
			Log.d(BillingPlugin.TAG, "SetNoConsumableProducts: Another operation is in progress. Please wait.");
			Toast.makeText(this.getActivity(), "Another operation is in progress. Please wait.",
	              Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stop In App Billing. It should be called to allow stopping the Billing Service.
	 */
	public static void StopInAppBilling(){
		if(BillingPlugin.mBillingService == null)
			return;
		// Only drops the reference; the helper is not disposed here, and the Looper quit is the
		// one of the calling thread.
		BillingPlugin.mBillingService = null;
		if(Looper.myLooper() != null) {
		  Looper.myLooper().quit();
		}
	}

	/**
	 * Saves memory. Can be used when unloaded scene
	 */
	public static void dispose(){
		if(BillingPlugin.mBillingService == null)
			return;
		// The service reference stays set, so the null checks above still pass after this.
		BillingPlugin.mBillingService.dispose();
	}
    
}
