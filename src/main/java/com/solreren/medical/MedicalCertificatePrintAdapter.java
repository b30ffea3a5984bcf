/*
 * Renders a one-page medical certificate as a PDF for Android's print framework. The framework
 * calls onLayout first: it opens a PrintedPdfDocument sized to the chosen paper, turns the paper
 * size into points and lays out the whole certificate text once as a StaticLayout. onWrite then
 * starts a single page, has drawPage put the title, the logo and that layout on it, writes the PDF
 * to the destination and closes the document. buildText assembles the text from the constructor's
 * strings and string resources, and getFontSize picks its size.
 */
package com.solreren.medical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints one medical certificate page, laid out as PrescriptionPrintAdapter lays out a
 * prescription: title and logo, the clinic's infoprint header, then the certificate and a
 * signature line.
 */
public class MedicalCertificatePrintAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final String patient, diagnosis, daysOff, info, date, infoprint;
    /**
     * Made in onLayout and closed and cleared by each onWrite, so every layout or write pass
     * starts from a fresh document.
     */
    private PdfDocument pdfDocument;
    /**
     * Page size in PostScript points (1/72 inch), set by onLayout and reused by onWrite for the
     * page it starts.
     */
    private int pageWidth, pageHeight;
    /**
     * The certificate text wrapped to the page width; built in onLayout and drawn by drawPage.
     */
    private StaticLayout textLayout;
    /**
     * Underscore rule printed under the date and again as the signature line.
     */
    private final String divider = "______________________________________________________________________________________________";

    /**
     * infoprint and info may be null or empty; buildText then uses the placeholder header or
     * leaves out the extra paragraph.
     */
    public MedicalCertificatePrintAdapter(Context context, String patient, String diagnosis, String daysOff, String info, String date, String infoprint) {
        this.context = context;
        this.patient = patient;
        this.diagnosis = diagnosis;
        this.daysOff = daysOff;
        this.info = info;
        this.date = date;
        this.infoprint = infoprint;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A new layout pass replaces any document left by an earlier one and closes that one
        // first.
        if (pdfDocument != null) pdfDocument.close();
        pdfDocument = new PrintedPdfDocument(context, newAttributes);
        // Mils are thousandths of an inch, so mils*72/1000 gives points: 11000 mils (11 in) gives
        // 792, and 8500 mils gives 612.
        pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
        // Cancellation is only checked here, before the text is laid out.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(getFontSize());
        // The width is the page width less 105 points, which is the 54-point left offset drawPage
        // translates by plus a 51-point right margin; multiplier 1 and extra 0 keep normal line
        // spacing.
        textLayout = new StaticLayout(buildText(), textPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // The suggested file name joins the certificate title and the date; the count stays at 1
        // because drawPage puts all the text on one page.
        PrintDocumentInfo documentInfo = new PrintDocumentInfo
                .Builder(context.getString(R.string.medical_certificate_title) + "_" + date + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1).build();
        // true reports changed content, so the framework asks for a new write after every layout.
        callback.onLayoutFinished(documentInfo, true);
    }

    /**
     * The clinic header (or the placeholder when the clinic info is empty), the date and patient,
     * then the certificate text and the signature line.
     */
    String buildText() {
        String header = infoprint;
        // A null header and an empty one both fall back to the placeholder resource.
        if (header == null || header.equals("")) {
            header = context.getString(R.string.empty_dental_clinic_info);
        }
        // Four copies of this spacer push both the signature label and its rule to the right.
        String space = context.getString(R.string.signature_left_space);
        // certificate_text is a format string that takes the patient and the date as its two
        // arguments.
        String text = "\n" + header + "\n\n" + date + "\n" + divider + "\n\n"
                + context.getString(R.string.medical_certificate_title).toUpperCase() + "\n\n"
                + context.getString(R.string.certificate_text, patient, date) + "\n\n"
                + context.getString(R.string.certificate_diagnosis) + " " + diagnosis + "\n"
                + context.getString(R.string.certificate_days_off) + " " + daysOff + "\n";
        // The extra paragraph is added only when info has text, so no blank block appears
        // otherwise.
        if (info != null && !info.equals("")) {
            text += "\n" + info + "\n";
        }
        text += "\n\n" + space + space + space + space + context.getString(R.string.signature)
                + "\n\n\n\n" + space + space + space + space + divider;
        return text;
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Covers a write that follows an earlier write, which closed and cleared the document; the
        // page keeps the size from the last layout.
        if (pdfDocument == null) pdfDocument = new PdfDocument();
        // The requested page ranges are not consulted: only page 0 is started, at the laid-out
        // size.
        PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 0).create());
        // A started page has to be finished before the document is closed, even on cancel.
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            pdfDocument.finishPage(page);
            pdfDocument.close();
            pdfDocument = null;
            return;
        }
        drawPage(page.getCanvas());
        pdfDocument.finishPage(page);
        try {
            // Writes the whole PDF to the file descriptor the print framework handed over.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Runs after success and after failure alike, so the next pass never reuses a closed
            // document.
            pdfDocument.close();
            pdfDocument = null;
        }
        // Reports all pages as written, which matches the single page.
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    private void drawPage(Canvas canvas) {
        // The logo scaling below uses this density: 100/160 gives 0.625.
        canvas.setDensity(100);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // An 8-point title at x 54 with its baseline at y 30.
        paint.setTextSize(8);
        canvas.drawText(context.getString(R.string.medical_certificate_title), 54, 30, paint);

        // The first file of the clinic's logo folder, otherwise the bundled logo, 68 points tall.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the bitmap's own pixel size instead of scaling it to the device
        // density.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.cusp_add_clinic_logo, options);
        // listFiles returns null when the folder is missing or cannot be read, hence the null
        // check.
        File[] files = new File(new StoragePrefs(context).getStorageLocation() + "/photos/logo").listFiles();
        if (files != null && files.length > 0) {
            Bitmap stored = BitmapFactory.decodeFile(files[0].getAbsolutePath(), options);
            // A file that fails to decode leaves the bundled logo in place.
            if (stored != null) logo = stored;
        }
        double scaleFactor = (double) canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT;
        // Keeps the logo's aspect ratio at a height of 68; a 300x150 logo gives 68*300/150 = 136.
        int scaledWidth = 68 * logo.getWidth() / logo.getHeight();
        // Dividing by 0.625 gives 136/0.625 = 217 by 68/0.625 = 108 pixels after truncation.
        logo = Bitmap.createScaledBitmap(logo, (int) (scaledWidth / scaleFactor), (int) (68 / scaleFactor), true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(logo, 54, 37, paint);

        canvas.save();
        // The text block starts at x 54, y 70; save and restore undo the shift after drawing.
        canvas.translate(54, 70);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /** The myFontSize dimension in dp, less 4 above 13, as the prescription uses. */
    private float getFontSize() {
        // Pixels divided by density give dp: 18 px at density 1.5 gives 12, which is kept, while
        // 36 px at density 2.0 gives 18, which becomes 14.
        float size = context.getResources().getDimensionPixelSize(R.dimen.myFontSize) / context.getResources().getDisplayMetrics().density;
        return size > 13 ? size - 4 : size;
    }
}
