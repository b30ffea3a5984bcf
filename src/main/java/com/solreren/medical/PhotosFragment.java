/*
 * Shows a patient's photos and STL models in a grid and lets the user capture, import, view, edit,
 * rotate, compress, share, delete and sync them with a Dropbox folder. Local files live in
 * storage/photos/<patientId>. Each image has a .jpg and a generated .thumb beside it. photoPaths
 * lists the local .thumb and STL paths first, and cloud entries are then appended as
 * "cloud_<name>" with their bitmaps kept in cloudBitmaps. The grid click handlers set
 * selectedPosition, which every action button reads to find its file. reloadPhotoList clears both
 * lists, so each action ends with reloadPhotoList followed by loadCloudPhotos to rebuild the grid.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stlviewer.StlMainActivity;

/**
 * Fragment hosted by PatientFolderActivity. It reads that activity's patientId, email and
 * dropboxConnected fields through casts, so it fails with a ClassCastException in any other
 * activity.
 */
public class PhotosFragment extends Fragment {
    /**
     * Grid adapter over the fragment's photoPaths and cloudBitmaps. It holds no data of its own,
     * so a new instance is set on the grid whenever the lists change instead of calling
     * notifyDataSetChanged.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        private PhotoGridAdapter() {
        }

        @Override
        public int getCount() {
            // The count covers local and cloud entries together, because both are stored in
            // photoPaths.
            return photoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer, not a path. Callers index photoPaths
            // directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Resolved when the adapter is constructed, so the fragment must be attached at that
         * moment; otherwise getActivity() is null and construction throws.
         */
        private final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Builds one grid cell. Local STL files get a drawn text label, local images get their
         * .thumb file cropped, and cloud entries get their downloaded bitmap with a cloud icon
         * layered on top.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecyclingImageView imageView;

            // The grid only ever receives views created here, so the cast of a recycled view
            // holds.
            if (convertView == null) {
                imageView = new RecyclingImageView(getActivity());

            } else {
                imageView = (RecyclingImageView) convertView;
            }

            try {
                // The cell size is 96 x 74 dp converted to pixels. For example, density 2.0 gives
                // a 192 x 148 px bitmap.
                float scale = getActivity().getResources().getDisplayMetrics().density;
                // A zero density would make every size zero, so it falls back to 1 (plain pixels).
                if (scale == 0) {
                    scale = 1.0f;
                }
                // Cloud entries are recognised only by the "cloud_" substring that onProgress
                // prepends to their names.
                if (!photoPaths.get(position).contains("cloud_")) {

                    // STL files have no thumbnail image, so a label bitmap is drawn for them
                    // instead. The test is a substring match on the whole path.
                    if (photoPaths.get(position).contains("stl")) {

                        File photoFile = new File(photoPaths.get(position));
                        String filename = photoFile.getName();

                        // ARGB_8888 leaves the background transparent, so the cell background
                        // drawable shows around the text.
                        Bitmap bitmap = Bitmap.createBitmap(Math.round(96 * scale), Math.round(74 * scale),
                                Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bitmap);

                        Paint paint = new Paint();
                        paint.setTextSize(10 * scale);

                        // Splits the file name over two lines at the tenth character. A name
                        // shorter than ten characters fits on the first line.
                        int split = Math.min(10, filename.length());
                        // The first line is drawn at 55 dp down and the second at 73 dp. For
                        // example, "patient_scan.stl" (16 characters) is drawn as "patient_sc"
                        // over "an.stl".
                        canvas.drawText(filename.substring(0, split), 10 * scale, 55 * scale, paint);
                        canvas.drawText(filename.substring(split), 10 * scale, 73 * scale, paint);

                        // The larger "STL" heading uses the same Paint, so its size and colour
                        // must be set after both name lines have been drawn.
                        paint.setTextSize(20 * scale);
                        paint.setColor(Color.BLUE);

                        canvas.drawText("STL", 40 * scale, 30 * scale, paint);

                        // The overridden setImageBitmap recycles the bitmap this cell showed
                        // before, since the view is reused from convertView.
                        imageView.setImageBitmap(bitmap);

                    } else {
                        // Decodes the whole .thumb file and centre-crops it to the cell size.
                        // photoPaths holds the thumbnail path here, not the .jpg.
                        imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(
                                BitmapFactory.decodeFile(photoPaths.get(position), null), Math.round(96 * scale),
                                Math.round(74 * scale)));
                    }
                } else {

                    // Cloud entries always sit after the local ones, so the local count is
                    // photoPaths.size() minus cloudBitmaps.size(). For example, with 5 local and 3
                    // cloud entries (size 8), position 6 maps to cloudBitmaps index 6 - (8 - 3) =
                    // 1.
                    imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(
                            cloudBitmaps.get(position - (photoPaths.size() - cloudBitmaps.size())), Math.round(96 * scale),
                            Math.round(74 * scale)));

                    Resources res = getResources();

