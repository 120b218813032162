package com.zalmelix.ags_for_parents;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class ProgressBox extends Dialog
{
    public ProgressBox(Context context) { super(context); }

    public static ProgressBox setup(Context context)
    {
        ProgressBox progressBox = new ProgressBox(context); progressBox.setContentView(new ProgressBar(context)); progressBox.setCancelable(false);
        return progressBox;
    }
}
