/*
 * Shows the text that Manager.fileStringOrErrorString returns for the file named in the intent's
 * "filename" extra, in a scrollable TextView built in code.
 */
package com.zalterix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class BugFormViewer extends Activity 
{        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getApplicationContext();
        TextView tv = new TextView(ctx);
        ScrollView scroll = new ScrollView(ctx);
        // The ScrollView lets text longer than the screen be read.
        scroll.addView(tv);
        setContentView(scroll);
        
        String filename = getIntent().getStringExtra("filename");
        String text = Manager.fileStringOrErrorString(filename, "Bug form viewer");
        tv.setText(text);
    }
}
