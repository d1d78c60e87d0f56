/*
 * Wraps the bound IInAppBillingService in callback-style calls for setup, inventory, buying and
 * consuming. The mAsyncInProgress flag acts as a shared lock: each operation sets it through
 * flagStartAsync and clears it through flagEndAsync just before calling its listener, so a
 * listener may start the next operation at once. startSetup must finish before any other call,
 * since those calls use mService. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and the listener, and the activity must pass its onActivityResult to
 * handleActivityResult to finish it.
 */
package com.fennelia.inapppurchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Client of version 3 of Google Play's in-app billing service. One operation runs at a time:
 * setup, an inventory query, a purchase flow or a consumption. Queries and consumptions work off
 * the UI thread and answer on it; a query asked while another operation runs waits until
 * processPendingInventoryQueries is called. Every purchase must carry a valid SHA1withRSA signature
 * by the key given to the constructor.
 */
public class IabHelper {

	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative, so they never collide with the Google Play codes above;
	 * IabResult.isSuccess accepts only 0.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	/**
	 * Every call here that takes an item type passes this one, so only one-time in-app products
	 * are checked, queried and bought.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * getPurchases sets this when more owned items remain; queryPurchases passes it back to fetch
	 * the next page.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private static final String TAG = "IabHelper";
	/**
	 * The billing API version sent with every service call and checked by isBillingSupported
	 * during setup.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The SKU of the last purchase launched. */
	public String productId;
	/** The app's public key, in base64, that purchases are signed with. */
	public String mSignatureBase64;

	/**
	 * The application context, so that bindService and unbindService go through the same context
	 * whatever context the constructor got.
	 */
	private final Context mContext;
	/**
	 * Background results are posted to the main looper, so their flagEndAsync and listener calls
	 * run on the UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Queries that arrived while another operation ran, kept in arrival order;
	 * processPendingInventoryQueries starts the oldest one, one per call.
	 */
	private final List<Runnable> mPendingQueries = new ArrayList<Runnable>();
	private boolean mDebugLog = false;
	/**
	 * Set and cleared only through flagStartAsync and flagEndAsync; mAsyncOperation holds the
	 * running operation's name for the debug log and is empty when none runs.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Null until the service connects, and again after dispose or a disconnection.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code of the purchase whose result is awaited; it is 0 until the first purchase
	 * is launched and is never reset.
	 */
	private int mRequestCode;
	/**
	 * The listener of the purchase in flight. dispose clears it, and a later handleActivityResult
	 * with the matching code then returns true without calling anyone.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Google Play's billing service and asks whether it supports in-app billing v3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The flag is set before binding, so inventory queries asked during setup wait in
		// mPendingQueries.
		flagStartAsync("setup");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Setup successful.")
							: new IabResult(response, "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// The flag is cleared before the listener runs, so the listener can query at once;
				// queries that waited during setup are not started here, only by
				// processPendingInventoryQueries.
				flagEndAsync();
				listener.onIabSetupFinished(result);
			}

			// Only the service is dropped; the connection stays held so that dispose can still
			// unbind it, and the async flag is left as it is.
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on newer
		// Android versions, and ties the binding to Google Play's own billing service.
		serviceIntent.setPackage("com.android.vending");
		// If the bind is refused, the connection is dropped so that dispose will not unbind it,
		// and the listener hears BILLING_UNAVAILABLE at once, on the caller's thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			flagEndAsync();
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		logDebug("Disposing.");
		// The service is unbound only while a connection is held, so a second dispose, or a
		// dispose after a refused bind, does nothing.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Queries the owned purchases and, when asked, the details of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The query is built as a Runnable so that it can either start now or wait; the flag is
		// set when the query actually runs, not when it is asked for.
		Runnable query = new Runnable() {
			public void run() {
				flagStartAsync("refresh inventory");
				// The service calls can block, so they run on AsyncTask's shared executor, and the
				// result is posted back to the main thread.
				AsyncTask.execute(new Runnable() {
					public void run() {
						final Inventory inventory = new Inventory();
						IabResult result;
						try {
							int response = queryPurchases(inventory);
							// Product details are fetched only when the purchases query succeeded
							// and details were asked for; otherwise the inventory holds purchases
							// alone.
							if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
								response = querySkuDetails(inventory, moreSkus);
							result = response == BILLING_RESPONSE_RESULT_OK
									? new IabResult(response, "Inventory refresh successful.")
									: new IabResult(response, "Error refreshing inventory.");
						} catch (RemoteException e) {
							result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
						} catch (JSONException e) {
							// A JSON parse failure gives BAD_RESPONSE, but the inventory still
							// goes to the listener with whatever entries were added before the
							// failure.
							result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
						}
						final IabResult answered = result;
						mMainHandler.post(new Runnable() {
							public void run() {
								flagEndAsync();
								listener.onQueryInventoryFinished(answered, inventory);
							}
						});
					}
				});
			}
		};
		// A query asked while setup, a purchase flow or a consumption runs is queued. For example,
		// a query asked during the buy screen waits until handleActivityResult has cleared the
		// flag and processPendingInventoryQueries is called.
		if (mAsyncInProgress) {
			logDebug("Query waits for " + mAsyncOperation);
			mPendingQueries.add(query);
		} else {
			query.run();
		}
	}

	/** Starts the inventory query that waits, if any and if no operation runs. */
	public void processPendingInventoryQueries() {
		// At most one query starts per call. That query sets the flag, so with two queries waiting
		// the second one needs another call after the first has answered.
		if (!mAsyncInProgress && !mPendingQueries.isEmpty())
			mPendingQueries.remove(0).run();
	}

