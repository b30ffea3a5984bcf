/*
 * Builds a printable invoice PDF for the Android print framework. onLayout creates a
 * PrintedPdfDocument for the chosen media and converts the media size to points. It wraps the
 * issuer text (from default shared preferences) into StaticLayouts kept in pageLayouts, and
 * reports the page count with a file name. onWrite then starts a page for each requested index and
 * calls drawPage, which paints the header, the body for invoice type codes "11.2" or "2.1", a logo
 * and that page's layout. drawPage reads pageLayouts by index, so onLayout must fill it before
 * onWrite draws any page.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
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
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class InvoicePrintAdapter extends PrintDocumentAdapter {

    /**
     * Each onLayout replaces this document; onWrite closes it and sets it to null after writing or
     * on cancellation.
     */
    private PdfDocument pdfDocument;
    /**
     * Page size in points (1/72 inch), set in onLayout and used both for page info and for text
     * wrapping width.
     */
    private int pageHeight;
    private int pageWidth;
    /**
     * Set to pageLayouts.size() after layout, which is 1 or 2 because the issuer text is split at
     * most once.
     */
    private int pageCount = 1;
    /**
     * The print framework may call onLayout many times. This flag stops pageLayouts from being
     * appended again while the print attributes stay the same.
     */
    boolean layoutDone=false;
    Context context;

    /**
     * Drawn with four extra underscores appended, as a horizontal rule under the header and under
     * the body.
     */
    String separatorLine = "______________________________________________________________________________________________";
    /**
     * Printed as it is, one line below the payment method in either body layout.
     */
    String remark="";

    public StoragePrefs storage;

    MydataInvoiceActivity.InvoiceResult invoice;
    /**
     * Stays empty for type codes other than the two handled, so the file name then starts with the
     * invoice number and no title is drawn.
     */
    String documentTitle="";

    /**
     * invoice.invoiceTypeCode must be non-null, since equals is called on it here and in drawPage.
     */
    public InvoicePrintAdapter(Context context, MydataInvoiceActivity.InvoiceResult invoice, String remark){
        this.context = context;
        this.invoice = invoice;
        storage = new StoragePrefs(context);
        this.remark = remark;

        if (invoice.invoiceTypeCode.equals("11.2")) {
            documentTitle = context.getString(R.string.apy);
        }else if (invoice.invoiceTypeCode.equals("2.1")) {
            documentTitle = context.getString(R.string.mydata_timologio);
        }
    }
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {

        if (pdfDocument != null) {
            pdfDocument.close();
        }
        pdfDocument = new PrintedPdfDocument(context, newAttributes);
        // Multiplying before dividing keeps the fraction of an inch. For example, 8268 x 11693 mils
        // gives 595 wide and 841 high.
        pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;

        // Both values fall back to empty strings when the keys have never been saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String eponymiaEkdoti = sharedPreferences.getString("mydata_eponymiaEkdoti", "");
        String doy = sharedPreferences.getString("mydata_doy", "");

        // The text starts with two blank lines, and invoice.series is printed after the VAT label.
        String invoiceData = "\n\n" + eponymiaEkdoti + "\n" + context.getString(R.string.vat) +" "
                +invoice.series + " " + context.getString(R.string.mydata_doy) +" "+ doy;

        // oldAttributes may be null on the first call; layoutDone being false already forces the
        // rebuild then.
        if (!layoutDone || !newAttributes.equals(oldAttributes)) {
            pageLayouts.clear();
            TextPaint pt = new TextPaint();
            pt.setTextSize(12);
            // The 105 pt taken off the width leaves room for the 54 pt left offset used when
            // drawing. At 595 wide, the text wraps at 490.
            StaticLayout text = new StaticLayout(invoiceData, pt, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            // Height available for the issuer text is pageHeight minus 100; at 841 high that is
            // 741.
            int topMargin = 100;

            // When the text is taller, getLineForVertical finds the line at that height and
            // getLineStart gives its first character. Text before that offset becomes page one,
            // and the remainder becomes a second layout.
            if (pageHeight - topMargin < text.getHeight()) {
                int splitAt = text.getLineStart(text.getLineForVertical(pageHeight - topMargin));
                pageLayouts.add(new StaticLayout(invoiceData.substring(0, splitAt), pt, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false));
                text = new StaticLayout(invoiceData.substring(splitAt), pt, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }
            pageLayouts.add(text);
            pageCount = pageLayouts.size();
            layoutDone = true;
        }

        // For example, a title "T", number 5 and mark 123 give "T5_123.pdf".
        String fileName=documentTitle+invoice.aa+"_"+invoice.invoiceMark +".pdf";

        // Cancellation is checked only after the layouts are built, so that work is already done
        // when the cancel is reported.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        if (pageCount > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(
                    fileName)
                    .setContentType(
                            PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(
                            pageCount)
                    .build();
            // Passing true tells the framework the content changed, so it asks for a new write.
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal, final WriteResultCallback callback) {

        // Covers a write with no prior layout or after a previous write cleared the document; such
        // a document has no print attributes attached.
        if (pdfDocument == null) pdfDocument = new PdfDocument();
        for (int i = 0; i < pageCount; i++) {
            if (isPageInRange(pageRanges, i)) {
                // PageInfo uses the zero-based index as its page number; drawPage adds one for the
                // printed number.
                PdfDocument.PageInfo  newPage = new PdfDocument.PageInfo.Builder(pageWidth,pageHeight, i).create();

                PdfDocument.Page page = pdfDocument.startPage(newPage);

                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    // The started page is finished before closing, so the document is not closed
                    // with a page still open.
                    pdfDocument.finishPage(page);
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }
                drawPage(page, i);
                //Finish the page
                pdfDocument.finishPage(page);
            }
        }
        // The document is closed and cleared whether writing succeeds or fails. A later write
        // without a new layout starts a new document.
        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
        // Reports exactly the requested ranges as written.
        callback.onWriteFinished(pageRanges);
    }

    /**
     * Range ends are inclusive; PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE, so it matches
     * every page, while an empty array matches none.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i<pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    /**
     * Filled only by onLayout; drawPage reads one entry per page.
     */
    ArrayList<StaticLayout> pageLayouts = new ArrayList<>();

    private void drawPage(PdfDocument.Page page, int pageNumber) {

        String label = invoice.label;
        String note = invoice.note;

        ArrayList<String> paymentTypesArr = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.mydata_payment_types)));

        //Translate payment type from numeric to relative string
        String paymentType="";
        // A numeric code selects that entry, for example "2" gives the third. A non-numeric or
        // out-of-range code falls through to the raw code string.
        try {
            paymentType = paymentTypesArr.get(Integer.parseInt(invoice.paymentType));
        }catch (Exception e){
            paymentType=invoice.paymentType;
        }

        pageNumber++; // make sure page numbers start at 1

        Canvas canvas = page.getCanvas();
        // Density 100 is what densityMultiplier is later derived from: 100 / 160 = 0.625.
        canvas.setDensity(100);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);
        // Prints the page as "1/2" at 70 points from the right edge, near the top.
        canvas.drawText(pageNumber+"/"+pageCount, pageWidth-70, 30, paint);

        DateFormatter dateFormatter = new DateFormatter();
        paint.setTextSize(14);
        canvas.drawText(documentTitle, 164, 225, paint);
        paint.setTextSize(10);
        // Header line combining the invoice number, the slash-formatted date, the mark and a fixed
        // notice, at size 10.
        canvas.drawText(context.getString(R.string.aa)+" "+invoice.aa +"   |  " + context.getString(R.string.date) +" "+dateFormatter.formatSlashDate(invoice.invoiceDate)+"   |  MAPK: "+invoice.invoiceMark +"   |  Χωρίς ΦΠΑ (αρ.22 κώδικα ΦΠΑ)",54, 250, paint);
        paint.setTextSize(getBodyTextSize());
        canvas.drawText(separatorLine+"____", 54, 255, paint);

        // The rows step down by 15 or 16 points; the cancelled notice appears only for cancelled
        // invoices.
        if (invoice.invoiceTypeCode.equals("11.2")){
            canvas.drawText(context.getString(R.string.mydata_client_name) +" " + label, 54, 272, paint);
            canvas.drawText(context.getString(R.string.mydata_client_address) +" " + note, 54, 287, paint);
            canvas.drawText(context.getString(R.string.mydata_hint_invoice_payment) +" " + invoice.amount +"€", 54, 302, paint);
            canvas.drawText(context.getString(R.string.payment_method)+": "+paymentType,54, 317, paint);
            canvas.drawText(remark, 54, 333, paint);
            canvas.drawText(separatorLine+"____", 54, 344, paint);
            if(invoice.isCancelled) {
                canvas.drawText(context.getString(R.string.mydata_cancelled), 54, 356, paint);
            }
        }

        if (invoice.invoiceTypeCode.equals("2.1")){
            // This body prints cancelledByMark after the series label, then branch, VAT number,
            // street, city and postal code.
            canvas.drawText(context.getString(R.string.mydata_hint_invoice_serie) + ": " +invoice.cancelledByMark +"  |   " + context.getString(R.string.mydata_branch) + ": " +invoice.branch, 54, 272, paint);
            canvas.drawText("ΑΦΜ αντισυμβαλλόμενου: "+invoice.vatNumber, 54, 287, paint);
            canvas.drawText(context.getString(R.string.mydata_client_address) +" "+invoice.street +" "+invoice.number, 54, 302, paint);
            canvas.drawText(context.getString(R.string.city) +" "+invoice.city +"  TK: "+invoice.postalCode, 54, 317, paint);
            canvas.drawText(context.getString(R.string.mydata_hint_invoice_payment) +" " + invoice.amount +"€", 54, 333, paint);
            canvas.drawText(context.getString(R.string.payment_method)+": "+paymentType,54, 349, paint);
            canvas.drawText(remark, 54, 365, paint);
            canvas.drawText(separatorLine+"____", 54, 370, paint);
            if(invoice.isCancelled) {
                canvas.drawText(context.getString(R.string.mydata_cancelled), 54, 384, paint);
            }
        }

        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        // inScaled false keeps the decoded pixel size independent of the resource density, so the
        // scaling below is the only resize.
        myOptions.inScaled = false;
        myOptions.inDither = false;
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap;

        //define default icon
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.empty_clinic_logo,
                myOptions);

        double densityMultiplier = (double) canvas.getDensity() /160;

        // Falls back to 1 so the inverse below never divides by zero.
        if(densityMultiplier == 0) {
            Toast.makeText(context, "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
            densityMultiplier = 1;
        }

        // mkdirs creates the logo folder when absent. The first entry of listFiles is used, and a
        // file that fails to decode leaves the default icon.
        File imageDirectory = new File(storage.getStorageLocation()+"/photos/logo");
        imageDirectory.mkdirs();
        File[] logos = imageDirectory.listFiles();

        if (logos != null && logos.length>0) {
            File logo = logos[0].getAbsoluteFile();

            try {
                Bitmap logoBitmap = BitmapFactory.decodeFile(logo.getAbsolutePath(), myOptions);
                if (logoBitmap != null) {
                    bitmap = logoBitmap;
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // Width that keeps the aspect ratio at a height of 68; a 200×100 logo gives 136.
        int newWidth = (68*bitmap.getWidth())/(bitmap.getHeight());

        double inverseDensity = 1.0 / densityMultiplier;
        // With multiplier 0.625 the inverse is 1.6, so 136×68 becomes 217×108.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (newWidth*inverseDensity), (int) (inverseDensity*68), true);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(resizedBitmap, 54, 25, paint);
        // pageNumber is already 1-based here: page 1 draws its text at 70, later pages at 95.
        int y = pageNumber != 1 ? 95 : 70;

        // Converts back to the zero-based index used by onLayout.
        StaticLayout text = pageLayouts.get(pageNumber - 1);

        // Save, translate and restore let the layout draw at its origin while leaving later
        // drawing on this canvas unshifted.
        canvas.save();

        canvas.translate(54, y);

        text.draw(canvas);

        canvas.restore();

        page.getInfo();
    }

    /**
     * Converts the myFontSize dimension from pixels back to dp and reduces sizes above 13 by 4; 32
     * px at density 2 gives 16, then 12.
     */
    private float getBodyTextSize(){
        final float scale = context.getResources().getDisplayMetrics().density;
        final float savedTextSize = context.getResources().getDimensionPixelSize(R.dimen.myFontSize);
        float dpSize = savedTextSize/scale;
        if (dpSize>13){
            dpSize= dpSize-4;
        }
        return dpSize;
    }

}
