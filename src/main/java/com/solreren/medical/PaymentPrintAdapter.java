package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Renders a plain-text document (clinic header plus notes) as a PDF for the Android print
 * framework. It can also save a timestamped copy under the storage location and offer it through a
 * send intent.
 */
public class PaymentPrintAdapter extends PrintDocumentAdapter {
    public StoragePrefs storage;
    String clinicInfo, notes;
    boolean layoutDone = false;
    public PdfDocument printedDocument;
    Context context;
    private int pageHeight;
    private int pageWidth;

    /**
     * Set from the number of body layouts in onLayout. drawPage shows it as the total, as in
     * "2/3".
     */
    private int pageCount = 1;
    boolean saveCopy;
    ArrayList<StaticLayout> layouts = new ArrayList<StaticLayout>();

    String headerText = "";
    String email="";
    String separator = "______________________________________________________________________________________________";

    public PaymentPrintAdapter(Context c, String notes, String clinicInfo, boolean saveCopy){
        context = c;
        this.saveCopy = saveCopy;
        this.clinicInfo = clinicInfo;
        this.notes = notes;
        storage = new StoragePrefs(c);
    }
    /**
     * p arrives as the zero-based page index used by onWrite. It is made one-based for the page
     * label and for indexing layouts.
     */
    private void drawPage(PdfDocument.Page page, int p){
        Canvas canvas = page.getCanvas();
        Paint paint;
        canvas.setDensity(100);
        p +=1;

        // units are in points (1/72 of an inch)
        // draw text to the file
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);
// page number ----------------------------------------------------------------------
        canvas.drawText( Integer.toString(p)+"/"+Integer.toString(pageCount), this.pageWidth-70, 30, paint);

// Text info ---------------------------------------------------------------------------------
        canvas.drawText(context.getString(R.string.plan_tab), 54, 30, paint);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.cusp_add_clinic_logo, options);
        Bitmap bmp;

        int new_width=0, new_height=0;
        // With the canvas density forced to 100 and the default density of 160, factor is 0.625.
        double factor = (double)(canvas.getDensity())/(double)(DisplayMetrics.DENSITY_DEFAULT);

        // Uses the first file found in photos/logo as the clinic logo. An empty folder, an
        // unreadable file or a decoding exception falls back to the bundled logo.
        File dir = new File(storage.getStorageLocation() + "/photos/logo");
        dir.mkdirs();
        File[] files = dir.listFiles();
        int nb = files == null ? 0 : files.length;
        if(nb >0) {
            File file = files[0];
            File fileLogo = file.getAbsoluteFile();
            try {
                bmp = BitmapFactory.decodeFile(fileLogo.getAbsolutePath(), options);
                if (bmp == null) {
                    bmp = image;
                }
            } catch (Exception ex) {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                bmp = image;
            }
        } else bmp = image;

        // Logo height is fixed at 68 and the width keeps the aspect ratio. A 200x100 image gives w
        // = 136.
        int h = 68;
        int w = h * bmp.getWidth() / bmp.getHeight();

        // Dividing by factor compensates for the canvas density. With factor 0.625, 136x68 becomes
        // 217x108.
        new_width = (int)(w * 1/factor);
        new_height = (int)(h * 1/factor);
        bmp = Bitmap.createScaledBitmap(bmp, new_width, new_height, true);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawBitmap(bmp, 54, 37, paint);

