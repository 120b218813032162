/*
 * Runs the login screen: on each resume it reloads the saved session from SharedPreferences into
 * static fields and, if a session exists, skips straight to Home. Otherwise login checks the input
 * and runs LoginTask, which posts the credentials and the Firebase token and, on success, saves
 * the session, writes the student list to a file and opens Home. onCreate must run first, because
 * it assigns prefs and starts the token fetch that fills tokenId. VersionCheckTask runs on every
 * resume and colours the version label by comparing the server's code with the installed
 * versionCode.
 */
package com.zalmelix.ags_for_parents;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends AppCompatActivity
{
    /**
     * APP_INFO names the SharedPreferences file opened in onCreate, and ERROR_MSG is shown when a
     * login reply cannot be parsed as JSON.
     */
    public static final String APP_INFO                = "AppInfo",
                               API_SERVER              = "https://erp.school-client.example/api/parents/",
                               ERROR_MSG               = "An ERROR occurred, please re-try",
                               WORKING_MSG             = "Refreshing ...",
                               PLAYSTORE               = "https://play.google.com/store/apps/details?id=com.zalmelix.ags_for_parents",
                               ESCHOOL_PK              = "https://www.campusportal.example/", LOG_TAG = "eSchool";

    /**
     * Request codes identify callbacks; this activity only sends PERMISSIONS_DIALOG_BOX and
     * matches it in onRequestPermissionsResult.
     */
    public static final int    CAMERA_PHOTO            = 5555, GALLERY_PHOTO = 4444, PROFILE_REVISION_REQUEST = 6666,
                               CAMERA_PERMISSIONS      = 8888, PERMISSIONS_DIALOG_BOX = 7777, STORAGE_PERMISSIONS = 9999;
    public static final String APP_SCHOOL              = "campusportal.example", DOMAIN = "https://www.school-client.example/", SW3_SOLUTIONS = "https://www.vendor-studio.example/";

    public SharedPreferences prefs;
    /**
     * These are static, so they live for the whole process. onResume and LoginTask write them, and
     * onCreate reads sUsername to prefill the field; sEdit falls back to "N".
     */
    public  static String     sUsername = "", sType = "", sAccountId = "", sBlog = "", sEvents = "", sEdit = "N";
    /**
     * 2 * 60 * 1000 = 120000 milliseconds, which is two minutes.
     */
    public  static final int    CACHE_TIME             = 2 * 60 * 1000;

    /**
     * Computed once, when the class loads, as the external storage root plus "eschool".
     */
    public  static final String APP_DIR                = Environment.getExternalStorageDirectory().toString() + File.separator + "eschool";
    /**
     * Tab index forwarded to Home in the "Tab" extra, both on auto login and after a successful
     * login.
     */
    public               int    tab                    = 0;
    /**
     * Filled asynchronously by the success listener in onCreate; until that fires, LoginTask sends
     * an empty TokenId.
     */
    public               String tokenId                = "";

    /**
     * Static counter starting at zero; AtomicInteger lets any thread increment it without locking.
     */
    public static AtomicInteger aiNotification = new AtomicInteger(0);

    /**
     * Click handler that opens ResetPassword; setupAccount below starts the same screen.
     */
    public void forgotPassword(View view)
    {
        Intent intent = new Intent(getApplicationContext(), ResetPassword.class); startActivity(intent);
    }

    /**
     * Validates both fields before any network call; each failure marks its own TextInputLayout
     * and moves focus there.
     */
    public void login(View view)
    {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText        etUsername  = findViewById(R.id.etUsername);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText        etPassword  = findViewById(R.id.etPassword);

        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // The trimmed username must have at least 11 characters and begin with "03": "03001234567"
        // passes, while "3001234567" fails on both counts.
        if (username.length() >= 11 && username.startsWith("03"))
        {
            tilUsername.setErrorEnabled(false); tilUsername.setError("");

            // The trimmed password needs at least 5 characters, so "abcd" is rejected and "abcde"
            // is accepted.
            if(password.length() < 5)
            {
                tilPassword.setErrorEnabled(true); tilPassword.setError("Please enter your correct Password"); etPassword.requestFocus();
            }
            else
            {
                tilPassword.setErrorEnabled(false); tilPassword.setError("");

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

                // When offline, only a red snackbar is shown and no task starts, so the button
                // stays enabled.
                if (Common.isOffline(App.this))
                {
                    RelativeLayout parent = findViewById(R.id.rlLogin); Snackbar s = Snackbar.make(parent, "No internet connection found", Snackbar.LENGTH_LONG);
                    s.getView().setBackgroundColor(Color.parseColor("#cc0000")); TextView tv = s.getView().findViewById(R.id.snackbar_text); tv.setTextColor(Color.parseColor("#ffffff")); s.show();
                }
                else { new LoginTask(App.this).execute(username, password); }
            }
        }
        else
        {
            tilUsername.setErrorEnabled(true); tilUsername.setError("Please enter your correct Username"); etUsername.requestFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState); setContentView(R.layout.app);

        /*Firebase Logging*/
        FirebaseApp.initializeApp(App.this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        /*Turn Screen ON*/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        /*Keep Screen ON*/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /*No Lock Screen*/
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        /*Dismiss Keyguard*/
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // A saved instance state takes priority over the launching intent's "Tab" extra; both
        // default to 0.
        if(savedInstanceState != null) { tab = savedInstanceState.getInt("Tab", 0); } else { tab = getIntent().getIntExtra("Tab", 0); }

        // prefs must be assigned here because onResume, which always follows onCreate, reads it
        // straight away.
        prefs = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Prefills the username left in the static field by an earlier screen in the same process.
        if(!sUsername.equalsIgnoreCase("")) { EditText etUsername = findViewById(R.id.etUsername); etUsername.setText(sUsername); }

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() { @Override public void onSuccess(InstanceIdResult instanceIdResult) { tokenId = instanceIdResult.getToken(); }});

        // Asks for both permissions together if either one is missing.
        if (ContextCompat.checkSelfPermission(App.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(App.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_DIALOG_BOX);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_DIALOG_BOX:{
                // Only the first result, for WRITE_EXTERNAL_STORAGE, decides the outcome. A grant
                // finishes this instance and starts a fresh App; a denial shows a toast and
                // closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { finish(); Intent intent = new Intent(App.this.getApplicationContext(), App.class); startActivity(intent); }
                else { Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show(); finish(); }
                break;
            }
            // Other request codes go to the superclass.
            default:{ super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Reloaded on every resume, so values saved by LoginTask or cleared elsewhere are picked
        // up.
        sUsername   = prefs.getString("Username",  "");
        sAccountId  = prefs.getString("AccountId", "");
        sType       = prefs.getString("Type",      "");
        sBlog       = prefs.getString("Blog",      "");
        sEvents     = prefs.getString("Events",    "");
        sEdit       = prefs.getString("Edit",      "N");

        /*Auto Login*/
        if(!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sType.equalsIgnoreCase(""))
        {
            // Auto login needs Username, AccountId and Type to be non-empty; App finishes so Back
            // does not return to the login form.
            Intent intent = new Intent(App.this, Home.class); intent.putExtra("Tab", tab); App.this.startActivity(intent); App.this.finish();
        }

        /*Check for App Notifications, So that We can show them if Any*/
        String title = prefs.getString("NotificationTitle", ""), message = prefs.getString("NotificationMessage", "");
        // A pending notification opens FcmNotification only when both the title and the message
        // are non-empty.
        if(!title.equalsIgnoreCase("") && !message.equalsIgnoreCase(""))
        {
            Intent intent = new Intent(getApplicationContext(), FcmNotification.class); startActivity(intent);
        }

        // Started even after auto login has called finish(); onPostExecute then skips all UI work
        // because isFinishing() is true.
        new VersionCheckTask().execute();
    }

    public void openPlayStore(View view)
    {
        // Tries the market: scheme first and falls back to the web store URL if that throws; a
        // failure of the fallback is ignored.
        try        { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalmelix.ags_for_parents")));                                }
        catch (Exception ignore) { try   { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE)));} catch(Exception ignored){} }
    }

    public void openWebsite(View view)
    {
        try   { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ESCHOOL_PK))); } catch(Exception ignored){}
    }

    public void setupAccount(View view)
    {
        Intent intent = new Intent(getApplicationContext(), ResetPassword.class); startActivity(intent);
    }

    /**
     * Order of work: onPreExecute shows the progress box and disables the button, doInBackground
     * posts, and onPostExecute handles the reply on the UI thread.
     */
    public class LoginTask extends AsyncTask<String, Void, String>
    {
        public final ProgressBox progressBox;

        /**
         * The progress box is built when the task is created, on the caller's thread, before
         * execute() runs.
         */
        public LoginTask(Context context) { progressBox = ProgressBox.setup(context); }

        @Override public String doInBackground(String... params)
        {
            // params[0] is the username and params[1] the password, matching the execute call in
            // login; tokenId is read at the moment the request is built.
            ContentValues contentValues = new ContentValues(); contentValues.put("Username", params[0]); contentValues.put("Password", params[1]); contentValues.put("TokenId", tokenId);

            return API.POST("login.php", contentValues);
        }

        @Override public void onPostExecute(String response)
        {
            // Skips all view work if the activity is already closing or destroyed.
            if(!App.this.isDestroyed() && !App.this.isFinishing())
            {
                try   {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("Status").equalsIgnoreCase("OK"))
                    {
                        // On "OK", every field except Edit is required; if one is missing,
                        // getString throws and control goes to the JSON catch.
                        sUsername   = jsonObject.getString("Username");  sType  = jsonObject.getString("Type");     sAccountId = jsonObject.getString("AccountId");
                        sBlog       = jsonObject.getString("Blog");      sEvents = jsonObject.getString("Events");
                        // Edit is optional, and when it is absent sEdit keeps its previous value.
                        if(jsonObject.has("Edit")) { sEdit    = jsonObject.getString("Edit");    }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("AccountId", sAccountId); editor.putString("Username", sUsername);  editor.putString("Type",   sType);
                        editor.putString("Blog",      sBlog);      editor.putString("Events",   sEvents);    editor.putString("Edit",   sEdit);
                        // commit() writes synchronously, so the session is saved before Home
                        // starts and is ready for auto login on the next resume.
                        editor.commit();

                        // getJSONArray throws JSONException when Students is absent, which sends
                        // control to the catch after the preferences are already saved.
                        Common.writeFile(App.this.getBaseContext(), "students.json", jsonObject.getJSONArray("Students").toString());

                        Intent intent = new Intent(App.this.getApplicationContext(), Home.class); intent.putExtra("Tab", tab); App.this.startActivity(intent); App.this.finish();
                    }
                    else
                    {
                        // Any other status re-enables the button and shows the server's Message in
                        // a red snackbar.
                        EditText etUsername = findViewById(R.id.etUsername); etUsername.requestFocus(); Button btnLogin = findViewById(R.id.btnLogin); btnLogin.setEnabled(true);
                        RelativeLayout parent = findViewById(R.id.rlLogin); Snackbar s = Snackbar.make(parent, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                        s.getView().setBackgroundColor(Color.parseColor("#cc0000")); TextView tv = s.getView().findViewById(R.id.snackbar_text); tv.setTextColor(Color.parseColor("#ffffff")); s.show();
                    }
                }
                catch (JSONException e) { Button btnLogin = findViewById(R.id.btnLogin); btnLogin.setEnabled(true); RelativeLayout parent = findViewById(R.id.rlLogin); Snackbar s = Snackbar.make(parent, ERROR_MSG, Snackbar.LENGTH_LONG); s.getView().setBackgroundColor(Color.parseColor("#cc0000")); TextView tv = s.getView().findViewById(R.id.snackbar_text); tv.setTextColor(Color.parseColor("#ffffff")); s.show(); }

                // Runs after both the success and the failure branches, but only inside the
                // activity guard.
                progressBox.dismiss();
            }
        }

        @Override public void onPreExecute()
        {
            // Disabling the button keeps a second tap from starting another request while this one
            // runs.
            super.onPreExecute(); progressBox.show(); Button btnLogin = findViewById(R.id.btnLogin); btnLogin.setEnabled(false);
        }
    }

    public class VersionCheckTask extends AsyncTask<Void, Void, String>
    {
        @Override public String doInBackground(Void... params)
        {
            // The request has no body.
            return API.POST("version.php", null);
        }

        @Override public void onPostExecute(String response)
        {
            if(!App.this.isDestroyed() && !App.this.isFinishing())
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);

                    // Any status other than "OK" leaves the label unchanged and only hides the
                    // spinner.
                    if (jsonObject.getString("Status").equalsIgnoreCase("OK"))
                    {
                        String  version    = jsonObject.getString("Version");
                        int     versionCode= Integer.parseInt(jsonObject.getString("Code"));
                        String  appVersion = ""; int appCode = 0;

                        // appCode stays 0 if the package lookup fails, which forces the red branch
                        // below.
                        try         { appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; appCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
                        catch (PackageManager.NameNotFoundException ignored){}

                        // If the server Code is 4 and the installed code is 4, the label turns
                        // green and shows the server version. If the installed code is 3, or
                        // either value is 0, the label shows the installed versionName in red and
                        // blinks.
                        if(versionCode > 0 && appCode > 0 && appCode >= versionCode)
                        { ((TextView) App.this.findViewById(R.id.tvVersion)).setText("Version: " + version);    ((TextView) App.this.findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#006600"));                }
                        else
                        { ((TextView) App.this.findViewById(R.id.tvVersion)).setText("Version: " + appVersion); ((TextView) App.this.findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
                          // Alpha goes from 1 to 0 over 600 ms, then reverses, and repeats without
                          // end, so one full blink takes 1.2 seconds.
                          Animation    anim = new AlphaAnimation(1.0f, 0.0f); anim.setDuration(600); anim.setInterpolator(new LinearInterpolator()); anim.setRepeatMode(Animation.REVERSE); anim.setRepeatCount(Animation.INFINITE); ((TextView) App.this.findViewById(R.id.tvVersion)).startAnimation(anim); }
                    }
                }
                catch (JSONException e) { ((TextView) App.this.findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000")); }

                // The spinner is hidden after every parsed or failed reply, as long as the
                // activity is still alive.
                App.this.findViewById(R.id.pbVersion).setVisibility(View.GONE);
            }
        }

        @Override public void onPreExecute()
        {
            // The spinner shown here is always hidden in onPostExecute unless the activity has
            // finished.
            super.onPreExecute(); App.this.findViewById(R.id.pbVersion).setVisibility(View.VISIBLE);
        }
    }
}
