/*
 * List adapter for practice book entries, where each row shows a patient name, procedure, payment
 * text, date and payment-method image. The data arrive as parallel lists indexed by row position.
 * patientNames is handed to the base adapter, so its size sets the row count, and every other list
 * needs an entry at each of those positions.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import model.Progress;

public class PracticeBookAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    ArrayList<Progress> progressList;
    /**
     * Read once from default shared preferences in the constructor, with $ when unset. A later
     * settings change does not reach an existing adapter.
     */
    String currency = "";
    private final ArrayList<String> procedureNames;
    private final ArrayList<String> amounts;
    private final ArrayList<String> dates;
    private final ArrayList<String> progressIds;
    private final ArrayList<String> patientNames;
    private final ArrayList<Integer> paymentImages;
    private final ArrayList<Boolean> paidFlags;


    public PracticeBookAdapter(Activity activity, ArrayList<String> procedureNames, ArrayList<String> amounts,
                               ArrayList<String> dates, ArrayList<String> progressIds, ArrayList<String> patientNames,
                               ArrayList<Integer> paymentImages, ArrayList<Boolean> paidFlags, ArrayList<Progress> progressList) {
        super(activity, R.layout.practice_book_array_adapter, patientNames);
        new ArrayList<>();
        this.activity = activity;
        this.procedureNames = procedureNames;
        this.amounts = amounts;
        this.dates = dates;
        this.progressIds = progressIds;
        this.patientNames = patientNames;
        this.paymentImages = paymentImages;
        this.paidFlags = paidFlags;
        this.progressList = progressList;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            currency = settings.getString("currency", "$");
        } catch (Exception e) {
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        PracticeBookAdapter.ViewHolder viewHolder;

        // Views are looked up only when a row is first inflated and are kept in a ViewHolder tag,
        // so a recycled row reuses them.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.practice_book_array_adapter, null, true);
            viewHolder = new PracticeBookAdapter.ViewHolder();
            viewHolder.progressIdView = rowView.findViewById(R.id.practice_book_txt_progressid);
            viewHolder.patientNameView = rowView.findViewById(R.id.practice_book_txt_patient_name);
            viewHolder.paidView = rowView.findViewById(R.id.practice_book_txt_paid);
            viewHolder.procedureView = rowView.findViewById(R.id.practice_book_txt_procedure);
            viewHolder.dateView = rowView.findViewById(R.id.practice_book_txt_date);
            viewHolder.labView = rowView.findViewById(R.id.practice_book_txt_lab);
            viewHolder.paymentMethodImage = rowView.findViewById(R.id.practice_book_payment_method_image);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (PracticeBookAdapter.ViewHolder) rowView.getTag();
        }

        CurrencyFormatter formatter = new CurrencyFormatter();
        String myDataMark = "";

        viewHolder.patientNameView.setText(patientNames.get(position));
        // The progress id is set as the hint, not the text, of its view.
        viewHolder.progressIdView.setHint(progressIds.get(position));

        // Marks are appended in order: a check when paid, then a check with myDATA when the
        // Progress entry's mMydataMark is non-empty. A paid row with a mark therefore ends in two
        // checks.
        if (paidFlags.get(position)) {
            myDataMark = myDataMark + "  \u2713";
        }

        if (progressList.get(position).mMydataMark == null || progressList.get(position).mMydataMark.equals("")) {
        } else {
            myDataMark = myDataMark + "  \u2713 myDATA";
        }
        // The text is the payment label, a space, the formatted amount, the currency symbol and
        // then any marks.
        viewHolder.paidView.setText(activity.getString(R.string.add_progress_dialog_payment) + " " + formatter.format(amounts.get(position)) + currency + myDataMark);
        viewHolder.procedureView.setText(procedureNames.get(position));
        // Only the part before the first colon is shown, so x 10:30 shows x 10. A date with no
        // colon makes indexOf return -1, and substring then throws.
        viewHolder.dateView.setText(dates.get(position).substring(0, dates.get(position).indexOf(":")));
        viewHolder.paymentMethodImage.setImageResource(paymentImages.get(position));

        return rowView;
    }

    static class ViewHolder {
        public TextView procedureView;
        public TextView paidView;
        public TextView dateView;
        public TextView labView;
        public TextView patientNameView;
        public TextView progressIdView;
        public ImageView paymentMethodImage;
    }

}
