/*
 * Tests OpenUDIDPlugin and the OpenUDID service against the shared preferences the manager uses.
 * It checks that a fresh id is made and kept, that the id most other apps give is adopted, and
 * that the service echoes the caller's int with the stored id. Other apps are installed as
 * package-manager services whose bind returns a Binder written in the test.
 */
package com.fennelia.openudid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.fennelia.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalio.OpenUDID_manager;
import org.raltalio.OpenUDID_service;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenUDIDPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);

    @Before
    public void launch() {
        // Static state set by an earlier test is reset, so the manager and the plug-in start
        // uninitialised.
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "sInitialized", false);
        ReflectionHelpers.setStaticField(OpenUDIDPlugin.class, "count", 0);
        Host.launch();
    }

    @Test
    public void makesAnIdOnceAndKeepsIt() {
        String id = OpenUDIDPlugin.getOpenUDID();
        assertNotNull(id);
        assertEquals(id, OpenUDIDPlugin.getOpenUDID());
        assertEquals(id, prefs.getString("openudid", null));

        // Clearing sInitialized makes the next call sync again, and it now finds the stored id in
        // preferences.
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "sInitialized", false);
        prefs.edit().putString("openudid", "stored-id").commit();
        assertEquals("stored-id", OpenUDIDPlugin.getOpenUDID());
    }

    /** Another app's OpenUDID_service, answering the caller's int plus skew and its own id. */
    private void installOtherApp(String packageName, final String id, final int skew) {
        ComponentName other = new ComponentName(packageName, OpenUDID_service.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        // The intent filter makes queryIntentServices find the service, and the bind mapping below
        // returns the Binder for the manager's explicit intent.
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter(OpenUDID_manager.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(OpenUDID_manager.ACTION).setComponent(other), other, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // A skew other than zero breaks the echo, so the manager drops that reply.
                reply.writeInt(data.readInt() + skew);
                reply.writeString(id);
                return true;
            }
        });
    }

    @Test
    public void adoptsTheIdThatMostOtherAppsGive() throws Exception {
        // Counted answers are shared-id twice and lone-id once. The three forged-id apps answer
        // with a skewed int and are dropped, and the app with a null id adds nothing, so shared-id
        // wins 2 to 1 though forged-id was sent three times.
        installOtherApp("com.other.one", "shared-id", 0);
        installOtherApp("com.other.two", "lone-id", 0);
        installOtherApp("com.other.three", "shared-id", 0);
        installOtherApp("com.other.four", "forged-id", 1);
        installOtherApp("com.other.five", "forged-id", 1);
        installOtherApp("com.other.seven", "forged-id", -1);
        installOtherApp("com.other.six", null, 0);

        // The call runs on another thread while this thread idles the main looper, so the service
        // connections can be delivered while the call waits.
        FutureTask<String> script = new FutureTask<String>(OpenUDIDPlugin::getOpenUDID);
        new Thread(script).start();
        while (!script.isDone())
            Host.idle();
        assertEquals("shared-id", script.get());
        assertEquals("shared-id", prefs.getString("openudid", null));
    }

    @Test
    public void givesUpOnceTheOtherAppsHaveUsedUpThePolls() throws Exception {
        installOtherApp("com.other.one", "shared-id", 0);
        // The main looper is never idled here, so the bound service does not answer, and both
        // calls, the later one on its own thread, return null within the time limit.
        assertNull(OpenUDIDPlugin.getOpenUDID());
        FutureTask<String> later = new FutureTask<String>(OpenUDIDPlugin::getOpenUDID);
        new Thread(later).start();
        assertNull(later.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void serviceAnswersTheCallersIntAndTheStoredId() throws Exception {
        prefs.edit().putString("openudid", "stored-id").commit();
        IBinder service = Robolectric.buildService(OpenUDID_service.class).create().get().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        // Rewinding lets the service read the int just written; the reply is rewound the same way
        // before it is read.
        data.setDataPosition(0);
        service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(42, reply.readInt());
        assertEquals("stored-id", reply.readString());
    }
}
