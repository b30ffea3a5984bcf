/*
 * Builds a business-card image, shows it in a dialog fragment, and offers a button that shares the
 * same card as a PNG. onCreateDialog reads the card text from the "doctorInfoPrint" argument into
 * clinicInfo before the first render. createCardBitmap then draws a background template, a logo
 * and the clinicInfo lines onto a fixed-size bitmap. The share handler renders the card again,
 * writes it to the external cache directory and passes a content or file URI to a chooser.
 * storageHelper must exist before createCardBitmap runs, because the logo lookup reads its storage
 * location.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class BusinessCardDialog extends AppCompatDialogFragment {
    public StoragePrefs storageHelper;
    String clinicInfo = "";
    ImageView templateImage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Created before the first render below, because createCardBitmap reads the logo folder
        // through storageHelper.
        storageHelper = new StoragePrefs(getActivity());

        // inflate
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        Window window = dialog.getWindow();
        // requestFeature has to run before setContentView, since the platform rejects window
        // features requested after content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_business_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // get info from Bundle
        clinicInfo = getArguments().getString("doctorInfoPrint");

        // set background template
        templateImage = dialog.findViewById(R.id.template1_sharebusiness);

        // handle share button
        ImageView btnShare = dialog.findViewById(R.id.share_business_imagebutton);

        // Template 0 picks the orange background, and the share handler also renders with 0, so
        // the preview and the shared file show the same card.
        templateImage.setImageBitmap(createCardBitmap(0));

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri contentUri;
                FileOutputStream outputStream = null;
                try {
                    // Open (or create) the file to write the card into
                    File externalCacheDir = getActivity().getExternalCacheDir();
                    // The file name is fixed, so each share overwrites the card written by the
                    // previous one.
                    File out = new File(externalCacheDir, "businCard.png");
                    outputStream = new FileOutputStream(out);

                    if (Build.VERSION.SDK_INT >= 24) {
                        contentUri = FileProvider.getUriForFile(
                                getActivity(),
                                getActivity().getApplicationContext().getPackageName() + ".provider", out);
                    } else {
                        contentUri = Uri.fromFile(out);
                    }

                    // Write the card bitmap to the output file
                    Bitmap b = createCardBitmap(0);
                    b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                    // close output file
                    outputStream.flush();
                    outputStream.close();
                    // Makes the file readable by other apps, which the plain file URI path depends
                    // on because no URI permission grant covers it.
                    out.setReadable(true, false);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setType("image/png");
                    // setFlags replaces rather than adds flags, so the read-URI grant is the only
                    // flag left on the intent after this line.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(
                            Intent.createChooser(shareIntent,
                                    getActivity().getResources().getString(R.string.share))
                    );

                } catch (Exception e) {
                    // The stream is closed here only on the failure path, because the success path
                    // already closed it above.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // Any failure while writing or sharing is shown as the exception's text, and
                    // the dialog is still dismissed below.
                    Toast.makeText(
                            getActivity(),
                            e.toString(),
                            Toast.LENGTH_LONG).show();
                }

                // Runs after both the success and the error paths, so a tap on share closes the
                // dialog either way.
                dialog.dismiss();
            }
        });


        return dialog;
    }

    /**
     * Renders a 500 x 301 card: the background chosen by n, the logo at the top right, then the
     * clinicInfo lines. Callers pass 0 to 3, which select the orange, blue, grey or white
     * background in that order.
     */
    public Bitmap createCardBitmap(int n) {

        // create blank bitmap of 500x301 pixels
        int cardWidth = 500;
        int cardHeight = 301;
        Bitmap bmpFinal = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpFinal);
        // With density 100, densityMultiplier is 100 / 160 = 0.625, and the logo size below is
        // derived from it.
        canvas.setDensity(100);
        final double densityMultiplier = (double) canvas.getDensity() / 160;
        Paint paintPDF = new Paint();

        // draw white background
        canvas.drawColor(Color.WHITE);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes drawables at their stored pixel size rather than scaling them to
        // the screen density, so the background is drawn 1:1 from (0, 0).
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bg = null;
        if (n == 0) {
            bg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.card_orange_background, options);
        } else if (n == 1) {
            bg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.card_blue_background, options);
        } else if (n == 2) {
            bg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.card_grey_background, options);
        } else if (n == 3) {
            bg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.card_white_background, options);
        }
        paintPDF.setAntiAlias(true);
        paintPDF.setFilterBitmap(true);
        paintPDF.setDither(true);
        // Matching the canvas density to the bitmap's stops drawBitmap from rescaling the image
        // for a density mismatch. The same is done for the logo further down.
        canvas.setDensity(bg.getDensity());
        canvas.drawBitmap(bg, 0, 0, paintPDF);

        // prepare logo
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.sample_clinic_logo, options);
        // Uses the first entry that listFiles returns from <storage>/photos/logo. mkdirs creates
        // the folder if it is missing, and the bundled sample logo is kept when the folder is
        // empty or the file does not decode.
        String filePath = storageHelper.getStorageLocation() + "/photos/logo";
        File dir = new File(filePath);
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {

            File file = files[0];
            file = file.getAbsoluteFile();

            try {
                Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (temp != null) {
                    bmp = temp;
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // scale logo
        int logoHeightPixels = (int) (75 * densityMultiplier);
        // Worked example: the height is first 75 * 0.625 = 46.875, truncated to 46. A 200 x 100
        // logo then gets width 200 * 46 / 100 = 92. Dividing both values by 0.625 gives 147 x 73,
        // so the logo ends up about 73 px high and keeps its aspect ratio.
        int logoWidthPixels = bmp.getWidth() * logoHeightPixels / bmp.getHeight();
        logoWidthPixels = (int) ((logoWidthPixels * 1.0) / densityMultiplier);
        logoHeightPixels = (int) ((logoHeightPixels * 1.0) / densityMultiplier);
        bmp = Bitmap.createScaledBitmap(bmp, logoWidthPixels, logoHeightPixels, true);
        paintPDF.setAntiAlias(true);
        paintPDF.setFilterBitmap(true);
        paintPDF.setDither(true);
        canvas.setDensity(bmp.getDensity());

        // draw logo
        paintPDF.setTextSize(23);
        // The logo sits 10 px from the top and right edges; a 147-px-wide logo starts at x = 500 -
        // 147 - 10 = 343.
        canvas.drawBitmap(
                bmp,
                canvas.getWidth() - (bmp.getWidth()) - 10,
                10,
                paintPDF);

        // draw card info
        paintPDF.setColor(Color.BLACK);
        // The field itself is overwritten with the default text, so later renders, including the
        // one made for sharing, reuse it.
        if (clinicInfo == null || clinicInfo.equals("")) {
            clinicInfo = getActivity().getResources().getString(R.string.empty_dental_clinic_info);
        }
        String[] clinicInfoSplit = clinicInfo.split("\n");
        int y1 = 160;
        float x;
        float y;
        for (int l = 0; l < clinicInfoSplit.length; l++) {

            if (l > 2) {
                paintPDF.setTextAlign(Paint.Align.RIGHT);
                x = canvas.getWidth() - 7;
                y = y1 + 22;
                canvas.drawText(clinicInfoSplit[l], x, y, paintPDF);
            } else {
                x = 15;
                y = y1;
                canvas.drawText(clinicInfoSplit[l], x, y, paintPDF);
            }

            if (l == 0) {
                y1 += 22;
                paintPDF.setTextSize(18);
            }

            if (l == 1) {
                y1 += 19;
                paintPDF.setTextSize(16);
            }

            if (l > 1) {
                y1 += 17;
            }
        }

        return bmpFinal;
    }
}
