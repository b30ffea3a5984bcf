/*
 * Renders a summary of practice entries over a date range as a multi-page PDF for the Android
 * print framework. The caller passes totals and parallel per-entry lists. onLayout builds a
 * summary block and one text block per entry, measures them with StaticLayout, and groups whole
 * entries into pages stored in pageLayouts. onWrite then draws each requested page through
 * drawPage, which adds a page counter, a title, a logo and that page's prepared layout. onWrite
 * relies on onLayout having already set pageLayouts, pageCount and the page size, and the print
 * framework calls them in that order.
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
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PracticeBookPrintAdapter extends PrintDocumentAdapter {
/**
 * Page size in PostScript points (1/72 inch), recomputed from the media size on each onLayout.
 * onWrite uses it to size every page, and drawPage uses pageWidth to place the page counter.
 */
private int pageHeight;
private int pageWidth;
/**
 * Recreated on each onLayout, then closed and set to null after each finished or cancelled write.
 */
private PdfDocument pdfDocument;
/**
 * Parallel per-entry lists: entry i is built from dates, times, descriptions, payments and
 * expenses at index i, so each of those must hold at least descriptions.size() items.
 */
ArrayList<String> descriptions,payments,expenses,visitTypes,times,dates;
/**
 * Taken from pageLayouts.size() after each rebuild; drawPage prints it as the total in the page
 * counter.
 */
private int pageCount=1;
/**
 * Currency symbol appended after every formatted amount. onLayout reads it from preferences before
 * any page text is built.
 */
String currency="";
    public StoragePrefs storageHelper;
Context context;
/**
 * Set once the pages are built. Later layout passes with the same print attributes reuse
 * pageLayouts and pageCount instead of rebuilding them.
 */
boolean layoutDone=false;
long startDate,endDate;
/**
 * Totals shown in the summary block; buildSummary formats each one through its toString value.
 */
Double totalPayments=0.0,totalInsurancePayments=0.0,totalExpenses=0.0;
/**
 * One StaticLayout per page, in page order; drawPage draws the entry at index pageNumber-1.
 */
ArrayList<StaticLayout> pageLayouts = new ArrayList<StaticLayout>();
/**
 * Accumulator that buildSummary appends to and returns.
 */
