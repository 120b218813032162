package com.zalmelix.ags_for_parents;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class API
{
    /**
     * Posts the params form-encoded to the API's page and returns the reply's body, or "" when the
     * request fails, which the callers' JSON parsing turns into their error message. The system
     * property api.server names another base than App.API_SERVER.
     */
    public static String POST(String page, ContentValues params)
    {
        try
        {
            StringBuilder body = new StringBuilder();
            if (params != null) { for (String key : params.keySet()) { body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.getAsString(key), "UTF-8")); } }

            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.server", App.API_SERVER) + page).openConnection();
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) { byte[] buffer = new byte[4096]; for (int n; (n = in.read(buffer)) > 0; ) { reply.write(buffer, 0, n); } }
            return reply.toString(StandardCharsets.UTF_8.name());
        }
        catch (Exception e) { Log.e(App.LOG_TAG, "POST " + page + " failed", e); return ""; }
    }
}
