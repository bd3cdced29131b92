/*
 * A Robolectric test of the content provider through a ContentResolver. It inserts a folder into
 * fileUri and a document under it, then reads the document back through the returned URI and
 * through the vwfile view filtered by parent. Finally it deletes the folder and expects the view
 * to be empty.
 */
package com.galmetor.sds.backend.contentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDSContentProviderTest {

    /**
     * Builds a row for fileUri. The name also serves as sync_name, all three dates are 1.0, and
     * parent_id is left out for a top-level row. The test uses type 0 for the folder and 1 for the
     * document.
     */
    private static ContentValues file(String name, int type, Long parent) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("sync_name", name);
        v.put("type", type);
        v.put("creation_date", 1.0);
        v.put("modification_date", 1.0);
        v.put("last_opening_date", 1.0);
        if (parent != null) v.put("parent_id", parent);
        return v;
    }

    @Test
    public void folderAndDocumentRoundTripAndCascade() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // parseId reads the new row id from the end of the returned URI; a URI ending in /7 gives
        // 7.
        long folder = ContentUris.parseId(cr.insert(ProviderUris.fileUri, file("Folder", 0, null)));
        Uri docUri = cr.insert(ProviderUris.fileUri, file("Doc", 1, folder));
        long doc = ContentUris.parseId(docUri);
        try (Cursor c = cr.query(docUri, new String[] {"name"}, null, null, null)) {
            assertNotNull("the returned URI resolves to the new row", c);
            assertTrue(c.moveToFirst());
            assertEquals("Doc", c.getString(0));
        }

        try (Cursor c = cr.query(ProviderUris.vwfileUri, new String[] {"_id", "name", "parent_id"},
                "parent_id=?", new String[] {String.valueOf(folder)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(doc, c.getLong(0));
            assertEquals("Doc", c.getString(1));
        }

        Uri folderUri = ContentUris.withAppendedId(ProviderUris.fileUri, folder);
        // The delete reports one row, yet the document also disappears from the view, so child
        // rows are removed without being counted.
        assertEquals(1, cr.delete(folderUri, null, null));
        try (Cursor c = cr.query(ProviderUris.vwfileUri, new String[] {"_id"}, null, null, null)) {
            assertEquals("the document goes with its folder", 0, c.getCount());
        }
    }
}
