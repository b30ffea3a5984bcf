/*
 * Builds a multi-page PDF yearly report for the Android print framework. The constructor stores
 * the yearly totals and the per-month income and cost series. onLayout then works out the page
 * size in points, loads the year's expense documents from Firestore, and splits the summary plus
 * one line per expense into one StaticLayout per page. onWrite draws each requested page through
 * drawPage, which adds the page number, a heading, a logo and that page's layout. onWrite and
 * drawPage read the pageLayouts, pageCount and page size left by the last successful onLayout, so
 * a write has to follow a finished layout.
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

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import model.Expense;

public class ExpenseReportPrintAdapter extends PrintDocumentAdapter {

    Context context;
    /**
     * Starts at 1 and is replaced by the number of page layouts once the expense query succeeds.
     */
    public int pageCount = 1;
    private int pageHeight;
    private int pageWidth;
    public int year = 0;
    String title, totalIncome, totalExpenses, netProfit, tax;
    String currency = "";

    public PdfDocument pdfDocument;
    boolean layoutDone = false;
    /**
     * Holds one layout per printed page, in page order; drawPage takes page i from index i.
     */
    ArrayList<StaticLayout> pageLayouts = new ArrayList<StaticLayout>();
    /**
     * buildReportText appends to this field, so each layout pass empties it first to avoid
     * repeating the summary.
     */
    String reportText = "";
    /**
     * Parallel lists. Index i of expenseLines is an amount or a month heading, and index i of
     * expenseDetails is its text. Headings get an empty detail, and an empty line marks an expense
     * to skip.
     */
    ArrayList<String> expenseLines = new ArrayList<>();
    ArrayList<String> expenseDetails = new ArrayList<>();

    /**
     * Parallel per-month series read by the same index in buildReportText, so each of the three
     * value lists needs at least as many entries as monthLabels.
     */
    ArrayList<Double> incomes = new ArrayList<>();
    ArrayList<Double> otherExpenses = new ArrayList<>();
    ArrayList<Double> monthlyBills = new ArrayList<>();
    ArrayList<String> monthLabels = new ArrayList<>();
    public StoragePrefs storage;

    public ExpenseReportPrintAdapter(Context context, int year, String title, String totalIncome, String totalExpenses, String netProfit, String tax, ArrayList<String> monthLabels, ArrayList<Double> incomes, ArrayList<Double> otherExpenses, ArrayList<Double> monthlyBills) {
        this.context = context;
        this.year = year;
        this.title = title;
        this.totalIncome = totalIncome;
        this.totalExpenses = totalExpenses;
        this.netProfit = netProfit;
        this.tax = tax;
        this.monthLabels = monthLabels;
        this.incomes = incomes;
        this.otherExpenses = otherExpenses;
        this.monthlyBills = monthlyBills;

        storage = new StoragePrefs(context);

    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle extras) {

        // Create a new PdfDocument with the requested page attributes
        if (pdfDocument != null) pdfDocument.close();
        pdfDocument = new PrintedPdfDocument(context, newAttributes);

        // Media size comes in mils (1/1000 inch) and PDF units are points (1/72 inch). Multiplying
        // before dividing keeps the fraction of an inch: US Letter's 8500 x 11000 mils gives 612
        // by 792 points.
        pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Amounts get the stored currency as a suffix, or "$" when none is stored.
            currency = prefs.getString("currency", "$");
        } catch (Exception e) {
        }

        // Month names come from the default locale and are indexed 0 to 11, with January first.
        final DateFormatSymbols symbols = new DateFormatSymbols();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // The layout result is reported from the query listeners, after the year's expenses
        // arrive or the query fails. onLayout returns before that happens.
        firestore.collection("users/" + getUserId() + "/expenses").whereEqualTo("year", year).get(Source.DEFAULT).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                // Each successful pass rebuilds all derived state from scratch, since onLayout can
                // run again when the print attributes change.
                expenseLines.clear();
                expenseDetails.clear();
                pageLayouts.clear();
                reportText = "";
                layoutDone = false;
                if(queryDocumentSnapshots != null) {
                    // Each of the 12 months scans every document again, so the lines come out
                    // grouped by month in calendar order. Expense.month is matched against 0 to
                    // 11, so it is zero-based.
                    for (int month = 0; month < 12; month++) {
                        expenseLines.add(context.getString(R.string.enter_expenses_title) + " " + symbols.getMonths()[month].toUpperCase(Locale.getDefault()));
                        expenseDetails.add("");

                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            Expense expense = document.toObject(Expense.class);
                            if (expense.month == month) {
                                try {
                                    // Amounts are stored as text. A non-zero value is printed with
                                    // two decimals and the currency suffix, so "12.5" with "$"
                                    // gives "12.50$". A zero or unparseable amount yields an empty
                                    // line, which pagination skips.
                                    double amt = Double.parseDouble(expense.amount);
                                    if (amt != 0)
                                        expenseLines.add(String.format(Locale.ENGLISH, "%.2f", amt) + currency);
                                    else
                                        expenseLines.add("");
                                } catch (Exception e) {
                                    Toast.makeText(context, "illegal number in expenses " + e, Toast.LENGTH_LONG).show();
                                    expenseLines.add("");
                                }
                                // The detail is added on every path, so both lists keep the same
                                // length and line up by index.
                                expenseDetails.add(expense.details);
                            }
                        }
                    }
                }

                // Compute the expected number of printed pages

                if (!layoutDone) {
                    // Text is measured at size 11 within pageWidth - 105 points. On US Letter that
                    // is 507 points wide, and pageHeight - 100 leaves 692 points of text height
                    // per page.
                    TextPaint mTextPaint = new TextPaint();
                    mTextPaint.setTextSize(11);
                    String fullText = buildReportText();
                    StaticLayout staticLayout = new StaticLayout(fullText, mTextPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    int startLine = 0;
                // Greedy pagination. For each candidate end lineN, the non-empty lines from
                // startLine up to lineN - 1 are added to the page text and measured. When the
                // height passes the limit, the lines before the last one become a finished page,
                // startLine moves to the line that overflowed, and lineN steps back so the loop
                // retries it on a fresh page. Running up to expenseLines.size() inclusive lets the
                // final pass hold every remaining line.
                for(int lineN = 0; lineN <= expenseLines.size(); lineN++){
                    new StaticLayout(fullText + "", mTextPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    String pageLines = "";
                    for (int i = startLine; i < lineN; i++) {
                        // Document details may be null. Storing an empty string keeps "null" out
                        // of the printed text and lets equals run on each line.
                        if (expenseLines.get(i) == null) expenseLines.set(i, "");
                        if (expenseDetails.get(i) == null) expenseDetails.set(i, "");
                        if (!expenseLines.get(i).equals("")) {
                            pageLines = pageLines + "\n" + expenseLines.get(i) + " " + expenseDetails.get(i);
                        }
                    }
                    staticLayout = new StaticLayout(fullText + pageLines, mTextPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    // 100 points of the page are kept free for the header and the logo
                    if (pageHeight - 100 < staticLayout.getHeight()) {
                            String fittingLines = "";
                            for (int i = startLine; i < lineN - 1; i++) {
                                if (expenseLines.get(i) == null) expenseLines.set(i, "");
                                if (expenseDetails.get(i) == null) expenseDetails.set(i, "");
                                if (!expenseLines.get(i).equals("")) {
                                    fittingLines = fittingLines + "\n" + expenseLines.get(i) + " " + expenseDetails.get(i);
                                }
                            }
                            startLine = lineN - 1;
                            StaticLayout lastLayout = new StaticLayout(fullText + fittingLines, mTextPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            pageLayouts.add(lastLayout);
                            // the line that did not fit is handled again on the next page
                            lineN--;
                            // Only the first page carries the summary and monthly table; later
                            // pages hold expense lines alone.
                            fullText = "";
                            staticLayout = new StaticLayout(fullText, mTextPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        }

                    }

                    // The layout from the last pass holds the remaining lines and becomes the
                    // final page, so at least one page is always added.
                    pageLayouts.add(staticLayout);
                    pageCount = pageLayouts.size();

                    layoutDone = true;

                }

                // Cancellation is only checked once the query has answered.
                if(cancellationSignal.isCanceled()) callback.onLayoutCancelled();
                else if(pageCount > 0) {

                    // The suggested file name ends with the report year.
                    PrintDocumentInfo info = new PrintDocumentInfo
                            .Builder("Folda_Report" + year + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pageCount)
                            .build();

                    // Passing true tells the framework the content changed, so it asks for a fresh
                    // write.
                    callback.onLayoutFinished(info, true);
                }
                else callback.onLayoutFailed("Page count is zero.");


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // In guest mode the error toast is not shown, but the framework is still told the
                // layout failed.
                if(!isGuestMode())
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                callback.onLayoutFailed(e.toString());
            }
        });


    }



    @Override
    public void onWrite(final PageRange[] pages,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {

        // A write closes and clears pdfDocument, so a write that comes without a new layout falls
        // back to a plain PdfDocument.
        if (pdfDocument == null) pdfDocument = new PdfDocument();
        // Page indices are zero-based. Only pages inside a requested range are drawn, and each
        // keeps its report index as its page number.
        for (int i = 0; i < pageCount; i++) {
            if (isPageInRange(pages, i)) {
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
                PdfDocument.Page page = pdfDocument.startPage(newPage);
                // The page has already been started, so it is finished before the document is
                // closed on cancel.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.finishPage(page);
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }
                drawPage(page,  i);
                pdfDocument.finishPage(page);
            }
        }
        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
        // Reports back the same ranges that were requested.
        callback.onWriteFinished(pages);

    }

    /**
     * Ranges are inclusive at both ends, so page 2 lies in 0..2. PageRange.ALL_PAGES spans 0 to
     * Integer.MAX_VALUE, so it matches every page.
     */
    private boolean isPageInRange(PageRange[] ranges, int page) {
        for (int i = 0; i < ranges.length; i++) {
            if ((page >= ranges[i].getStart()) && (page <= ranges[i].getEnd()))
                return true;
        }
        return false;
    }

    private void drawPage(PdfDocument.Page page, int i) {

        Canvas canvas = page.getCanvas();
        // With density 100 and DisplayMetrics.DENSITY_DEFAULT at 160, sf below is 0.625. The logo
        // bitmap is therefore made 68 / 0.625 = 108 pixels high after truncation.
        canvas.setDensity(100);
        int curr_page = i + 1;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);
        // The page number and the heading go at y 30, in the top margin above the logo.
        canvas.drawText(curr_page + "/" + pageCount, pageWidth - 70, 30, paint);

        canvas.drawText(context.getString(R.string.action_show_statistics), 54, 30, paint);


        Bitmap bmp = null;
        Bitmap scaledbmp = null;


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        double sf = (double) canvas.getDensity() / (double) DisplayMetrics.DENSITY_DEFAULT;

        if (sf == 0) {
            Toast.makeText(context, "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
            sf = 1;
        }

        // The bundled logo is the default. The first file in photos/logo under the storage
        // location replaces it when that file decodes. listFiles has no defined order, so with
        // several files any one of them may be picked.
        bmp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.cusp_add_clinic_logo, options);



        File mediaStorageDir = new File(storage.getStorageLocation() + "/photos/logo");
        // Creating the folder lets listFiles return an empty array rather than null when the
        // folder was missing.
        mediaStorageDir.mkdirs();
        File[] fileReceipts = mediaStorageDir.listFiles();
        if(fileReceipts != null && fileReceipts.length > 0) {
            File receipt = fileReceipts[0].getAbsoluteFile();
            try {
                Bitmap logo = BitmapFactory.decodeFile(receipt.getAbsolutePath(), options);
                if (logo != null) bmp = logo;

            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // The width keeps the logo's aspect ratio at a height of 68, using integer division. A 200
        // by 100 logo gives 136, then 217 pixels after dividing by sf.
        int width = 68 * bmp.getWidth() / bmp.getHeight();
        scaledbmp = Bitmap.createScaledBitmap(bmp, (int) (width / sf), (int) (68 / sf), true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // draw the logo
        canvas.drawBitmap(scaledbmp, 54, 37, paint);
        // The first page's text opens with two blank lines from buildReportText, so it can start
        // at 70; later pages start at 95.
        int dy = 70;
        if (curr_page != 1) dy = 95;
        else dy = 70;

        // Render the page
        StaticLayout textContent = pageLayouts.get(curr_page - 1);
        canvas.save();
        canvas.translate(54, dy);
        textContent.draw(canvas);
        canvas.restore();

        PdfDocument.PageInfo pageInfo = page.getInfo();


    }

    /**
     * Appends to reportText rather than starting fresh, so callers must empty it first, as the
     * layout success handler does.
     */
    public String buildReportText() {
        CurrencyFormatter cformat = new CurrencyFormatter();
        reportText += "\n\n" + context.getString(R.string.total_income) + ": " + totalIncome
                + currency + "\n" + context.getString(R.string.total_expenses) + ": " + totalExpenses
                + currency + "\n" + context.getString(R.string.net_profit) + context.getString(R.string.after_tax) + ": " + netProfit
                + currency
                + "\n" + context.getString(R.string.tax) + ": " + tax + currency + "\n";

        // The empty note shows only when expenseLines has no entries. After a query succeeds, that
        // happens only for a null snapshot, since every month adds a heading.
        if (expenseLines != null)
            if (expenseLines.size() == 0)
                reportText += "\n\n" + context.getString(R.string.empty);
        // A legend that maps the numbers 1, 2 and 3 used in each month row to income, other
        // expenses and monthly clinic bills.
        reportText += "\n" + context.getString(R.string.income) + " 1  " + context.getString(R.string.other_expenses) + " 2  " + context.getString(R.string.monthly_clinic_bills) + " 3\n";

        // One block per month label: the label, then the three values formatted with two decimals
        // in English notation and passed through CurrencyFormatter, each followed by the currency.
        for (int i = 0; i < monthLabels.size(); i++) {
            reportText += monthLabels.get(i)
                    + "\n1: " + cformat.format(String.format(Locale.ENGLISH, "%.2f", incomes.get(i))) + currency
                    + "    2: " + cformat.format(String.format(Locale.ENGLISH, "%.2f", otherExpenses.get(i))) + currency
                    + "    3: " + cformat.format(String.format(Locale.ENGLISH, "%.2f", monthlyBills.get(i))) + currency
                    + "    \n";

        }
        return reportText;
    }

    /**
     * Returns an empty string when no user id is stored.
     */
    private String getUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("userid", "");
    }

    /**
     * False unless guest mode has been stored as true.
     */
    private boolean isGuestMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("guest_mode", false);
    }

}
