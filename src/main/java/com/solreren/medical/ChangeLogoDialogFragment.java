/*
 * Shows a dialog that previews the stored clinic logo, lets the user pick a new image or go back
 * to a bundled sample, and copies the choice into the logo folder when Done is pressed.
 * onCreateDialog builds the dialog and wires every listener. The image view's click opens a
 * content chooser, and its result arrives in onActivityResult, which checks the image is at most
 * 1024 pixels on each side and stores its Uri in selectedImageUri. The Done handler reads that
 * shared field, so a rejected or failed pick, which resets it to null, leaves the stored logo
 * untouched. After a successful save, files listed before the copy are deleted, and the preview
 * only ever reads the first listed file.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ChangeLogoDialogFragment extends AppCompatDialogFragment {
    /**
     * Request code that onActivityResult matches to recognise the image chooser's result.
     */
    static int PICK_IMAGE_REQUEST = 31;
    /**
     * Uri of the pending logo. A valid pick or the default button sets it; a rejected or failing
     * pick clears it. When it is null, Done saves nothing.
     */
    Uri selectedImageUri;
    public StoragePrefs storageHelper;
    ImageView logoImageView;
    /**
     * The first back press sets this so that the second press dismisses. It is never reset, so
     * once it is set, any later back press closes the dialog.
     */
    boolean backPressedOnce = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        storageHelper = new StoragePrefs(getActivity());
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        // Window features must be requested before setContentView, otherwise the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_logo_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);//disable outside touch
        dialog.show();

        logoImageView = dialog.findViewById(R.id.imageview_changelogo);
        Button okButton = dialog.findViewById(R.id.btn_edit_changelogo_done);
        final Button button_default = dialog.findViewById(R.id.button_default_changelogo);

        //Display logo if exists
        try {
            // The same folder path is rebuilt in the Done handler, so the preview and the save
            // always agree on where the logo lives.
            File logoDir = new File(storageHelper.getStorageLocation() + "/photos/logo");
            // Creating the folder lets listFiles return an array on first use. If listing still
            // fails, the null access is caught by the general Exception branch below and shown as
            // a toast.
            logoDir.mkdirs();
            File[] files = logoDir.listFiles();
            if (files.length > 0) {
                // Only the first listed file is previewed. Listing order is not defined, so this
                // depends on the folder holding a single logo.
                File tmpFile = files[0].getAbsoluteFile();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the width and height without allocating pixels. For
                // example, a 2000x800 file is never fully decoded, and the preview keeps its
                // layout image.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                Bitmap myBitmap = null;
                if (imageWidth <= 1024 && imageHeight <= 1024)//check image size
                    myBitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), null);
                if (myBitmap != null)
                    logoImageView.setImageBitmap(myBitmap);
            }
        } catch (OutOfMemoryError e) {
            if (getActivity() != null)
                Toast.makeText(getActivity(), "Image is too large!" + e, Toast.LENGTH_LONG).show();
        } catch (Exception e1) {
            if (getActivity() != null)
                Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_SHORT).show();
        }

        //close only on a second back press
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes the back key, so the dialog's own cancel does not run;
                // only this branch, reached on a second press, dismisses it.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity()!= null && backPressedOnce) {
                    dialog.dismiss();
                    return true;
                }
                // On the first press this shows the hint and arms the flag. Key events other than
                // back, and non-down actions, fall through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getActivity()!= null && !backPressedOnce) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.press_again_to_close),
                                Toast.LENGTH_SHORT).show();
                    backPressedOnce = true;
                    return true;
                }
                return false;
            }
        });

        //pick a new logo image on click
        logoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logoImageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.photo_click));
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Started from the fragment, so the chooser's result is delivered to this
                    // fragment's onActivityResult.
                    startActivityForResult(intent, ChangeLogoDialogFragment.PICK_IMAGE_REQUEST);

                } catch (Exception e1) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), e1.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        button_default.setOnClickListener(new View.OnClickListener() { //reset logo to default
            @Override
            public void onClick(View v) {
                logoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sample_clinic_logo));
                // Builds an android.resource Uri that names the bundled drawable by package, type
                // and entry. The Done handler can then copy it through the same ContentResolver
                // stream as a picked image.
                selectedImageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getResources().getResourcePackageName(R.drawable.sample_clinic_logo)
                        + '/' + getActivity().getResources().getResourceTypeName(R.drawable.sample_clinic_logo) + '/' + getActivity().getResources().getResourceEntryName(R.drawable.sample_clinic_logo));
            }
        });

        //Done with editing logo
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (selectedImageUri != null) {
                    File logoDir = new File(storageHelper.getStorageLocation() + "/photos/logo");
                    logoDir.mkdirs();
                    // Listed before the new file is created, so the cleanup loop below deletes
                    // only older logos and keeps the one just written.
                    File[] files = logoDir.listFiles();
                    //file output
                    File imageFile = new File(logoDir, "pic" + System.currentTimeMillis() + ".jpg");
                    boolean saved = false;
                    try {
                        imageFile.createNewFile();
                        ContentResolver cr = getActivity().getContentResolver();
                        try (final InputStream imageStream = cr.openInputStream(selectedImageUri);
                             final OutputStream output = new FileOutputStream(imageFile)) {
                            // Copies in 1 KB chunks until read stops returning data.
                            // Try-with-resources closes both streams before saved is set.
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = imageStream.read(buffer)) > 0) {
                                output.write(buffer, 0, read);
                            }
                        }
                        saved = true;
                    } catch (Exception e) {
                        // A partial copy is removed so the preview never picks up a truncated
                        // file. Old logos stay because saved remains false.
                        imageFile.delete();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                    }
                    if (saved) {
                        for (int i = 0; i < files.length; i++) {//clear existing files
                            files[i].getAbsoluteFile().delete();
                        }
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    }
                }
                // The dialog closes whether or not anything was saved.
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ChangeLogoDialogFragment.PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            selectedImageUri = data.getData();
            //check image dimensions
            try {
                // The full bitmap is loaded to measure it and is then reused for the preview. For
                // example, 1024x1024 passes, while 1025x600 is rejected.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width > 1024 || height > 1024) {
                    // Clearing the Uri stops Done from saving the rejected image; the preview
                    // keeps its previous picture.
                    selectedImageUri = null;
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getActivity().getString(R.string.image_limit), Toast.LENGTH_LONG).show();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getActivity().getString(R.string.size2) + ":" + width + "x" + height, Toast.LENGTH_SHORT).show();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.operation_canceled, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    logoImageView.setImageBitmap(bitmap);
                }
            } catch (OutOfMemoryError e) {
                // Decode failures also clear the selection, so Done never copies an image that
                // could not be measured.
                selectedImageUri = null;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Image too large!\n" + e, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                selectedImageUri = null;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), R.string.operation_canceled, Toast.LENGTH_SHORT).show();
        }
    }
}
