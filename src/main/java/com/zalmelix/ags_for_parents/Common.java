package com.zalmelix.ags_for_parents;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Common
{
    public static boolean isOffline(Context context)
    {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();
    }

    public static void writeFile(Context context, String name, String text)
    {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException e) { Log.e(App.LOG_TAG, "Cannot write " + name, e); }
    }
}
