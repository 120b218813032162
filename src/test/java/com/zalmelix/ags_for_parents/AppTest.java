package com.zalmelix.ags_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AppTest extends ServerTestBase
{
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE); }

    /** The log-in screen once its version check has answered. */
    static App loaded() throws InterruptedException
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        await(() -> app.findViewById(R.id.pbVersion).getVisibility() == View.GONE);
        return app;
    }

    static App login(String username, String password) throws InterruptedException
    {
        App app = loaded();
        type(app, R.id.etUsername, username); type(app, R.id.etPassword, password);
        app.findViewById(R.id.btnLogin).performClick();
        return app;
    }

    @Test public void loginSavesTheAccountAndHomeListsTheStudents() throws Exception
    {
        App app = login("03001234567", "secret1");
        await(app::isFinishing);

        assertEquals("101", prefs().getString("AccountId", "")); assertEquals("Father", prefs().getString("Type", "")); assertEquals("Y", prefs().getString("Events", ""));
        assertTrue(new File(app.getFilesDir(), "students.json").exists());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName()); assertEquals(0, home.getIntExtra("Tab", -1));

        ListView students = (ListView) ((ViewGroup) Robolectric.buildActivity(Home.class, home).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, students.getAdapter().getCount()); assertEquals("Ali Raza - Class 5-A", students.getAdapter().getItem(0));
    }

    @Test public void loginChecksItsFieldsAndTheNetworkFirst() throws Exception
    {
        App app = login("0300123456", "secret1");
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError().toString());

        app = login("03001234567", "1234");
        assertNull(((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());
        assertEquals("Please enter your correct Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError().toString());

        goOffline();
        App offline = login("03001234567", "secret1");
        await(() -> snackbar(offline) != null);
        assertEquals("No internet connection found", snackbar(offline)); assertTrue(offline.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test public void loginShowsTheServersRefusalAndAnUnreadableReply() throws Exception
    {
        App refused = login("03001234567", "wrong-one");
        await(() -> snackbar(refused) != null);
        assertEquals("Invalid Username or Password", snackbar(refused)); assertTrue(refused.findViewById(R.id.btnLogin).isEnabled()); assertEquals("", prefs().getString("Username", ""));

        letSnackbarsGo(); api.http.stop(0);
        App failed = login("03001234567", "secret1");
        await(() -> snackbar(failed) != null);
        assertEquals(App.ERROR_MSG, snackbar(failed)); assertTrue(failed.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test public void aSavedAccountGoesStraightToHomeAndAnEarlierUsernameIsFilledIn()
    {
        App.sUsername = "03001234567";
        App app = Robolectric.buildActivity(App.class).create().get();
        assertEquals("03001234567", ((TextView) app.findViewById(R.id.etUsername)).getText().toString());

        prefs().edit().putString("Username", "03001234567").putString("AccountId", "101").putString("Type", "Father").commit();
        app = Robolectric.buildActivity(App.class, new Intent().putExtra("Tab", 2)).setup().get();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName()); assertEquals(2, home.getIntExtra("Tab", -1)); assertTrue(app.isFinishing());
    }

    @Test public void versionIsGreenWhenCurrentAndBlinksRedWhenOlderOrUnknown() throws Exception
    {
        TextView version = loaded().findViewById(R.id.tvVersion);
        assertEquals("Version: 1.0.30.09.2020", version.getText().toString()); assertEquals(Color.parseColor("#006600"), version.getCurrentTextColor()); assertNull(version.getAnimation());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 3;
        version = loaded().findViewById(R.id.tvVersion);
        assertEquals("Version: 1.0.30.09.2020", version.getText().toString()); assertEquals(Color.parseColor("#d60000"), version.getCurrentTextColor()); assertNotNull(version.getAnimation());

        api.http.stop(0);
        version = loaded().findViewById(R.id.tvVersion);
        assertEquals(Color.parseColor("#d60000"), version.getCurrentTextColor());
    }

    @Test public void aPendingNotificationIsShownOnceAndCleared()
    {
        prefs().edit().putString("NotificationTitle", "Holiday").putString("NotificationMessage", "School is closed on Monday").commit();
        Intent shown = shadowOf(Robolectric.buildActivity(App.class).setup().get()).getNextStartedActivity();
        assertEquals(FcmNotification.class.getName(), shown.getComponent().getClassName());

        FcmNotification notification = Robolectric.buildActivity(FcmNotification.class, shown).setup().get();
        assertEquals("Holiday", notification.getTitle().toString());
        assertEquals("School is closed on Monday", ((TextView) ((ViewGroup) notification.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        assertEquals("", prefs().getString("NotificationTitle", "") + prefs().getString("NotificationMessage", ""));
    }

    @Test public void grantedPermissionsRestartTheScreenAndDeniedOnesCloseIt()
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        String[] asked = shadowOf(app).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]); assertEquals(Manifest.permission.CAMERA, asked[1]);
        app.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, asked, new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertTrue(app.isFinishing()); assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app = Robolectric.buildActivity(App.class).setup().get();
        app.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, asked, new int[]{ PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertTrue(app.isFinishing()); assertEquals("Requested Permissions are required for this App to Operate.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void storeListingAndWebsiteAreOpened()
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        app.findViewById(R.id.tvVersion).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction()); assertEquals("market://details?id=com.zalmelix.ags_for_parents", store.getDataString());

        app.openWebsite(null);
        Intent website = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction()); assertEquals(App.ESCHOOL_PK, website.getDataString());
    }
}
