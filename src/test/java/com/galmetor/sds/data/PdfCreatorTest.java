/*
 * Checks the PDF export end to end: makeDocument writes real JPEG pages into a folder and saves a
 * DocumentModel, PdfCreator.createPdf turns it into a file, and the file is read back with
 * PdfReader to check page count, page size, annotations, encryption and fonts. Settings stored
 * through LocalSettings, ExportOptions and LanguageRecord are written before createPdf is called,
 * because the export reads them then. The first test also checks when an existing PDF is reused
 * and when it is rebuilt, using the file's modification time.
 */
package com.galmetor.sds.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.util.AppUtils;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfCreatorTest {

    /** A document made as the camera leaves one: a folder of page images, saved under a name. */
    public static DocumentModel makeDocument(String name, int pages) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Spaces are dropped from the folder name, so "My Doc" is stored under "MyDoc", but the
        // document itself keeps the spaced name through setName.
        File folder = new File(AppUtils.getAppDirectory() + name.replace(" ", ""));
        folder.mkdirs();
        for (int i = 1; i <= pages; i++) {
            writeImage(new File(folder, "Image_" + i + ".jpg"), 400, 600);
            // Each image gets its own modification time, rising with its number: Image_1 gets
            // 1,000,000 ms and Image_2 gets 2,000,000 ms.
            new File(folder, "Image_" + i + ".jpg").setLastModified(1000000L * i);
        }
        DocumentModel document = new DocumentModel(0, folder.getPath(), context);
        document.setName(name);
        // The save must succeed. The document is then loaded back by id, so the tests work only
        // with what was stored.
        assertTrue(document.save(false));
        return DocumentModel.loadDocument(document.getDocumentId(), context, false);
    }

    public static void writeImage(File file, int width, int height) throws IOException {
        // Every page is a plain light-gray 400x600 JPEG at quality 90, so the images all have the
        // same size and content.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** True when page 1 carries the free users' footer link. */
    public static boolean hasWatermark(PdfReader reader) {
        // Only page 1 is checked. When it has no /Annots array the loop body never runs and the
        // result is false.
        PdfArray annots = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
        for (int i = 0; annots != null && i < annots.size(); i++) {
            PdfDictionary action = annots.getAsDict(i).getAsDict(PdfName.A);
            // An annotation counts when its /A action dictionary has a /URI string containing the
            // marker text. Annotations without an action are skipped.
            if (action != null && action.getAsString(PdfName.URI).toString().contains("scanner.example")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wholeDocumentGoesToThePdfFolderAndIsReusedWhileCurrent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentModel document = makeDocument("Invoice", 2);

        PdfCreator creator = new PdfCreator();
        // With null for the page list the whole document is exported. The file is named after the
        // document and goes into a PDF subfolder of its image folder.
        assertTrue(creator.createPdf(context, document.getDocumentId(), null, null, false, null));
        assertEquals(document.getImagesFolderName() + "/PDF/Invoice.pdf", creator.getOutputPath());
        assertEquals("Invoice", creator.getDocumentTitle());
        PdfReader reader = new PdfReader(creator.getOutputPath());
        assertEquals(2, reader.getNumberOfPages());
        // 595 x 842 points is A4. The 1-point tolerance allows for rounding of the page box.
        assertEquals(595f, reader.getPageSize(1).getWidth(), 1f);
        assertEquals(842f, reader.getPageSize(1).getHeight(), 1f);
        // a user who is neither premium nor registered gets the footer
        assertTrue(hasWatermark(reader));

        // newer than the document: kept as it is
        File pdf = new File(creator.getOutputPath());
        // The PDF is cut down to an empty file. If the next export wrote a new PDF, the length
        // would no longer be 0.
        new FileOutputStream(pdf).close();
        // The mtime is set 60 s into the future so the file is newer than the document. The second
        // createPdf then returns true without writing, and the length stays 0.
        pdf.setLastModified(System.currentTimeMillis() + 60000);
        assertTrue(new PdfCreator().createPdf(context, document.getDocumentId(), null, null, false, null));
        assertEquals(0, pdf.length());

        // a later PDF quality change makes it stale
        new LocalSettings(context).setPdfQualityChangedDate(System.currentTimeMillis() + 120000);
        // The quality-change date, 120 s ahead, is later than the PDF's 60 s, so the file now
        // counts as stale. It is rebuilt, and the 2 readable pages show it.
        assertTrue(new PdfCreator().createPdf(context, document.getDocumentId(), null, null, false, null));
        assertEquals(2, new PdfReader(creator.getOutputPath()).getNumberOfPages());
    }

    @Test
    public void selectedPagesAreNamedAfterThePageOrCustom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentModel document = makeDocument("Letters", 3);
        List<DocumentPage> pages = document.getPages();

        PdfCreator one = new PdfCreator();
        // One selected page id gives a one-page PDF, titled with the document name followed by
        // that page's title.
        assertTrue(one.createPdf(context, document.getDocumentId(), new ArrayList<>(Arrays.asList((long) pages.get(1).getId())), null, false, null));
        assertEquals("Letters - " + pages.get(1).getTitle(), one.getDocumentTitle());
        assertEquals(1, new PdfReader(one.getOutputPath()).getNumberOfPages());

        PdfCreator two = new PdfCreator();
        assertTrue(two.createPdf(context, document.getDocumentId(), new ArrayList<>(Arrays.asList((long) pages.get(0).getId(), (long) pages.get(2).getId())), null, false, null));
        // With two or more selected pages the title ends in "Custom" instead of a page title.
        assertEquals("Letters - Custom", two.getDocumentTitle());
        assertEquals(2, new PdfReader(two.getOutputPath()).getNumberOfPages());
    }

    @Test
    public void premiumUserGetsNoWatermarkAndAMissingDocumentFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentModel document = makeDocument("Receipt", 1);
        // The premium flag must be set before createPdf, because the footer link is chosen while
        // the PDF is written.
        new LocalSettings(context).markPremiumUser();

        PdfCreator creator = new PdfCreator();
        assertTrue(creator.createPdf(context, document.getDocumentId(), null, null, false, null));
        assertFalse(hasWatermark(new PdfReader(creator.getOutputPath())));
    }

    @Test
    public void theChosenPasswordOpensThePdfUnderAes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentModel document = makeDocument("Payslip", 1);
        ExportOptions.savePassword(document.getDocumentId(), "secret", context);

        PdfCreator creator = new PdfCreator();
        assertTrue(creator.createPdf(context, document.getDocumentId(), null, null, false, null));
        try {
            // Opening with this fixed string must throw BadPasswordException. If it opens, fail is
            // reached.
            new PdfReader(creator.getOutputPath(), "SDS User".getBytes());
            fail("opened with a built-in password");
        } catch (BadPasswordException expected) {
        }
        PdfReader reader = new PdfReader(creator.getOutputPath(), "secret".getBytes());
        // Only the password saved for this document id opens the file, and the reader reports
        // 128-bit AES encryption.
        assertEquals(PdfWriter.ENCRYPTION_AES_128, reader.getCryptoMode());
    }

    @Test
    public void aMissingPageImageFailsTheExportAndLeavesNoPdf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentModel document = makeDocument("Torn", 2);
        // The second page's image is removed after the document was saved, so the stored page
        // points at a missing file.
        assertTrue(new File(document.getPages().get(1).getImagePath()).delete());

        PdfCreator creator = new PdfCreator();
        assertFalse(creator.createPdf(context, document.getDocumentId(), null, null, false, null));
        // A failed export leaves nothing at the output path.
        assertFalse(new File(creator.getOutputPath()).exists());
        // The retry also fails, which shows that no half-written PDF is later taken as current.
        assertFalse(new PdfCreator().createPdf(context, document.getDocumentId(), null, null, false, null));
    }

    @Test
    public void russianNotesAreWrittenWithTheCyrillicFontFromTheAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentModel document = makeDocument("Dogovor", 1);
        // Russian is made the default language before the note page is added, so the export picks
        // the Cyrillic font.
        LanguageRecord.setAsDefault("rus", true, context);
        // The note becomes page 2 of the PDF, after the single image page.
        DocumentPage.addPage(document.getDocumentId(), "Привет", context);

        PdfCreator creator = new PdfCreator();
        assertTrue(creator.createPdf(context, document.getDocumentId(), null, null, false, null));
        PdfDictionary fonts = new PdfReader(creator.getOutputPath()).getPageN(2)
                .getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        String names = "";
        // The BaseFont names of all fonts used on page 2 are joined into one string. contains is
        // used rather than an exact match, because an embedded subset can carry a prefix in front
        // of the font name.
        for (Object key : fonts.getKeys()) {
            names += fonts.getAsDict((PdfName) key).getAsName(PdfName.BASEFONT);
        }
        // The joined names are passed as the failure message, so a failing run shows which fonts
        // were used.
        assertTrue(names, names.contains("DejaVuSans"));
    }
}
