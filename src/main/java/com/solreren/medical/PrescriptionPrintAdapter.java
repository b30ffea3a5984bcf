/*
 * Renders one prescription as a one- or two-page PDF for the Android print framework. onLayout
 * first reads the record of the user whose id is stored under "userid" from the local Firestore
 * cache. Only when that read succeeds does it build a header with that record's print info, append
 * the prescription, instructions and a signature block, and report the page count. The layout
 * result therefore arrives from a listener after onLayout has returned. onWrite later draws the
 * pages in pageLayouts through drawPage, which adds a counter, a title, a logo and the text.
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import model.User;

public class PrescriptionPrintAdapter extends PrintDocumentAdapter {
    private int pageHeight;
    private int pageWidth;
    /**
     * Supplies the folder that drawPage searches for a custom logo.
     */
    public StoragePrefs storageHelper;

    /**
     * Recreated on each onLayout, then closed and set to null after each finished or cancelled
     * write.
     */
    private PdfDocument pdfDocument;
    /**
     * Taken from pageLayouts.size() after a build; drawPage prints it as the counter total.
     */
    private int pageCount = 1;
    /**
     * Set after pages are built. onLayout resets it only when the media size changes, so other
     * attribute changes reuse the old pages.
     */
    boolean layoutDone = false;
    String prescriptionText;
    String instructions, patientName, patientInfo, date;
    Context context;
    /**
     * Underscore rule that closes the header and forms the signature line.
     */
    String divider = "______________________________________________________________________________________________";

    /**
     * One StaticLayout per page, in page order; drawPage draws the entry at index pageNum-1.
     */
    ArrayList<StaticLayout> pageLayouts = new ArrayList<StaticLayout>();
    /**
     * Set by buildHeader and reused as the top of page 1 when the text is split.
     */
    String headerText = "";

    /**
     * The strings are stored as given and read later by buildHeader and the layout listener.
     */
    public PrescriptionPrintAdapter(Context context, String patientName, String patientInfo, String prescriptionText, String instructions, String date) {
        this.context = context;
        this.patientName = patientName;
        this.date = date;
        this.patientInfo = patientInfo;
        this.prescriptionText = prescriptionText;
        this.instructions = instructions;
        storageHelper = new StoragePrefs(context);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // Any document from an earlier pass is closed before one is made for the new attributes.
        if (pdfDocument != null) {
            pdfDocument.close();
        }
        pdfDocument = new PrintedPdfDocument(context, newAttributes);
        // Multiplying before dividing keeps the fractional inch: 11690 mils gives 841 points.
        pageHeight =
                newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        pageWidth =
                newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
        // Only a media-size change forces a rebuild. On the first pass oldAttributes is null, and
        // the build runs because layoutDone starts false.
        if (oldAttributes != null && !newAttributes.getMediaSize().equals(oldAttributes.getMediaSize())) {
            layoutDone = false;
        }
        // Source.CACHE reads only the local Firestore cache. Its result, success or failure,
        // decides whether the layout finishes or fails.
        FirebaseFirestore.getInstance().collection("users").document(getUserId())
                .get(Source.CACHE)


                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // A null snapshot gets no callback at all, so the layout result is never reported
                // in that case.
                if (documentSnapshot != null) {
                    User p = documentSnapshot.toObject(User.class);
                    // A missing user document leaves infoprint unset.
                    // infoprint may be null or empty; buildHeader then substitutes a placeholder.
                    String infoPrint = p != null ? p.infoprint : null;


                    // While layoutDone holds, the pages and pageCount from the earlier build are
                    // reported again.
                    if (!layoutDone) {
                        pageLayouts.clear();
                        // Create a text layout object
                        TextPaint textPaint = new TextPaint();
                        textPaint.setTextSize(getFontSize());


                        // buildHeader also stores this text in headerText, which the split below
                        // reuses.
                        String text = buildHeader(infoPrint);

                        StaticLayout textlayout = new StaticLayout(text, textPaint, pageWidth - 105,
                                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        StaticLayout prevTextlayout = new StaticLayout("" + text, textPaint, pageWidth - 105,
                                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

                        // Body text: the prescription, then a line with the instructions label and
                        // the instructions.
                        String buffer = prescriptionText + "\n" + context.getString(R.string.prescription_instructions_patient) + " " + instructions;
                        // Signature block: four left-space strings and the signature label, four
                        // blank lines, then four left-space strings and the underscore rule.
                        String ending = "\n\n" + context.getString(R.string.signature_left_space) + context.getString(R.string.signature_left_space) + context.getString(R.string.signature_left_space) + context.getString(R.string.signature_left_space) + context.getString(R.string.signature) + "\n\n\n\n" + context.getString(R.string.signature_left_space) + context.getString(R.string.signature_left_space) + context.getString(R.string.signature_left_space) + context.getString(R.string.signature_left_space) + divider;
                        text += buffer + ending;
                        textlayout = new StaticLayout(text, textPaint, pageWidth - 105,
                                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        // When the whole text is taller than the page height less 100 points, the
                        // body is split once by character count, not by line or word. A
                        // 1000-character body puts characters 0 to 499 under the header on page 1,
                        // and characters 500 to 999 plus the signature block on page 2.
                        if (pageHeight - 100 < textlayout.getHeight()) {

                            // Page 1 of a split gets the header and the first half of the body,
                            // without the signature block.
                            StaticLayout buffer_layout = new StaticLayout(headerText + buffer.substring(0, buffer.length() / 2),
                                    textPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                            pageLayouts.add(buffer_layout);
                            // The second half gets no header; it is not measured again.
                            textlayout = new StaticLayout(buffer.substring(buffer.length() / 2) + ending,
                                    textPaint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);


                        }
                        // The last page is either the whole text or the second half, so the
                        // document has one or two pages.
                        pageLayouts.add(textlayout);
                        pageCount = pageLayouts.size();
                        // Pages are built once; later layout passes reuse them until the paper
                        // size changes.
                        layoutDone = true;
                    }
                    // Cancellation is checked only after a possible build, so a cancelled pass can
                    // still leave layoutDone set.
                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }

                    if (pageCount > 0) {

                        // The file name joins the localized prescription title and the date string
                        // as given.
                        PrintDocumentInfo info = new PrintDocumentInfo
                                .Builder(context.getString(R.string.prescription_title) + "_" + date + ".pdf")
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(pageCount).build();
                        // Passing true reports the content as changed on every pass.
                        callback.onLayoutFinished(info, true);

                    } else {
                        callback.onLayoutFailed("Page count is zero.");
                    }
                }

            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failure shows a toast, except in guest mode, and fails the layout.
                        if (!isGuestMode()) {
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                        }
                        callback.onLayoutFailed(e.toString());
                    }
                });
    }


    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Covers a write with no open document. Each page still gets its size from its own
        // PageInfo below.
        if (pdfDocument == null) pdfDocument = new PdfDocument();
        for (int i = 0; i < pageCount; i++) {
            if (isPageInRange(pageRanges, i)) {
                // Page numbers are zero-based, matching the loop index and PageRange values.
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
     * Ranges are inclusive and zero-based, so PageRange.ALL_PAGES, which spans 0 to
     * Integer.MAX_VALUE, matches every page.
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
     * text.
     */
    private void drawPage(PdfDocument.Page page,
                          int pageNum) {
        Canvas canvas = page.getCanvas();
        canvas.setDensity(100);
        // Converts the zero-based index to the one-based number shown, so index 1 of 2 pages
        // prints "2/2".
        pageNum++;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);

        String pageNumber = pageNum + "/" + pageCount;
        String title = context.getString(R.string.prescription_title);
        canvas.drawText(pageNumber, pageWidth - 70, 30, paint);
        canvas.drawText(title, 54, 30, paint);
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cusp_add_clinic_logo, options);
        // DENSITY_DEFAULT is 160, so a canvas density of 100 gives 0.625, and dividing by it
        // enlarges the logo's pixel size 1.6 times.
        double scaleFactor = (double) canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT;
        if (scaleFactor == 0) {
            Toast.makeText(context, "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
            scaleFactor = 1;
        }


        // mkdirs creates the folder if needed. The first entry from listFiles, whose order is not
        // guaranteed, replaces the bundled logo when it decodes.
        File path = new File(storageHelper.getStorageLocation() + "/photos/logo");
        path.mkdirs();
        File files[] = path.listFiles();
        if (files != null && files.length > 0) {
            File image = files[0].getAbsoluteFile();
            String imagePath = image.getAbsolutePath();
            try {
                options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDither = false;
                Bitmap logo = BitmapFactory.decodeFile(imagePath, options);
                if (logo != null) {
                    bitmap = logo;
                }
            } catch (Exception amb) {
                Toast.makeText(context, amb.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Keeps the aspect ratio at height 68, then divides by scaleFactor. A 100x200 image gives
        // width 68*100/200 = 34, which becomes 54 by 108 pixels after dividing by 0.625 and
        // truncating.
        int bounds = 68;
        int scaledWidth = bounds * bitmap.getWidth() / bitmap.getHeight();
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (scaledWidth * (1 / scaleFactor)), (int) (bounds * (1 / scaleFactor)), true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, 54, 37, paint);
        // Text starts 70 points down on the first page and 95 points down on page 2.
        int photoTextY = 70;
        if (pageNum != 1) photoTextY = 95;
        if (pageNum == 1) {
            photoTextY = 70;
        }

        //Print Text
        Layout textlayout = pageLayouts.get(pageNum - 1);
        // save and restore confine the translation to this layout.
        canvas.save();
        canvas.translate(54, photoTextY);
        textlayout.draw(canvas);
        canvas.restore();

        page.getInfo();

    }

    /**
     * Builds the page 1 header: the practice info, or a placeholder when it is null or empty, then
     * the date, the divider string, the patient name and the patient info, ending with the
     * underscore rule. The result is stored in headerText and returned.
     */
    public String buildHeader(String infoPrint) {
        if (infoPrint == null || infoPrint.equals("")) {
            infoPrint = context.getResources().getString(R.string.empty_dental_clinic_info);
        }

        headerText = "\n" + infoPrint + "\n\n" + date + "\n" + context.getString(R.string.new_appointment_divider1) + "\n" + context.getString(R.string.patient_name) + " " + patientName + "\n" + patientInfo + "\n";
        headerText += divider + "\n\n";
        return headerText;
    }

    /**
     * Converts the myFontSize dimension from pixels back to dp and uses it as a text size in page
     * points, taking 4 off above 13. For example, 32 px at density 2 gives 16, so 12 is used.
     */
    private float getFontSize() {
        float result = 14;
        final float scale = context.getResources().getDisplayMetrics().density;
        result = context.getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale;
        if (result > 13) result = result - 4;
        return result;
    }

    /**
     * Returns an empty string when no id is stored; onLayout uses the value as the Firestore
     * document id.
     */
    private String getUserId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("userid", "");
    }

    /**
     * Defaults to false, so a read failure shows a toast unless guest mode was saved as true.
     */
    private boolean isGuestMode() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("guest_mode", false);
    }

}
