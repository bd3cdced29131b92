/*
 * Robolectric tests of ExportPdfActivity's folder picker and name check. The activity is launched
 * as DocumentListFragment starts it, with a suggested name and a root folder. The tests move
 * through folders by clicking list rows, where row 0 is Up when a parent exists. They also accept
 * through the menu to check that a blank name is refused, that an existing file needs
 * confirmation, and that the chosen path is returned.
 */
package com.galmetor.sds.frontend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetor.sds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExportPdfActivityTest {

    @Test
    public void aBlankNameIsRefusedAndAnExistingFileIsReplacedOnlyWhenConfirmed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Exports/Work already holds Invoice.pdf, so reusing the name "Invoice" there must trigger
        // the replace confirmation.
        File root = new File(Environment.getExternalStorageDirectory(), "Exports");
        File work = new File(root, "Work");
        work.mkdirs();
        new File(work, "Invoice.pdf").createNewFile();
        // as DocumentListFragment starts it
        Intent intent = new Intent(context, ExportPdfActivity.class)
                .putExtra("suggestedName", "Invoice").putExtra("rootPicker", root.getPath());
        ExportPdfActivity activity = Robolectric.buildActivity(ExportPdfActivity.class, intent).setup().get();
        ListView folders = activity.findViewById(R.id.folders);
        assertEquals(2, folders.getAdapter().getCount()); // Up, Work
        folders.performItemClick(null, 1, 1);
        assertEquals(work.getPath(), ((TextView) activity.findViewById(R.id.current_folder)).getText().toString());

        EditText name = activity.findViewById(R.id.pdf_name);
        // A name of only spaces is refused with a toast, and the activity stays open.
        name.setText("  ");
        shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
        assertEquals(context.getString(R.string.EmptyDocumentName), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        name.setText("Invoice");
        shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
        // The name clashes with an existing file, so the first accept only asks; the positive
        // button then finishes the activity.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // PATH is the folder plus the bare name, without ".pdf".
        assertEquals(work.getPath() + "/Invoice", shadowOf(activity).getResultIntent().getStringExtra("PATH"));
    }

    @Test
    public void upFromAFolderOutsideStorageStopsAtTheFilesystemRoot() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ExportPdfActivity.class)
                .putExtra("suggestedName", "Scan").putExtra("rootPicker", context.getFilesDir().getPath());
        ExportPdfActivity activity = Robolectric.buildActivity(ExportPdfActivity.class, intent).setup().get();
        ListView folders = activity.findViewById(R.id.folders);
        TextView current = activity.findViewById(R.id.current_folder);
        // The loop climbs with Up until the label reads "/", and the cap of 50 keeps the test from
        // looping forever.
        for (int i = 0; i < 50 && !current.getText().toString().equals("/"); i++) {
            folders.performItemClick(null, 0, 0); // Up
        }
        assertEquals("/", current.getText().toString());
        // At the root no Up row is offered, so the row count equals the number of directories in
        // "/".
        assertEquals(new File("/").listFiles(File::isDirectory).length, folders.getAdapter().getCount()); // no Up entry
    }
}
