/*
 * Bound service that hands the id stored in its private preferences to any process that binds to
 * it and sends a transaction.
 */
package org.raltalio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() {
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {

				SharedPreferences preferences = getSharedPreferences(OpenUDID_manager.PREFS_NAME, Context.MODE_PRIVATE);
				
				// Echo the caller's int back, followed by the stored id
				reply.writeInt(data.readInt());
				reply.writeString(preferences.getString(OpenUDID_manager.PREF_KEY, null));

				return true;
			}
		};
	}

}