                    // Set the final drawable..
                    Drawable d1 = imageView.getDrawable();
                    // d1 is the drawable wrapping the cropped bitmap just set, so the overlay icon
                    // is layered on top of it rather than replacing it.
                    Drawable d2 = res.getDrawable(R.drawable.icon_cloud_overlay);
                    Drawable[] layers = new Drawable[2];
                    layers[0] = d1;
                    layers[1] = d2;

                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    // setImageDrawable bypasses the recycling override, so currentBitmap still
                    // refers to the cropped bitmap inside the layer, and it is recycled on the
                    // cell's next setImageBitmap.
                    imageView.setImageDrawable(layerDrawable);
                }
                // Uses the same background and 3 dp padding that the click handler restores on
                // deselect, so a selected cell returns to its normal look.
                imageView.setBackgroundResource(R.drawable.imageview_back);
                imageView.setPadding(Math.round(3 * scale), Math.round(3 * scale), Math.round(3 * scale),
                        Math.round(3 * scale));

            } catch (OutOfMemoryError e) {
                // Errors are reported per cell. The cell is still returned, showing whatever image
                // it had before.
                Toast.makeText(getActivity(), "Image too large!" + e, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
            // A view is returned on every path, as the adapter contract requires.
            return imageView;
        }
    }

    /**
     * Image view that owns the last bitmap given to it and recycles that bitmap when a new one
     * replaces it, which keeps decoded thumbnails from piling up while the grid scrolls.
     */
    public class RecyclingImageView extends AppCompatImageView {
        /**
         * The bitmap most recently passed to setImageBitmap. It is recycled on the next call.
         */
        private Bitmap currentBitmap;

        public RecyclingImageView(Context context) {
            super(context);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            // The new bitmap is installed before the old one is recycled, so the view never draws
            // a recycled bitmap.
            super.setImageBitmap(bitmap);
            if (currentBitmap != null) {
                currentBitmap.recycle();
            }
            currentBitmap = bitmap;
        }
    }

    /**
     * Kept so that onStop can cancel a running thumbnail download.
     */
    DropboxThumbnailTask downloadTask;

    /**
     * Held so that the progress dialog's Cancel button can cancel the running upload. Each new
     * upload replaces it.
     */
    DropboxUploadTask uploadTask;

    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    static int CAMERA_REQUEST_CODE = 3;
    static int GALLERY_REQUEST_CODE = 6;

    /**
     * Output location handed to the camera app through EXTRA_OUTPUT.
     */
    Uri captureUri;
    /**
     * Names both the local folder storage/photos/<patientId> and the remote folder
     * /photos/<patientId>. Click handlers refresh it from the activity before use.
     */
    String patientId;
    /**
     * The file just captured or imported. onActivityResult offers it for upload only while it is
     * non-null, and it is cleared when the upload dialog is confirmed or the import fails.
     */
    File pendingPhotoFile = null;

    /**
     * Offers three choices: keep the file, re-encode at half size with quality 100, or re-encode
     * at half size with quality 90. The result is saved as a new "pic<millis>.jpg", which takes
     * the profile names when it replaces the profile photo. The user comment and date tags are
     * carried over from sourceFile.
     */
    private void savePhotoCompressed(Uri uri, File sourceFile, boolean isReplacing) {
        try {

            // The folder may already exist; mkdirs then just returns false.
            final File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
            destFile.mkdirs();
            // The timestamped name keeps the new file distinct from the one being replaced.
            // generateThumbnail later writes pic<millis>.thumb beside it.
            final File photo = new File(destFile, "pic" + System.currentTimeMillis() + ".jpg");

            // The file path is used only to read the EXIF tags. The pixels are read through uri.
            final String sourceFilename = sourceFile.getPath();
            Dialog d = null;

            // The insertion order fixes the item indexes 0, 1 and 2 that the click switch tests.
            List<CharSequence> options = new ArrayList<>();
            options.add(getActivity().getResources().getString(R.string.no_compression));
            options.add(getActivity().getResources().getString(R.string.quality));
            options.add(getActivity().getResources().getString(R.string.size));
            final CharSequence[] dialogList = options
                    .toArray(new CharSequence[options.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
            builder.setCancelable(true).setTitle(R.string.compress)
                    .setItems(dialogList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // In replacing mode, choice 0 keeps the existing files untouched.
                            // Choices 1 and 2 write a new file and remove the old pair.
                            if (isReplacing) {
                                switch (item) {
                                    case 0:
                                        break;
                                    case 1: {
                                        // Tags are read before decoding because in replacing mode
                                        // the original .jpg is deleted further down.
                                        String usercomment = "";
                                        String date = "";
                                        // getting data from original
                                        ExifInterface o;
                                        try {
                                            o = new ExifInterface(sourceFilename);

                                            if (o.getAttribute(ExifInterface.TAG_USER_COMMENT) != null)
                                                usercomment = o.getAttribute(ExifInterface.TAG_USER_COMMENT);

                                            if (o.getAttribute(ExifInterface.TAG_DATETIME) != null)
                                                date = o.getAttribute(ExifInterface.TAG_DATETIME);

                                            // Rewrites the source with the tags it already had;
                                            // nothing is changed before this call.
                                            o.saveAttributes();

                                        } catch (Exception e1) {
                                            Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                                        }

                                        // Both streams are closed by try-with-resources, even when
                                        // decoding fails.
                                        try (InputStream fis = getActivity().getContentResolver().openInputStream(uri);
                                             FileOutputStream outputStream = new FileOutputStream(photo)) {
                                            // Decode at half size before re-encoding
                                            BitmapFactory.Options o2 = new BitmapFactory.Options();
                                            // inSampleSize 2 halves each side, for example 4000 x
                                            // 3000 decodes to 2000 x 1500, a quarter of the
                                            // pixels.
                                            o2.inSampleSize = 2;
                                            Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
                                            // Quality 100 keeps the half-size image at maximum
                                            // JPEG quality. The size saving comes from the halving
                                            // alone.
                                            b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                            outputStream.close();
                                            if (fis != null)
                                                fis.close();

                                            // The new thumbnail is written before the old pair is
                                            // deleted, so the grid has an entry for the new file
                                            // after the reload.
                                            generateThumbnail(photo);

                                            if (isReplacing) {
                                                // Fileobject of photoFile at selected position
                                                File selectedFile = new File(photoPaths.get(selectedPosition));

                                                selectedFile.delete();

                                                File photoFileD = new File(
                                                        storage.getStorageLocation() + "/photos/" + patientId);

                                                // Strips only the last extension, for example
                                                // "pic123.thumb" becomes "pic123".
                                                String filename = selectedFile.getName().replaceFirst("[.][^.]+$", "");

                                                File photoD = new File(photoFileD, filename + ".jpg");

                                                // Deletes the original .jpg. This is safe to do only
                                                // because its pixels and tags have already been read
                                                // above.
                                                photoD.delete();
                                                // The profile photo keeps its fixed names.
                                                if (filename.equals("profile")) {
                                                    // The new file is moved to profile.jpg, so the EXIF
                                                    // block after this try finds no file at the pic
                                                    // path; its exception is ignored, and
                                                    // keepProfileName has already written the tags.
                                                    keepProfileName(photo, photoD, usercomment, date);
                                                }
                                            }

                                            Toast.makeText(getActivity(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
                                        } catch (OutOfMemoryError e2) {
                                            // A large source can still exhaust memory even at half
                                            // size.
                                            Toast.makeText(getActivity(), "Image is too large! " + e2, Toast.LENGTH_LONG).show();
                                        } catch (Exception e2) {
                                            Toast.makeText(getActivity(), e2.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        // Setting-writing data to destination
                                        ExifInterface n;
                                        try {
                                            // The tags are copied onto the new file after its
                                            // bytes are complete, because ExifInterface rewrites
                                            // an existing JPEG. Failures are ignored, leaving the
                                            // file without the tags.
                                            n = new ExifInterface(photo.getPath());

                                            n.setAttribute(ExifInterface.TAG_USER_COMMENT, usercomment);
                                            n.setAttribute(ExifInterface.TAG_DATETIME, date);

                                            n.saveAttributes();
                                        } catch (Exception e1) {
                                        }
                                        break;
                                    }
                                    // Same steps as choice 1, except the JPEG is encoded at
                                    // quality 90 instead of 100.
                                    case 2: {
                                        String usercomment = "";
                                        String date = "";

                                        // getting data from original
                                        ExifInterface o;
                                        try {
                                            o = new ExifInterface(sourceFilename);

                                            if (o.getAttribute(ExifInterface.TAG_USER_COMMENT) != null)
                                                usercomment = o.getAttribute(ExifInterface.TAG_USER_COMMENT);
                                            else
                                                usercomment = "";

                                            if (o.getAttribute(ExifInterface.TAG_DATETIME) != null)
                                                date = o.getAttribute(ExifInterface.TAG_DATETIME);
                                            else
                                                date = "";

                                            o.saveAttributes();

                                        } catch (Exception e1) {
                                            Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        try (InputStream fis = getActivity().getContentResolver().openInputStream(uri);
                                             FileOutputStream outputStream = new FileOutputStream(photo)) {
                                            // Decode at half size before re-encoding
                                            BitmapFactory.Options o2 = new BitmapFactory.Options();
                                            o2.inSampleSize = 2;
                                            Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
                                            // Quality 90 on top of the halving gives the smallest
                                            // of the three choices.
                                            b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                                            outputStream.close();
                                            if (fis != null)
                                                fis.close();

                                            generateThumbnail(photo);

                                            if (isReplacing) {
                                                // Fileobject of photoFile at selected position
                                                File delete = new File(photoPaths.get(selectedPosition));

                                                delete.delete();

                                                File photoFileD = new File(
                                                        storage.getStorageLocation() + "/photos/" + patientId);

                                                String filename = delete.getName().replaceFirst("[.][^.]+$", "");

                                                File photoD = new File(photoFileD, filename + ".jpg");

                                                photoD.delete();
                                                // The profile photo keeps its fixed names.
                                                if (filename.equals("profile")) {
                                                    keepProfileName(photo, photoD, usercomment, date);
                                                }
                                            }

                                            Toast.makeText(getActivity(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
                                        } catch (OutOfMemoryError e2) {
                                            Toast.makeText(getActivity(), "Image is too large! " + e2, Toast.LENGTH_LONG).show();
                                        } catch (Exception e2) {
                                            Toast.makeText(getActivity(), e2.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        // Setting-writing data to destination
                                        ExifInterface n;
                                        try {
                                            n = new ExifInterface(photo.getPath());

                                            n.setAttribute(ExifInterface.TAG_USER_COMMENT, usercomment);
                                            n.setAttribute(ExifInterface.TAG_DATETIME, date);

                                            n.saveAttributes();
                                        } catch (Exception e1) {
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Non-replacing mode: each choice writes a new file and only
                                // removes the old pair if isReplacing is set, which it is not on
                                // this branch.
                                switch (item) {
                                    // Choice 0 copies the source bytes unchanged, with no decoding
                                    // or re-encoding.
                                    case 0: {
                                        String usercomment = "";
                                        String date = "";

                                        // getting data from original
                                        ExifInterface o;
                                        try {
                                            o = new ExifInterface(sourceFilename);

                                            if (o.getAttribute(ExifInterface.TAG_USER_COMMENT) != null)
                                                usercomment = o.getAttribute(ExifInterface.TAG_USER_COMMENT);
                                            else
                                                usercomment = "";

                                            if (o.getAttribute(ExifInterface.TAG_DATETIME) != null)
                                                date = o.getAttribute(ExifInterface.TAG_DATETIME);
                                            else
                                                date = "";

                                            o.saveAttributes();

                                        } catch (Exception e1) {
                                            Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        try {

                                            // Creates the empty file first. FileOutputStream then
                                            // truncates and writes it.
                                            photo.createNewFile();

                                            InputStream in = getActivity().getContentResolver().openInputStream(uri);

                                            OutputStream out = new FileOutputStream(photo);

                                            // Transfer bytes from in to out
                                            byte[] buf = new byte[1024];
                                            int len;
                                            // Copies in 1 KB chunks until read reports the end of
                                            // the stream with -1.
                                            while ((len = in.read(buf)) > 0) {
                                                out.write(buf, 0, len);
                                            }
                                            in.close();
                                            out.close();

                                            generateThumbnail(photo);

                                            // The check is false on this branch, so the old files
                                            // are kept.
                                            if (isReplacing) {
                                                // Fileobject of photoFile at selected position
                                                File selectedFile = new File(photoPaths.get(selectedPosition));

                                                selectedFile.delete();

                                                File photoFileD = new File(
                                                        storage.getStorageLocation() + "/photos/" + patientId);

                                                String filename = selectedFile.getName().replaceFirst("[.][^.]+$", "");

                                                File photoD = new File(photoFileD, filename + ".jpg");

                                                photoD.delete();
                                            }

                                            Toast.makeText(getActivity(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
                                        } catch (Exception e2) {
                                            Toast.makeText(getActivity(), e2.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        // Setting-writing data to destination
                                        ExifInterface n;
                                        try {
                                            n = new ExifInterface(photo.getPath());

                                            n.setAttribute(ExifInterface.TAG_USER_COMMENT, usercomment);
                                            n.setAttribute(ExifInterface.TAG_DATETIME, date);

                                            n.saveAttributes();
                                        } catch (Exception e1) {
                                        }
                                        break;
                                    }
                                    // Half-size re-encode at quality 100, keeping the old files.
                                    case 1: {
                                        String usercomment = "";
                                        String date = "";

                                        // getting data from original
                                        ExifInterface o;
                                        try {
                                            o = new ExifInterface(sourceFilename);

                                            if (o.getAttribute(ExifInterface.TAG_USER_COMMENT) != null)
                                                usercomment = o.getAttribute(ExifInterface.TAG_USER_COMMENT);
                                            else
                                                usercomment = "";

                                            if (o.getAttribute(ExifInterface.TAG_DATETIME) != null)
                                                date = o.getAttribute(ExifInterface.TAG_DATETIME);
                                            else
                                                date = "";

                                            o.saveAttributes();

                                        } catch (Exception e1) {
                                            Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                                        }

                                        try {

                                            InputStream fis = getActivity().getContentResolver().openInputStream(uri);
                                            FileOutputStream outputStream = new FileOutputStream(photo);
                                            // Decode at half size before re-encoding
                                            BitmapFactory.Options o2 = new BitmapFactory.Options();
                                            o2.inSampleSize = 2;
                                            Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
                                            b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                            outputStream.close();
                                            if (fis != null)
                                                fis.close();

                                            generateThumbnail(photo);

                                            if (isReplacing) {
                                                // Fileobject of photoFile at selected position
                                                File delete = new File(photoPaths.get(selectedPosition));

                                                delete.delete();

                                                File photoFileD = new File(
                                                        storage.getStorageLocation() + "/photos/" + patientId);

                                                String filename = delete.getName().replaceFirst("[.][^.]+$", "");

                                                File photoD = new File(photoFileD, filename + ".jpg");

                                                photoD.delete();
                                            }

                                            Toast.makeText(getActivity(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
                                        } catch (OutOfMemoryError e2) {
                                            Toast.makeText(getActivity(), "Image is too large! " + e2, Toast.LENGTH_LONG).show();
                                        } catch (Exception e2) {
                                            Toast.makeText(getActivity(), e2.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        // Setting-writing data to destination
                                        ExifInterface n;
                                        try {
                                            n = new ExifInterface(photo.getPath());

                                            n.setAttribute(ExifInterface.TAG_USER_COMMENT, usercomment);
                                            n.setAttribute(ExifInterface.TAG_DATETIME, date);

                                            n.saveAttributes();
                                        } catch (Exception e1) {
                                        }
                                        break;
                                    }
                                    // Half-size re-encode at quality 90, keeping the old files.
                                    case 2: {
                                        String usercomment = "";
                                        String date = "";

                                        // getting data from original
                                        ExifInterface o;
                                        try {
                                            o = new ExifInterface(sourceFilename);

                                            if (o.getAttribute(ExifInterface.TAG_USER_COMMENT) != null)
                                                usercomment = o.getAttribute(ExifInterface.TAG_USER_COMMENT);
                                            else
                                                usercomment = "";

                                            if (o.getAttribute(ExifInterface.TAG_DATETIME) != null)
                                                date = o.getAttribute(ExifInterface.TAG_DATETIME);
                                            else
                                                date = "";

                                            o.saveAttributes();

                                        } catch (Exception e1) {
                                            Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        try {

                                            InputStream fis = getActivity().getContentResolver().openInputStream(uri);
                                            FileOutputStream outputStream = new FileOutputStream(photo);
                                            // Decode at half size before re-encoding
                                            BitmapFactory.Options o2 = new BitmapFactory.Options();
                                            o2.inSampleSize = 2;
                                            Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
                                            b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                                            outputStream.close();
                                            if (fis != null)
                                                fis.close();

                                            generateThumbnail(photo);

                                            if (isReplacing) {
                                                // Fileobject of photoFile at selected position
                                                File delete = new File(photoPaths.get(selectedPosition));

                                                delete.delete();

                                                File photoFileD = new File(
                                                        storage.getStorageLocation() + "/photos/" + patientId);

                                                String filename = delete.getName().replaceFirst("[.][^.]+$", "");

                                                File photoD = new File(photoFileD, filename + ".jpg");

                                                photoD.delete();
                                            }

                                            Toast.makeText(getActivity(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
                                        } catch (OutOfMemoryError e2) {
                                            Toast.makeText(getActivity(), "Image is too large! " + e2, Toast.LENGTH_LONG).show();
                                        } catch (Exception e2) {
                                            Toast.makeText(getActivity(), e2.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        // Setting-writing data to destination
                                        ExifInterface n;
                                        try {
                                            n = new ExifInterface(photo.getPath());

                                            n.setAttribute(ExifInterface.TAG_USER_COMMENT, usercomment);
                                            n.setAttribute(ExifInterface.TAG_DATETIME, date);

                                            n.saveAttributes();
                                        } catch (Exception e1) {
                                        }
                                        break;
                                    }
                                }
                            }
                            // The dialog is closed before the grid is rebuilt from disk.
                            dialog.dismiss();
                            reloadPhotoList();
                            reloadPhotoList();
                            // reloadPhotoList drops the cloud entries, so they are fetched again
                            // here.
                            loadCloudPhotos();

                        }

                    });
            // show() returns the dialog, which is needed to reach its title divider.
            d = builder.show();

            try {
                int color = getResources().getColor(R.color.dialog_background);
                // getIdentifier returns 0 when the platform has no divider by that name. The view
                // lookup then yields null, which is checked below.
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = d.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(color);
                }
            } catch (Exception e) {
            }

        } catch (Exception e2) {
            // Catches failures while building the dialog itself, such as a missing activity or
            // resource.
            Toast.makeText(getActivity(), e2.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves a re-encoded image to the profile jpg name, rebuilds its thumbnail and writes the tags.
     */
    private void keepProfileName(File photo, File profile, String usercomment, String date) throws Exception {
        // If the rename fails, it returns without touching the tags or the thumbnails.
        if (!photo.renameTo(profile)) {
            return;
        }
        // Removes the pic<millis>.thumb that was made for the old name. For example, pic17.thumb
        // is deleted and profile.thumb is regenerated from profile.jpg.
        new File(profile.getParentFile(), photo.getName().replaceFirst("[.][^.]+$", "") + ".thumb").delete();
        generateThumbnail(profile);
        // The tags are written at the new path because the bytes now live at profile.jpg.
        ExifInterface n = new ExifInterface(profile.getPath());
        n.setAttribute(ExifInterface.TAG_USER_COMMENT, usercomment);
        n.setAttribute(ExifInterface.TAG_DATETIME, date);
        n.saveAttributes();
    }

    /**
     * Its visibility acts as the "grid has content" flag. The action buttons treat anything other
     * than GONE as nothing selected.
     */
    LinearLayout instructionsLayout;
    /**
     * Shows a loading text while cloud thumbnails download, and the grid title otherwise.
     */
    TextView galleryTitle;

    /**
     * Index into photoPaths, or null for no selection. It is cleared whenever a new adapter is
     * set, because positions may shift.
     */
    Integer selectedPosition;

    /**
     * Absolute .thumb and STL paths of local files, followed by "cloud_" names of remote ones.
     */
    ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Bitmaps for the cloud entries only, in the same order as the "cloud_" tail of photoPaths.
     */
    ArrayList<Bitmap> cloudBitmaps = new ArrayList<>();
    private PhotoGridAdapter photoAdapter;
    /**
     * Its adapter is replaced each time the lists are rebuilt.
     */
    GridView photoGrid;
    /**
     * The cell currently highlighted, kept so that its normal background can be restored when
     * another cell is tapped.
     */
    View selectedView;
    /**
     * Disabled while a cloud load runs and enabled again by the load's callbacks.
     */
    Button loadAlbumButton;

    /**
     * Writes <name>.thumb for an image: it decodes at a quarter of the size, centre-crops to a 100
     * dp square and saves the result as JPEG. The thumbnail always goes into the patient folder,
     * whatever folder imageFile is in.
     */
    private void generateThumbnail(File imageFile) {
        try {

            Bitmap thumb;
            Bitmap tempBitmap;

            // Zero density would make a 0 px thumbnail, so it falls back to 1 and warns.
            float scale = getActivity().getResources().getDisplayMetrics().density;

            if (scale == 0) {
                scale = 1;
                Toast.makeText(getActivity(), "Screen density is zero.", Toast.LENGTH_SHORT).show();
            }

            File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
            BitmapFactory.Options temp = new BitmapFactory.Options();
            // A sample size of 4 divides each side by 4, for example 4000 x 3000 becomes 1000 x
            // 750, before the crop to 100 dp (300 px at density 3).
            temp.inSampleSize = 4;
            temp.inPurgeable = true;
            tempBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), temp);

            // extractThumbnail scales to cover the square and crops the centre, so the thumbnail
            // is never distorted.
            thumb = ThumbnailUtils.extractThumbnail(tempBitmap, Math.round(100 * scale),
                    Math.round(100 * scale));

            // For example, "pic17.jpg" gives "pic17", and the output is pic17.thumb.
            String filename = imageFile.getName().replaceFirst("[.][^.]+$", "");

            File output = new File(destFile, filename + ".thumb");

            // Any stale thumbnail is replaced, which is how the profile and renamed photos get
            // fresh ones.
            if (output.exists()) {
                output.delete();
            }

            output.createNewFile();

            // Compresses into memory first, then writes the whole byte array in one go.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(output)) {
                fos.write(bitmapdata);
            }

        } catch (OutOfMemoryError e) {
            // Errors are reported and not rethrown, so callers carry on with a missing or empty
            // thumbnail.
            Toast.makeText(getActivity(), "Image too large!" + e, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats a byte count as text. With si set it uses units of 1000 and prefixes k, M, G…;
     * otherwise it uses 1024 and Ki, Mi, Gi…
     */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including 0 and negative values, are shown as plain bytes, for
        // example "512 B".
        if (size < unit)
            return size + " B";
        // The exponent is the whole number of units, for example log(1536000)/log(1000) = 2.06,
        // which gives 2 (M).
        int exp = (int) (Math.log(size) / Math.log(unit));
        // exp is at least 1 here. The largest long gives 6, the last prefix character, so the
        // index stays inside the string.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // The value is divided by unit^exp and shown with one decimal, for example 1536000 gives
        // "1.5 MB" and 1536 (binary) gives "1.5 KiB". The default locale decides the decimal
        // separator.
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * Returns whether an activity can handle image capture; shows a {@link Toast} on errors.
     */
    protected boolean isCameraAvailable() {
        // True only if at least one installed activity answers the image capture intent. Errors
        // are toasted and reported as false.
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager packageManager = getActivity().getPackageManager();

            List<ResolveInfo> list = packageManager.queryIntentActivities(cameraIntent, 0);

            boolean exists = list.size() > 0 ? true : false;

            return exists;
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private void emailPhoto(Uri photoUri) {

        // Sends one attachment through a chooser, addressed to the patient email held by the
        // activity.
        Intent output = new Intent(Intent.ACTION_SEND);

        output.setType("vnd.android.cursor.dir/email");
        // The read grant lets the receiving app open a FileProvider content URI.
        output.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        output.putExtra(Intent.EXTRA_EMAIL, new String[]{((PatientFolderActivity) getActivity()).email});

        output.putExtra(Intent.EXTRA_STREAM, photoUri);

        startActivity(Intent.createChooser(output, "E-mail image..."));
    }

    public StoragePrefs storage;

    @Override
    public void onStop() {
        super.onStop();
        // Only the thumbnail download is cancelled when the fragment stops. An upload keeps
        // running.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Makes the selected image the profile photo. An existing profile.jpg is moved to a new
     * pic<millis>.jpg name, the selected .jpg becomes profile.jpg, the old thumbnail is removed
     * and both thumbnails are regenerated.
     */
    public void setAsProfilePhoto() {
        try {
            // Only the photo's name is taken from the selection; the .jpg is always looked for in
            // the patient folder.
            File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
            // Fileobject of photoFile at selected position
            File selectedFile = new File(photoPaths.get(selectedPosition));
            // Fileobject of photoFile at selected position
            String filename = selectedFile.getName().replaceFirst("[.][^.]+$", "");
            File photoToSetAsProfile = new File(destFile, filename + ".jpg");

            // Fileobject of the final profile photo
            File profilePhoto = new File(destFile, "profile.jpg");

            // When the selection already is the profile photo, nothing changes.
            if (photoToSetAsProfile.toString().equals(profilePhoto.toString())) {
                return;
            }

            // If a profile photo already exists rename it
            if (profilePhoto.exists()) {
                // rename the previous profile photo
                File renamedProfilePhoto = new File(destFile, "pic" + System.currentTimeMillis() + ".jpg");
                // The old profile keeps its pixels under a new timestamped name, so it stays in
                // the grid as an ordinary photo.
                profilePhoto.renameTo(renamedProfilePhoto);
                // generate new thumbnail for the previous profile photo
                generateThumbnail(renamedProfilePhoto);
            }

            profilePhoto = new File(destFile, "profile.jpg");
            // rename the new profile photo
            photoToSetAsProfile.renameTo(profilePhoto);
            // delete the used photo
            selectedFile.delete();
            // generate new thumbnail for the new profile photo
            generateThumbnail(profilePhoto);
            Bitmap tempBitmap;

            File newThumb = new File(destFile, "profile.thumb");

            // The rebuild clears the cloud entries, so they are reloaded right after.
            reloadPhotoList();
            loadCloudPhotos();
            Toast.makeText(getActivity(), android.R.string.ok, Toast.LENGTH_LONG).show();
            // Reads the freshly written profile.thumb and shows it in the static photoView of
            // PatientGeneralFragment, which must be set by that fragment for this call to work.
            tempBitmap = BitmapFactory.decodeFile(newThumb.getAbsolutePath(), null);
            PatientGeneralFragment.photoView.setImageBitmap(tempBitmap);

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks before deleting the selected entry. Cloud entries get their own title and message.
     */
    public void confirmDeletePhoto() {
        // Needs a selection and a grid with content.
        if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
            Toast t = Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // Get the title and text of the dialog according to selected
        // file from image grid
        String title = getString(R.string.dialog_delete_photo_title);
        String text = getString(R.string.dialog_delete_photo);
        if (photoPaths.get(selectedPosition).contains("cloud_")) {
            title = getString(R.string.delete_from_cloud_title);
            text = getString(R.string.delete_from_cloud_message);
        }

        Dialog d = null;
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
        // There is no negative button; back or an outside tap closes the dialog, since it is
        // cancelable.
        b.setMessage(text).setCancelable(true).setTitle(title).setPositiveButton(android.R.string.yes,

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deletePhoto();
                    }
                });
        d = b.show();

        try {
            int color = getResources().getColor(R.color.dialog_background);
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = d.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(color);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the selected entry. A local STL file is removed on its own, a local image loses its
     * .thumb and .jpg, and a cloud entry is removed remotely by DropboxDeleteTask.
     */
    public void deletePhoto() {

        // Boolean isCloud key in selectedPosition of photoPath
        Boolean isCloud = photoPaths.get(selectedPosition).contains("cloud_");

        if (!isCloud) {
            // An STL entry has no .thumb companion, so only the listed file is removed.
            if (photoPaths.get(selectedPosition).contains("stl")) {
                File delete = new File(photoPaths.get(selectedPosition));
                delete.delete();
                Toast.makeText(getActivity(), R.string.deleted, Toast.LENGTH_SHORT).show();

                reloadPhotoList();
                reloadPhotoList();
                loadCloudPhotos();

            } else {
                // Fileobject of photoFile at selected position
                File delete = new File(photoPaths.get(selectedPosition));

                File photoFileD = new File(storage.getStorageLocation() + "/photos/" + patientId);

                // Derives the image file from the thumbnail, for example pic17.thumb gives
                // pic17.jpg in the patient folder.
                String filename = delete.getName().replaceFirst("[.][^.]+$", "");

                File photoD = new File(photoFileD, filename + ".jpg");

                delete.delete();

                // Both deletes run on the image pair; their boolean results are not checked.
                photoD.delete();
                Toast.makeText(getActivity(), R.string.deleted, Toast.LENGTH_SHORT).show();

                reloadPhotoList();
                reloadPhotoList();
                loadCloudPhotos();
            }
        } else {
            // Create the paths to delete corresponding to selectedPosition
            String jpgPath = photoPaths.get(selectedPosition).substring(6);

            // The initial array is replaced in both branches below.
            String absThumbPath = "/photos/" + patientId + "/" + jpgPath;
            String absJpgPath = "";
            String[] mPaths = {"", absThumbPath};

            // A cloud STL has only one remote file, so the first slot of the path array stays
            // empty.
            if (photoPaths.get(selectedPosition).contains("stl")) {

                String toDelete = jpgPath.replaceFirst("[.][^.]+$", "");

                absThumbPath = "/photos/" + patientId + "/" + jpgPath;

                String[] paths = {"", absThumbPath};
                mPaths = paths;

            } else {

                // For example, "pic17.thumb" gives the remote pair "/photos/<id>/pic17.jpg" and
                // "/photos/<id>/pic17.thumb".
                String jpgdeletePath = jpgPath.replaceFirst("[.][^.]+$", "") + ".jpg";

                absThumbPath = "/photos/" + patientId + "/" + jpgPath; // Path

                absJpgPath = "/photos/" + patientId + "/" + jpgdeletePath; // Path
                String[] paths = {absJpgPath, absThumbPath};
                mPaths = paths;

            }

            // The spinner cannot be cancelled and is dismissed only by the task's callbacks.
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            String message = getString(R.string.deleting_file);
            progress.setMessage(message);
            progress.show();

            DropboxDeleteTask mTaskDelete = new DropboxDeleteTask(getActivity(), DropboxClientHolder2.getClient(), mPaths,
                    new DropboxDeleteTask.TaskCallback() {

                        @Override
                        public void onError(Exception e) {

                            // The callbacks can run after the fragment has detached, when
                            // getString and getActivity fail, so their exceptions are swallowed.
                            try {

                                Toast toast = Toast.makeText(getActivity(), getString(R.string.error) + ": " + e.toString(),
                                        Toast.LENGTH_LONG);
                                toast.show();

                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }

                                reloadPhotoList();
                                reloadPhotoList();
                                loadCloudPhotos();

                            } catch (Exception e1) {

                            }
                        }

                        @Override
                        public void onSuccess(Boolean result) {

                            try {

                                Toast toast = Toast.makeText(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
                                toast.show();

                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }

                                reloadPhotoList();
                                reloadPhotoList();
                                loadCloudPhotos();

                            } catch (Exception e1) {

                            }
                        }
                    });
            // The thread pool executor lets the delete run alongside other tasks instead of
            // queuing behind them.
            mTaskDelete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    // Reports a network as available unless one is known to be missing
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Reports true only for an active network that is connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            // Errors are treated as "online", so callers still try the remote call.
            return true;
        }
    }

    /**
     * Appends remote thumbnails to the grid. It warns when Dropbox is not linked, stops silently
     * when offline, and otherwise runs DropboxThumbnailTask, which delivers each thumbnail through
     * onProgress.
     */
    private void loadCloudPhotos() {
        // The warning does not return; the connection test below is what gates the download.
        if (!((PatientFolderActivity) getActivity()).dropboxConnected) {
            // The duration is given in milliseconds (4 seconds). The action handler calls
            // disconnectDropbox on the activity.
            final Snackbar snackbar = Snackbar
                    .make(
                            getActivity().findViewById(android.R.id.content),
                            getString(R.string.dropbox_not_connected),
                            4000)
                    .setAction(getString(R.string.action_connect_dropbox), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ((PatientFolderActivity) getActivity()).disconnectDropbox();

                        }
                    }).setAction(getString(R.string.action_connect_dropbox), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((PatientFolderActivity) getActivity()).disconnectDropbox();
                        }
                    }).setActionTextColor(Color.YELLOW);

            // Lets the long message wrap instead of being cut to one line.
            TextView textView = snackbar.getView()
                    .findViewById(R.id.snackbar_text);
            textView.setSingleLine(false);
            snackbar.show();
        }
        // Returns without any message when offline.
        if (!isNetworkAvailable()) {

            return;
        }

        if (((PatientFolderActivity) getActivity()).dropboxConnected) {

            loadAlbumButton.setEnabled(false);
            galleryTitle.setText(getString(R.string.loading_from_cloud));

            // Folder handed to the task for its downloads.
            final File temp = new File(storage.getStorageLocation() + "/temp/");

            if (!temp.isDirectory()) {
                temp.mkdirs();
            }

            // Remote folder that mirrors the local patient folder.
            String optionTask = "/photos/" + patientId; // Path in the Dropbox

            final ProgressDialog progress = new ProgressDialog(getActivity(),R.style.ProgressDialogTheme);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();

            // Kept in the field so that onStop can cancel the download.
            downloadTask = new DropboxThumbnailTask(getActivity(), DropboxClientHolder2.getClient(),
                    optionTask, temp, new DropboxThumbnailTask.ExportCallback() {

                @Override
                public void onError(Exception e) {
                    try {

                        loadAlbumButton.setEnabled(true);
                        galleryTitle.setText(getString(R.string.photos_gridview_title));
                        Toast.makeText(getActivity(), getString(R.string.try_again) + " " + getString(R.string.error) + ": " + e.toString(),
                                Toast.LENGTH_LONG).show();
                        progress.dismiss();
                    } catch (Exception e1) {

                    }

                }

                @Override
                public void onComplete(Boolean result, ArrayList<Bitmap> thumbs, ArrayList<String> names) {
                    // Only a non-null result re-enables the button, restores the title and
                    // dismisses the spinner.
                    if (result != null) {
                        try {

                            loadAlbumButton.setEnabled(true);
                            galleryTitle.setText(getString(R.string.photos_gridview_title));

                            // An empty list reports that the cloud folder has no files. A null
                            // list or a non-empty one reports completion.
                            if (thumbs != null && thumbs.size() == 0) {
                                Toast.makeText(getActivity(), getString(R.string.no_files_cloud_exist), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.loading_complete), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            progress.dismiss();
                        } catch (Exception e) {

                        }
                    }

                }

                @Override
                public void onProgress(Bitmap thumb, String filename) {
                    // Adds one remote file. Both lists grow together so that getView's offset
                    // mapping stays valid, and the adapter is replaced after each arrival.
                    if (thumb != null && filename != null) {

                        try {
                            // Hiding the instructions opens the action buttons' gate, even when
                            // the grid had no local files.
                            instructionsLayout.setVisibility(View.GONE);
                            photoPaths.add("cloud_" + filename);
                            cloudBitmaps.add(thumb);
                            photoAdapter = new PhotoGridAdapter();

                            photoGrid.setAdapter(photoAdapter);
                            try {
                                // Scrolls to the end so the new entry is visible. The position
                                // passed is one past the last index, and any error is ignored.
                                photoGrid.setSelection(photoPaths.size());
                            } catch (Exception e) {
                            }
                            // The new adapter drops the highlight, so the selection is cleared to
                            // match.
                            selectedPosition = null;

                        } catch (Exception e) {

                        }
                    }

                }

            });
            // The thread pool executor keeps the download from waiting behind other tasks.
            downloadTask.executeOnExecutor(DropboxThumbnailTask.THREAD_POOL_EXECUTOR);

        }

    }

    /**
     * Rebuilds the grid from the patient folder. Any missing thumbnails are generated first, then
     * the folder is listed again and each .thumb and STL path is collected. Cloud entries are
     * dropped until loadCloudPhotos runs again.
     */
    public void reloadPhotoList() {
        photoPaths.clear();
        cloudBitmaps.clear();
        File photoFile = new File(storage.getStorageLocation() + "/photos/" + patientId);

        // When the folder does not exist, the lists stay cleared and the adapter and selection are
        // left unchanged.
        if (photoFile.exists()) {
            File[] filesPhoto = photoFile.listFiles();
            // The instructions are only ever hidden here, never shown again.
            if (filesPhoto.length > 0) {
                instructionsLayout.setVisibility(View.GONE);
            }
            File photoThumb;
            String filename;
            for (int i = 0; i < filesPhoto.length; i++) {
                // Matching is by substring, so names such as "model.stl" and "pic17.thumb" are
                // both skipped in this pass.
                if (!filesPhoto[i].getName().contains("stl") && !filesPhoto[i].getName().contains("thumb")) {

                    filename = filesPhoto[i].getName().replaceFirst("[.][^.]+$", "");

                    // For example, pic17.jpg needs pic17.thumb. Only missing thumbnails are
                    // generated.
                    photoThumb = new File(photoFile, filename + ".thumb");
                    if (!photoThumb.exists()) {
                        generateThumbnail(filesPhoto[i]);
                    }
                }
            }
            // Grid view
            filesPhoto = new File(storage.getStorageLocation() + "/photos/" + patientId).listFiles();
            for (int i = 0; i < filesPhoto.length; i++) {
                // Images are listed through their .thumb file, so every action converts back to
                // .jpg by swapping the extension.
                if (filesPhoto[i].getName().contains("thumb")) {
                    photoPaths.add(filesPhoto[i].getAbsolutePath());
                }
                if (filesPhoto[i].getName().contains("stl") ) {
                    photoPaths.add(filesPhoto[i].getAbsolutePath());
                }
            }
            // The positions have changed, so the adapter is replaced and the selection is cleared.
            photoAdapter = new PhotoGridAdapter();
            photoGrid.setAdapter(photoAdapter);
            selectedPosition = null;
        }
    }

    public void uploadToCloud(Uri uri) {
        // Offline, it returns without a message.
        if (!isNetworkAvailable()) {

            return;
        }
        // When Dropbox is not linked it shows a 6-second notice saying photos stay local, and
        // stops there.
        if (!((PatientFolderActivity) getActivity()).dropboxConnected) {
            final Snackbar snackbar = Snackbar
                    .make(
                            getActivity().findViewById(android.R.id.content),
                            getString(R.string.dropbox_not_connected)
                                    + " " + getString(R.string.photos_stored_only_locally),
                            6000)
                    .setAction(getString(R.string.action_connect_dropbox), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ((PatientFolderActivity) getActivity()).disconnectDropbox();

                        }
                    }).setActionTextColor(Color.YELLOW);

            TextView textView = snackbar.getView()
                    .findViewById(R.id.snackbar_text);
            textView.setSingleLine(false);
            snackbar.show();

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);

        builder.setMessage(getString(R.string.upload_image_to_cloud_message)).setCancelable(false)
                .setIcon(R.drawable.icon_upload_cloud2).setTitle(getString(R.string.upload))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancelling still rebuilds the grid, so a new capture or import appears.
                        reloadPhotoList();
                        reloadPhotoList();
                        loadCloudPhotos();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Keeps only the last path segment of the URI, for example "pic17.jpg".
                String jpgPath = new File(uri.getPath()).getName();

                // Compare filenames in photoPaths
                for (String p : photoPaths) {
                    // Looks for the matching thumbnail path, for example "pic17.jpg" becomes
                    // "pic17.thumb". When one is found, the bare name is replaced by its absolute
                    // path.
                    if (p.contains(jpgPath.replace("jpg", "thumb"))) {
                        jpgPath = p;
                        break;
                    }
                }
                // Cleared so that a later result does not offer the same file again.
                pendingPhotoFile = null;
                String[] srcPath = {"", jpgPath};
                // For images the .jpg beside the thumbnail is sent as well, for example
                // ".../pic17.thumb" gives ".../pic17.jpg". STL files send only the path in the
                // second slot.
                if (!jpgPath.contains("stl")) {
                    srcPath[0] = jpgPath.replaceFirst("[.][^.]+$", "") + ".jpg";
                }
                String dropPath = "/photos/" + patientId;

                ProgressDialog progress = new ProgressDialog(getActivity());
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // This dialog can be dismissed by back, and its Cancel button also cancels
                // uploadTask.
                progress.setCancelable(true);
                String message = getString(R.string.uploading_to_cloud);
                progress.setMessage(message);

                progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (uploadTask != null) {
                                    uploadTask.cancel(true);
                                    Toast.makeText(getActivity(), getString(R.string.operation_canceled), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

                progress.show();
                // The field is assigned before the user can press Cancel, because the button reads
                // it only when clicked.
                uploadTask = new DropboxUploadTask(getActivity(), DropboxClientHolder2.getClient(), srcPath,
                        dropPath, new DropboxUploadTask.UploadCallback() {

                    @Override
                    public void onError(Exception error) {

                        try {

                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error) + ": " + error.toString(), Toast.LENGTH_LONG);
                            toast.show();

                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }

                            reloadPhotoList();
                            reloadPhotoList();
                            loadCloudPhotos();

                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onSuccess(FileMetadata fileMetadata) {
                        try {

                            if (fileMetadata != null) {
                                Toast toast = Toast.makeText(getActivity(), getString(R.string.uploaded_to_cloud),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }

                            // The grid is rebuilt before the spinner is dismissed.
                            reloadPhotoList();
                            reloadPhotoList();
                            loadCloudPhotos();

                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }

                        } catch (Exception e) {

                        }

                    }

                });
                uploadTask.executeOnExecutor(DropboxUploadTask.THREAD_POOL_EXECUTOR);

            }
        });

        Dialog d = null;
        d = builder.show();

        try {
            int color = getResources().getColor(R.color.dialog_background);
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = d.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(color);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Copies the picked content into a new pic<millis>.jpg, writes its thumbnail and records the
     * file in pendingPhotoFile.
     */
    public void importPhoto(Uri uri) {
        // Photo file
        File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
        destFile.mkdirs();
        // A timestamp name keeps separate imports apart.
        File photoFile = new File(destFile, "pic" + System.currentTimeMillis() + ".jpg");

        pendingPhotoFile = photoFile;

        // Both streams are closed by try-with-resources when the copy fails.
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(photoFile)) {
            photoFile.createNewFile();

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            // The thumbnail is written right away so the grid can show the file after the next
            // reload.
            generateThumbnail(photoFile);
            Toast.makeText(getActivity(), getString(R.string.photo_saved) + "\n" + photoFile.getName(), Toast.LENGTH_SHORT)
                    .show();

        } catch (Exception e) {
            // A failed copy leaves no partial file and no pending upload.
            photoFile.delete();
            pendingPhotoFile = null;
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles camera and gallery results. A single new file is offered for upload, and the method
     * returns early; other outcomes rebuild the grid, or report a cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        // The camera writes to pendingPhotoFile, which was set before launch. No thumbnail exists
        // for it yet.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            String message = getString(R.string.photo_saved);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            if (pendingPhotoFile != null) {
                // The reload generates the missing thumbnail, which uploadToCloud then finds in
                // photoPaths.
                reloadPhotoList();
                reloadPhotoList();
                // Cloud storage
                Uri outputFileUri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName()
                                + ".provider",
                        pendingPhotoFile);

                // The content URI is used only for its file name, which uploadToCloud matches
                // against photoPaths.
                uploadToCloud(outputFileUri);
                return;
            }

        }
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // With several images chosen, the URIs arrive in ClipData. Each one is imported, but
            // none is offered for upload, and control falls through to the reload below.
            if (result.getData() == null) {
                ClipData clipData = result.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    try {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        importPhoto(uri);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // A single image is imported and, when that succeeds, offered for upload.
                importPhoto(result.getData());

                if (pendingPhotoFile != null) {
                    reloadPhotoList();
                    reloadPhotoList();
                    // Cloud storage
                    Uri outputFileUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName()
                                    + ".provider",
                            pendingPhotoFile);

                    uploadToCloud(outputFileUri);
                    return;
                }
            }

        }

        // This applies to every request code. Any result other than a cancel rebuilds the grid and
        // the cloud list.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), getString(R.string.operation_canceled), Toast.LENGTH_SHORT).show();
        } else {

            reloadPhotoList();
            reloadPhotoList();
            loadCloudPhotos();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView so that every handler has a storage location.
        storage = new StoragePrefs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up below, or the listener calls fail.
        View view = inflater.inflate(R.layout.photos_fragment, container, false);

        loadAlbumButton = view.findViewById(R.id.load_photo_album);

        photoGrid = view.findViewById(R.id.photos_gridview);
        instructionsLayout = view.findViewById(R.id.photos_instructions_layout);

        galleryTitle = view.findViewById(R.id.photos_gridview_divider);

        ImageButton takePhotoButton = view.findViewById(R.id.btn_take_photo);
        ImageButton addPhotoButton = view.findViewById(R.id.btn_add_photo);

        ImageButton viewPhotoButton = view.findViewById(R.id.button_view_photo);
        ImageButton editPhotoButton = view.findViewById(R.id.button_edit_photo);
        ImageButton compressPhotoButton = view.findViewById(R.id.button_compress_photo);
        ImageButton profilePhotoButton = view.findViewById(R.id.button_make_profile_photo);

        ImageButton emailPhotoButton = view.findViewById(R.id.button_email_photo);
        ImageButton sharePhotoButton = view.findViewById(R.id.button_share_photo);
        ImageButton deletePhotoButton = view.findViewById(R.id.button_delete_photo);
        ImageButton rotatePhotoButton = view.findViewById(R.id.button_rotate_photo);
        ImageButton uploadPhotoToCloudButton = view.findViewById(R.id.button_upload_photo);

        // Update photos
        loadAlbumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Refreshes the id from the activity, and only loads when the patient has one.
                patientId = ((PatientFolderActivity) getActivity()).patientId;

                if (patientId != null && !patientId.equals("")) {

                    reloadPhotoList();
                    // Pull remote file
                    loadCloudPhotos();
                }
            }
        });
        // Select or deselect a grid item; cloud items get a download menu
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The first tap selects and highlights a cell; a second tap on the same cell deselects
            // it. Cloud cells also open a download, open or delete menu.
            public void onItemClick(AdapterView<?> parent, View parentView, final int position, long id) {
                // The selection is set before the toggle check, and the deselect branch clears it
                // again.
                selectedPosition = position;
                Animation clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.photo_click);
                parentView.startAnimation(clickAnimation);
                parentView.setBackgroundResource(R.drawable.image_selected);

                // Same cell again: the normal background and the 3 dp padding used by getView are
                // restored.
                if (selectedView != null && selectedView.equals(parentView)) {
                    selectedView.setBackgroundResource(R.drawable.imageview_back);
                    float scale = getActivity().getResources().getDisplayMetrics().density;
                    selectedView.setPadding(Math.round(3 * scale), Math.round(3 * scale), Math.round(3 * scale),
                            Math.round(3 * scale));
                    selectedView = null;
                    selectedPosition = null;
                    return;
                } else if (selectedView != null) {
                    selectedView.setBackgroundResource(R.drawable.imageview_back);

                    float scale = getActivity().getResources().getDisplayMetrics().density;
                    selectedView.setPadding(Math.round(3 * scale), Math.round(3 * scale), Math.round(3 * scale),
                            Math.round(3 * scale));
                }

                selectedView = parentView;
                if (photoPaths.get(selectedPosition).contains("cloud_")) {

                    PopupMenu popupMenu = new PopupMenu(getActivity(), parentView);

                    popupMenu.getMenu().add(0, 0, 0, getString(R.string.download));
                    popupMenu.getMenu().add(0, 1, 1, getString(R.string.download_open));
                    popupMenu.getMenu().add(0, 2, 2, getString(R.string.delete));

                    // Builds the remote file name from the entry, for example "cloud_pic17.thumb"
                    // gives "pic17.jpg" and "cloud_scan.stl" gives "scan.stl".
                    String jpgPath = photoPaths.get(selectedPosition).substring(6);

                    String filename = "";
                    if (photoPaths.get(selectedPosition).contains("stl")) {
                        filename = jpgPath.replaceFirst("[.][^.]+$", "") + ".stl";
                    } else {
                        filename = jpgPath.replaceFirst("[.][^.]+$", "") + ".jpg";
                    }

                    String jpgdownloadPath = filename;

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The link is checked on every menu tap, because it may have dropped
                            // since the menu opened.
                            if (!((PatientFolderActivity) getActivity()).dropboxConnected) {

                                final Snackbar snackbar = Snackbar
                                        .make(
                                                getActivity().findViewById(android.R.id.content),
                                                getString(R.string.dropbox_not_connected),
                                                4000)
                                        .setAction(getString(R.string.action_connect_dropbox), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                ((PatientFolderActivity) getActivity()).disconnectDropbox();

                                            }
                                        }).setActionTextColor(Color.YELLOW);

                                TextView textView = snackbar.getView()
                                        .findViewById(R.id.snackbar_text);
                                textView.setSingleLine(false);
                                snackbar.show();
                                return true;

                            }

                            // Created for every item but shown only by the two download items.
                            final ProgressDialog progress = new ProgressDialog(getActivity());

                            switch (item.getItemId()) {
                                case 0:
                                    File downloadFileFolder;
                                    // Downloads into the patient folder under the same name, so
                                    // the next reload lists the file locally and generates its
                                    // thumbnail.
                                    downloadFileFolder = new File(
                                            storage.getStorageLocation() + "/photos/" + patientId + "/");

                                    if (!downloadFileFolder.isDirectory()) {
                                        downloadFileFolder.mkdirs();
                                    }

                                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progress.setCancelable(false);
                                    String message = getString(R.string.downloading);
                                    progress.setMessage(message);

                                    progress.show();
                                    // The remote path and the local target share the same file
                                    // name.
                                    DownloadFileTask mTaskJpg = new DownloadFileTask(getActivity(),
                                            DropboxClientHolder2.getClient(),
                                            "/photos/" + patientId + "/" + jpgdownloadPath, new File(
                                            downloadFileFolder + "/" + jpgdownloadPath),
                                            new DownloadFileTask.DownloadCallback() {

                                                @Override
                                                public void onError(Exception e) {
                                                    try {
                                                        Toast toast = Toast.makeText(getActivity(),
                                                                getString(R.string.dropbox_try_again) + " : " + e.toString(),
                                                                Toast.LENGTH_LONG);
                                                        toast.show();
                                                        reloadPhotoList();
                                                        reloadPhotoList();
                                                        loadCloudPhotos();
                                                        if (progress != null && progress.isShowing()) {
                                                            progress.dismiss();
                                                        }
                                                    } catch (Exception e1) {

                                                    }
                                                }

                                                @Override
                                                public void onSuccess(Boolean result, Uri uri,String filename) {
                                                    // A null result skips the message and the reload,
                                                    // but the spinner is still dismissed below.
                                                    if (result != null) {
                                                        try {
                                                            Toast toast = Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT);
                                                            toast.show();
                                                            reloadPhotoList();
                                                            reloadPhotoList();
                                                            loadCloudPhotos();
                                                        } catch (Exception e1) {

                                                        }
                                                    }

                                                    if (progress != null && progress.isShowing()) {
                                                        try {
                                                            progress.dismiss();
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                }
                                            });
                                    mTaskJpg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    break;
                                // Downloads the file in the same way, then opens it: STL files in
                                // StlMainActivity, images through a chooser.
                                case 1:
                                    File downloadFileFolder1;
                                    downloadFileFolder1 = new File(
                                            storage.getStorageLocation() + "/photos/" + patientId + "/");

                                    if (!downloadFileFolder1.isDirectory()) {
                                        downloadFileFolder1.mkdirs();
                                    }

                                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progress.setCancelable(false);
                                    String message1 = getString(R.string.downloading);
                                    progress.setMessage(message1);

                                    progress.show();
                                    DownloadFileTask mTaskJpg1 = new DownloadFileTask(getActivity(),
                                            DropboxClientHolder2.getClient(),
                                            "/photos/" + patientId + "/" + jpgdownloadPath, new File(
                                            downloadFileFolder1 + "/" + jpgdownloadPath),
                                            new DownloadFileTask.DownloadCallback() {

                                                @Override
                                                public void onError(Exception e) {
                                                    try {
                                                        Toast toast = Toast.makeText(getActivity(),
                                                                getString(R.string.dropbox_try_again) + " : " + e.toString(),
                                                                Toast.LENGTH_LONG);
                                                        toast.show();
                                                        reloadPhotoList();
                                                        reloadPhotoList();
                                                        loadCloudPhotos();
                                                        if (progress != null && progress.isShowing()) {
                                                            progress.dismiss();
                                                        }
                                                    } catch (Exception e1) {

                                                    }
                                                }

                                                @Override
                                                public void onSuccess(Boolean result, Uri uri,String filename) {
                                                    if (result != null) {
                                                        try {

                                                            Toast toast = Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT);
                                                            toast.show();

                                                            // The type is chosen from the file name the task
                                                            // reports.
                                                            if (filename.contains("stl")) {
                                                                Intent stlIntent = new Intent(getActivity(), StlMainActivity.class);
                                                                stlIntent.putExtra("pid", patientId);
                                                                stlIntent.setData(uri);

                                                                stlIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                startActivity(stlIntent);
                                                            } else {
                                                                Intent intent = new Intent();
                                                                intent.setAction(Intent.ACTION_VIEW);
                                                                intent.setDataAndType(uri, "image/*");
                                                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                Intent chIntent = Intent.createChooser(intent, getActivity().getResources().getString(R.string.select_an_action));
                                                                startActivity(chIntent);
                                                            }
                                                            reloadPhotoList();
                                                            reloadPhotoList();
                                                            loadCloudPhotos();

                                                        } catch (Exception e1) {

                                                        }
                                                    }

                                                    if (progress != null && progress.isShowing()) {
                                                        try {
                                                            progress.dismiss();
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                }
                                            });
                                    mTaskJpg1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    break;
                                // The confirmation uses the selectedPosition set by this tap.
                                case 2:
                                    // Delete menu item
                                    confirmDeletePhoto();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });

                    popupMenu.show();

                }

            }

        });

        // Uploads the selected local entry. It checks the network, the Dropbox link and the
        // selection, then sends the .jpg and .thumb pair, or only the STL file.
        uploadPhotoToCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Unlike uploadToCloud, here the user is told when offline.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!((PatientFolderActivity) getActivity()).dropboxConnected) {
                    final Snackbar snackbar = Snackbar
                            .make(
                                    getActivity().findViewById(android.R.id.content),
                                    getString(R.string.dropbox_not_connected),
                                    4000)
                            .setAction(getString(R.string.action_connect_dropbox), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ((PatientFolderActivity) getActivity()).disconnectDropbox();

                                }
                            }).setActionTextColor(Color.YELLOW);

                    TextView textView = snackbar.getView()
                            .findViewById(R.id.snackbar_text);
                    textView.setSingleLine(false);
                    snackbar.show();

                    return;
                }

                // Needs a selection and a grid with content.
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast t = Toast.makeText(getActivity(), R.string.select_image_to_upload_cloud, Toast.LENGTH_SHORT);
                    t.show();
                    return;
                } else {

                    // Cloud entries are already remote.
                    if (photoPaths.get(selectedPosition).contains("cloud_")) {

                        Toast t = Toast.makeText(getActivity(), R.string.this_is_cloud_file, Toast.LENGTH_SHORT);
                        t.show();
                        return;
                    }
                    String jpgPath = "";
                    String thumbPath;

                    // An STL entry is its own file; the first slot stays "".
                    if (photoPaths.get(selectedPosition).contains("stl")) {

                        thumbPath = photoPaths.get(selectedPosition);
                    } else {

                        thumbPath = photoPaths.get(selectedPosition);

                        // For example, ".../pic17.thumb" gives ".../pic17.jpg".
                        jpgPath = thumbPath.replaceFirst("[.][^.]+$", "") + ".jpg";

                    }

                    String[] srcPath = {jpgPath, thumbPath};

                    String dropPath = "/photos/" + patientId;

                    ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // This dialog cannot be dismissed by back; only the Cancel button closes it,
                    // and that also cancels the upload.
                    progress.setCancelable(false);
                    String message = getString(R.string.uploading_to_cloud);
                    progress.setMessage(message);

                    progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (uploadTask != null) {
                                        uploadTask.cancel(true);
                                        Toast.makeText(getActivity(), getString(R.string.operation_canceled),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    progress.show();
                    // The field is replaced, so the Cancel button always targets this upload.
                    uploadTask = new DropboxUploadTask(getActivity(), DropboxClientHolder2.getClient(), srcPath,
                            dropPath,
                            new DropboxUploadTask.UploadCallback() {

                                @Override
                                public void onError(Exception error) {

                                    try {

                                        Toast toast = Toast.makeText(getActivity(),
                                                getString(R.string.error) + ": " + error.toString(), Toast.LENGTH_LONG);
                                        toast.show();

                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                    } catch (Exception e) {
                                    }

                                }

                                @Override
                                public void onSuccess(FileMetadata fileMetadata) {
                                    try {
                                        if (fileMetadata != null) {
                                            Toast toast = Toast.makeText(getActivity(),
                                                    getString(R.string.uploaded_to_cloud), Toast.LENGTH_SHORT);
                                            toast.show();
                                        }

                                        // The error path above does not rebuild the grid; only
                                        // success does.
                                        reloadPhotoList();
                                        reloadPhotoList();
                                        loadCloudPhotos();

                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                    } catch (Exception e) {

                                    }

                                }

                            });
                    uploadTask.executeOnExecutor(DropboxUploadTask.THREAD_POOL_EXECUTOR);

                }

            }
        });
        // A long press selects without highlighting. It toasts for cloud entries, shows the path
        // for STL files and opens the details dialog for images.
        photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View parentView, int position, long id) {
                selectedPosition = position;
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast t = Toast.makeText(getActivity(), R.string.this_is_cloud_file, Toast.LENGTH_SHORT);
                    t.show();
                    return true;
                }
                // STL files carry no EXIF, so their path is shown instead.
                if (photoPaths.get(selectedPosition).contains("stl")) {

                    Toast.makeText(getActivity(), "File path: " + photoPaths.get(selectedPosition), Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }

                showPhotoDetails();

                return true;
            }

        });

        // Starts the camera with output to a new photo<millis>.jpg in the patient folder. The
        // result arrives in onActivityResult.
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isCameraAvailable has already reported any error.
                if (!isCameraAvailable()) {
                    return;
                }

                patientId = ((PatientFolderActivity) getActivity()).patientId;

                try {

                    if (patientId != null && !patientId.equals("")) {

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Photo file
                        File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);

                        if (!destFile.isDirectory()) {
                            destFile.mkdirs();
                        }

                        File mPhotoFile = new File(destFile, "photo" + System.currentTimeMillis() + ".jpg");

                        // Set before launch so that onActivityResult knows which file the camera
                        // wrote.
                        pendingPhotoFile = mPhotoFile;

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            captureUri = Uri.fromFile(mPhotoFile);
                        } else {
                            captureUri = FileProvider.getUriForFile(
                                    getActivity(),
                                    getActivity().getApplicationContext().getPackageName()
                                            + ".provider", mPhotoFile);
                        }

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The result is matched by CAMERA_REQUEST_CODE.
                        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                    } else {
                        String message1 = getString(R.string.save_patient_first);

                        Toast.makeText(getActivity(), message1, Toast.LENGTH_LONG).show();

                        return;
                    }
                } catch (SecurityException e) {
                    Toast.makeText(getActivity(), getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Opens a menu to import images from a picker or to start the STL screen for the patient.
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The id is refreshed on every tap so the menu handlers below see the current
                // patient.
                patientId = ((PatientFolderActivity) getActivity()).patientId;
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);

                // Item ids 1 and 2 match the cases of the switch.
                popupMenu.getMenu().add(0, 1, 1, getString(R.string.import_photo));
                popupMenu.getMenu().add(0, 2, 2, getString(R.string.import_stl));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                if (patientId != null && !patientId.equals("")) {
                                    try {

                                        Intent intent = new Intent();
                                        intent.setType("image/*");
                                        // Allows a multiple selection, which onActivityResult
                                        // reads from ClipData.
                                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intent, GALLERY_REQUEST_CODE);

                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    String message1 = getString(R.string.save_patient_first);

                                    Toast.makeText(getActivity(), message1, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            case 2:

                                // The folder is created before StlMainActivity starts, and the id
                                // is passed as "pid".
                                File destF = new File(storage.getStorageLocation() + "/photos/" + patientId + "/");
                                if (!destF.isDirectory()) {
                                    destF.mkdirs();
                                }

                                Intent intentStl = new Intent(getActivity(), StlMainActivity.class);
                                intentStl.putExtra("pid", patientId);

                                // Null data tells nothing to open, as opposed to the view action,
                                // which passes a file URI.
                                intentStl.setData(null);
                                intentStl.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                startActivity(intentStl);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });

                popupMenu.show();
            }
        });

        // Opens the selected entry: STL files in StlMainActivity, images as their .jpg through a
        // chooser.
        viewPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast t = Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT);
                    t.show();
                    return;
                } else {
                    if (photoPaths.get(selectedPosition).contains("cloud_")) {
                        Toast t = Toast.makeText(getActivity(), R.string.this_is_cloud_file, Toast.LENGTH_SHORT);
                        t.show();
                    } else {
                        try {

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            File photoFile = new File(photoPaths.get(selectedPosition));
                            File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
                            Intent chooser;

                            // The type is decided by a substring of the file name.
                            if (photoFile.getName().contains("stl")) {

                                Intent stlIntent = new Intent(getActivity(), StlMainActivity.class);
                                stlIntent.putExtra("pid", patientId);
                                Uri uriStl;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    uriStl = Uri.fromFile(new File(photoPaths.get(selectedPosition)));
                                } else {
                                    uriStl = FileProvider.getUriForFile(
                                            getActivity(),
                                            getActivity().getApplicationContext().getPackageName()
                                                    + ".provider",
                                            new File(photoPaths.get(selectedPosition)));
                                }

                                stlIntent.setData(uriStl);
                                stlIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                startActivity(stlIntent);
                            } else {
                                // Swaps the .thumb for the .jpg of the same name in the patient
                                // folder.
                                String filename = photoFile.getName().replaceFirst("[.][^.]+$", "");
                                photoFile = new File(destFile, filename + ".jpg");
                                Uri uri;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    uri = Uri.fromFile(photoFile);
                                } else {
                                    uri = FileProvider.getUriForFile(
                                            getActivity(),
                                            getActivity().getApplicationContext().getPackageName()
                                                    + ".provider", photoFile);
                                }

                                intent.setDataAndType(uri, "image/*");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                chooser = Intent.createChooser(intent,
                                        getActivity().getResources().getString(R.string.select_an_action));
                                startActivity(chooser);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        deletePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                confirmDeletePhoto();
            }
        });

        // Offers the compression choices for the selected image. Replacing mode is used, so the
        // old pair is removed once a new file is written.
        compressPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast.makeText(getActivity(), getString(R.string.this_is_cloud_file), Toast.LENGTH_SHORT).show();
                } else if (photoPaths.get(selectedPosition).contains("stl")) {
                    Toast.makeText(getActivity(), getString(R.string.not_avilable_stl), Toast.LENGTH_SHORT).show();
                } else {
                    File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
                    File output = new File(photoPaths.get(selectedPosition));
                    String filename = output.getName().replaceFirst("[.][^.]+$", "");
                    // The original .jpg beside the selected thumbnail.
                    File original = new File(destFile, filename + ".jpg");

                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(original);
                    } else {
                        uri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getApplicationContext().getPackageName()
                                        + ".provider", original);
                    }

                    savePhotoCompressed(uri, original, true);
                }
            }
        });

        // Emails the selected entry. An STL file is attached as is; for an image the .jpg is
        // attached, not the thumbnail.
        emailPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast.makeText(getActivity(), getString(R.string.this_is_cloud_file), Toast.LENGTH_SHORT).show();
                } else {
                    File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
                    File mFile = new File(photoPaths.get(selectedPosition));
                    String filename = mFile.getName().replaceFirst("[.][^.]+$", "");
                    if (!photoPaths.get(selectedPosition).contains("stl")) {
                        mFile = new File(destFile, filename + ".jpg");
                    }
                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(mFile);
                    } else {
                        uri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getApplicationContext().getPackageName()
                                        + ".provider", mFile);
                    }
                    emailPhoto(uri);
                }
            }
        });

        // Shares the selected entry through a chooser, picking the file in the same way as e-mail.
        sharePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast.makeText(getActivity(), getString(R.string.this_is_cloud_file), Toast.LENGTH_SHORT).show();
                } else {
                    File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
                    File mFile = new File(photoPaths.get(selectedPosition));
                    String filename = mFile.getName().replaceFirst("[.][^.]+$", "");
                    if (!photoPaths.get(selectedPosition).contains("stl")) {
                        mFile = new File(destFile, filename + ".jpg");
                    }

                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(mFile);
                    } else {
                        uri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getApplicationContext().getPackageName()
                                        + ".provider", mFile);
                    }

                    // The URI to the Share Image

                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The MIME type is "image/jpg" for both kinds of file.
                    intent.setType("image/jpg");
                    startActivity(Intent.createChooser(intent,
                            getActivity().getResources().getString(R.string.share)));
                }
            }
        });
        // Asks for confirmation, then calls setAsProfilePhoto. Cloud and STL entries are refused.
        profilePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast.makeText(getActivity(), getString(R.string.this_is_cloud_file), Toast.LENGTH_SHORT).show();
                } else if (photoPaths.get(selectedPosition).contains("stl")) {
                    Toast.makeText(getActivity(), getString(R.string.not_avilable_stl), Toast.LENGTH_SHORT).show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                    builder.setMessage(R.string.set_profile_pic).setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    setAsProfilePhoto();
                                }

                            });

                    builder.show();
                }
            }
        });

        // Opens the details dialog, where the note can be edited.
        editPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast.makeText(getActivity(), getString(R.string.this_is_cloud_file), Toast.LENGTH_SHORT).show();
                } else if (photoPaths.get(selectedPosition).contains("stl")) {
                    Toast.makeText(getActivity(), getString(R.string.not_avilable_stl), Toast.LENGTH_SHORT).show();
                } else {
                    showPhotoDetails();
                }
            }
        });

        // Rotates the selected thumbnail 90 degrees clockwise and writes it back. For images other
        // than the profile photo, the .thumb and .jpg pair is then renamed to a new <millis> name.
        rotatePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == null || instructionsLayout.getVisibility() != View.GONE) {
                    Toast.makeText(getActivity(), R.string.no_image_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (photoPaths.get(selectedPosition).contains("cloud_")) {
                    Toast.makeText(getActivity(), getString(R.string.this_is_cloud_file), Toast.LENGTH_SHORT).show();
                } else if (photoPaths.get(selectedPosition).contains("stl")) {
                    Toast.makeText(getActivity(), getString(R.string.not_avilable_stl), Toast.LENGTH_SHORT).show();
                } else {

                    // This is the .thumb path from photoPaths, so the thumbnail is what gets
                    // decoded and rewritten.
                    File destFile = new File(photoPaths.get(selectedPosition));

                    Toast toast = null;

                    // The bounds-only pass fills outWidth and outHeight without allocating pixels.
                    // The full decode below has no sampling, so the sizes match.
                    BitmapFactory.Options bo1 = new BitmapFactory.Options();
                    bo1.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(destFile.getAbsolutePath(), bo1);
                    BitmapFactory.Options o2 = new BitmapFactory.Options();

                    Bitmap bitmap = BitmapFactory.decodeFile(destFile.getAbsolutePath(), o2);

                    try {
                        Matrix matrix = new Matrix();
                        // Rotates about the centre; createBitmap then fits the output to the
                        // rotated bounds, so a 300 x 200 image becomes 200 x 300.
                        matrix.setRotate(90, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bo1.outWidth, bo1.outHeight,
                                matrix, true);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG bytes are written under the .thumb name. BitmapFactory detects the
                        // format from the content, so the grid still decodes the file.
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();

                        try (FileOutputStream fos = new FileOutputStream(destFile)) {
                            fos.write(bitmapdata);
                        }

                        // profile.thumb keeps its fixed name.
                        if (!destFile.getName().contains("profile")) {

                            // Both files get the same new stem, for example pic17.thumb and
                            // pic17.jpg become <millis>.thumb and <millis>.jpg.
                            String rename = String.valueOf(System.currentTimeMillis());
                            File renameStlFile = new File(destFile.getAbsoluteFile().getParentFile(), rename + ".thumb");
                            destFile.renameTo(renameStlFile);

                            // renameTo does not change destFile, so it still gives the old stem
                            // needed to find the .jpg.
                            String filename = destFile.getName().replaceFirst("[.][^.]+$", "");
                            renameStlFile = new File(destFile.getAbsoluteFile().getParentFile(), filename + ".jpg");
                            renameStlFile.renameTo(new File(destFile.getAbsoluteFile().getParentFile(), rename + ".jpg"));

                        }
                    } catch (OutOfMemoryError e) {
                        toast = Toast.makeText(getActivity(), "Image too large!" + e, Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        toast = Toast.makeText(getActivity(), "File not supported. " + e, Toast.LENGTH_LONG);
                    }

                    if (toast != null) {
                        toast.show();
                    }

                    // Rebuilds the grid, then reloads the cloud entries that the rebuild dropped.
                    reloadPhotoList();
                    loadCloudPhotos();

                }
            }
        });

        return view;
    }

    /**
     * Shows the name, size, EXIF date and note of the selected image's .jpg. OK saves the edited
     * note as the EXIF user comment and, unless the photo is the profile one, renames the pair to
     * a new <millis> stem.
     */
    private void showPhotoDetails() {
        Dialog dialogD;
        // The .jpg is looked up in the patient folder by the thumbnail's stem.
        File destFile = new File(storage.getStorageLocation() + "/photos/" + patientId);
        File selectedFile = new File(photoPaths.get(selectedPosition));
        String filename = selectedFile.getName().replaceFirst("[.][^.]+$", "");
        File photoFile = new File(destFile, filename + ".jpg");

        ExifInterface e;
        String date = "", size, path;

        String note = "";
        // Each field starts with its label, and the value is appended.
        date = getActivity().getResources().getString(R.string.date) + " ";
        size = getActivity().getResources().getString(R.string.size2) + " : ";
        path = getActivity().getResources().getString(R.string.filename) + " : ";

        try {
            e = new ExifInterface(photoFile.getPath());
            // A missing date tag is shown as "not available".
            if (e.getAttribute(ExifInterface.TAG_DATETIME) != null)
                date += e.getAttribute(ExifInterface.TAG_DATETIME);
            else
                date += "not available";
            // A missing comment leaves the note empty.
            if (e.getAttribute(ExifInterface.TAG_USER_COMMENT) != null)
                note = e.getAttribute(ExifInterface.TAG_USER_COMMENT);

        } catch (Exception e1) {
            Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
        }

        path += ((File) photoFile).getName();
        // Decimal units, for example 2500000 bytes shows as "2.5 MB". A missing file has length 0
        // and shows "0 B".
        size += formatFileSize(photoFile.length(), true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the dialog attaches the view itself.
        View dialogLayout = inflater.inflate(R.layout.dialog_picture_options, null);

        Button okButton = (Button) dialogLayout.findViewById(R.id.dialog_photo_button_ok);

        TextView pathTv = (TextView) dialogLayout.findViewById(R.id.dialog_photo_name);
        TextView sizeTv = (TextView) dialogLayout.findViewById(R.id.dialog_photo_size);
        TextView dateTv = (TextView) dialogLayout.findViewById(R.id.dialog_photo_date);

        final TextView notesTv = (TextView) dialogLayout.findViewById(R.id.dialog_photo_notes_txt);

        pathTv.setText(path);
        sizeTv.setText(size);
        dateTv.setText(date);

        notesTv.setText(note);

        builder.setView(dialogLayout);

        dialogD = builder.show();
        dialogD.setCancelable(true);
        // Back closes the dialog, but a tap outside it does not.
        dialogD.setCanceledOnTouchOutside(false);

        // Final copies so that the click listener can capture them.
        final File selectedPhoto = selectedFile;

        final File photoFileD = photoFile;

        final Dialog dialog = dialogD;
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    // The note is stored on the .jpg, not on the thumbnail.
                    ExifInterface e = new ExifInterface(photoFileD.getPath());

                    // if user write @ character in notes EditText
                    // replace it with space
                    if (notesTv.getText().toString().contains("@"))
                        notesTv.setText(notesTv.getText().toString().replace("@", " "));

                    // Replaces whatever comment the file had.
                    e.setAttribute(ExifInterface.TAG_USER_COMMENT, notesTv.getText().toString());

                    e.saveAttributes();

                    // The profile pair keeps its fixed names.
                    if (!selectedPhoto.getName().contains("profile")) {
                        String rename = String.valueOf(System.currentTimeMillis());
                        // The thumbnail is renamed first. selectedPhoto still holds the old path,
                        // so the old stem is read from it next.
                        selectedPhoto.renameTo(new File(selectedPhoto.getAbsoluteFile().getParentFile(), rename + ".thumb"));
                        String filename = selectedPhoto.getName().replaceFirst("[.][^.]+$", "");
                        new File(selectedPhoto.getAbsoluteFile().getParentFile(), filename + ".jpg")
                                .renameTo(new File(selectedPhoto.getAbsoluteFile().getParentFile(), rename + ".jpg"));

                    }
                } catch (Exception e1) {
                    Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                }
                // Rebuilds the grid under the new names, then reloads the cloud entries that the
                // rebuild dropped.
                reloadPhotoList();
                loadCloudPhotos();
                dialog.dismiss();
            }
        });
    }
}