// Second : body layout
        int topMargin = 70;
        // Pages after the first start the body lower.
        if(p!=1)topMargin = 95;

        int leftMargin = 54;
        // get a pointer to draw the body layout
        StaticLayout content = layouts.get(p - 1);
        // Draw the Layout on to a page
        canvas.save();
        canvas.translate(leftMargin, topMargin);// position of the text
        content.draw(canvas);
        canvas.restore();

        page.getInfo();
    }
    /**
     * Converts the font dimension from pixels back to density-independent units. Sizes above 13
     * are reduced by 4, so 16 becomes 12.
     */
    private float getFontSize(){
        float fontSize = 0;
        final float scale = context.getResources().getDisplayMetrics().density;
        fontSize = context.getResources().getDimensionPixelSize(R.dimen.myFontSize);
        fontSize = fontSize/scale;
        if(fontSize>13) fontSize = fontSize-4;
        return fontSize;
    }

    /**
     * Both range ends are inclusive and compared against the zero-based page index.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd())){
                return true;
            }}
        return false;
    }
    /**
     * A null or empty clinic text is replaced by the placeholder string. The header is a leading
     * newline, the clinic text, a blank line, then the separator line.
     */
    public String buildHeader(){
        String clinic = clinicInfo;
        if(clinic==null||clinic.equals("")) clinic = context.getResources().getString(R.string.empty_dental_clinic_info);
        headerText="\n"+clinic;

        headerText+="\n"+"\n";

// Separator between clinic info and notes ---------------------------------------------
        headerText +=separator+"\n";
        return headerText;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        // Create a new PdfDocument with the requested page attributes
        if (printedDocument != null) printedDocument.close();
        printedDocument = new PrintedPdfDocument(context, newAttributes);

        // Height in points
        pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;

        // Width in points
        pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;

        // Layouts are built on the first call and rebuilt whenever the print attributes change,
        // such as after a paper change.
        if (!newAttributes.equals(oldAttributes)) {
            layouts.clear();
            layoutDone = false;
        }
        if(!layoutDone){
            TextPaint paint = new TextPaint();
            paint.setTextSize(getFontSize());
            String headerText =buildHeader();

            String input = headerText+notes;
// try to put everything in one view
            StaticLayout tempPage =
                    new StaticLayout(input, paint,
                            pageWidth-105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // About 100 points are kept for the page number, logo and top margin. A body taller
            // than the rest is split across more than one layout.
            if((pageHeight-100) < tempPage.getHeight()) {
// Split into several views  -----------------------------------------------------------------
// first page : header ---------------------------------------------------------------------

                StaticLayout tempPage2 =
                        new StaticLayout(
                                headerText, paint,pageWidth-105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                layouts.add(tempPage2);

                tempPage =
                        new StaticLayout(notes, paint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // Notes taller than a page continue on the next pages, split before the first line
                // that does not fit. Each page takes at least one line, so the split always ends.
                input = notes;
                while ((pageHeight-100) < tempPage.getHeight() && tempPage.getLineCount() > 1) {
                    int splitAt = tempPage.getLineStart(Math.max(1, tempPage.getLineForVertical(pageHeight - 100)));
                    layouts.add(new StaticLayout(input.substring(0, splitAt), paint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false));
                    input = input.substring(splitAt);
                    tempPage = new StaticLayout(input, paint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                }
            }
            layouts.add(tempPage);
            // pageCount always equals the number of layouts, so drawPage's layouts.get(p - 1)
            // stays in range.
            pageCount = layouts.size();
            layoutDone = true;
        }

        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
            return;
        }

        // Compute the expected number of printed pages
        int pages = pageCount;

        if (pages > 0) {
            String fileName = "payment_.pdf";

            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder(fileName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages)
                    .build();

            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);
        } else {
            // Otherwise report an error to the print framework
            callback.onLayoutFailed("Page count is zero.");
        }
    }
    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {


        if (printedDocument == null) printedDocument = new PdfDocument();
        // Iterate over each page of the document,
        // check if it's in the output range.
        for (int i = 0; i < pageCount; i++) {
            // Check to see if this page is in the output range.
            if (isPageInRange(pageRanges, i)) {

                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(
                        pageWidth, this.pageHeight, i).create();
                // Start page in document
                PdfDocument.Page page =
                        printedDocument.startPage(newPage);

                // Respond to cancellation request
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    // The started page is finished before close, as PdfDocument requires.
                    printedDocument.finishPage(page);
                    printedDocument.close();
                    printedDocument = null;
                    return;
                }

                // Draw page content for printing
                drawPage(page, i);
                // Rendering is complete, so page can be finalized.
                printedDocument.finishPage(page);
            }
        }

        // Write PDF document to file
        try {
            // The print destination is written first. A failure while saving or sharing the copy
            // still reports the whole write as failed.
            printedDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            if(saveCopy){
                File path = new File(storage.getStorageLocation() + "/pdf");
                path.mkdirs();
                // Create a new file name
                String timeStamp;
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Calendar calendar = Calendar.getInstance();
                timeStamp = dateFormat.format(calendar.getTime());
                File file = new File(path, context.getString(R.string.payment) +"_"+timeStamp+".pdf");
                file.createNewFile();
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    printedDocument.writeTo(outputStream);
                } finally {
                    outputStream.close();
                }

// Share the saved copy
                File sharedFileObj = file;
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, "com.solreren.medical.provider", file);
                }
                else uri = Uri.fromFile(sharedFileObj);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setDataAndType(uri, "application/pdf");
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email});
                share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.payment));
                context.startActivity(share);
            }

        } catch (Exception e) {
            // Failed to write
            callback.onWriteFailed(e.toString());

            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            return;
        } finally {
            // This runs on success, failure and cancellation of the write. The document is always
            // released here, and the next onLayout or onWrite creates a new one.
            printedDocument.close();
            printedDocument = null;
        }

        // Signal the print framework the document is complete
        callback.onWriteFinished(pageRanges);
    }
}
