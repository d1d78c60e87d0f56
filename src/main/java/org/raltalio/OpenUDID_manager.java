/*
 * Settles on one device id shared with other apps. sync first reads the id from private
 * preferences and, if one is there, marks the class initialised at once. Otherwise it binds to
 * each service of another package that answers ACTION. Each connection sends a random int, and an
 * answer counts only if it echoes that int back. mPending counts the bindings still owed an
 * answer: a failed bind or a finished transaction lowers it, and the last one stores the most
 * given id, or a fresh random one. isInitialized and getOpenUDID only expose the static result, so
 * callers check until it is set.
 */
package org.raltalio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the OpenUDID_service of the other apps on the device for their id, so that all of them
 * share one. The id is stored where OpenUDID_service reads it.
 */
public class OpenUDID_manager implements ServiceConnection {

	public static final String PREFS_NAME = "openudid_prefs";
	public static final String PREF_KEY = "openudid";
	/** The intent action of every OpenUDID_service, as the manifest declares it. */
	public static final String ACTION = "org.raltalio.openudid.GETUDID";
	private static final String TAG = "OpenUDID";

	private static String sOpenUDID;
	private static volatile boolean sInitialized = false;

	private final Context mContext;
	private final SecureRandom mRandom = new SecureRandom();
	/** How many apps gave each id. */
	private final Map<String, Integer> mReceivedOpenUDIDs = new HashMap<String, Integer>();
	/**
	 * Set to the number of bindings before the first bind, since a failed bind decrements it at
	 * once, inside the loop.
	 */
	private int mPending;

	private OpenUDID_manager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void sync(Context context) {
		OpenUDID_manager manager = new OpenUDID_manager(context);
		sOpenUDID = manager.preferences().getString(PREF_KEY, null);
		if (sOpenUDID != null) {
			sInitialized = true;
			return;
		}

		List<ResolveInfo> services = new ArrayList<ResolveInfo>();
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(ACTION), 0))
			if (!info.serviceInfo.packageName.equals(context.getPackageName()))
				services.add(info);
		manager.mPending = services.size();
		// With no other services nothing would ever call answered, so the store happens here, and
		// it gives a random id.
		if (services.isEmpty())
			manager.storeMostGiven();
		for (ResolveInfo info : services) {
			Intent intent = new Intent(ACTION).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			// A bind that returns false never connects, so it counts as answered straight away. If
			// all three of three services fail, mPending goes 3, 2, 1, 0 and the random id is
			// stored.
			if (!manager.mContext.bindService(intent, manager, Context.BIND_AUTO_CREATE))
				manager.answered();
		}
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public static String getOpenUDID() {
		return sOpenUDID;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// A reply whose first int differs from this random value is dropped without its id
			// being read.
			int asked = mRandom.nextInt();
			data.writeInt(asked);
			service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			if (asked == reply.readInt()) {
				String id = reply.readString();
				if (id != null) {
					Integer count = mReceivedOpenUDIDs.get(id);
					mReceivedOpenUDIDs.put(id, count == null ? 1 : count + 1);
				}
			}
		} catch (RemoteException e) {
			Log.w(TAG, "No answer from " + name + ": " + e.getMessage());
		} finally {
			data.recycle();
			reply.recycle();
		}
		// Unbinds after every transaction, failed or not, and only then counts the answer, so a
		// RemoteException still lets the count reach zero.
		mContext.unbindService(this);
		answered();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private void answered() {
		if (--mPending == 0)
			storeMostGiven();
	}

	/** Takes the id that most apps gave, or a new random one when none did, and stores it. */
	private void storeMostGiven() {
		String id = null;
		int most = 0;
		for (Map.Entry<String, Integer> entry : mReceivedOpenUDIDs.entrySet()) {
			// Strict greater-than keeps the first entry met with the highest count, and among ties
			// that depends on HashMap iteration order. With shared-id given twice and lone-id
			// once, shared-id wins with most = 2.
			if (entry.getValue() > most) {
				most = entry.getValue();
				id = entry.getKey();
			}
		}
		if (id == null)
			id = String.format("%016x", mRandom.nextLong());
		// commit writes synchronously, before the static fields are set and sInitialized turns
		// true.
		preferences().edit().putString(PREF_KEY, id).commit();
		sOpenUDID = id;
		sInitialized = true;
	}

	private SharedPreferences preferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