	/**
	 * Starts the store's buy screen for result from the activity; an error before the buy screen
	 * answers the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// The SKU is recorded first so that a verification failure in handleActivityResult can
		// name it.
		productId = sku;
		flagStartAsync("launchPurchaseFlow");
		IabResult error;
		try {
			// mService must already have been set by a finished setup.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// The request code and the listener are stored only on OK. The flag stays set until
			// handleActivityResult, so inventory queries wait while the buy screen is shown.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			error = new IabResult(response, "Unable to buy item.");
		} catch (IntentSender.SendIntentException e) {
			error = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			error = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// On any error before the buy screen, the flag is cleared and the listener is answered
		// synchronously with a null purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(error, null);
	}

	/**
	 * Turns the buy screen's result into a Purchase, or a failed IabResult, for the purchase
	 * listener.
	 *
	 * @return false for another request code
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code is left to the activity's own handling, and the flag
		// stays as it is.
		if (requestCode != mRequestCode)
			return false;
		// The flag is cleared even when no listener remains, so a result that arrives after
		// dispose still frees the helper for new operations.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null)
			return true;

		IabResult result;
		Purchase purchase = null;
		// The checks run in this order: cancel, any other result code, missing data, a non-OK code
		// in the extras, then the signature. For example, RESULT_OK with a RESPONSE_CODE of 7 in
		// the extras gives IabResult 7 and no purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// Verification also fails when the data or the signature extra is absent, since empty
			// input returns false.
			if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + productId + ".");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The flag is set synchronously, so a query asked right after consumeAsync waits until the
		// consumption has answered.
		flagStartAsync("consume");
		AsyncTask.execute(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token identifies what to consume; the SKU is used only in the
					// result's message.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Successful consume of sku " + purchase.getSku() + ".")
							: new IabResult(response, "Error consuming sku " + purchase.getSku() + ".");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult consumed = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, consumed);
					}
				});
			}
		});
	}

	/**
	 * Fetches owned purchases page by page while a continuation token comes back. Each purchase is
	 * verified on its own: one that fails verification is logged and left out without failing the
	 * query. A later purchase with the same SKU replaces an earlier one in the inventory.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// A page that lacks either list fails the whole query, but purchases from earlier
			// pages stay in the inventory.
			if (dataList == null || signatureList == null)
				return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i)))
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
				else
					Log.w(TAG, "Purchase signature verification failed: left out of the inventory.");
			}
			// A null or empty token ends the loop.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// With no SKUs to look up, the service is not called and the result is OK.
		if (moreSkus == null || moreSkus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		// Duplicates are dropped in first-seen order, so [gems, no_ads, gems] is sent as [gems,
		// no_ads].
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(new LinkedHashSet<String>(moreSkus)));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		// A bundle without a details list counts as an error: its own code when that code is not
		// OK, and otherwise BAD_RESPONSE, since an OK without a list gives nothing to read.
		if (!details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCode(details);
			return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
		}
		for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
			inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** A missing response code means OK, as Google Play answers it. */
	private int getResponseCode(Bundle bundle) {
		// A null bundle also gives OK.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		// Any Number, for example an Integer or a Long, is accepted; any other type, such as a
		// String, gives UNKNOWN_ERROR.
		if (code instanceof Number)
			return ((Number) code).intValue();
		return IABHELPER_UNKNOWN_ERROR;
	}

	/** @return true when the signature is a valid SHA1withRSA signature of the data by mSignatureBase64 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Empty data, an empty signature or an empty key fails without any cryptography being
		// attempted.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
			return false;
		try {
			// The key is decoded from base64 as X.509 SubjectPublicKeyInfo, anew on every call.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact JSON text, so the purchase data
			// must reach this method unchanged.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Every operation that calls this method must reach flagEndAsync on each of its paths, or
	 * every later inventory query stays queued.
	 */
	private void flagStartAsync(String operation) {
		logDebug("Starting async operation: " + operation);
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
