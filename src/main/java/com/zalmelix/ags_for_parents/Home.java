package com.zalmelix.ags_for_parents;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen App opens after log-in: it lists the students that the log-in wrote to students.json.
 */
public class Home extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArrayList<String> students = new ArrayList<>();
        try (InputStream in = openFileInput("students.json"))
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; for (int n; (n = in.read(buffer)) > 0; ) { text.write(buffer, 0, n); }
            JSONArray jsonArray = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < jsonArray.length(); i++) { JSONObject student = jsonArray.getJSONObject(i); students.add(student.getString("Name") + " - " + student.getString("Class")); }
        }
        catch (Exception e) { Log.e(App.LOG_TAG, "Cannot read students.json", e); }

        ListView lvStudents = new ListView(this); lvStudents.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item_home, students)); setContentView(lvStudents);
    }
}
