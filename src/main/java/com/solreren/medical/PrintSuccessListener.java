/*
 * Turns a fetched patient document into a print job. It reads the patient's name and address and
 * picks a title from the invoice mark. It then builds an InvoiceResult from the values stored at
 * construction plus state read from the submitting listener and its activity. The result and the
 * hint go to the system print service. A null or absent snapshot does nothing.
 */
package com.solreren.medical;

import android.content.Context;
import android.print.PrintManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import model.Patient;

class PrintSuccessListener implements OnSuccessListener<DocumentSnapshot> {
    /**
     * SubmitClickListener passes its fullname, second VAT number, address, city and postal code
     * into the city, number, postalCode, branch and procedure slots, in that order.
     */
    PrintSuccessListener(SubmitClickListener outer, String mark, String aa, String vatNumber, String amount, String issueDate, String city, String number, String postalCode, String branch, String procedure, String hint) {
        this.outer = outer;
        this.mark = mark;
        this.aa = aa;
        this.vatNumber = vatNumber;
        this.amount = amount;
        this.issueDate = issueDate;
        this.city = city;
        this.number = number;
        this.postalCode = postalCode;
        this.branch = branch;
        this.procedure = procedure;
        this.hint = hint;
    }

    @Override
    public void onSuccess(DocumentSnapshot documentSnapshot) {
        if (documentSnapshot!=null && documentSnapshot.exists()) {
            Patient p = documentSnapshot.toObject(Patient.class);

            String patientName = p.name;
            String patientAddress = p.address;
            PrintManager printManager = (PrintManager) outer.activity.getSystemService(Context.PRINT_SERVICE);
            String title = "";
            // Marks "11.2" and "2.1" each map to a title string. Any other mark leaves the title
            // empty, so the job name starts with the number.
            if (mark.equals("11.2")) {
                title = outer.activity.context.getString(R.string.apy);
            }
            else if (mark.equals("2.1")) {
                title = outer.activity.context.getString(R.string.mydata_timologio);
            }
            String jobName = title + aa + "_" + outer.activity.invoiceMark;



            MydataInvoiceActivity.InvoiceResult invoice = outer.activity.new InvoiceResult(aa, outer.activity.invoiceMark, vatNumber, amount, issueDate, String.valueOf(outer.series.getSelectedItemPosition()), MydataInvoiceActivity.pid, outer.activity.cancelled, mark, city, number, postalCode, branch, procedure, patientName, patientAddress);
            invoice.cancelledByMark = outer.serieField.getText().toString(); // the printout's series, as after an upload
            // The branch is read again from the form field and replaces the branch value the
            // result was built with.
            invoice.branch = outer.branchField.getText().toString();
            printManager.print(jobName, new InvoicePrintAdapter(outer.activity.context, invoice, hint), null);
        }
    }
    final SubmitClickListener outer;
    final String mark;
    final String aa;
    final String vatNumber;
    final String amount;
    final String issueDate;
    final String city;
    final String number;
    final String postalCode;
    final String branch;
    final String procedure;
    final String hint;
}
