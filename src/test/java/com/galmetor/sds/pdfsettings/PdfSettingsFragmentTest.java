/*
 * Drives the PDF settings dialog under Robolectric by clicking its list rows and the dialogs they
 * open. It then checks that the choices, saved per document in ExportOptions, reach the PDF that
 * PdfCreator writes, read back with OpenPDF's PdfReader. The helpers open and clickRow rely on the
 * activity field, which each test must set first. Both helpers idle the main looper so that
 * fragment commits and dialogs posted by clicks have run before any assertion.
 */
package com.galmetor.sds.pdfsettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.ExportOptions;
import com.galmetor.sds.data.PdfCreator;
import com.galmetor.sds.data.PdfCreatorTest;
import com.galmetor.sds.data.TextAnnotation;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfSettingsFragmentTest {
    /**
     * Host of the dialog fragments; each test assigns it before calling open, and the restore test
     * replaces it with the recreated activity.
     */
    private AppCompatActivity activity;

    /**
     * Shows a new dialog under the fixed tag and idles so the commit runs. It then finds the
     * fragment by that tag and lays the list out at 480x2000. Without the layout the ListView has
     * no child rows, and getChildAt in clickRow would return null.
     */
    private ListView open(int documentId) {
        new PdfSettingsFragment(documentId).show(activity.getSupportFragmentManager(), "SettingDilaog");
        shadowOf(getMainLooper()).idle();
        PdfSettingsFragment shown = (PdfSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingDilaog");
        ListView list = shown.getDialog().findViewById(R.id.pdfSettingListView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private void clickRow(ListView list, int position) {
        // The position doubles as the row id, and getChildAt(position) matches it because the list
        // is unscrolled from the top. The assert requires that a click listener handled the row.
        assertTrue(list.performItemClick(list.getChildAt(position), position, position));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void optionsSetInTheSettingsReachTheNextPdf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DocumentModel document = PdfCreatorTest.makeDocument("Contract", 2);
        int id = document.getDocumentId();
        DocumentPage first = document.getPages().get(0);
        first.setNote("Signed on Monday");
        new TextAnnotation(context, first.getId(), "check this", 100, 100).save();

        // page size: the list closes, the size list opens, the pick is stored and the list returns
        clickRow(open(id), 0);
        // Index 5 of the size list is the pick that the next line expects to be stored as
        // "Letter".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        shadowOf(getMainLooper()).idle();
        assertEquals("Letter", ExportOptions.load(id, context).getPageSize());

        // password: typed twice; a mismatch is refused and the dialog stays
        clickRow(open(id), 1);
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) passwordDialog.findViewById(R.id.txtPDFNewPassword)).setText("secret");
        ((EditText) passwordDialog.findViewById(R.id.txtPDFReEnterPassword)).setText("secreT");
        // The first press has a mismatched second entry, so the positive button must show the
        // toast and leave the dialog open rather than dismiss it.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.PasswordMisMatch), ShadowToast.getTextOfLatestToast());
        assertTrue(passwordDialog.isShowing());
        ((EditText) passwordDialog.findViewById(R.id.txtPDFReEnterPassword)).setText("secret");
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("secret", ExportOptions.load(id, context).getPassword());

        // margin and titles switched on; notes and annotations are on by default
        ListView list = open(id);
        clickRow(list, 2);
        clickRow(list, 5);
        ExportOptions options = ExportOptions.load(id, context);
        assertTrue(options.isIncludeMargin() && options.isIncludeTitles() && options.isIncludeNotes() && options.isIncludeAnnotations());

        PdfCreator creator = new PdfCreator();
        // The flags come only from the stored ExportOptions; true means the file was written to
        // getOutputPath.
        assertTrue(creator.createPdf(context, id, null, null, false, null));
        // Opening without the user password must throw BadPasswordException, so a plain reader is
        // expected to fail here.
        try {
            new PdfReader(creator.getOutputPath());
            fail("opened without the password");
        } catch (BadPasswordException expected) {
        }
        PdfReader reader = new PdfReader(creator.getOutputPath(), "secret".getBytes());
        assertTrue(reader.isEncrypted());
        // Masking with ALLOW_PRINTING and comparing to it requires every bit of that permission to
        // be set.
        assertTrue((reader.getPermissions() & PdfWriter.ALLOW_PRINTING) == PdfWriter.ALLOW_PRINTING);
        // Letter is 8.5 by 11 inches, which at 72 points per inch is 612 by 792 points; the
        // tolerance is 1 point.
        assertEquals(612f, reader.getPageSize(1).getWidth(), 1f);
        assertEquals(792f, reader.getPageSize(1).getHeight(), 1f);
        // Text from all pages is joined, so the document name, page title and note may appear on
        // any page. The joined text is also the failure message.
        String text = "";
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text += new PdfTextExtractor(reader).getTextFromPage(page);
        }
        assertTrue(text, text.contains("Contract") && text.contains(first.getTitle()) && text.contains("Signed on Monday"));
        boolean annotated = false;
        // Looks through page 1's ANNOTS array for a Text annotation whose contents equal the saved
        // annotation. If the page has no ANNOTS entry, the array lookup yields null and the test
        // errors instead of failing the assert.
        for (int i = 0; i < reader.getPageN(1).getAsArray(PdfName.ANNOTS).size(); i++) {
            annotated |= PdfName.TEXT.equals(reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(i).getAsName(PdfName.SUBTYPE))
                    && "check this".equals(reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(i).getAsString(PdfName.CONTENTS).toUnicodeString());
        }
        assertTrue(annotated);
    }

    @Test
    public void aListRestoredInANewProcessKeepsItsDocument() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The controller is kept so that the first activity can be taken through pause, stop,
        // state save and destroy.
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        int id = PdfCreatorTest.makeDocument("Lease", 1).getDocumentId();
        open(id);
        Bundle state = new Bundle();
        // The shown dialog's state is captured into the Bundle here and used to recreate the
        // activity below.
        controller.pause().stop().saveInstanceState(state).destroy();
        // a new process: the static id is gone
        Field settingId = PdfSettingsFragment.class.getDeclaredField("settingId");
        // Reflection resets the static field to 0, so only state saved in the Bundle can tell the
        // restored fragment its document.
        settingId.setAccessible(true);
        settingId.setInt(null, 0);
        // setup(state) recreates the activity, and the fragment manager restores the dialog under
        // the same tag. That is why it is looked up by tag rather than opened again.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup(state).get();
        shadowOf(getMainLooper()).idle();
        PdfSettingsFragment shown = (PdfSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingDilaog");
        ListView list = shown.getDialog().findViewById(R.id.pdfSettingListView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The margin toggle on row 2 must land on the original document's options, which proves
        // the restored fragment kept its id.
        clickRow(list, 2);
        assertTrue(ExportOptions.load(id, context).isIncludeMargin());
    }
}
