/*
 * Binds one list row per patient from three parallel lists of names, ids and dates, and reuses
 * inflated rows through a holder kept in each view's tag. For a position, getView fills the text
 * views and then picks the row icon. When photos are on and a stored thumbnail exists under the
 * storage location for that patient id, it uses that; otherwise it uses a default drawable. All
 * three lists are read at the same position, so they must stay as long as the names list given to
 * the superclass, which sets the row count.
 */
package com.solreren.medical;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PatientListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final ArrayList<String> names;
    private final ArrayList<String> dates;
    private final ArrayList<String> pids;
    private final boolean showPhotos;
    public StoragePrefs storage;

    /**
     * Only names goes to the superclass, so the row count follows it. pids and dates are indexed
     * by the same position and must have at least as many items.
     */
    public PatientListAdapter(Activity context, ArrayList<String> names, ArrayList<String> pids, ArrayList<String> dates, boolean showPhotos) {
        super(context, R.layout.custom_array_adapter, names);
        this.activity = context;
        this.names = names;
        this.dates = dates;
        this.pids = pids;
        this.showPhotos = showPhotos;
        this.storage = new StoragePrefs(context);


    }

    /**
     * Caches a row's four child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView nameText;
        public TextView pidText;
        public TextView dateText;

        public ImageView photoView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.custom_array_adapter, null, true);
            viewHolder.nameText = (TextView) view.findViewById(R.id.custom_array_txt_patient_name);
            viewHolder.pidText = (TextView) view.findViewById(R.id.custom_array_txt_pid);
            viewHolder.dateText = (TextView) view.findViewById(R.id.custom_array_date);
            viewHolder.photoView = (ImageView) view.findViewById(R.id.patient_icon);

            view.setTag(viewHolder);
        }
         else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.nameText.setText(names.get(position));
        viewHolder.dateText.setText(dates.get(position));
        // The id is set as a hint, not as text, so it shows only while the field holds no text.
        viewHolder.pidText.setHint(pids.get(position));
        if (showPhotos) {
            // Path example: for pid "p7" the thumbnail is read from the storage location +
            // "/photos/p7/profile.thumb".
            File directory = new File(storage.getStorageLocation() + "/photos/" + pids.get(position) );
            File mypath2 = new File(directory, "profile.thumb");
            if (mypath2.exists()) {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = null;
                    bitmap = BitmapFactory.decodeFile(mypath2.getAbsolutePath(), options);
                    // Scales and center-crops the decoded image to 64 by 64 pixels.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
                } catch (Exception e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                viewHolder.photoView.setImageBitmap(bitmap);

            }
            else {
                // Every branch sets the icon, so a recycled row never keeps the previous patient's
                // photo.
                viewHolder.photoView.setImageResource(R.drawable.profile_pic2);
            }
        }
        else {

            viewHolder.photoView.setImageResource(R.drawable.profile_pic2);
        }
        return view;
    }
}
