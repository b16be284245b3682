/*
 * Drives the manage-space screen the way a user would: set the base-data box, press clear, confirm
 * the dialog, then let queued work finish. The test seeds internal and external files and runs the
 * wipe twice. The first run keeps base data and the second removes it; each run checks what
 * survives, the toast, and whether onCleanBaseData() appears in calls().
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The system's "manage space" screen wipes the app's files. */
public class ManageSpaceTest extends AppTestBase {

    /**
     * Writes a one-byte file at path under dir. Missing parent folders are created first, so
     * nested paths such as keeps/k.txt can be written.
     */
    private File make(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        return file;
    }

    private void clear(boolean withBase) {
        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.baseDataCheckBox)).setChecked(withBase);
        screen.findViewById(R.id.clearDataButton).performClick();
        // The clear button opens a confirmation dialog, and pressing its positive button starts
        // the wipe.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void wipesAllButKeepsAndBaseUnlessTicked() throws Exception {
        File files = app.getFilesDir();
        make(files, "keeps/k.txt");
        make(files, "base/db/b.txt");
        make(files, "cache/c/d.txt");
        make(files, "top.txt");
        File external = make(app.getExternalFilesDir(""), "docs/e.txt");

        clear(false);
        // File.list() returns names in no fixed order, so they are sorted before comparing; cache
        // and top.txt are gone, and only base and keeps remain.
        assertEquals(Arrays.asList("base", "keeps"), Arrays.asList(sorted(files.list())));
        assertFalse(external.exists());
        assertEquals("数据已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(calls().contains("onCleanBaseData()"));

        clear(true);
        // With the box ticked, base goes too and keeps is the single entry left, so no sort is
        // needed.
        assertEquals(Arrays.asList("keeps"), Arrays.asList(files.list()));
        assertTrue(new File(files, "keeps/k.txt").exists());
        assertTrue(calls().contains("onCleanBaseData()"));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
