/*
 * Prints a patient list as PDF pages through the Android print framework. onLayout paginates: it
 * builds StaticLayouts of a header plus one text row per patient, adding rows until the text
 * outgrows the page. It keeps one layout per page in pageLayouts and sets pageCount. onWrite then
 * starts a page for each index in the requested ranges, and drawPage draws the "n/total" label, a
 * title, a logo and that page's stored layout. The dates, phones and notes lists are read at the
 * same indexes as patientNames, so each must be at least as long.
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
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class PatientListPrintAdapter extends PrintDocumentAdapter {
    public StoragePrefs storageHelper;
    Context context;
    ArrayList<String> patientNames;
    ArrayList<String> patientDates;
    ArrayList<String> patientPhones;
    ArrayList<String> patientNotes;
    /**
     * Created in onLayout from the print attributes, and closed and set to null at the end of
     * onWrite or on cancel. onWrite falls back to a bare PdfDocument when it is null.
     */
    private PdfDocument document;
    /**
     * pageHeight and pageWidth are in points (1/72 inch), set in onLayout and used both for
     * pagination and for each PageInfo in onWrite.
     */
    private int pageHeight;
    private int pageWidth;
    private int pageCount = 1;
    /**
     * Pagination runs once per set of print attributes. Later onLayout calls with the same
     * attributes reuse pageLayouts.
     */
    boolean laidOut = false;

    /**
     * Holds one layout per printed page, indexed from 0. drawPage reads entry lPageNum - 1 after
     * shifting the page number to 1-based.
     */
    ArrayList<StaticLayout> pageLayouts = new ArrayList<StaticLayout>();

    @SuppressWarnings("deprecation")
    public PatientListPrintAdapter(Context c, ArrayList<String> names, ArrayList<String> dates, ArrayList<String> phones, ArrayList<String> notes) {
        context = c;
        patientNames = names;
        patientDates = dates;
        patientPhones = phones;
        patientNotes = notes;
        storageHelper = new StoragePrefs(c);

    }

    /**
     * lPageNum arrives 0-based as passed from onWrite and is shifted to 1-based for the "n/total"
     * label and the layout lookup.
     */
    private void drawPage(PdfDocument.Page page, int lPageNum) {
        Canvas canvas = page.getCanvas();
        canvas.setDensity(100);
        // Density 100 gives a multiplier of 100 / 160 = 0.625, which shrinks or enlarges the logo
        // below.
        double densityMultiplier = (double) canvas.getDensity() / 160;
        lPageNum = lPageNum + 1;

        Paint paint = new Paint();
        StaticLayout sl = null;

        final String currentDateTime = context.getString(R.string.title_activity_patients);

        // draw page count
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);
        String pageNumber = lPageNum + "/" + pageCount;
        canvas.drawText(pageNumber, pageWidth - 70, 30, paint);
        canvas.drawText(currentDateTime, 54, 30, paint);

        // prepare logo
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (densityMultiplier == 0.0) {
            Toast.makeText(context, "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
            densityMultiplier = 1.0;
        }
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.cusp_add_clinic_logo, options);
        String filePath = storageHelper.getStorageLocation() + "/photos/logo";
        File dir = new File(filePath);
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            File file = files[0];
            file = file.getAbsoluteFile();

            try {
                Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (temp != null) {
                    bmp = temp;
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // scale logo
        int logoHeightPixels = 68;
        // Worked example: a 300 x 150 logo gets width 300 * 68 / 150 = 136. Dividing by 0.625
        // gives 217 x 108, and the logo is drawn at (54, 37).
        int logoWidthPixels = bmp.getWidth() * logoHeightPixels / bmp.getHeight();
        logoWidthPixels = (int) ((logoWidthPixels * 1.0) / densityMultiplier);
        logoHeightPixels = (int) ((logoHeightPixels * 1.0) / densityMultiplier);
        bmp = Bitmap.createScaledBitmap(bmp, logoWidthPixels, logoHeightPixels, true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(
                bmp,
                54,
                37,
                paint);

        int y;
        // The body starts at y 70 on the first page and at y 95 on later pages. Only the first
        // page's text begins with the header's two blank lines.
        if (lPageNum == 1) {
            y = 70;
        } else {
            y = 95;
        }

        sl = pageLayouts.get(lPageNum - 1);
        // save, translate and restore keep the shift to (54, y) local to the layout draw, so the
        // page canvas ends untranslated.
        canvas.save();

        canvas.translate(54, y);
        sl.draw(canvas);
        canvas.restore();

        page.getInfo();
    }

    /**
     * PageRange bounds are inclusive at both ends and 0-based, like the page index passed in.
     */
    private boolean isPageInRange(PageRange[] ranges, int page) {
        for (int i = 0; i < ranges.length; i++) {
            if ((page >= ranges[i].getStart()) && (page <= ranges[i].getEnd())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Twelve names give "\n\n12 <records>\n\n": two blank lines, the count line, then two more.
     */
    public String getHeaderText() {
        return "\n" + "\n" + patientNames.size() + " " + context.getString(R.string.records) + "\n" + "\n";
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        if (document != null) {
            document.close();
        }
        document = new PrintedPdfDocument(context, newAttributes);
        // Multiplying before dividing keeps the fraction of an inch. A 8268 x 11693 mil sheet gives
        // 595 x 841.
        pageHeight =
                newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        pageWidth =
                newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
        StaticLayout sl;
        if (!laidOut || !newAttributes.equals(oldAttributes)) {
            pageLayouts.clear();

            // Content
            String prefixText = getHeaderText();
            TextPaint txtPaint = new TextPaint();
            int txtSize = 9;
            txtPaint.setTextSize(txtSize);
            // The text width is pageWidth - 105, matching the 54-point left offset used in
            // drawPage. On a 595-point sheet, lines are 490 points wide.
            sl = new StaticLayout(prefixText, txtPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int start = 0;
            int end = 0;

            // end runs up to patientNames.size(), and each pass lays out prefixText plus rows
            // start..end-1. When that exceeds pageHeight - 100 (741 on an 841-point sheet), the
            // page is saved with rows start..end-2 and start moves to end - 1. end is decremented,
            // so after the loop's increment the overflowing row is laid out again as the first row
            // of the next page. With no patients, a single pass yields one page holding only the
            // header.
            for (end = 0; end <= patientNames.size(); end++) {

                StaticLayout tempSl = new StaticLayout("" + prefixText, txtPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                String rowsText = "";
                for (int u = start; u < end; u++)
                    rowsText += patientNames.get(u) + " " + patientDates.get(u) + " " + patientPhones.get(u) + " " +
                            patientNotes.get(u) + " \n";
                sl = new StaticLayout(prefixText + rowsText, txtPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                if ((pageHeight - 100) < sl.getHeight()) {
                    rowsText = "";
                    for (int u = start; u < end - 1; u++)
                        rowsText += patientNames.get(u) + " " + patientDates.get(u) + " " + patientPhones.get(u) + " " +
                                patientNotes.get(u) + " \n";
                    tempSl = new StaticLayout(prefixText + rowsText, txtPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    pageLayouts.add(tempSl);
                    // Clearing prefixText keeps the "N records" header on the first page only.
                    prefixText = "";
                    sl = new StaticLayout(prefixText, txtPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    start = end - 1;
                    end--;
                }
            }
            // The last, partly filled page is whatever sl holds when the loop ends, so pageCount
            // counts it.
            pageLayouts.add(sl);
            pageCount = pageLayouts.size();
            laidOut = true;
        }

        // Cancellation is checked only after pagination has finished.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        if (pageCount > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder("Folda _Patients_List.pdf")
                    .setContentType(
                            PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();

            // Passing true reports the layout as changed, so the framework asks for the pages to
            // be written again.
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        // A null document means onLayout has not run since the last write closed it. A plain
        // PdfDocument is used then, with the page size left from the last layout.
        if (document == null) {
            document = new PdfDocument();
        }
        // Walks every page index and skips those outside the requested ranges. PageInfo gets the
        // 0-based index as its page number.
        for (int i = 0; i < pageCount; i++) {
            if (isPageInRange(pageRanges, i)) {
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                        pageHeight, i).create();


                PdfDocument.Page page =
                        document.startPage(newPage);
                // The started page is finished before the document is closed and cleared, so the
                // next call starts clean.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    document.finishPage(page);
                    document.close();
                    document = null;
                    return;
                }
                drawPage(page, i);

                document.finishPage(page);
            }
        }
        // The finally block closes and clears the document on both success and failure, so a later
        // onWrite without a new onLayout builds a fresh PdfDocument.
        try {
            document.writeTo(new FileOutputStream(
                    destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally  {
            document.close();
            document = null;
        }

        callback.onWriteFinished(pageRanges);

    }
}
