/*
 * Two static helpers for activities. One builds an explicit Intent for a class in package
 * com.zalterix from its simple name. The other reads a file as UTF-8 text and never throws.
 */
package com.zalterix;

import android.app.Activity;
import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Manager 
{
    /**
     * The Intent that starts the activity of that simple class name in package com.zalterix.
     */
    public static Intent createIntent(Activity activity, String activityName) {
        // The package part of the component comes from the calling activity, and the class part is
        // always prefixed with "com.zalterix.".
        return new Intent().setClassName(activity, "com.zalterix." + activityName);
    }

    /**
     * The whole text of the file or, when it can't be read, a one-line error naming the title,
     * the file and the reason.
     */
    public static String fileStringOrErrorString(String filename, String title) {
        try {
            return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure is returned as text instead of thrown, so a caller always gets a
            // string to show.
            return title + ": cannot read file " + filename + ": " + e;
        }
    }
}
