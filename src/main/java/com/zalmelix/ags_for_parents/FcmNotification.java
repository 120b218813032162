package com.zalmelix.ags_for_parents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the pending notification kept in the AppInfo prefs, then clears it so that the log-in
 * screen does not open it again.
 */
public class FcmNotification extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        setTitle(prefs.getString("NotificationTitle", ""));
        TextView tvMessage = new TextView(this); tvMessage.setPadding(48, 48, 48, 48); tvMessage.setTextSize(18); tvMessage.setText(prefs.getString("NotificationMessage", "")); setContentView(tvMessage);

        prefs.edit().remove("NotificationTitle").remove("NotificationMessage").commit();
    }
}
