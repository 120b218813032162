package com.zalmelix.ags_for_parents;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/** Each test gets a fresh replacement web API on a free port of this machine, and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase
{
    ApiServer api;

    @Before public void startServer() throws Exception
    {
        api = ApiServer.start(0); System.setProperty("api.server", "http://127.0.0.1:" + api.http.getAddress().getPort() + "/");
    }

    @After public void stopServer() { api.http.stop(0); System.clearProperty("api.server"); }

    /** Runs the main looper while the AsyncTasks work on their own threads, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lets the snackbars shown so far time out and slide away. Material's SnackbarManager shows one at a
     * time and holds a waiting one only weakly, so a snackbar shown behind another may be collected unseen.
     */
    static void letSnackbarsGo() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); }

    static void type(Activity activity, int id, String text) { ((EditText) activity.findViewById(id)).setText(text); }

    static String snackbar(Activity activity)
    {
        TextView tv = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text); return tv == null ? null : tv.getText().toString();
    }

    static void goOffline()
    {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
