/*
 * Drives the two bug-form activities under Robolectric. BugFormLogsList gets parallel arrays of
 * descriptions and file paths in the "Strings" and "FileNames" extras, and BugFormViewer gets one
 * path in the "filename" extra. The tests check three things. The list shows one row per
 * description, with a one-pixel magenta divider. Clicking a row starts the viewer for the file at
 * the same index and finishes the list. The viewer shows either the file's text or an error line
 * naming the path.
 */
package com.zalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BugFormScreensTest {

    /**
     * Builds the launch Intent the list expects; descriptions and file names are paired by index,
     * which the click test relies on.
     */
    private static Intent listIntent(String[] descriptions, String[] fileNames) {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.zalterix", "com.zalterix.BugFormLogsList")
                .putExtra("Strings", descriptions).putExtra("FileNames", fileNames);
    }

    /**
     * Finds the viewer's text by layout position: the content frame's first child must be a
     * ScrollView whose first child is the TextView, so a change to that layout breaks these casts.
     */
    private static String shownText(Activity viewer) {
        ViewGroup content = viewer.findViewById(android.R.id.content);
        ScrollView scroll = (ScrollView) content.getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void listShowsEachDescriptionAsARow() {
        String[] descriptions = {"crash on start", "slow sync", "lost draft"};
        BugFormLogsList list = Robolectric.buildActivity(BugFormLogsList.class,
                listIntent(descriptions, new String[] {"a.log", "b.log", "c.log"})).setup().get();
        ListView rows = list.getListView();
        // ListView children exist only after the adapter is laid out into views; without this step
        // getChildCount stays zero.
        shadowOf(rows).populateItems();

        assertEquals(descriptions.length, rows.getChildCount());
        for (int i = 0; i < descriptions.length; i++) {
            assertEquals(descriptions[i], ((TextView) rows.getChildAt(i)).getText().toString());
        }
        assertEquals(Color.MAGENTA, ((ColorDrawable) rows.getDivider()).getColor());
        assertEquals(1, rows.getDividerHeight());
    }

    @Test
    public void choosingARowOpensThatFileInTheViewer() throws Exception {
        // first stays empty and only second gets content, so the shown text proves which index was
        // opened.
        File first = File.createTempFile("first", ".log");
        File second = File.createTempFile("second", ".log");
        Files.write(second.toPath(), "NullPointerException\n  at Sync.run".getBytes("UTF-8"));
        BugFormLogsList list = Robolectric.buildActivity(BugFormLogsList.class, listIntent(
                new String[] {"first", "second"}, new String[] {first.getPath(), second.getPath()})).setup().get();

        // Row 1 is the second description, paired with second.getPath().
        shadowOf(list.getListView()).performItemClick(1);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("com.zalterix.BugFormViewer", started.getComponent().getClassName());
        assertEquals(second.getPath(), started.getStringExtra("filename"));
        assertTrue(list.isFinishing());
        // The viewer is started from the exact Intent the list produced, so the extra arrives as
        // the list set it.
        BugFormViewer viewer = Robolectric.buildActivity(BugFormViewer.class, started).setup().get();
        assertEquals("NullPointerException\n  at Sync.run", shownText(viewer));
    }

    @Test
    public void viewerShowsAnErrorForAMissingFile() {
        String missing = new File(System.getProperty("java.io.tmpdir"), "no-such-bug-form.log").getPath();
        Intent intent = new Intent().setClassName("com.zalterix", "com.zalterix.BugFormViewer")
                .putExtra("filename", missing);
        BugFormViewer viewer = Robolectric.buildActivity(BugFormViewer.class, intent).setup().get();

        String text = shownText(viewer);
        // Passing text as the message prints the real viewer output when the check fails.
        assertTrue(text, text.startsWith("Bug form viewer") && text.contains(missing));
    }
}