String summaryText="";
DateFormatter dateFormatter=new DateFormatter();

    /**
     * Keeps the given lists themselves and reads them only when onLayout rebuilds pages.
     * StoragePrefs supplies the folder that is searched for a custom logo.
     */
    public PracticeBookPrintAdapter(Context context, long startDate, long endDate, Double totalPayments, Double totalExpenses, Double totalInsurancePayments, ArrayList<String> descriptions, ArrayList<String> payments, ArrayList<String> expenses, ArrayList<String>dates,ArrayList<String> visitTypes,ArrayList<String> times) {
    this.context=context;
    this.descriptions=descriptions;
    this.payments=payments;
    this.expenses=expenses;
    this.totalExpenses=totalExpenses;
    this.dates=dates;
    this.times=times;
    this.visitTypes=visitTypes;
    this.startDate=startDate;
    this.endDate=endDate;
    this.totalPayments=totalPayments;
    this.totalInsurancePayments=totalInsurancePayments;
        storageHelper = new StoragePrefs(context);
}

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A document from an earlier layout pass is closed before a new one is made for the new
        // attributes.
        if (pdfDocument != null) pdfDocument.close();
        pdfDocument = new PrintedPdfDocument(context,newAttributes);
        // Multiplying before dividing keeps the fractional inch, so 8500 mils gives 612.
        pageHeight =
                newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        pageWidth =
                newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // getString throws ClassCastException if the key holds a non-string value. In that
            // case currency keeps its previous value, which is empty on the first pass.
            currency = sharedPref.getString("currency", "$");
        }catch (Exception e){}
        CurrencyFormatter currencyFormatter = new CurrencyFormatter();
        // Pages are rebuilt on the first layout pass and whenever the print attributes change.
        if (!layoutDone || !newAttributes.equals(oldAttributes)) {
            pageLayouts.clear();
            summaryText="";
            // i_start is the index of the first entry on the page being filled; entries i_start to
            // i_end-1 form the candidate page.
            int i_start=0;
            StaticLayout textlayout=null;
            // Create a text layout object
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(getFontSize());
            // Only the first page carries the summary; it is blanked once that page is closed.
            String summaryTextFirstPage=buildSummary();
             // Text wraps at pageWidth-105 points, and drawPage draws it 54 points from the left
             // edge. This initial layout is replaced on the loop's first pass.
             textlayout = new StaticLayout(summaryTextFirstPage, textPaint, pageWidth-105,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            // i_end runs one past the last entry, so the final candidate holds every remaining
            // entry. Example with three entries where two fit per page: i_end 0 to 2 fit, and
            // i_end 3 overflows. Entries 0 and 1 then become page 1, i_start becomes 2, and i_end
            // 3 is tried again with entry 2 alone, which ends up as page 2 after the loop.
            for (int i_end=0; i_end <= descriptions.size(); i_end++) {
                String patientsText="";
                for (int i=i_start; i<i_end; i++){
                    String price = expenses.get(i);
                    String expensesText="";
                    // The expense line appears only when the raw expense string is neither empty
                    // nor exactly "0"; a value such as "0.0" still prints.
                    if(!price.equals("") && !price.equals("0")){
                        expensesText="\n"+context.getString(R.string.expenses)+currencyFormatter.format(expenses.get(i))+currency;}
                    // Each entry is a blank line, then date and time, the description, and the
                    // payment label with its amount and currency.
                    patientsText += "\n\n"+dates.get(i)+" "+ times.get(i)+"\n"+descriptions.get(i)+
                            "\n"+context.getString(R.string.add_progress_dialog_payment)+currencyFormatter.format(payments.get(i))+currency+expensesText;
        }
                textlayout = new StaticLayout(summaryTextFirstPage + patientsText, textPaint, pageWidth-105,
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                if(textlayout!=null){
                    // The text is more than 100 points short of the page height, so the newest
                    // entry (i_end-1) does not fit. The page is rebuilt without it and closed.
                    // An entry alone on a page without the summary stays there even when too tall.
                    if (pageHeight-100 < textlayout.getHeight()
                            && (i_end-1 > i_start || !summaryTextFirstPage.isEmpty())) {
                        // Rebuilds the page text from i_start to i_end-2, leaving out the entry
                        // that caused the overflow.
                        patientsText="";
                        for (int i = i_start; i < i_end-1; i++) {
                            String price = expenses.get(i);
                            String expensesText="";
                            if(!price.equals("") && !price.equals("0")){
                                expensesText="\n"+context.getString(R.string.expenses)+currencyFormatter.format(expenses.get(i))+currency;}
                            patientsText += "\n\n"+dates.get(i)+" "+ times.get(i)+"\n"+descriptions.get(i)+
                                    "\n"+context.getString(R.string.add_progress_dialog_payment)+currencyFormatter.format(payments.get(i))+currency+expensesText;
                        }

                        StaticLayout buffer_layout = new StaticLayout(summaryTextFirstPage + patientsText,
                                textPaint, pageWidth-105, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        // The closed page is stored, and the entry that overflowed becomes the
                        // first entry of the next page.
                        pageLayouts.add(buffer_layout);
                        i_start=i_end-1;
                        // retry the same end index on the next page
                        i_end--;
                        // Blanking the summary keeps it off later pages. The empty layout made
                        // below is only a placeholder until the next pass.
                        summaryTextFirstPage="";
                        textlayout = new StaticLayout(summaryTextFirstPage, textPaint, pageWidth-105,
                                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    }
                }
            }
            // After the loop, textlayout holds the last candidate, entries i_start to the end.
            // This adds a final page even when there are no entries; it then carries only the
            // summary.
            pageLayouts.add(textlayout);
            pageCount = pageLayouts.size();
            layoutDone = true;
        }
        // Cancellation is checked only after pages are built, so a cancelled pass still leaves
        // layoutDone set and the pages ready for reuse.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        if (pageCount > 0) {

                // The file name joins the formatted start and end dates.
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder("Folda_"+dateFormatter.formatDayMonthYear(startDate,false)+"_"+dateFormatter.formatDayMonthYear(endDate,false)+ ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount).build();
                // Passing true reports the content as changed on every pass, including passes that
                // reuse cached pages.
                callback.onLayoutFinished(info, true);

        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Covers a write with no open document. Such a document is not sized from print
        // attributes, but each page gets its size from its PageInfo below.
        if (pdfDocument == null) pdfDocument = new PdfDocument();
        for (int i = 0; i < pageCount; i++) {
            if (isPageInRange(pageRanges, i) ) {
                // PageInfo page numbers are zero-based, matching both the loop index and PageRange
                // values.
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
                PdfDocument.Page page =
                        pdfDocument.startPage(newPage);
                // A cancelled write closes and drops the document. The next onLayout or onWrite
                // creates a new one.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.finishPage(page);
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }
                drawPage(page, i);
                pdfDocument.finishPage(page);
            }
        }
        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // The document is closed after every write attempt, so a later onWrite starts a new
            // one.
            pdfDocument.close();
            pdfDocument = null;
        }
        callback.onWriteFinished(pageRanges);
    }
    /**
     * Ranges are inclusive and zero-based. PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE, so it
     * matches every page.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }
    /**
     * Draws one page: a counter and title at the top, a logo below them, then the page's prepared
     * text layout.
     */
    private void drawPage(PdfDocument.Page page,
                          int pagenumber) {
        Canvas canvas = page.getCanvas();
        canvas.setDensity(100);
        // Converts the zero-based index to the one-based number shown, so index 0 of 3 pages
        // prints "1/3".
        pagenumber++;
        Paint paint=new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);

        String pageNumber= pagenumber + "/" + pageCount;
        String title = context.getString(R.string.practice_book_selected_period);
        canvas.drawText(pageNumber, pageWidth -70, 30, paint);
        canvas.drawText(title, 54, 30, paint);
        Bitmap bitmap=null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // DENSITY_DEFAULT is 160, so a canvas density of 100 gives 0.625. Dividing by this
        // enlarges the logo's pixel size by 1.6.
        double scaleFactor = (double) canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT;
        if(scaleFactor==0)scaleFactor=1;
         // The bundled logo is used unless a custom logo file decodes below.
         bitmap=BitmapFactory.decodeResource(context.getResources(),R.drawable.cusp_add_clinic_logo, options);

        // mkdirs creates the logo folder if it is missing. The first entry from listFiles is used,
        // and listFiles has no guaranteed order, so with several files the choice is not fixed.
        File path = new File(storageHelper.getStorageLocation()+"/photos/logo");
        path.mkdirs();
        File files[] = path.listFiles();
        if(files != null && files.length>0) {
            File image= files[0].getAbsoluteFile();
            String imagePath = image.getAbsolutePath();
            try {
                options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDither = false;
                Bitmap logo = BitmapFactory.decodeFile(imagePath, options);
                if (logo!=null) {
                    bitmap = logo;
                }
            }catch(Exception e){
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Sets the height to 68 with the aspect ratio kept, then divides both sides by
        // scaleFactor. A 200x100 image gives width 68*200/100 = 136; after dividing by 0.625 and
        // truncating, it becomes 217 by 108 pixels.
        int bounds=68;
        int scaledWidth = bounds * bitmap.getWidth() / bitmap.getHeight();
        bitmap  = Bitmap.createScaledBitmap(bitmap, (int) (scaledWidth*(1/scaleFactor)), (int) (bounds*(1/scaleFactor)), true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, 54, 37, paint);
        // Text starts 70 points down on the first page and 95 points down on the others.
        int photoTextY = 70;
        if(pagenumber !=1)photoTextY=95;
        if(pagenumber == 1){
            photoTextY=70;
        }

        //Print Text
        Layout textlayout = pageLayouts.get(pagenumber-1);
        // save and restore limit the translation to this layout's drawing.
        canvas.save();
        canvas.translate(54, photoTextY);
        textlayout.draw(canvas);
        canvas.restore();
        page.getInfo();

    }
    /**
     * Appends to summaryText rather than replacing it, so each call adds another copy. onLayout
     * clears summaryText before each call. A date of 0 leaves that side of the
     * range blank.
     */
    public String buildSummary() {
        CurrencyFormatter currencyFormatter = new CurrencyFormatter();
        String start = "";
        String end = "";
        if(startDate != 0) start = dateFormatter.formatDayMonthYear(startDate,false);
        if(endDate !=0) end = dateFormatter.formatDayMonthYear(endDate,false);
        String info = context.getString(R.string.practice_book_total_payments);
        // The summary block is the date-range line followed by total payments, insurance payments
        // and expenses, each as a label, a formatted amount and the currency.
        info = info + " " + currencyFormatter.format(totalPayments.toString()) + currency + "\n";
        info = info + context.getString(R.string.practice_book_total_insurance_payments)+ " " + currencyFormatter.format(totalInsurancePayments.toString()) + currency + "\n";
        info = info + context.getString(R.string.expenses)+ " " + currencyFormatter.format(totalExpenses.toString()) + currency;

        summaryText += "\n\n" + start + " - " + end + "\n" + info;


        if (descriptions != null){
            // An empty entry list adds the empty-list message after the totals; a null list skips
            // it.
            if(descriptions.size() == 0){summaryText += "\n\n" + context.getString(R.string.empty);}


        }
        summaryText += "\n\n";
        return summaryText;
    }
    /**
     * Converts the myFontSize dimension from pixels back to dp and uses it as a text size in page
     * points, taking 4 off when it is above 13. For example, 36 px at density 2 gives 18, so 14 is
     * used; values of 13 or less are kept.
     */
    private float getFontSize() {
        float result= 14;
        final float scale = context.getResources().getDisplayMetrics().density;
        result = context.getResources().getDimensionPixelSize(R.dimen.myFontSize)/scale;
        if(result>13)result = result-4;
        return result;
    }

}
