/*
 * Exports a scanned document's pages to a PDF with iText. createPdf reads the document's export
 * options, picks the page size, margins and optional password, then adds for each page an optional
 * heading, the page image scaled to fit, text annotations placed over it, and the page note. An
 * existing output file is kept when it is newer than the document and the last quality change and
 * the whole document is exported. The class also acts as an iText page event: the one-argument
 * constructor builds a footer table that onEndPage draws on every page, registered only for users
 * who are neither premium nor registered. Japanese, Korean or Russian fonts are added to each
 * FontSelector according to the default language from LanguageRecord.
 */
package com.galmetor.sds.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfCreator extends PdfPageEventHelper {
    private String logTag = "PDFCreator";


    /**
     * Page margin in points on all four sides. createPdf sets it to 0 when export options turn
     * margins off, and createAnnotation adds it to the vertical offset.
     */
    private int margin = 30;
    private int annotationIconSize = 10;
    private String annotationTitle = "PDF Annotation";
    /**
     * Besides sizing text, this and headingFontSize feed createAnnotation's vertical offset.
     * createPdf changes both while exporting, so their values depend on how far the export has
     * gone.
     */
    private float titleFontSize = 22f;

    private float headingFontSize= 18f;
    private float noteFontSize = 16f;
    private int spacing = 25 ;

    /**
     * These three flags are set by createPdf from the document's export options.
     */
    private boolean showAnnotations ;
    private boolean showNotes;
    private boolean encrypted;

    private String password = null;

    private Rectangle pageSize;
    private PdfPTable footerTable;

    private String outputPath = null;
    private String documentTitle = null;
    /**
     * Subfolder, under the document's image folder, that receives PDFs when no outputPath is
     * given. It is public and static, so a change affects every export.
     */
    public static String folderName = "PDF";
    /** The Cyrillic font: the app asset fonts/Frabk.TTF, copied to a file that iText can read. */
    private static String russianFont;


    /**
     * Instance used for exporting. Its footerTable stays null, so it is not the one registered as
     * a page event.
     */
    public PdfCreator() {
    }

    /**
     * Builds a centred one-cell table, 400 points wide, that holds a link whose text is the
     * watermark followed by the link address. FontSelector gives each character the first added
     * font that has a glyph for it: Russian, then Korean, Chinese, Times. The constructor reads
     * the static russianFont, so createPdf must have set it first.
     */
    public PdfCreator(String bgWaterMark){

        FontSelector fontSelector = new FontSelector();
        Font times = FontFactory.getFont("Times", 10f, Font.NORMAL, new GrayColor(0.3f));
        Font cns = FontFactory.getFont("MSung-Light", "UniCNS-UCS2-H", true, 10f, Font.NORMAL, new GrayColor(0.3f));
        Font kor = FontFactory.getFont("HYGoThic-Medium", "UniKS-UCS2-H", true, 10f, Font.NORMAL, new GrayColor(0.3f));
        Font rus = FontFactory.getFont(russianFont, "Identity-H", false, 10f, Font.NORMAL, new GrayColor(0.3f));
        fontSelector.addFont(rus);
        fontSelector.addFont(kor);
        fontSelector.addFont(cns);
        fontSelector.addFont(times);



        footerTable = new PdfPTable(1);
        footerTable.setTotalWidth(400);
        footerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        // Only the top border is kept, drawing a rule above the footer text.
        footerTable.getDefaultCell().setBorderWidthBottom(0);
        footerTable.getDefaultCell().setBorderWidthRight(0);
        footerTable.getDefaultCell().setBorderWidthLeft(0);

        Paragraph p = new Paragraph();
        Anchor anchor = new Anchor(fontSelector.process(bgWaterMark + "   " + "http://scanner.example/get"));
        anchor.setReference("http://scanner.example/get");
        p.add(anchor);
        footerTable.addCell(p);
    }
    public String getOutputPath() {
        return outputPath;
    }


    public String getDocumentTitle() {
        return documentTitle;
    }



    /**
     * Returns true when the PDF was written or found up to date, and false after a
     * DocumentException or IOException. A null pageIds list, or one whose size equals the
     * document's page count, exports the whole document under its own name. Otherwise the listed
     * pages are loaded by id, and the title becomes the document name plus the page title for one
     * page, or a custom label for several.
     */
    public boolean createPdf(Context context, Integer docId, ArrayList<Long> pageIds, String pageName , boolean openFile, String outputPath ) {
        FontSelector fontSelector = new FontSelector();
        // Copies the Cyrillic font out of the assets on first use and stores its path in the
        // static field. The footer constructor and the Russian font choices below read that field.
        russianFont = assetFile(context, "fonts/Frabk.TTF");
        LocalSettings settings = new LocalSettings(context);
        ExportOptions exportOptions = ExportOptions.load(docId,context);
        LanguageRecord defaultLanguageRecord = LanguageRecord.findDefault(context);
        String defaultLanguage = "eng";
        if(defaultLanguageRecord != null)
        {
            defaultLanguage = defaultLanguageRecord.getLanguageName();
        }

        // A document with no saved options gets default ones created here.
        if(exportOptions == null)
            exportOptions = ExportOptions.createDefault(docId,context);

        boolean includeTitles = exportOptions.isIncludeTitles();
        boolean includeMargin = exportOptions.isIncludeMargin();
        if(includeMargin == false)
            margin = 0;

        showNotes = exportOptions.isIncludeNotes();
        showAnnotations = exportOptions.isIncludeAnnotations();

        // A null or empty password leaves the file unencrypted.
        if(exportOptions.getPassword() != null && !exportOptions.getPassword().equals(""))
        {
            encrypted = true;
            this.password = exportOptions.getPassword();
        }
        pageSize = getPageSize(exportOptions.getPageSize());

        // Free users get at least 30 points of bottom margin, leaving room for the footer drawn in
        // onEndPage; premium or registered users get just the page margin. Example: margin 30
        // gives a bottom of 30; margins off gives max(30, 0) = 30 for a free user and 0 for a
        // premium one.
        int footerMargin = 30;
        if(settings.isPremiumUser() || settings.isRegisteredUser())
            footerMargin = 0;
        Document document = new Document(pageSize, margin, margin, margin, Math.max(footerMargin, margin));
        boolean created = false;
        try {
            DocumentModel documentModel = DocumentModel.loadDocument(docId, context, false);
            String previewsPath = documentModel.getImagesFolderName();
            //ArrayList for storing pages
            List<DocumentPage> pages = new ArrayList<DocumentPage>();

            if (pageIds == null) {
                //Exporting all pages in a doc
                pages = documentModel.getPages();
                pageName = documentModel.getName();
            } else {
                // Only counts are compared, so a full-length id list exports the document's pages
                // in stored order.
                if (pageIds.size() == documentModel.getPages().size()) {
                    //Exporting all pages in a doc
                    pages = documentModel.getPages();
                    pageName = documentModel.getName();
                } else {
                    for (int i = 0; i < pageIds.size(); i++) {
                        pages.add(DocumentPage.findById(pageIds.get(i).intValue(), context));
                    }
                    if (pageIds.size() == 1)    //Exporting one page only
                    {
                        pageName = documentModel.getName() + " - " + pages.get(0).getTitle();
                    } else                      //Exporting multiple pages  //Show as Custom
                    {
                        pageName = documentModel.getName() + " - " + context.getResources().getString(R.string.PDFCustomTitle);
                    }
                }
            }

            File folder = new File(previewsPath + File.separator + folderName);

            if (!folder.exists())
                folder.mkdir();

            File destPath = null;
            Date currentDate = new Date();

            if(outputPath != null && !outputPath.equals(""))
                destPath = new File(outputPath);
            else
            {
                // Slashes are removed from the title so it cannot add folder levels to the path.
                outputPath = folder + File.separator + pageName.replace("/","") + ".pdf";
                destPath = new File(outputPath);

            }
            documentTitle = pageName;
            this.outputPath = outputPath;

            // File.lastModified gives 0 for a missing file, so a file that does not exist yet is
            // written.
            Date lastModified = new Date(destPath.lastModified());

            // Rewrites the file when it is older than the document's last change or the last PDF
            // quality change, or when a subset of pages is exported, because that title differs
            // from the document name. Otherwise the existing file is kept untouched and created
            // still becomes true.
            if (lastModified.before(documentModel.getModificationDate()) || !pageName.equals(documentModel.getName())  || lastModified.before(new Date(settings.getPdfQualityChangedDate()))) {

                PdfWriter pdfwriter = PdfWriter.getInstance(document,
                        new FileOutputStream(destPath));

                // Encryption is set before document.open(), as the library requires. The chosen
                // password opens the file (AES-128); being the owner password too, it gives every
                // right, while the permissions stored allow printing only.
                if(encrypted && password != null) {
                    pdfwriter.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
                }

                document.open();

                // Bold Times is added first, so Latin characters take Times. One CJK or Cyrillic
                // font follows only when the default language is jpn, kor or rus.
                if (includeTitles) {
                    fontSelector.addFont(FontFactory.getFont("Times", titleFontSize, Font.BOLD, new GrayColor(0.3f)));

                    //Setting the special font for the default language
                    if(defaultLanguage.equals("jpn"))
                    {
                        fontSelector.addFont(FontFactory.getFont("HeiseiMin-W3", "UniJIS-UCS2-H", true, titleFontSize, Font.BOLD, new GrayColor(0.3f)));
                    }
                    else if(defaultLanguage.equals("kor"))
                    {
                        fontSelector.addFont(FontFactory.getFont("HYGoThic-Medium", "UniKS-UCS2-H", true, titleFontSize, Font.BOLD, new GrayColor(0.3f)));
                    }
                    else if(defaultLanguage.equals("rus"))
                    {
                        fontSelector.addFont(FontFactory.getFont(russianFont, "Identity-H", false, titleFontSize, Font.BOLD, new GrayColor(0.3f)));
                    }
                    Paragraph title = new Paragraph(fontSelector.process(documentModel.getName()));

                    title.setAlignment(Element.ALIGN_CENTER);
                    document.add(title);
                }


                // The footer is drawn by a separate PdfCreator built with the watermark text,
                // whose onEndPage runs as each page ends.
                if (!settings.isPremiumUser() && !settings.isRegisteredUser()) {
                    pdfwriter.setPageEvent(new PdfCreator(context.getResources().getString(R.string.PDF_Watermark)));
                }

                Image image;

                for (int i = 0; i < pages.size(); i++) {


                    if (includeTitles) {
                        FontSelector fontSelector2 = new FontSelector();
                        fontSelector2.addFont(FontFactory.getFont("Times", headingFontSize, Font.UNDERLINE, new GrayColor(0.3f)));

                        //Setting the special font for the default language
                        if(defaultLanguage.equals("jpn"))
                        {
                            fontSelector2.addFont(FontFactory.getFont("HeiseiMin-W3", "UniJIS-UCS2-H", true, headingFontSize, Font.UNDERLINE, new GrayColor(0.3f)));
                        }
                        else if(defaultLanguage.equals("kor"))
                        {
                            fontSelector2.addFont(FontFactory.getFont("HYGoThic-Medium", "UniKS-UCS2-H", true, headingFontSize, Font.UNDERLINE, new GrayColor(0.3f)));
                        }
                        else if(defaultLanguage.equals("rus"))
                        {
                            fontSelector2.addFont(FontFactory.getFont(russianFont, "Identity-H", false, headingFontSize, Font.UNDERLINE, new GrayColor(0.3f)));
                        }
                        Paragraph heading = new Paragraph(fontSelector2.process(pages.get(i).getTitle()));

                        heading.setAlignment(Element.ALIGN_LEFT);
                        document.add(heading);
                        Log.d(logTag, "Page title added for page  : " + i);

                    }

                    String filePath = pages.get(i).getImagePath();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // Pages with no image path, or whose path contains .pdf, take the else branch,
                    // which adds only the note.
                    if (!TextUtils.isEmpty(filePath) && !filePath.contains(".pdf")) {
                        // These reserves, in points, are taken from the page size before scaling.
                        // Example on A4 (595×842) with titles and 30-point margins, first page:
                        // height reserve 60+60 = 120 and width reserve 60. A 1000×2000 portrait
                        // image then scales by 722/2000 to 361×722, and the width check 361 ≤ 535
                        // passes.
                        int scaledHeight = 0;
                        int scaledWidth = 0;
                        float titleOffset = 0f;

                        titleOffset = 25;

                        if(i == 0 )
                            titleOffset = 60f;

                        if(includeTitles)
                        {
                            scaledHeight = (int) (scaledHeight + titleOffset);
                        }
                        if(includeMargin)
                        {
                            scaledWidth = scaledWidth + (2*margin);
                            scaledHeight = scaledHeight + (2*margin);

                        }

                        // A free user without margins reserves the 30-point footer band as well.
                        if(!settings.isPremiumUser() && !settings.isRegisteredUser() && !includeMargin )
                                scaledHeight = scaledHeight + footerMargin;

                        // read height and width of image

                        Bitmap bitmap = null;
                        bitmap = BitmapFactory.decodeFile(filePath);
                        if (bitmap == null)
                            throw new IOException("Page image not readable: " + filePath);
                        float bitmapWidth = bitmap.getWidth();
                        float bitmapHeight = bitmap.getHeight();
                        // Re-encodes the page as JPEG at the user's PDF quality, so a quality
                        // change affects every image; recycle frees the bitmap's pixels once the
                        // bytes are in the stream.
                        bitmap.compress(Bitmap.CompressFormat.JPEG,settings.getPdfQuality(),stream);
                        bitmap.recycle();

                        image = Image.getInstance(stream.toByteArray());
                        // scaleToFit is replaced right after by scalePercent. The branch below
                        // scales by the longer side first, then shrinks further if the other side
                        // would overflow its remaining space.
                        image.scaleToFit(pageSize.getWidth(), pageSize.getHeight());
                        image.setAlignment(Element.ALIGN_CENTER);

                        if (image.getWidth() >= image.getHeight()) {
                            float percent = (pageSize.getWidth() - scaledWidth) / image.getWidth();
                            if ((image.getHeight() * percent) > (pageSize.getHeight() - scaledHeight)) {
                                percent = (pageSize.getHeight() - scaledHeight) / image.getHeight();
                            }

                            image.scalePercent(percent * 100);
                        } else {
                            float percent = (pageSize.getHeight() - scaledHeight) / image.getHeight();
                            if ((image.getWidth() * percent) > (pageSize.getWidth() - scaledWidth)) {
                                percent = (pageSize.getWidth() - scaledWidth) / image.getWidth();
                            }

                            image.scalePercent(percent * 100);
                        }

                        //Annotations


                        if (showAnnotations) {


                            PdfAnnotation annotation;

                            // Each stored annotation becomes a text icon placed from its
                            // bitmap-pixel coordinates. The writer attaches it to the page
                            // currently being built.
                            List<TextAnnotation> textAnnotationsForPage = TextAnnotation.listForPage(pages.get(i).getId(), context);

                            for (int j = 0; j < textAnnotationsForPage.size(); j++) {
                                // Without titles, these values make the title terms in
                                // createAnnotation cancel: 0 + 13 − 13 = 0.
                                if (!includeTitles) {
                                    titleFontSize = 0f;
                                    headingFontSize = 13;
                                }
                                // Uses the scaled size before document.add places the image, and
                                // takes the image to be centred horizontally.
                                annotation = createAnnotation((int) image.getScaledWidth(), (int) image.getScaledHeight(), textAnnotationsForPage.get(j).getText(), textAnnotationsForPage.get(j).getX(), textAnnotationsForPage.get(j).getY(), bitmapWidth, bitmapHeight, pdfwriter);
                                Log.d(logTag, "Annoationation should be added");
                                pdfwriter.addAnnotation(annotation);
                            }
                        }



                        document.add(image);

                        // After an image, the note is added only when notes are enabled in the
                        // export options.
                        if (showNotes && pages.get(i).getNote() != null && !pages.get(i).getNote().equals("")) {
                            FontSelector fontSelector3 = new FontSelector();
                            fontSelector3.addFont(FontFactory.getFont("Times", noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                            //Setting the special font for the default language
                            if(defaultLanguage.equals("jpn"))
                            {
                                fontSelector3.addFont(FontFactory.getFont("HeiseiMin-W3", "UniJIS-UCS2-H", true, noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                            }
                            else if(defaultLanguage.equals("kor"))
                            {
                                fontSelector3.addFont(FontFactory.getFont("HYGoThic-Medium", "UniKS-UCS2-H", true, noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                            }
                            else if(defaultLanguage.equals("rus"))
                            {
                                fontSelector3.addFont(FontFactory.getFont(russianFont, "Identity-H", false, noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                            }
                            Paragraph p = new Paragraph(fontSelector3.process(pages.get(i).getNote()));
                            p.setAlignment(Element.ALIGN_LEFT);

                            document.add(p);



                        }
                    } else {
                        // Pages without an image add their note after a blank line whether or not
                        // notes are enabled.
                        FontSelector fontSelector3 = new FontSelector();
                        fontSelector3.addFont(FontFactory.getFont("Times", noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                        //Setting the special font for the default language
                        if(defaultLanguage.equals("jpn"))
                        {
                            fontSelector3.addFont(FontFactory.getFont("HeiseiMin-W3", "UniJIS-UCS2-H", true, noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                        }
                        else if(defaultLanguage.equals("kor"))
                        {
                            fontSelector3.addFont(FontFactory.getFont("HYGoThic-Medium", "UniKS-UCS2-H", true, noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                        }
                        else if(defaultLanguage.equals("rus"))
                        {
                            fontSelector3.addFont(FontFactory.getFont(russianFont, "Identity-H", false, noteFontSize, Font.NORMAL, new GrayColor(0.3f)));
                        }
                        if (pages.get(i).getNote() != null && !pages.get(i).getNote().equals("")) {
                            Paragraph p = new Paragraph(fontSelector3.process(pages.get(i).getNote()));
                            p.setAlignment(Element.ALIGN_LEFT);
                            document.add(Chunk.NEWLINE);
                            document.add(p);
                        }

                    }

                    // A new page is started between pages but not after the last one, so the PDF
                    // does not end on a blank page.
                    if (i + 1 != pages.size()) {
                        document.newPage();
                    }
                    // From the second page on, createAnnotation no longer counts the document
                    // title's height.
                    titleFontSize = 0f;
                    Log.d(logTag, "End of page ############################");
                }
            }
            created =  true;

            if(openFile)
            {
                openFile(context,destPath);
            }

        } catch (DocumentException de) {
            Log.e("PDFCreator", "DocumentException:" + de);
        } catch (IOException ioe) {
            Log.e("PDFCreator", "ioException:" + ioe);
        } finally {
            // document.close throws ExceptionConverter when nothing was added; it is logged here
            // and not rethrown.
            try {
                if (document.isOpen())
                    document.close();
            }
            catch (ExceptionConverter e) {
                Log.e("PDFCreator", "Document has no pages:" + e);
            }
            // A PDF cut short by an error is removed, so that a later export does not reuse it
            // as current.
            if (!created && this.outputPath != null)
                new File(this.outputPath).delete();
        }

        return created;
    }

    /**
     * Centres the 400-point footer between the margins, 10 points below the bottom margin line.
     * Example on A4 with 30-point margins: (565 − 30 − 400) / 2 = 67.5, plus the 30-point left
     * margin gives x 97.5, and y is 30 − 10 = 20.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        PdfContentByte cb = writer.getDirectContent();
        float halfWidth = (document.right() - document.left()- 400) / 2;
        footerTable.writeSelectedRows(0, -1, halfWidth + document.leftMargin(), document.bottom() - 10, cb);
    }

    /**
     * Maps a point given in bitmap pixels onto the page. x is scaled by
     * imageWidthScaled/bitmapWidth and shifted by the left gap of the centred image. y is scaled
     * the same way, pushed down by topOffSet, then flipped because PDF y grows upward. The icon is
     * a 20-point square around the point.
     */
    private PdfAnnotation createAnnotation(int imageWidthScaled, int imageHeightScaled, String annotationText, float x, float y, float bitmapWidth, float bitmapHeight, PdfWriter writer) {

        int pageCenter = imageWidthScaled/2;
        float leftOffSet = pageSize.getWidth()/2 - pageCenter;

        // Example with titles on the first page and margin 30: 22 + 18 − 13 + 30 = 57, plus 27/2
        // gives 70.5. Later pages have titleFontSize 0: 5 + 30 + 2.5 = 37.5. With titles off the
        // offset is just the margin.
        float topOffSet = titleFontSize + headingFontSize - 13.0f + margin;
        topOffSet = topOffSet + ((titleFontSize + headingFontSize - 13.0f)/2) ;

        // Example: A4 width 595, image drawn 361 wide from a 1000-pixel bitmap, x = 500.
        // pageCenter is 180, leftOffSet is 297.5 − 180 = 117.5, and xPosition is 117.5 + 180.5 =
        // 298.
        float xPosition = leftOffSet + imageWidthScaled*x/bitmapWidth;
        float yPosition = imageHeightScaled*y/bitmapHeight + topOffSet;
        yPosition = pageSize.getHeight() - yPosition;

        return PdfAnnotation.createText(writer,
                new Rectangle(xPosition - annotationIconSize, yPosition + annotationIconSize,
                        xPosition + annotationIconSize, yPosition - annotationIconSize), annotationTitle, annotationText, false, "Comment");
    }

    /**
     * Maps the stored name to an iText size by exact, case-sensitive match. Unknown names fall
     * back to A4, and a null name throws NullPointerException.
     */
    private Rectangle getPageSize(String size) {

        Rectangle pageSizeRectangle = PageSize.A4;

        Log.d(logTag, "PageSize from Prefernce is "+size);

        if (size.equals("A3"))
            pageSizeRectangle = PageSize.A3;
        else if (size.equals("A4"))
            pageSizeRectangle = PageSize.A4;
        else if (size.equals("A5"))
            pageSizeRectangle = PageSize.A5;
        else if (size.equals("B4"))
            pageSizeRectangle = PageSize.B4;
        else if (size.equals("B5"))
            pageSizeRectangle = PageSize.B5;
        else if (size.equals("Tabloid"))
            pageSizeRectangle = PageSize.TABLOID;
        else if (size.equals("Letter"))
            pageSizeRectangle = PageSize.LETTER;
        else if (size.equals("POSTCARD"))
            pageSizeRectangle = PageSize.POSTCARD;
        else if (size.equals("Legal"))
            pageSizeRectangle = PageSize.LEGAL;
        else if (size.equals("American FoolScap"))
            pageSizeRectangle = PageSize.FLSA;
        else if (size.equals("Europe FoolScap"))
            pageSizeRectangle = PageSize.FLSE;


        return pageSizeRectangle;
    }





    /**
     * Copies an asset once to the same relative path under the app's files folder and returns that
     * absolute path. If the copy fails, the error is logged and the path is still returned.
     */
    private static String assetFile(Context context, String asset) {
        File file = new File(context.getFilesDir(), asset);
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                InputStream in = context.getAssets().open(asset);
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                Log.e("PDFCreator", "Font not copied:" + e);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Asks another app to view the file, typed by the MIME type of its extension. From Android N a
     * FileProvider content URI is used, since file URIs cannot be shared there; earlier versions
     * use a plain file URI. When no app can handle it, a toast is shown.
     */
    private void openFile(Context context, File file )
    {

        MimeTypeMap map = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String ext = getFileExtension(file.getAbsolutePath());

        // substring(1) drops the leading dot that getFileExtension keeps. A path without a dot
        // yields null there, so this line needs an extension.
        String type = map.getMimeTypeFromExtension(ext.substring(1));

        Uri data = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, "com.galmetor.sds.fileprovider", file);
        } else {
            data = Uri.fromFile(file);
        }

        intent.setDataAndType(data, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try{
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {

            Toast.makeText(context,context.getResources().getString(R.string.NoHandlerForThisFileType) , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the text from the last dot onward, lower-cased, after cutting the path at ? and then
     * the extension at % or /. Example: /x/Report.PDF?v=1 gives .pdf. The result is null when
     * there is no dot.
     */
    private String getFileExtension(String filePath)
    {
        String extension = null;
        if(filePath.indexOf("?") > -1)
            filePath = filePath.substring(0,filePath.indexOf("?"));

        if (filePath.lastIndexOf(".") == -1)
        {
        }
        else
        {

            extension = filePath.substring(filePath.lastIndexOf("."));

            if(extension.indexOf("%") > -1)
                extension = extension.substring(0,extension.indexOf("%"));

            if(extension.indexOf("/") > -1)
                extension = extension.substring(0,extension.indexOf("/"));

            extension = extension.toLowerCase();
        }

        return extension;
    }
}
