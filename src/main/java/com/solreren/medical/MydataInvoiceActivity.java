/*
 * Lets a user send, look up, list and cancel single-line invoices on the myDATA REST service from
 * one screen, and print a sent invoice. onCreate wires the form. Each network action runs in its
 * own AsyncTask: doInBackground sends the HTTP request, reads the XML reply through
 * executeBuffered and fills an InvoiceResult, and onPostExecute updates the form and shows a
 * dialog. The tasks share the activity's invoiceMark, cancelled and invoiceDate fields and the
 * runningTasks counter, which locks and restores orientation. A successful upload stores
 * "mark_AA_aa" in Firestore, and later visits parse that back into the mark and the next number.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import model.Progress;
import org.apache.http.client.utils.URIBuilder;

/**
 * The task classes and InvoiceResult are non-static inner classes. They reach this activity's
 * fields and views directly through findViewById, and each keeps its activity referenced until it
 * finishes.
 */
public class MydataInvoiceActivity extends AppCompatActivity {


    /**
     * Holds the SystemClock.elapsedRealtime value of the last accepted list tap. A tap less than
     * 2000 ms after it is dropped, so a double tap cannot open two cancel dialogs.
     */
    private long lastClickTime = 0;
    long syncTime=0;
    /**
     * Id of the Firestore document under users/<stored user id>/progresspayments, taken from the
     * "progressid" extra. UploadInvoiceTask.onPostExecute writes the "mark_AA_aa" hint into this
     * document after a successful send.
     */
    public String progressId="";
    /**
     * Mark of the invoice on screen. It comes from the part of the "mark" extra before _AA_, or
     * from a successful upload. When it is non-empty, onCreate puts the form in read-only mode and
     * looks the invoice up, and the cancel button sends this value.
     */
    public String invoiceMark="";
    /**
     * The hint of each InvoiceResult is copied from this field when the result is constructed, by
     * either constructor.
     */
    public String extraHint="";
    /**
     * Sequence number read after _AA_, either from the incoming mark or from the newest cached
     * Firestore record. btnFindLastAA clears it first, then asks the server through FindLastAaTask
     * only if it is still empty after the cache scan.
     */
    public String aaNumber="";
    /**
     * Static, so the value from the latest intent is shared by every instance of this activity.
     * Each InvoiceResult copies it into its own pid.
     */
    static String pid;
    /**
     * Becomes true when FindInvoiceTask reports the shown invoice as cancelled, or when a cancel
     * started by the cancel button succeeds. From then on the cancel button only shows a toast and
     * sends nothing.
     */
    boolean cancelled=false;
    /**
     * Issue date in epoch milliseconds. It comes from the "date" extra or from the date picker,
     * and each InvoiceResult copies it when built.
     */
    Long invoiceDate=0L;
    /**
     * Set to this activity in onCreate. Anonymous listeners use it for toasts and dialog builders,
     * because their own this is the listener.
     */
    Context context;

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the screen closes only through finish on the
        // positive button. The dialog is cancelable, so a back press or a tap outside it just
        // dismisses it and leaves the screen open.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MydataInvoiceActivity.this,R.style.AlertDialogTheme);
        builder.setMessage("Έξοδος από το plug-in myDATA;")
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }




    /**
     * Builds a one-line invoice document. The same amount is used for the payment amount, the line
     * net value, both classification amounts and the total net and gross values. VAT is fixed at 0
     * with VAT category 7 and exemption category 7. Currency is EUR and country is GR for the
     * issuer and the counterpart. The identity, address and header arguments are escaped for XML;
     * the others are inserted as given.
     */
    public static String buildInvoiceXml(String vatNumber, String aa, String branch,
                                         String series, String todayDate, String amount,
                                         String paymentType, String invoiceType, String street,
                                         String number, String zipCode,
                                         String city, String counterpartVatNumber) {

        String incomeClassification = "";
        String incomeClassificationCategory = "";
        String counterPart = "";
        // Every invoice type other than "2.1" takes this branch, "11.2" included: it gets
        // classification E3_561_003 and no counterpart block. Only "2.1" reaches the else branch.
        if (invoiceType.equals("11.2") || !invoiceType.equals("2.1")) {
            incomeClassification = "E3_561_003";
            incomeClassificationCategory = "category1_3";
        } else {

            // Only type 2.1 carries a counterpart. It reuses the issuer's branch, always sends
            // country GR, and escapes each identity and address field. For example, a street "A&B"
            // becomes "A&amp;B".
            counterPart =
                    "<counterpart>\n"
                            + "<vatNumber>" + escapeXml(counterpartVatNumber) + "</vatNumber>\n"
                            + "<country>GR</country>\n"
                            + "<branch>" + escapeXml(branch) + "</branch>\n"
                            + "<address>\n"
                            + "<street>" + escapeXml(street) + "</street>\n"
                            + "<number>" + escapeXml(number) + "</number>\n"
                            + "<postalCode>" + escapeXml(zipCode) + "</postalCode>\n"
                            + "<city>" + escapeXml(city) + "</city>\n"
                            + "</address>\n"
                            + "</counterpart>\n";

            // Type 2.1 gets classification E3_561_001; the other branch gets E3_561_003. The
            // category is category1_3 in both branches, so only the type differs.
            incomeClassification = "E3_561_001";
            incomeClassificationCategory = "category1_3";
        }

        // The default namespace covers the invoice elements, and the N1 prefix marks the
        // classification elements inside both incomeClassification blocks. counterPart is inserted
        // between issuer and invoiceHeader; for non-2.1 types it is empty, so issuer is followed
        // directly by the header.
        return "<InvoicesDoc xmlns=\"http://www.aade.gr/myDATA/invoice/v1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                " xmlns:N1=\"https://www.aade.gr/myDATA/incomeClassificaton/v1.0\" " +
                "xsi:schemaLocation=\"http://www.aade.gr/myDATA/invoice/v1.0 schema.xsd\">\n" +
                "<invoice>\n" +
                "<issuer>\n" +
                "<vatNumber>" + escapeXml(vatNumber) + "</vatNumber>\n" +
                "<country>GR</country>\n" +
                "<branch>" + escapeXml(branch) + "</branch>\n" +
                "</issuer>\n" +
                counterPart +
                "<invoiceHeader>\n" +
                "<series>" + escapeXml(series) + "</series>\n" +
                "<aa>" + escapeXml(aa) + "</aa>\n" +
                "<issueDate>" + escapeXml(todayDate) + "</issueDate>\n" +
                "<invoiceType>" + escapeXml(invoiceType) + "</invoiceType>\n" +
                "<currency>EUR</currency>\n" +
                "</invoiceHeader>\n" +
                "<paymentMethods>\n" +
                "<paymentMethodDetails>\n" +
                "<type>" + paymentType + "</type>\n" +
                "<amount>" + amount + "</amount>\n" +
                "</paymentMethodDetails>\n" +
                "</paymentMethods>\n" +
                "<invoiceDetails>\n" +
                "<lineNumber>1</lineNumber>\n" + /* explicitly assume that it is first item of the invoice */
                "<netValue>" + amount + "</netValue>\n" +
                "<vatCategory>7</vatCategory>\n" +
                "<vatAmount>0</vatAmount>\n" +
                "<vatExemptionCategory>7</vatExemptionCategory>\n" +
                "<incomeClassification>\n" +
                "<N1:classificationType>" + incomeClassification + "</N1:classificationType>\n" +
                "<N1:classificationCategory>" + incomeClassificationCategory + "</N1:classificationCategory>\n" +
                "<N1:amount>" + amount + "</N1:amount>\n" +
                "</incomeClassification>\n" +
                "</invoiceDetails>\n" +
                "<invoiceSummary>\n" +
                "<totalNetValue>" + amount + "</totalNetValue>\n" +
                "<totalVatAmount>0</totalVatAmount>\n" +
                "<totalWithheldAmount>0</totalWithheldAmount>\n" +
                "<totalFeesAmount>0</totalFeesAmount>\n" +
                "<totalStampDutyAmount>0</totalStampDutyAmount>\n" +
                "<totalOtherTaxesAmount>0</totalOtherTaxesAmount>\n" +
                "<totalDeductionsAmount>0</totalDeductionsAmount>\n" +
                "<totalGrossValue>" + amount + "</totalGrossValue>\n" +
                "<incomeClassification>\n" +
                "<N1:classificationType>" + incomeClassification + "</N1:classificationType>\n" +
                "<N1:classificationCategory>" + incomeClassificationCategory + "</N1:classificationCategory>\n" +
                "<N1:amount>" + amount + "</N1:amount>\n" +
                "</incomeClassification>\n" +
                "</invoiceSummary>\n" +
                "</invoice>\n" +
                "</InvoicesDoc>";
    }


    /**
     * Sends one invoice and echoes the request back in the result. args[0] is the XML and args[1]
     * and args[2] are the user id and subscription key. args[3] to args[15] are aa, series, issue
     * date, amount, payment type, VAT number, street, number, postal code, city, invoice type,
     * branch and cancelledByMark. A shorter array fails inside the parse try and is reported as
     * the exception text.
     */
    class UploadInvoiceTask extends AsyncTask<String, Void, InvoiceResult> {
        private final Context context;
        private final ProgressDialog progressDialog;

        /**
         * Only the progress dialog is built here; onPreExecute shows it. AsyncTask requires that
         * the task be created and executed on the UI thread, which also keeps this dialog on that
         * thread.
         */
        public UploadInvoiceTask(MydataInvoiceActivity activity) {
            context = activity;
            progressDialog = new ProgressDialog(activity);
        }

        protected InvoiceResult doInBackground(final String... args) {
            String invoiceContent = args[0]; /* xml content of invoice */
            InvoiceResult result = new InvoiceResult();
            String invoiceMark = "";
            String invoiceMarkUid = "";
            String statusCode = "";
            String index = "";
            String errorMessage= "";
            String errorCode="";
            try {
                // mydataUrl lets the mydata.base system property redirect the call. The user id
                // and key travel as request headers, and the body holds only the invoice XML.
                URIBuilder builder = new URIBuilder(mydataUrl("https://mydatapi.aade.gr/myData/SendInvoices"));
                final URI uri = builder.build();
                final HttpPost post = new HttpPost(uri);
                post.setHeader("aade-user-id", args[1]);
                post.setHeader("Ocp-Apim-Subscription-Key", args[2]);
                // A new client is created for every request because executeBuffered closes the
                // client it is given once the reply is read.
                CloseableHttpClient httpclient = HttpClients.createDefault();
                // The XML is encoded as UTF-8, so non-ASCII text in series, addresses or city
                // names reaches the server byte for byte.
                StringEntity entity = new StringEntity(invoiceContent, "UTF-8");
                post.setEntity(entity);
                //Now request and response from server
                final HttpEntity uploadEntity = executeBuffered(httpclient, post);
                // A reply without a body is reported as a server error, and nothing is parsed or
                // stored.
                if (uploadEntity == null) {
                    result.success = false;
                    result.message = context.getString(R.string.aade_server_error_message)+" Σφάλμα:UploadDocAsyncTask entity= null.";
                    return result;
                }
                final String xmlResponse = EntityUtils.toString(uploadEntity);
                // A body containing the quoted key "message" or the words Bad Gateway is reported
                // raw, without parsing. The XML error branch below tests the message element
                // instead, so the two cases produce different texts.
                if (xmlResponse.contains("\"message\"") || xmlResponse.contains("Bad Gateway")) {
                    result.success = false;
                    result.message = context.getString(R.string.aade_server_error_message)+" UploadDocAsyncTask xmlResponse "+xmlResponse;
                    return result;
                }
                try {
                    /* results from server */
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = factory.newDocumentBuilder();
                    InputSource inputSource = null;
                    Document doc = null;
                    NodeList nodeList = null;
                    Element element = null;
                    inputSource = new InputSource(new StringReader(xmlResponse));
                    doc = db.parse(inputSource);
                    doc.getDocumentElement().normalize();
                    // Every element in the document is visited, and each one searches its own
                    // descendants for the six tags. The root is visited first and already sees
                    // every tag, so each value ends up as the first occurrence in document order
                    // that has a text child.
                    nodeList = doc.getElementsByTagName("*");
                    for (int c = 0; c < nodeList.getLength(); c++) {
                        element = (Element) nodeList.item(c);
                        {
                            NodeList l = element.getElementsByTagName("statusCode");
                            if (l != null && l.item(0) != null) {
                                final NodeList nl= l.item(0).getChildNodes();
                                // The append runs only while the string is still empty, so the
                                // first value found is kept and later elements cannot overwrite
                                // it. The same rule holds for the five blocks that follow.
                                if (statusCode.equals("") && l.item(0).getChildNodes().item(0) != null)
                                    statusCode += nl.item(0).getNodeValue();
                            }
                        }
                        {
                            NodeList l = element.getElementsByTagName("index");
                            if (l != null && l.item(0) != null) {
                                final NodeList nl = l.item(0).getChildNodes();
                                if (index.equals("") && l.item(0).getChildNodes().item(0) != null)
                                    index += nl.item(0).getNodeValue();
                            }
                        }
                        {
                            NodeList l = element.getElementsByTagName("invoiceUid");
                            if (l != null && l.item(0) != null) {
                                final NodeList nl = l.item(0).getChildNodes();
                                if (invoiceMarkUid.equals("") && l.item(0).getChildNodes().item(0) != null)
                                    invoiceMarkUid += nl.item(0).getNodeValue();
                            }
                        }
                        {
                            NodeList l = element.getElementsByTagName("invoiceMark");
                            if (l != null && l.item(0) != null) {
                                final NodeList nl = l.item(0).getChildNodes();
                                if (invoiceMark.equals("") && l.item(0).getChildNodes().item(0) != null)
                                    invoiceMark += nl.item(0).getNodeValue();
                            }
                        }
                        {
                            NodeList l = element.getElementsByTagName("message");
                            if (l != null && l.item(0) != null) {
                                final NodeList nl = l.item(0).getChildNodes();
                                if (errorMessage.equals("") && l.item(0).getChildNodes().item(0) != null)
                                    errorMessage += nl.item(0).getNodeValue();
                            }
                        }
                        {
                            NodeList l = element.getElementsByTagName("code");
                            if (l != null && l.item(0) != null) {
                                final NodeList nl = l.item(0).getChildNodes();
                                if (errorCode.equals("") && l.item(0).getChildNodes().item(0) != null)
                                    errorCode += nl.item(0).getNodeValue();
                            }
                        }
                    }
                    // A message element with text wins over everything else. The result shows the
                    // code and message and stores no mark, even if the reply also carried an
                    // invoiceMark.
                    if (!errorMessage.equals("")) {
                        result.success = false;
                        result.message = "Error code:" + errorCode + "  Μήνυμα: " + errorMessage;
                        return result;
                    }
                    // A reply with no error and no invoiceMark still fails, because without a mark
                    // nothing can be stored or cancelled later. The Greek sentence is appended to
                    // the empty default message.
                    if (invoiceMark.equals("")) {
                        result.success = false;
                        result.message = result.message + " Το myDATA δεν έδωσε Μ.ΑΡ.Κ. στο παραστατικό.";
                        return result;
                    }
                    if (invoiceMark != null){
                        // On success, the request values from args are copied into the result so
                        // the print adapter and the form can use them without parsing the XML
                        // again.
                        result.success = true;
                        result.invoiceMark = invoiceMark;
                        result.aa = args[3];
                        result.series = args[4];
                        result.issueDate = args[5];
                        result.amount = args[6];
                        result.paymentType = args[7];
                        // Example: aa "12" with mark "400" produces a two-line message whose
                        // second line reads "MAPK: 400". onPostExecute shows it as is.
                        result.message = "Το παραστατικό με α/α " + result.aa + " υποβλήθηκε επιτυχώς στο myDATA.\n" + "MAPK: "+invoiceMark;
                        result.vatNumber = args[8];
                        result.street = args[9];
                        result.number = args[10];
                        result.postalCode = args[11];
                        result.city = args[12];
                        result.invoiceTypeCode = args[13];
                        result.branch = args[14];
                        result.cancelledByMark = args[15];
                        return result;
                    }
                } catch (Exception ex1) {
                    // This catch covers parser errors and an args array that is too short. Both
                    // become the exception's toString text in the dialog.
                    result.success = false;
                    result.message = ex1.toString();
                    return result;
                }
            } catch (Exception ex1) {
                // This catch covers URI building and network failures, including those thrown by
                // executeBuffered and EntityUtils.
                result.success = false;
                result.message = ex1.toString();
                return result;
            }
            return result;
        }

        protected void onPostExecute(final InvoiceResult result) {
            // The dialog is cancelable, so the user may already have closed it. The check and the
            // empty catch keep the dismiss from failing on a dialog or window that is gone.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex1) {
                }
            }
            // Runs before any new dialog is shown, so each finished task lowers the counter once,
            // the pair to runningTasks++ in onPreExecute.
            releaseOrientation();
            if (result.success){
                try {
                    // Example: mark "400" with aa "12" gives "400_AA_12". onCreate splits this at
                    // _AA_ back into mark and number, and btnFindLastAA reads 12 from it and
                    // proposes 13.
                    String partHint = result.invoiceMark + "_AA_" + result.aa;
                    // update only starts an asynchronous write and its outcome is not observed.
                    // The catch shows a toast only for exceptions thrown while starting it, for
                    // example when progressId is empty.
                    FirebaseFirestore.getInstance().collection("users/" + getStoredUserId() + "/progresspayments")
                            .document(progressId)
                            .update("mMydataMark",partHint);
                } catch (Exception ex1) {
                    Toast.makeText(context,ex1.toString(),Toast.LENGTH_LONG).show();
                }
                // Storing the mark makes the cancel button work for the invoice that was just
                // sent.
                invoiceMark = result.invoiceMark;
                EditText et_mydata_amount = findViewById(R.id.mydata_invoice_amount);
                EditText et_mydata_aa_number = findViewById(R.id.mydata_invoice_aa_number);
                EditText et_mydata_dat = findViewById(R.id.mydata_invoice_dat);
                Spinner s_mydata_payment_type = findViewById(R.id.my_data_invoice_payment_type_spinner);
                // After a send, the number, date, amount and payment type are locked and dimmed to
                // alpha 0.60, the same look as the read-only mode onCreate uses for a known mark.
                et_mydata_aa_number.setEnabled(false);
                et_mydata_dat.setEnabled(false);
                et_mydata_amount.setEnabled(false);
                s_mydata_payment_type.setEnabled(false);

                s_mydata_payment_type.setAlpha((float)0.60);
                et_mydata_amount.setAlpha((float)0.60);
                et_mydata_dat.setAlpha((float)0.60);
                et_mydata_aa_number.setAlpha((float)0.60);
            }
            String msgTxt = result.message;
            if (!result.success) {
                // Failures get appendErrorHint, which adds a credentials hint when the text
                // contains "201".
                msgTxt = appendErrorHint(result.message);
            }
            String title = !result.success ? context.getString(R.string.mydata_failed) : context.getString(R.string.completed);
            // The dialog is not cancelable, so one of its two buttons must be pressed. The
            // negative button prints and the positive button closes.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(title)
                    .setNegativeButton(context.getString(R.string.print), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Printing is offered only after success. The procedure text is
                            // included when the checkbox is ticked, and the empty catch ignores
                            // any failure to read those views.
                            if (result.success) {
                                String procedureString = "";
                                try {
                                    if (includeProcedureCheckbox.isChecked())
                                        procedureString = procedureEdit.getText().toString();
                                } catch (Exception ex1) {
                                }

                                final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                                final String docName = context.getString(R.string.mydata_timologio);
                                String docTitle = "";

                                if (result.invoiceTypeCode.equals("2.1"))
                                    docTitle = context.getString(R.string.mydata_timologio);
                                else
                                    docTitle = docName;

                                // The print job name is the title followed by aa, "_" and the
                                // mark; for example aa 12 and mark 400 give title + "12_400".
                                // InvoicePrintAdapter receives the full result and the procedure
                                // text.
                                printManager.print(docTitle + result.aa + "_" + result.invoiceMark,
                                        new InvoicePrintAdapter(context, result, procedureString), null);
                            } else {
                                Toast.makeText(context, getString(R.string.mydata_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setMessage(msgTxt)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing after a success repeats the mark in a toast; after a failure
                            // it only closes the dialog.
                            if (result.success) {
                                Toast.makeText(context,
                                        getString(R.string.mydata_already_sent) + " " + result.invoiceMark,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            Dialog d = alertDialogBuilder.show();
            try {
                // Looks up the platform's titleDivider id by name. If the id exists (non-zero) and
                // the view is found, the divider is made transparent; any failure is ignored
                // because the look is cosmetic.
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                if (dividerId != 0) {
                    View divider = d.findViewById(dividerId);
                    if (divider != null)
                        divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            } catch (Exception ex1) {
            }
            // The status line shows the already-sent text with the new mark. invoiceMark is set
            // again here as well as above.
            if (result.success) {
                TextView tvstatus = findViewById(R.id.mydata_status);
                tvstatus.setText(getString(R.string.mydata_already_sent)+" "+result.invoiceMark);
                invoiceMark = result.invoiceMark;
            }
        }

        @Override
        protected void onPreExecute() {
            // The screen is locked to the current orientation, portrait or landscape with user
            // flips allowed. A rotation would recreate the activity while the task and its dialog
            // still refer to this one. Other orientation values leave the lock unchanged.
            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
            }
            // A cancelable progress dialog can be closed with back, but the task keeps running and
            // onPostExecute still runs.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.mydata_uploading));
            // This counter is shared by all tasks. releaseOrientation restores the saved
            // orientation only when it drops back to zero.
            runningTasks++;
            progressDialog.show();
        }
    }


    /**
     * Result passed from each task's doInBackground to its onPostExecute. It holds the outcome
     * (success, message, mark), the invoice fields echoed or read from the server, and for
     * listings the display lines.
     */
    public class InvoiceResult {
        boolean isCancelled=false;
        String series="";
        String amount="";
        String issueDate="";
        String paymentType="";
        String invoiceMark;
        ArrayList<String> lines=new ArrayList<>();
        String aa="";
        String pid="";
        String hint="";
        Long invoiceDate;
        String cancelledByMark="0";
        String branch="0";
        String vatNumber="";
        String city="";
        String street="";
        String number="";
        String postalCode="";
        String message="";
        String label="";
        String note="";
        String invoiceTypeCode="";
        boolean success;

        /**
         * The no-argument form starts with an unsuccessful, empty result. It sets branch and
         * cancelledByMark to "0" and copies pid, invoiceDate and extraHint from the activity at
         * construction time.
         */
        public InvoiceResult(){
            lines=new ArrayList<>();
            this.success=false;
            this.message="";
            lines=new ArrayList<>();
            this.aa="";
            this.invoiceMark="";
            this.series="";
            this.amount="";
            this.issueDate="";
            this.paymentType="";
            // pid is static on the activity, so the value comes from whichever intent was handled
            // last.
            this.pid=MydataInvoiceActivity.pid;
            this.invoiceDate = MydataInvoiceActivity.this.invoiceDate;
            this.hint = MydataInvoiceActivity.this.extraHint;
            this.cancelledByMark = "0";
            this.branch = "0";
            this.isCancelled=false;
            this.invoiceTypeCode = "";
            this.vatNumber = "";
            this.city = "";
            this.street = "";
            this.number = "";
            this.postalCode = "";
        }

        /**
         * Unlike the no-argument constructor, this one sets cancelledByMark and branch to an empty
         * string, and leaves success false and lines as the field default.
         */
        public InvoiceResult(final String aa, final String mark, final String series, final String amount, final String issueDate,
                             final String paymentType, final String pid, boolean isCancelled,
                             final String invoiceTypeCode, final String vatNumber, final String city,
                             final String street, final String number, final String postalCode,
                             final String label, final String note
        ) {
            this.aa=aa;
            this.invoiceMark=mark;
            this.series = series;
            this.amount=amount;
            this.issueDate=issueDate;
            this.paymentType=paymentType;
            this.pid=pid;
            this.invoiceDate = MydataInvoiceActivity.this.invoiceDate;
            this.hint = MydataInvoiceActivity.this.extraHint;
            this.cancelledByMark = "";
            this.branch = "";
            this.isCancelled=isCancelled;
            this.invoiceTypeCode = invoiceTypeCode;
            this.vatNumber = vatNumber;
            this.city = city;
            this.street = street;
            this.number = number;
            this.postalCode = postalCode;
            this.note = note;
            this.label = label;
        }
    }


    /**
     * One invoice read from a RequestTransmittedDocs reply. Every field starts as an empty string,
     * so the equals tests in the tasks never meet null when a tag is missing.
     */
    private class InvoiceEntry {
        String label = "";
        String mark = "";
        String extraInfo = "";
        String progressMark = "";
        String branch = "";
        String series = "";
        String aa = "";
        String issueDate = "";
        String invoiceType = "";
        String currency = "";
        String paymentType = "";
        String amount = "";
        String cancelledByMark = "";
        String vatNumber = "";
        String city = "";
        String street = "";
        String number = "";
        String postalCode = "";
        /**
         * Returns the aa as an int, or 0 when it is empty or not numeric. Sorting therefore cannot
         * fail on bad data; "12" gives 12 and "A7" gives 0.
         */
        public int getAaNumber(){
            try {
                return Integer.parseInt(aa);
            } catch (Exception ex) {

            }
            return 0;
        }
    }


    /**
     * Proposes the next sequence number for one invoice type. args[0] and args[1] are the
     * credentials and args[2] is the type, "11.2" or "2.1". It pages through every transmitted
     * document, keeps those of that type, and picks the highest aa issued on the latest issue
     * date.
     */
    private class FindLastAaTask extends AsyncTask<String, Void, InvoiceResult> {
        private final Context context;
        private final ProgressDialog progressDialog;

        public FindLastAaTask(MydataInvoiceActivity activity) {
            context = activity;
            progressDialog = new ProgressDialog(activity);
        }

        protected InvoiceResult doInBackground(final String... args) {
            InvoiceResult result = new InvoiceResult();
            ArrayList<InvoiceEntry> invoices = new ArrayList<>();
            // maxIssueDate starts at "0" and is replaced by the first matching date. Dates are
            // compared with dashes removed, so yyyy-MM-dd values compare correctly as strings of
            // digits.
            long maxAA = 0;
            String maxIssueDate = "0";
            try {
                URIBuilder builder = new URIBuilder(mydataUrl("https://mydatapi.aade.gr/myData/RequestTransmittedDocs"));
                String nextPartitionKey = null;
                String nextRowKey = null;
                InputSource inputSource;
                Document doc;
                NodeList nodeList;
                Element element;
                // One pass per page. The loop stops when a page carries no continuation token with
                // a nextPartitionKey.
                do {
                    // The same builder is reused across pages. setParameter replaces a parameter
                    // with the same name, so each page's URI holds only the current token values.
                    builder.setParameter("mark", "0");
                    builder.setParameter("nextPartitionKey", nextPartitionKey);
                    builder.setParameter("nextRowKey", nextRowKey);
                    final URI uri = builder.build();
                    final HttpGet request = new HttpGet(uri);
                    request.setHeader("aade-user-id", args[0]);
                    request.setHeader("Ocp-Apim-Subscription-Key", args[1]);
                    // A new client is created for each page because executeBuffered closes the one
                    // it receives.
                    final HttpEntity entity = executeBuffered(HttpClients.createDefault(), request);
                    if (entity == null) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" Σφάλμα:findLastDoc_AA_AsyncTask entity= null.";
                        return result;
                    }
                    final String xmlResponse = EntityUtils.toString(entity);
                    if (xmlResponse.contains("\"message\"") || xmlResponse.contains("Bad Gateway")) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" findLastDoc_AA_AsyncTask xmlResponse "+xmlResponse;
                        return result;
                    }
                    try {
                        /* results from server */
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = factory.newDocumentBuilder();
                        inputSource = new InputSource(new StringReader(xmlResponse));
                        doc = db.parse(inputSource);
                        doc.getDocumentElement().normalize();

                        // Both keys are reset before reading, so a page without a
                        // continuationToken leaves them null and ends the do-while. A token
                        // without a nextRowKey leaves that key null as well.
                        NodeList list = doc.getElementsByTagName("continuationToken");
                        nextPartitionKey = null;
                        nextRowKey = null;
                        for (int i = 0; i < list.getLength(); i++) {
                            Element e = (Element) list.item(i);
                            {
                                NodeList nltemp = e.getElementsByTagName("nextPartitionKey");
                                Element npElement = null;
                                if (nltemp != null)
                                    npElement = (Element) nltemp.item(0);
                                if (npElement != null && npElement.getChildNodes().item(0) != null)
                                    nextPartitionKey = npElement.getChildNodes().item(0).getNodeValue();
                            }
                            {
                                NodeList nltemp1 = e.getElementsByTagName("nextRowKey");
                                Element rkElement = null;
                                if (nltemp1 != null)
                                    rkElement = (Element) nltemp1.item(0);
                                if (rkElement != null && rkElement.getChildNodes().item(0) != null)
                                    nextRowKey = rkElement.getChildNodes().item(0).getNodeValue();
                            }
                        }
                        // Only invoices whose first invoiceType descendant equals args[2] are
                        // collected, so APY and invoice numbering are tracked separately.
                        nodeList = doc.getElementsByTagName("invoice");
                        for (int c = 0; c < nodeList.getLength(); c++) {
                            element = (Element) nodeList.item(c);
                            {
                                NodeList l = element.getElementsByTagName("invoiceType");
                                if (l != null && l.item(0) != null) {
                                    final NodeList nl= l.item(0).getChildNodes();
                                    if (l.item(0).getChildNodes().item(0) != null && nl.item(0).getNodeValue().equals(args[2])) {
                                        InvoiceEntry eNode = new InvoiceEntry();
                                        {
                                            NodeList l1 = element.getElementsByTagName("aa");
                                            if (l1 != null && l1.item(0) != null) {
                                                final NodeList nl1 = l1.item(0).getChildNodes();
                                                if (l1.item(0).getChildNodes().item(0) != null)
                                                    eNode.aa = nl1.item(0).getNodeValue();
                                            }
                                        }
                                        {
                                            NodeList l2 = element.getElementsByTagName("issueDate");
                                            if (l2 != null && l2.item(0) != null) {
                                                final NodeList nl2 = l2.item(0).getChildNodes();
                                                if (l2.item(0).getChildNodes().item(0) != null)
                                                    eNode.issueDate = nl2.item(0).getNodeValue();
                                            }
                                        }
                                        invoices.add(eNode);
                                        // Example: matches dated on day A, then on a later day B,
                                        // then on A again. maxIssueDate becomes A, then B, and
                                        // stays B, because A compares lower than B.
                                        if (maxIssueDate.equals("0"))
                                            maxIssueDate = eNode.issueDate.replace("-", "");
                                        if (maxIssueDate.compareTo(eNode.issueDate.replace("-", "")) <= 0) {
                                            maxIssueDate = eNode.issueDate.replace("-", "");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex1) {
                        // A parse failure on any page discards all pages read so far and reports
                        // the exception text.
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" findLastDoc_AA_AsyncTask " + ex1;
                        return result;
                    }
                } while (nextPartitionKey != null);
            } catch (Exception ex1) {
                 result.success = false;
                 result.message = ex1.toString();
                return result;
            }
            // The seed is the first entry's aa, whatever its date; later entries replace it only
            // when larger and dated on the latest day. Example: aa 3 on day B, then 9 on earlier
            // day A, then 7 on B gives maxAA 7 and a proposal of 8.
            if (invoices.size() > 0) {
                maxAA = Long.parseLong(invoices.get(0).aa);
                for (InvoiceEntry e2 : invoices) {
                    try {
                        long currentAA = Long.parseLong(e2.aa);
                        if (maxAA < currentAA) {
                            if (e2.issueDate.replace("-", "").compareTo(maxIssueDate) >= 0) {
                                maxAA = currentAA;
                            }
                        }
                    } catch (Exception ex1) {
                        result.success = false;
                        result.message = ex1.toString();
                        return result;
                    }
                }
                // The proposal is one past the highest number found.
                maxAA++;
                result.aa = String.valueOf(maxAA);
                result.success = true;
                return result;
            } else {
                // With no invoice of this type on the server, no number is proposed and the
                // not-found message is shown.
                result.success = false;
                result.message = context.getString(R.string.mydata_not_found);
                return result;
            }
        } //end of task

        protected void onPostExecute(final InvoiceResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex1) {
                }
            }
            releaseOrientation();
            // On failure, the dialog shows the message and the number field keeps whatever the
            // click handler left in it, which is an empty string.
            if (!result.success) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(getString(R.string.mydata_failed))
                        .setMessage(result.message)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                Dialog d = alertDialogBuilder.show();
                try {
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    if (dividerId != 0) {
                        View divider = d.findViewById(dividerId);
                        if (divider != null)
                            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                } catch (Exception ex1) {

                }
            } else {
                // On success, the proposed number goes into the aa field and the status changes to
                // ready for a new invoice.
                EditText maf_aa = findViewById(R.id.mydata_invoice_aa_number);
                TextView tvstatus = findViewById(R.id.mydata_status);
                maf_aa.setText(result.aa);
                tvstatus.setText(getString(R.string.mydata_ready_for_new));
            }
        }

        @Override
        protected void onPreExecute() {
            int orientation = getResources().getConfiguration().orientation;
            switch(orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
            }
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.mydata_find_last_aa));
            runningTasks++;
            progressDialog.show();
        }
    }

    /**
     * Loads the details of one sent invoice for display. args[0] and args[1] are the credentials
     * and args[2] is the mark. Every page of transmitted documents is read into InvoiceEntry
     * objects before searching, so a mark on any page is found.
     */
    private class FindInvoiceTask extends AsyncTask<String, Void, InvoiceResult> {
        private final Context context;
        private final ProgressDialog progressDialog;

        public FindInvoiceTask(MydataInvoiceActivity activity) {
            context = activity;
            progressDialog = new ProgressDialog(activity);
        }

        protected InvoiceResult doInBackground(final String... args) {
            InvoiceResult result = new InvoiceResult();
            ArrayList<InvoiceEntry> invoices = new ArrayList<>();

            try {
                URIBuilder builder = new URIBuilder(mydataUrl("https://mydatapi.aade.gr/myData/RequestTransmittedDocs"));
                String nextPartitionKey = null;
                String nextRowKey = null;
                InputSource inputSource;
                Document doc;
                NodeList nodeList;
                Element element;

                do {
                    builder.setParameter("mark", "0");
                    builder.setParameter("nextPartitionKey", nextPartitionKey);
                    builder.setParameter("nextRowKey", nextRowKey);
                    final URI uri = builder.build();
                    final HttpGet request = new HttpGet(uri);
                    request.setHeader("aade-user-id", args[0]);
                    request.setHeader("Ocp-Apim-Subscription-Key", args[1]);
                    final HttpEntity entity = executeBuffered(HttpClients.createDefault(), request);
                    if (entity == null) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" Σφάλμα: findSpecificDocAsyncTask entity=null.";
                        return result;
                    }
                    // This reply is decoded as UTF-8 explicitly, so counterpart addresses and
                    // other text keep their characters when filled back into the form.
                    final String xmlResponse = EntityUtils.toString(entity, "UTF-8");
                    if (xmlResponse.contains("\"message\"") || xmlResponse.contains("Bad Gateway")) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" findSpecificDocAsyncTask xmlResponse "+xmlResponse;
                        return result;
                    }
                    try {
                        /* results from server */
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = factory.newDocumentBuilder();
                        inputSource = new InputSource(new StringReader(xmlResponse));
                        doc = db.parse(inputSource);
                        doc.getDocumentElement().normalize();

                        NodeList list = doc.getElementsByTagName("continuationToken");
                        nextPartitionKey = null;
                        nextRowKey = null;
                        for (int i = 0; i < list.getLength(); i++) {
                            Element e = (Element) list.item(i);
                            {
                                NodeList nltemp = e.getElementsByTagName("nextPartitionKey");
                                Element npElement = null;
                                if (nltemp != null)
                                    npElement = (Element) nltemp.item(0);
                                if (npElement != null && npElement.getChildNodes().item(0) != null)
                                    nextPartitionKey = npElement.getChildNodes().item(0).getNodeValue();
                            }
                            {
                                NodeList nltemp1 = e.getElementsByTagName("nextRowKey");
                                Element rkElement = null;
                                if (nltemp1 != null)
                                    rkElement = (Element) nltemp1.item(0);
                                if (rkElement != null && rkElement.getChildNodes().item(0) != null)
                                    nextRowKey = rkElement.getChildNodes().item(0).getNodeValue();
                            }
                        }
                        nodeList = doc.getElementsByTagName("invoice");
                        for (int c = 0; c < nodeList.getLength(); c++) {
                            element = (Element) nodeList.item(c);
                            {
                                // Tags are searched among all descendants of the invoice element,
                                // so for names that appear more than once, such as amount or type,
                                // the first one in document order wins.
                                InvoiceEntry eNode = new InvoiceEntry();
                                {
                                    NodeList l = element.getElementsByTagName("mark");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl= l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.mark = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("cancelledByMark");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.cancelledByMark = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("aa");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl1 = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.aa = nl1.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("issueDate");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.issueDate = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("invoiceType");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl= l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.invoiceType = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("currency");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.currency = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("type");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.paymentType = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("amount");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.amount = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("branch");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.branch = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l1 = element.getElementsByTagName("series");
                                    if (l1 != null && l1.item(0) != null) {
                                        final NodeList nl1 = l1.item(0).getChildNodes();
                                        if (l1.item(0).getChildNodes().item(0) != null)
                                            eNode.series = nl1.item(0).getNodeValue();
                                    }
                                }
                                {
                                    // Every counterpart and every address inside it is visited.
                                    // Each later one overwrites the fields set by an earlier one,
                                    // so the last counterpart address is what the form shows.
                                    NodeList l = element.getElementsByTagName("counterpart");
                                    if (l != null){
                                        for (int counterpartIndex=0; counterpartIndex < l.getLength(); counterpartIndex++)
                                        {
                                            Element counterpartElement =(Element) l.item(counterpartIndex);
                                            {
                                            NodeList l2 = counterpartElement.getElementsByTagName("vatNumber");
                                            Element vatNumberElement=null;
                                            if (l2 != null ) {
                                                vatNumberElement = (Element) l2.item(0);
                                            }
                                                if ( vatNumberElement != null) {
                                                    final NodeList nl2 = vatNumberElement.getChildNodes();
                                                    if (nl2.item(0) != null)
                                                        eNode.vatNumber = nl2.item(0).getNodeValue();
                                                }

                                            }
                                            NodeList l3 = counterpartElement.getElementsByTagName("address");
                                            if (l3!=null){
                                                for (int addressIndex=0; addressIndex < l3.getLength(); addressIndex++)
                                                {
                                                    Element addressChild = (Element) l3.item(addressIndex);
                                                    {
                                                        NodeList nl3 = addressChild.getElementsByTagName("street");
                                                        Element streetElement=null;
                                                        if (nl3 != null ) {
                                                            streetElement = (Element) nl3.item(0);
                                                        }
                                                        if ( streetElement != null) {
                                                            final NodeList nl4 = streetElement.getChildNodes();
                                                            if (nl4.item(0) != null)
                                                                eNode.street = nl4.item(0).getNodeValue();
                                                        }
                                                    }
                                                    {
                                                        NodeList nl5 = addressChild.getElementsByTagName("number");
                                                        Element numberElement=null;
                                                        if (nl5 != null ) {
                                                            numberElement = (Element) nl5.item(0);
                                                        }
                                                        if ( numberElement != null) {
                                                            final NodeList nl6 = numberElement.getChildNodes();
                                                            if (nl6.item(0) != null)
                                                                eNode.number = nl6.item(0).getNodeValue();
                                                        }
                                                    }
                                                    {
                                                        NodeList nl7 = addressChild.getElementsByTagName("postalCode");
                                                        Element postalCodeElement=null;
                                                        if (nl7 != null ) {
                                                            postalCodeElement = (Element) nl7.item(0);
                                                        }
                                                        if ( postalCodeElement != null) {
                                                            final NodeList nl8 = postalCodeElement.getChildNodes();
                                                            if (nl8.item(0) != null)
                                                                eNode.postalCode = nl8.item(0).getNodeValue();
                                                        }
                                                    }
                                                    {
                                                        NodeList nl9 = addressChild.getElementsByTagName("city");
                                                        Element cityElement=null;
                                                        if (nl9 != null ) {
                                                            cityElement = (Element) nl9.item(0);
                                                        }
                                                        if ( cityElement != null) {
                                                            final NodeList nl10 = cityElement.getChildNodes();
                                                            if (nl10.item(0) != null)
                                                                eNode.city = nl10.item(0).getNodeValue();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                invoices.add(eNode);
                            }
                        }
                    } catch (Exception ex1) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" findSpecificDocAsyncTask " + ex1;
                        return result;
                    }
                } while (nextPartitionKey != null);
            } catch (Exception ex1) {
                result.success = false;
                result.message = ex1.toString();
                return result;
            }


            // Entries are matched by exact string equality with args[2]; the first match ends the
            // search.
            for (InvoiceEntry e3 : invoices) {
                if (e3.mark.equals(args[2])) {
                    result.invoiceMark=e3.mark;
                    result.issueDate=e3.issueDate;
                    result.amount = e3.amount;
                    result.paymentType=e3.paymentType;
                    result.aa=e3.aa;
                    // The entry's series is carried in cancelledByMark, and onPostExecute writes
                    // that value into the series field of the form.
                    result.cancelledByMark= e3.series;
                    result.branch=e3.branch;
                    result.invoiceTypeCode = e3.invoiceType;
                    result.vatNumber=e3.vatNumber;
                    result.number=e3.number;
                    result.street=e3.street;
                    result.city=e3.city;
                    result.postalCode=e3.postalCode;
                    result.success=true;
                    // An invoice counts as cancelled when a non-empty cancelledByMark came back
                    // for it.
                    if (e3.cancelledByMark!=null&&!e3.cancelledByMark.equals("")) {
                        result.isCancelled=true;
                    }
                    return result;
                }
            }

            // No match on any page leads to a message asking the user to retry later; the form is
            // left as it was.
            result.success = false;
            result.message = "Η αποδοχή του παραστατικού με MAPK:" + args[2] + " εκκρεμεί λόγω καθυστερήσεων της πλατφόρμας myDATA.\n"+"Παρακαλώ δοκιμάστε αργότερα.";

            return result;
        } //end of task

        protected void onPostExecute(final InvoiceResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex1) {
                }
            }
            releaseOrientation();
            // On success the form is filled from the server copy; on failure only a dialog is
            // shown.
            if (result.success){
                final EditText maf_serial = findViewById(R.id.mydata_invoice_serie);
                final EditText maf_amount = findViewById(R.id.mydata_invoice_amount);
                final EditText maf_aa = findViewById(R.id.mydata_invoice_aa_number);
                final EditText maf_branch = findViewById(R.id.mydata_branch);
                final EditText dat = findViewById(R.id.mydata_invoice_dat);
                final Spinner spinner_payment_type = findViewById(R.id.my_data_invoice_payment_type_spinner);
                final EditText maf_street_number = findViewById(R.id.mydata_timologio_counterpart_street_number_edittext);
                final EditText maf_postal_code = findViewById(R.id.mydata_timologio_counterpart_postcode_edittext);
                final CheckBox maft_ch = findViewById(R.id.mydata_timologio_checkbox);
                final EditText maff_city = findViewById(R.id.mydata_timologio_counterpart_city_edittext);
                final EditText maf_street = findViewById(R.id.mydata_timologio_counterpart_street_edittext);
                final EditText maff_vat_number = findViewById(R.id.mydata_timologio_counterpart_vat_edittext);

                final TextView tvstatus = findViewById(R.id.mydata_status);

                // result.cancelledByMark holds the series at this point; doInBackground copied it
                // there.
                maf_serial.setText(result.cancelledByMark);
                maf_aa.setText(result.aa);
                maf_amount.setText(result.amount);
                maf_branch.setText(result.branch);
                dat.setText(result.issueDate);
                maff_city.setText(result.city);
                maff_vat_number.setText(result.vatNumber);
                maf_postal_code.setText(result.postalCode);
                maf_street.setText(result.street);
                maf_street_number.setText(result.number);

                String invoiceLabel="";
                // 11.2 gets the APY label and 2.1 gets the invoice label. Other types show the
                // mark with no label.
                if ( result.invoiceTypeCode.equals("11.2") ) {
                    invoiceLabel = context.getString(R.string.apy);
                }
                else if (result.invoiceTypeCode.equals("2.1")) {
                    invoiceLabel = context.getString(R.string.mydata_timologio);
                    maft_ch.setChecked(true);
                    maft_ch.setEnabled(false);
                    // setChecked(true) fires checkedListener, which clears the aa field, so the
                    // number is written again after it.
                    maf_aa.setText(result.aa);
                }

                tvstatus.setText(getString(R.string.mydata_already_sent)+" "+result.invoiceMark+" "+invoiceLabel);
                try{
                    // The payment type code is used directly as the spinner position. A
                    // non-numeric code is ignored and leaves the current selection.
                    spinner_payment_type.setSelection(Integer.parseInt(result.paymentType));
                }catch(Exception ex){
                }
                // A cancelled invoice replaces the status text and sets the activity's cancelled
                // flag, so the cancel button will not send again.
                if (result.isCancelled) {
                    tvstatus.setText(getString(R.string.mydata_cancelled) + " MAPK: " + result.invoiceMark);
                    cancelled = true;
                }
            }else{
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(getString(R.string.mydata_failed))
                        .setMessage(result.message)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                Dialog d = alertDialogBuilder.show();
                try {
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    if (dividerId != 0) {
                        View divider = d.findViewById(dividerId);
                        if (divider != null)
                            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                } catch (Exception ex1) {
                }
            }
        }

        @Override
        protected void onPreExecute() {
            int orientation = getResources().getConfiguration().orientation;
            switch(orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
            }
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.mydata_search_mark));
            runningTasks++;
            progressDialog.show();
        }
    }



    /**
     * A missing or disconnected active network gives false. If the check itself throws, true is
     * returned, so a failing check never blocks an action.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception ex1) {
        }
        return true;
    }



    /**
     * Cancels one invoice by mark. params[0] and params[1] are the credentials, params[2] is the
     * mark and params[3] is a flag. A non-empty flag means the request came from the document list
     * and not from the invoice on screen.
     */
    private class CancelInvoiceTask extends AsyncTask<String, Void, InvoiceResult> {
        private final Context context;
        private final ProgressDialog progressDialog;
        /**
         * When true, a success does not mark the on-screen invoice as cancelled, because the list
         * entry may be a different invoice.
         */
        private boolean isCancelRequest=false;

        public CancelInvoiceTask(MydataInvoiceActivity activity) {
            this.context = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        protected InvoiceResult doInBackground(String... params) {
            InvoiceResult result = new InvoiceResult();
            result.invoiceMark = params[2];
            if (!params[3].equals(""))
                isCancelRequest=true;
            try {
                URIBuilder builder = new URIBuilder(mydataUrl("https://mydatapi.aade.gr/myData/CancelInvoice"));
                // The mark is sent as a query parameter; the POST carries no body.
                builder.setParameter("mark", params[2]);
                URI uri = builder.build();
                HttpPost mPostRequest = new HttpPost(uri);
                mPostRequest.setHeader("aade-user-id", params[0]);
                mPostRequest.setHeader("Ocp-Apim-Subscription-Key", params[1]);
                HttpEntity entity = executeBuffered(HttpClients.createDefault(), mPostRequest);
                if (entity == null) {
                    result.success = false;
                    result.message = context.getString(R.string.aade_server_error_message)+" CancelDocAsyncTask Σφάλμα: entity is null.";
                    return result;
                }
                final String xmlResponse = EntityUtils.toString(entity);
                // Success is decided by text search: a reply containing neither "message" nor
                // "error" (case-sensitive) counts as success. Any other reply is shown verbatim as
                // the failure message.
                if (!xmlResponse.contains("message") && !xmlResponse.contains("error")) {
                    result.success = true;
                    result.message = getString(R.string.mydata_cancel_title)+" OK ";
                    return result;
                }
                result.success = false;
                result.message = xmlResponse;
                return result;
            } catch (Exception ex1) {
                result.success = false;
                result.message = ex1.toString();
                return result;
            }
        }

        protected void onPostExecute(final InvoiceResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex1) {
                }
            }
            releaseOrientation();

            final String title = !result.success ? getString(R.string.mydata_failed) : getString(R.string.completed);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(result.message)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            Dialog d = alertDialogBuilder.show();
            try {
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                if (dividerId != 0) {
                    View divider = d.findViewById(dividerId);
                    if (divider != null)
                        divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            } catch (Exception ex1) {

            }
            // The status line and the cancelled flag change only for the cancel button's own
            // request, whose flag is an empty string.
            if (result.success && !this.isCancelRequest){
                final TextView tvstatus=findViewById(R.id.mydata_status);
                tvstatus.setText(getString(R.string.mydata_cancelled));
                cancelled=true;
            }
        }

        @Override
        protected void onPreExecute() {
            int orientation = getResources().getConfiguration().orientation;
            switch(orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
            }
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.mydata_cancel_async));
            runningTasks++;
            progressDialog.show();
        }
    }


    /**
     * Lists every transmitted document. args[0] and args[1] are the credentials. Pages are
     * collected as in the other lookups, sorted by aa, and turned into one display line each,
     * which the list adapter shows and the list's click handler parses back for the mark.
     */
    private class DownloadDocsTask extends AsyncTask<String, Void, InvoiceResult> {
        private final Context context;
        private final ProgressDialog progressDialog;

        public DownloadDocsTask(MydataInvoiceActivity activity) {
            context = activity;
            progressDialog = new ProgressDialog(activity);
        }

        protected InvoiceResult doInBackground(final String... args) {
            InvoiceResult result = new InvoiceResult();
            ArrayList<String> invoices = new ArrayList<>();
            ArrayList<InvoiceEntry> tempInvoiceList = new ArrayList<>();
            try {
                URIBuilder builder = new URIBuilder(mydataUrl("https://mydatapi.aade.gr/myData/RequestTransmittedDocs"));
                String nextPartitionKey = null;
                String nextRowKey = null;
                InputSource inputSource;
                Document doc;
                NodeList nodeList;
                Element element;
                do {
                    builder.setParameter("mark", "0");
                    builder.setParameter("nextPartitionKey", nextPartitionKey);
                    builder.setParameter("nextRowKey", nextRowKey);
                    final URI uri = builder.build();
                    final HttpGet request = new HttpGet(uri);
                    request.setHeader("aade-user-id", args[0]);
                    request.setHeader("Ocp-Apim-Subscription-Key", args[1]);
                    final HttpEntity entity = executeBuffered(HttpClients.createDefault(), request);
                    if (entity == null) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" Σφάλμα: downloadDocsAsyncTask entity=null.";
                        return result;
                    }
                    final String xmlResponse = EntityUtils.toString(entity);
                    if (xmlResponse.contains("\"message\"") || xmlResponse.contains("Bad Gateway")) {
                        result.success = false;
                        result.message = context.getString(R.string.aade_server_error_message)+" downloadDocsAsyncTask xmlResponse "+xmlResponse;
                        return result;
                    }

                    try {
                        /* results from server */
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = factory.newDocumentBuilder();
                        inputSource = new InputSource(new StringReader(xmlResponse));
                        doc = db.parse(inputSource);
                        doc.getDocumentElement().normalize();

                        NodeList list = doc.getElementsByTagName("continuationToken");
                        nextPartitionKey = null;
                        nextRowKey = null;
                        for (int i = 0; i < list.getLength(); i++) {
                            Element e = (Element) list.item(i);
                            {
                                NodeList nltemp = e.getElementsByTagName("nextPartitionKey");
                                Element npElement = null;
                                if (nltemp != null)
                                    npElement = (Element) nltemp.item(0);
                                if (npElement != null && npElement.getChildNodes().item(0) != null)
                                    nextPartitionKey = npElement.getChildNodes().item(0).getNodeValue();
                            }
                            {
                                NodeList nltemp1 = e.getElementsByTagName("nextRowKey");
                                Element rkElement = null;
                                if (nltemp1 != null)
                                    rkElement = (Element) nltemp1.item(0);
                                if (rkElement != null && rkElement.getChildNodes().item(0) != null)
                                    nextRowKey = rkElement.getChildNodes().item(0).getNodeValue();

                            }
                        }
                        nodeList = doc.getElementsByTagName("invoice");
                        for (int c = 0; c < nodeList.getLength(); c++) {
                            element = (Element) nodeList.item(c);
                            {
                                InvoiceEntry eNode = new InvoiceEntry();
                                {
                                    NodeList l = element.getElementsByTagName("mark");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl= l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.mark = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("cancelledByMark");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.cancelledByMark = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("aa");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl1 = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.aa = nl1.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("issueDate");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.issueDate = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("invoiceType");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl= l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.invoiceType = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("currency");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.currency = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("type");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.paymentType = nl.item(0).getNodeValue();
                                    }
                                }
                                {
                                    NodeList l = element.getElementsByTagName("amount");
                                    if (l != null && l.item(0) != null) {
                                        final NodeList nl = l.item(0).getChildNodes();
                                        if (l.item(0).getChildNodes().item(0) != null)
                                            eNode.amount = nl.item(0).getNodeValue();
                                    }
                                }
                                tempInvoiceList.add(eNode);
                            }
                        }
                    } catch (Exception ex1) {
                        // Unlike FindLastAaTask, a parse failure here reports only the exception
                        // text, without the server error prefix.
                        result.success = false;
                        result.message = ex1.toString();
                        return result;
                    }

                } while (nextPartitionKey != null);
            } catch (Exception ex1) {
                result.success = false;
                result.message = ex1.toString();
                return result;
            }

            // Entries are sorted in descending aa order, with non-numeric numbers counted as 0.
            // Example: "3", "12", "x" become 12, 3, x.
            Collections.sort(tempInvoiceList, new Comparator<InvoiceEntry>() {
                @Override
                public int compare(InvoiceEntry lhs, InvoiceEntry rhs) {
                    return rhs.getAaNumber() - lhs.getAaNumber();
                }
            });

            for ( InvoiceEntry e : tempInvoiceList ) {
                // Only the EUR code is turned into the € sign; any other currency code is printed
                // as received.
                String currency = e.currency;
                if (currency.equals("EUR"))
                    currency = "€";
                // The payment code indexes the mydata_payment_types array. A non-numeric or
                // out-of-range code falls back to the raw code text.
                ArrayList<String> paymentTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.mydata_payment_types)));

                String paymentType = "";
                try {
                    paymentType = paymentTypes.get(Integer.parseInt(e.paymentType));
                } catch (Exception ex) {
                    paymentType = e.paymentType;
                }
                String cancelledByMark="";
                // Any non-empty cancelledByMark adds the cancelled label to the end of the line.
                if(!e.cancelledByMark.equals(""))
                    cancelledByMark=getString(R.string.operation_canceled);

                String headerLabel="";
                // 11.2 and 2.1 get a fixed Greek heading; other types get an empty one.
                if ( e.invoiceType.equals("11.2") )
                    headerLabel="ΑΠΥ";
                else if (e.invoiceType.equals("2.1"))
                    headerLabel="Τιμολόγιο Παροχής Υπηρεσιών";

                // Example with aa 12 and mark 400: the second line reads "MARK:400/MARK", followed
                // by the cancelled label if any. The list click handler takes the text between
                // "MARK:" and "/MARK" as the mark to cancel.
                invoices.add(headerLabel+" "+getString(R.string.aa)+e.aa+"    "+
                        e.issueDate+"    "+e.amount+currency+" ("+paymentType+")"+
                        "\nMARK:"+e.mark+"/MARK " +cancelledByMark);
            }

            // An empty listing still counts as success, with the count 0 in the message and an
            // empty list.
            result.success=true;
            result.message=tempInvoiceList.size()+" "+getString(R.string.mydata_parastatika);
            result.lines=invoices;
            return result;
        }

        protected void onPostExecute(final InvoiceResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex1) {
                }
            }
            releaseOrientation();
            final String title = !result.success ? getString(R.string.mydata_failed) : getString(R.string.completed);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(result.message)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            Dialog d = alertDialogBuilder.show();
            try {
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                if (dividerId != 0) {
                    View divider = d.findViewById(dividerId);
                    if (divider != null)
                        divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            } catch (Exception ex1) {
            }
            // When exactly one document was found, a second dialog with two close buttons is
            // stacked over the first one.
            if (result.lines!=null&&result.lines.size()==1){
                final AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(context,R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(result.message)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // the single-document dialog is shown over the summary
                Dialog d1 = alertDialogBuilder1.show();
                try {
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    if (dividerId != 0) {
                        View divider = d1.findViewById(dividerId);
                        if (divider != null)
                            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                } catch (Exception ex1) {
                }
            }
            if (result.success){
                // The list layout is made visible and the adapter is rebuilt from the new lines.
                // It is cleared first, so the old adapter is detached before the new one is set.
                docsListLayout.setVisibility(RelativeLayout.VISIBLE);
                docsListView.setAdapter(null);
                RecordListAdapter adapter = new RecordListAdapter(MydataInvoiceActivity.this,result.lines,null, null,2);
                docsListView.setAdapter(adapter);
            }

        }

        @Override
        protected void onPreExecute() {
            int orientation = getResources().getConfiguration().orientation;
            switch(orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    MydataInvoiceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
            }
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.mydata_downloading));
            runningTasks++;
            progressDialog.show();
        }
    }


    /**
     * The AADE address as written; the system property mydata.base (e.g. http://127.0.0.1:8089)
     * replaces its scheme, host and port, so runs and tests reach a local myDATA server.
     */
    static String mydataUrl(String url) {
        // When the property is set, the scheme, host and port are cut off and the base is put in
        // front of the path. Example: base B with ".../myData/SendInvoices" gives B +
        // "/myData/SendInvoices". The first '/' after "//" starts the path.
        String base = System.getProperty("mydata.base", "");
        return base.isEmpty() ? url : base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /**
     * Runs the request with the given client and returns the body held in memory, or null when
     * the response has none. The response and the client are closed before returning.
     */
    private static HttpEntity executeBuffered(CloseableHttpClient client, HttpUriRequest request) throws IOException {
        // Every network task calls this helper once per request, each time with a new client.
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                HttpEntity entity = response.getEntity();
                // BufferedHttpEntity copies the content into memory, so EntityUtils.toString can
                // still read it after the response and client are closed below.
                return entity == null ? null : new BufferedHttpEntity(entity);
            } finally {
                // The response is closed before the client, in the finally blocks, even when
                // reading the entity throws.
                response.close();
            }
        } finally {
            client.close();
        }
    }

    /**
     * Replaces the characters that have a meaning in XML text with their entities.
     */
    private static String escapeXml(String s) {
        if (s == null)
            return null;
        // & is replaced first so that the & in the entities added next is not escaped again.
        // Example: "A&B<" gives "A&amp;B&lt;". A null argument is returned as null.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Gives back the orientation from before the tasks once no task is running any more.
     */
    private void releaseOrientation() {
        // Example: two tasks raise the counter to 2. The first to finish lowers it to 1 and the
        // lock stays; the second lowers it to 0 and restores the saved orientation. The clamp to 0
        // keeps an extra release from going negative.
        if (--runningTasks <= 0) {
            runningTasks = 0;
            setRequestedOrientation(orientationBeforeTasks);
        }
    }

    /**
     * Id stored under "userid" in the default preferences. It forms the Firestore path
     * users/<id>/progresspayments for both the hint write and the aa lookup.
     */
    final String getStoredUserId(){
        return PreferenceManager.getDefaultSharedPreferences(MydataInvoiceActivity.this).getString("userid","");
    }

    /**
     * In guest mode, the Firestore failure toast in btnFindLastAA is not shown.
     */
    private boolean isGuestMode() {
        return PreferenceManager.getDefaultSharedPreferences(MydataInvoiceActivity.this).getBoolean("guest_mode",false);
    }

    /**
     * Requested orientation from before any task locked it, and the number of running tasks.
     */
    private int orientationBeforeTasks = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private int runningTasks = 0;
    Button subscriptionButton;
    ListView docsListView;
    RelativeLayout docsListLayout;
    /**
     * Read by the print button in UploadInvoiceTask's dialog to decide whether procedureEdit's
     * text goes on the printout.
     */
    CheckBox includeProcedureCheckbox;
    EditText procedureEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up from this layout right after it is set, so every findViewById below
        // depends on it.
        setContentView(R.layout.m);
        this.context = this;
        // Saved before any task can lock the orientation, so releaseOrientation has a value to
        // restore.
        orientationBeforeTasks = getRequestedOrientation();
        final Button btnSend = (Button)findViewById(R.id.btn_mydata_send_invoice);
        final Button btnGetDocs = (Button)findViewById(R.id.btn_mydata_get_invoices);
        final EditText et_mydata_amount = findViewById(R.id.mydata_invoice_amount);
        final EditText et_mydata_aa_number = findViewById(R.id.mydata_invoice_aa_number);
        final EditText et_mydata_dat = findViewById(R.id.mydata_invoice_dat);
         subscriptionButton=findViewById(R.id.mydata_subscription_button);
        // TYPE_NULL keeps the keyboard from opening; the date can be changed only through the date
        // picker on click.
        et_mydata_dat.setInputType(InputType.TYPE_NULL);
        final TextView tvstatus=findViewById(R.id.mydata_status);
        final Spinner spinner_payment_type = findViewById(R.id.my_data_invoice_payment_type_spinner);
        docsListView=findViewById(R.id.mydata_docs_listview);
        docsListLayout = findViewById(R.id.mydata_docs_listview_layout);
        final EditText maf_userid = findViewById(R.id.mydata_userid);
        final EditText maf_key = findViewById(R.id.mydata_key);
        final EditText maf_vatnumber = findViewById(R.id.mydata_vatnumber);
        final EditText maf_serial = findViewById(R.id.mydata_invoice_serie);
        final EditText maf_branch = findViewById(R.id.mydata_branch);
        final EditText maf_eponimia_ekdoti = findViewById(R.id.mydata_eponymia_ekdoti);
        final EditText maf_doy = findViewById(R.id.mydata_doy);
        final CheckBox maft_ch = findViewById(R.id.mydata_timologio_checkbox);
        includeProcedureCheckbox = findViewById(R.id.mydata_includeprocedure_checkbox);
        procedureEdit = findViewById(R.id.mydata_procedure);
        final Button btnFindLastAA = findViewById(R.id.btn_mydata_find_last_aa);
        final EditText maff_city = findViewById(R.id.mydata_timologio_counterpart_city_edittext);
        final EditText maf_street = findViewById(R.id.mydata_timologio_counterpart_street_edittext);
        final EditText maf_street_number = findViewById(R.id.mydata_timologio_counterpart_street_number_edittext);
        final EditText maff_vat_number = findViewById(R.id.mydata_timologio_counterpart_vat_edittext);
        final EditText maf_postal_code = findViewById(R.id.mydata_timologio_counterpart_postcode_edittext);
        final CheckBox maft_auto_aa_ch = findViewById(R.id.mydata_checkbox_auto_aa);

        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(MydataInvoiceActivity.this, SubscriptionActivity2.class);
                startActivity(myIntent);
            }
        });

        // Today's date as yyyy-MM-dd with zero-padded day and month. Calendar months start at 0,
        // so March on day 5 gives month "03" and day "05".
        final Calendar c = Calendar.getInstance();
        String day;
        String month;
        if ( c.get(Calendar.DAY_OF_MONTH) < 10)
            day = "0" + c.get(Calendar.DAY_OF_MONTH);
        else
            day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
        if ((c.get(Calendar.MONTH)+1) < 10)
            month = "0" + (c.get(Calendar.MONTH)+1);
        else
            month = Integer.toString(c.get(Calendar.MONTH)+1);
        final String date = c.get(Calendar.YEAR)+"-"+ month +"-"+ day;
        et_mydata_dat.setText(date);
        boolean auto_aa = true;
        // Saved credentials and issuer details fill the form. Branch and series default to "0" and
        // auto numbering defaults to on; any failure leaves the fields empty.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String mUserName = sp.getString("mydata_username","");
            String mkey = sp.getString("mydata_key","");
            String mVatNumber = sp.getString("mydata_vatnumber","");
            String mBranch = sp.getString("mydata_branch","0");
            String mSerie = sp.getString("mydata_serie","0");
            String eponimia = sp.getString("mydata_eponymiaEkdoti","");
            String doy = sp.getString("mydata_doy","");
            auto_aa = sp.getBoolean("mydata_auto_aa",true);
            maft_auto_aa_ch.setChecked(auto_aa);
            maf_vatnumber.setText(mVatNumber);
            maf_userid.setText(mUserName);
            maf_key.setText(mkey);
            maf_branch.setText(mBranch);
            maf_eponimia_ekdoti.setText(eponimia);
            maf_doy.setText(doy);
            maf_serial.setText(mSerie);
        }catch (Exception ex1){

        }

        // Tapping a listed document offers to cancel it. The mark is cut from the line text that
        // DownloadDocsTask built.
        docsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps within 2000 ms of the last accepted tap are ignored.
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                TextView item = (TextView) view.findViewById(R.id.simple_array_text);
                final String key = maf_key.getText().toString();
                final String username = maf_userid.getText().toString();
                final String sentence = item.getText().toString();
                if (username.equals("") || key.equals("")) {
                    Context context = MydataInvoiceActivity.this.context;
                    Toast.makeText(context, R.string.mydata_input_credentials, Toast.LENGTH_LONG).show();
                    return;
                }
                // Lines without "MARK:" cannot give a mark and only show a toast.
                if ( !sentence.contains("MARK:") ) {
                    Toast.makeText(MydataInvoiceActivity.this.context, "Δεν βρέθηκε αριθμός MAPK!", Toast.LENGTH_LONG).show();
                    return;
                }
                if ( sentence.contains("MARK:") ) {
                    // Example: "...\nMARK:400/MARK" gives "400", the text between the 5-character
                    // "MARK:" and "/MARK".
                    final String aMark = sentence.substring(sentence.indexOf("MARK:") + 5, sentence.indexOf("/MARK"));
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(MydataInvoiceActivity.this.context,R.style.AlertDialogTheme);
                    builder.setTitle(R.string.mydata_cancel_title)
                            .setMessage(getString(R.string.mydata_cancel_message) + " " + sentence)
                            .setPositiveButton(R.string.mydata_cancel_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!isNetworkAvailable()) {
                                        Toast.makeText(MydataInvoiceActivity.this.context, R.string.no_internet, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The non-empty flag "clickedfromlist" tells CancelInvoiceTask
                                    // not to mark the on-screen invoice as cancelled.
                                    new CancelInvoiceTask(MydataInvoiceActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, key, aMark, "clickedfromlist");
                                }
                            });
                    Dialog d = builder.show();
                    try {
                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                        if (dividerId != 0) {
                            View divider = d.findViewById(dividerId);
                            if (divider != null)
                                divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                        // The dialog title is recoloured red by looking up android:id/alertTitle.
                        // If the view is missing, the exception is swallowed and the title keeps
                        // its theme colour.
                        int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        TextView tv = d.findViewById(textViewId);
                        tv.setTextColor(ContextCompat.getColor(MydataInvoiceActivity.this,R.color.red));
                    } catch (Exception ex1) {
                    }

                }
            }
        });

        // Sending is handed to SubmitClickListener, which receives the activity and every input
        // view it reads.
        btnSend.setOnClickListener(new SubmitClickListener(this,
                maf_vatnumber,
                maf_userid,
                maf_key,
                et_mydata_dat
                , maf_serial
                , et_mydata_amount
                , et_mydata_aa_number
                , maf_branch
                , maff_city
                , maff_vat_number
                , maf_street
                , maf_street_number
                , maf_postal_code
                , spinner_payment_type
                , maf_eponimia_ekdoti
                , maf_doy,
                maft_ch));
        // Lists documents. The VAT, user id and key fields are saved to preferences before the
        // network check, so they persist even when no request is sent.
        btnGetDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password=maf_vatnumber.getText().toString();
                final String username = maf_userid.getText().toString();
                final String key = maf_key.getText().toString();
                if ( username.equals("") || key.equals("")){
                    Toast.makeText(MydataInvoiceActivity.this.context,R.string.mydata_input_credentials,Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MydataInvoiceActivity.this);
                sp.edit().putString("mydata_vatnumber", password).apply();
                sp.edit().putString("mydata_username", username).apply();
                sp.edit().putString("mydata_key", key).apply();

                if (!isNetworkAvailable()) {
                    Toast.makeText(MydataInvoiceActivity.this.context,R.string.no_internet, Toast.LENGTH_LONG).show();
                    return;
                }
                new DownloadDocsTask(MydataInvoiceActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, key);
            }
        });
        // Opens a picker on today's date. Picking a date rewrites the field as yyyy-MM-dd and
        // updates invoiceDate.
        et_mydata_dat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(MydataInvoiceActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker v, int year, int monthOfYear, int dayOfMonth) {
                        String day;
                        String month;
                        if ( dayOfMonth < 10)
                            day = "0" + dayOfMonth;
                        else
                            day = Integer.toString(dayOfMonth);

                        if ((monthOfYear+1) < 10)
                            month = "0" + (monthOfYear+1);
                        else
                            month = Integer.toString(monthOfYear+1);
                    et_mydata_dat.setText(year+"-"+month+"-"+day);
                        // invoiceDate takes the picked day with the current time of day, since
                        // hours and minutes are left as Calendar.getInstance set them.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DAY_OF_MONTH,v.getDayOfMonth());
                        cal.set(Calendar.MONTH, v.getMonth());
                        cal.set(Calendar.YEAR, v.getYear());
                        invoiceDate=cal.getTimeInMillis();

                    }

                },year,month,day);
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });
        et_mydata_dat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Focus is requested on touch-down because TYPE_NULL fields may not take focus.
                // Returning false lets the click listener still run.
                if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    v.requestFocus();
                return false;
            }
        });
        // Toggling the invoice checkbox switches between invoice (2.1) and APY modes. The
        // counterpart block is dimmed to 0.4 in APY mode, and the aa field is cleared either way
        // because the numbering differs per type.
        final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()){
                    RelativeLayout mrll = findViewById(R.id.mydata_timologio_layout);
                    mrll.setAlpha((float)1.0);
                    final EditText et_mydata_aa_number1 = findViewById(R.id.mydata_invoice_aa_number);
                    et_mydata_aa_number1.setText("");
                    Toast.makeText(MydataInvoiceActivity.this.context, R.string.mydata_timologio_mode, Toast.LENGTH_SHORT).show();
                }
                if (!buttonView.isChecked()){
                    RelativeLayout mrll = findViewById(R.id.mydata_timologio_layout);
                    mrll.setAlpha((float)0.4);
                    final EditText et_mydata_aa_number1 = findViewById(R.id.mydata_invoice_aa_number);
                    et_mydata_aa_number1.setText("");
                    Toast.makeText(MydataInvoiceActivity.this.context, R.string.mydata_apy_mode, Toast.LENGTH_SHORT).show();
                }
            }
        };
        maft_ch.setOnCheckedChangeListener(checkedListener);

        // Saves the auto numbering choice, which onCreate reads at the next start to decide
        // whether to propose a number right away.
        final CompoundButton.OnCheckedChangeListener autoAAlistener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()){
                    PreferenceManager.getDefaultSharedPreferences(MydataInvoiceActivity.this).edit().putBoolean("mydata_auto_aa",true).apply();
                }
                if (!buttonView.isChecked()){
                    PreferenceManager.getDefaultSharedPreferences(MydataInvoiceActivity.this).edit().putBoolean("mydata_auto_aa",false).apply();
                }
            }
        };
        maft_auto_aa_ch.setOnCheckedChangeListener(autoAAlistener);
        Button btn_mydata_logo = (Button)findViewById(R.id.mydata_logo_button);
        btn_mydata_logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www1.aade.gr/saadeapps2/bookkeeper-web"));
                startActivity(browserIntent);
            }
        });

        // Checks run in this order: credentials, already cancelled, network, then a known mark.
        // Only then is confirmation asked.
        Button btnCancel = (Button)findViewById(R.id.btn_mydata_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg="";
                String expectedMark = "";
                final String username = maf_userid.getText().toString();
                final String key = maf_key.getText().toString();
                if ( username.equals("") || key.equals("")){
                    Toast.makeText(MydataInvoiceActivity.this.context,R.string.mydata_input_credentials,Toast.LENGTH_LONG).show();
                    return;
                }
                if ( cancelled ){
                    Toast.makeText(MydataInvoiceActivity.this.context,getString(R.string.mydata_cancelled),Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isNetworkAvailable()){
                    Toast.makeText(MydataInvoiceActivity.this.context,R.string.no_internet,Toast.LENGTH_LONG).show();
                    return;
                }


                if ( !invoiceMark.equals("") )
                    expectedMark = "MAPK: "+invoiceMark;

                if ( invoiceMark.equals("") ){
                    msg = getString(R.string.mydata_mark_not_found);
                    Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                    return;
                }

                msg =  getString(R.string.mydata_cancel_message) + " "+expectedMark;

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(MydataInvoiceActivity.this.context,R.style.AlertDialogTheme);

                builder.setTitle(R.string.mydata_cancel_title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.mydata_cancel_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!isNetworkAvailable()){
                                    Toast.makeText(MydataInvoiceActivity.this.context,R.string.no_internet,Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // An empty flag marks this as the on-screen invoice, so success
                                // sets cancelled and the status line.
                                new CancelInvoiceTask(MydataInvoiceActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, key, invoiceMark,"");
                            }
                        });
                Dialog d = builder.show();
                try {
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    if (dividerId != 0) {
                        View divider = d.findViewById(dividerId);
                        if (divider != null)
                            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                }catch (Exception ex1){}
            }
        });

        // An intent with extras opens the screen for a specific payment. Its values prefill
        // amount, date, payment type and procedure, and possibly a known mark.
        Bundle extras = getIntent().getExtras();
        /* here we check the Intent for the details of a payment
         * (amount, date, method, invoice mark)
         */

        if (extras != null) {
            final String incomingAmount = (String) extras.get("amount_paid");
            invoiceDate = (Long)extras.get("date");
            // amount_paid, date, method and mark are used without null checks, so a caller passing
            // extras must supply all four. Unboxing a missing date or method would throw.
            final int incomingPaymentType = (Integer) extras.get("method");
            progressId = (String) extras.get("progressid");
            pid = (String) extras.get("pid");
            String incomingMark = (String) extras.get("mark");
            invoiceMark = incomingMark;
            // Example: "400_AA_12" gives invoiceMark "400" and aaNumber "12". A mark without _AA_
            // is kept whole.
            if ( incomingMark.contains("_AA_") ){
                invoiceMark = incomingMark.substring(0,incomingMark.indexOf("_AA_"));
                aaNumber = incomingMark.substring(incomingMark.indexOf("_AA_")+4);
            }
            String incomingProcedure = (String) extras.get("procedure");
            procedureEdit.setText(incomingProcedure);
            et_mydata_amount.setText(incomingAmount);
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(invoiceDate);
            String dayCal;
            String monthCal;

            if ( cl.get(Calendar.DAY_OF_MONTH) < 10)
                dayCal = "0" + cl.get(Calendar.DAY_OF_MONTH);
            else
                dayCal = Integer.toString(cl.get(Calendar.DAY_OF_MONTH));
            if ((cl.get(Calendar.MONTH)+1) < 10)
                monthCal = "0" + (cl.get(Calendar.MONTH)+1);
            else
                monthCal = Integer.toString(cl.get(Calendar.MONTH)+1);

            et_mydata_dat.setText(cl.get(Calendar.YEAR)+"-"+monthCal+"-"+dayCal);
            // Incoming method 1 selects spinner position 3, and methods 2 and 3 select position 1.
            // Other values leave the spinner's default.
            if ( incomingPaymentType == 1 )
                spinner_payment_type.setSelection(3);
            if ( incomingPaymentType == 2 || incomingPaymentType == 3)
                 spinner_payment_type.setSelection(1);
        }
        // Proposes the next aa number. It first looks in the locally cached Firestore records and
        // asks the server only when no stored hint is found.
        btnFindLastAA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            final EditText maf_aa = findViewById(R.id.mydata_invoice_aa_number);
            maf_aa.setText("");
            aaNumber = "";
            // Records are ordered by mMydataMark descending, a string ordering of the "mark_AA_aa"
            // hints. The first hint containing _AA_ in that order is taken.
            Query q=   FirebaseFirestore.getInstance().collection(("users/" + getStoredUserId() + "/progresspayments"))
                    .orderBy("mMydataMark", Query.Direction.DESCENDING);
            // Source.CACHE reads only the local Firestore cache, so no network is needed for this
            // step. A record missing from the cache is simply not seen.
            q.get(Source.CACHE)
            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot documentSnapshots) {
                    if (documentSnapshots != null) {
                        CurrencyFormatter df = new CurrencyFormatter();
                        int count = documentSnapshots.size();
                        Progress progress;
                        for (QueryDocumentSnapshot document : documentSnapshots) {
                            progress = document.toObject(Progress.class);
                            String mydataPart = progress.mMydataMark;
                            if ( mydataPart == null)
                                mydataPart="";
                            // Example: "400_AA_12" gives aaNumber "12", and the field gets 13. The
                            // loop stops at the first usable hint.
                            if ( !mydataPart.equals("") && mydataPart.contains("_AA_") ) {
                                aaNumber=mydataPart.substring(mydataPart.indexOf("_AA_")+4);
                                int newAA = Integer.parseInt(aaNumber) + 1;
                                maf_aa.setText(String.valueOf(newAA));
                                break;
                            }
                        }
                        // Without a cached hint, FindLastAaTask asks the server. Credentials are
                        // saved to preferences first, as in btnGetDocs.
                        if ( aaNumber.equals("") ){
                            String msg;
                            if (!isNetworkAvailable()){
                                msg = MydataInvoiceActivity.this.context.getString(R.string.no_internet);
                                Toast.makeText(MydataInvoiceActivity.this.context , msg , Toast.LENGTH_LONG).show();
                                return;
                            }

                            final String password=maf_vatnumber.getText().toString();
                            final String username = maf_userid.getText().toString();
                            final String key = maf_key.getText().toString();
                            if ( username.equals("") || key.equals("")){
                                Toast.makeText(MydataInvoiceActivity.this.context,R.string.mydata_input_credentials,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MydataInvoiceActivity.this);
                            sp.edit().putString("mydata_vatnumber", password).apply();
                            sp.edit().putString("mydata_username", username).apply();
                            sp.edit().putString("mydata_key", key).apply();
                            // The invoice checkbox picks which type's numbering is searched: 2.1
                            // when ticked, 11.2 otherwise.
                            String aInvoiceType = "11.2";
                            if ( maft_ch.isChecked())
                                aInvoiceType = "2.1";
                            new FindLastAaTask(MydataInvoiceActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, key, aInvoiceType);
                        }
                    }
                }

            }).addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception e) {
                    // Cache read failures show a toast except in guest mode.
                    if (!isGuestMode())
                        Toast.makeText(MydataInvoiceActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            }
        });//end of btnFindLastAA.onClick






        /* check if this is a previous mark invoice */
        if ( !invoiceMark.equals("") ){
            // A known mark puts the form in read-only mode: number, date, amount, payment and
            // counterpart fields are disabled, and the find-last button is disabled too.
            tvstatus.setText(MydataInvoiceActivity.this.getString(R.string.mydata_already_sent)+" "+invoiceMark);
            et_mydata_aa_number.setEnabled(false);
            et_mydata_aa_number.setText("");
            et_mydata_aa_number.setAlpha((float)0.60);
            et_mydata_dat.setEnabled(false);
            et_mydata_amount.setEnabled(false);
            spinner_payment_type.setEnabled(false);
            et_mydata_amount.setAlpha((float)0.60);
            et_mydata_dat.setAlpha((float)0.60);
            btnFindLastAA.setEnabled(false);
            spinner_payment_type.setAlpha((float)0.60);
            maft_ch.setEnabled(false);
            maff_city.setEnabled(false);
            maf_street_number.setEnabled(false);
            maf_postal_code.setEnabled(false);
            maf_street.setEnabled(false);
            maff_vat_number.setEnabled(false);
            String msg;
            // Returning here leaves onCreate early, so a screen with a known mark shows no details
            // until it is reopened with a connection.
            if (!isNetworkAvailable()){
                msg = MydataInvoiceActivity.this.context.getString(R.string.no_internet);
                Toast.makeText(MydataInvoiceActivity.this.context , msg , Toast.LENGTH_LONG).show();
                return;
            }

            final String username = maf_userid.getText().toString();
            final String key = maf_key.getText().toString();
            if ( username.equals("") || key.equals("")){
                Toast.makeText(MydataInvoiceActivity.this.context,R.string.mydata_input_credentials,Toast.LENGTH_LONG).show();
                return;
            }

            // Fetches the invoice by mark so FindInvoiceTask can fill the form and report whether
            // it is cancelled.
            new FindInvoiceTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, key, invoiceMark);

        }else{
            // With no known mark, the form is ready for a new invoice. With auto numbering on, the
            // find-last click runs at once so the aa field is prefilled.
            tvstatus.setText(MydataInvoiceActivity.this.getString(R.string.mydata_ready_for_new));
            if (auto_aa){
                try {
                    /* simulate a click on btnFindLastAA */
                    btnFindLastAA.callOnClick();
                }catch (Exception ex){

                }
            }
        }
    }


    /**
     * When the message contains "201" anywhere, for example "Error code:201 ...", a Greek note
     * about a mismatched VAT number or duplicate registration is appended. Other messages are
     * returned unchanged.
     */
    public String appendErrorHint(String message){
        if ( message.contains("201") )
            message+="\nΠιθανοί λόγοι: - Το ΑΦΜ που συμπληρώσατε είναι διαφορετικό από το ΑΦΜ βάσει του οποίου δημιουργήσατε το Όνομα Χρήστη και key στον ιστότοπο της ΑΑΔΕ myData REST API."
                    +"\n- Έχετε εγγραφεί πάνω από μία φορές στον ιστότοπο της ΑΑΔΕ myData REST API και έχουν εκδοθεί διαφορετικά Όνομα Χρήστη και key "
                    +"Ή έχετε κάνει Εγγραφή νέου χρήστη με το ίδιο ΑΦΜ.";
        return message;
    }


}
