package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.print.PrintJob;
import android.print.PrintManager;

import com.android.printspooler.ShadowPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientListPrintAdapterTest {

    /** The patients list printed as PatientsActivity prints it: every row once, over numbered pages. */
    @Test
    public void printsEveryPatientOnceOverNumberedPages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new StoragePrefs(activity).setStorageLocation(activity.getFilesDir().getPath());
        ArrayList<String> names = new ArrayList<>(), phones1 = new ArrayList<>(),
                phones2 = new ArrayList<>(), emails = new ArrayList<>();
        int count = 150;
        for (int i = 0; i < count; i++) {
            names.add(String.format("Name%03d", i));
            phones1.add("210" + (5550000 + i));
            phones2.add(i % 2 == 0 ? "" : "69" + (12340000 + i));
            emails.add("p" + i + "@example.org");
        }
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintJob job = printManager.print("Folda _patients_list",
                new PatientListPrintAdapter(activity, names, phones1, phones2, emails), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(job.isCompleted());
        try (PDDocument pdf = Loader.loadPDF(ShadowPrintManager.jobFile("Folda _patients_list"))) {
            int pages = pdf.getNumberOfPages();
            assertTrue(pages > 1);
            PDFTextStripper stripper = new PDFTextStripper();
            StringBuilder all = new StringBuilder();
            for (int p = 1; p <= pages; p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                String text = stripper.getText(pdf);
                assertTrue(text, text.contains(p + "/" + pages));
                all.append(text);
            }
            assertTrue(all.toString().contains(count + " " + activity.getString(R.string.records)));
            for (int i = 0; i < count; i++) {
                String row = names.get(i) + " " + phones1.get(i);
                assertEquals(row, 1, all.toString().split(row, -1).length - 1);
                assertTrue(all.toString().contains(emails.get(i)));
            }
            // the drawing is in the page image too, not only in the text
            BufferedImage image = new PDFRenderer(pdf).renderImage(0);
            int dark = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    dark += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
                }
            }
            assertTrue("page 1 is blank", dark > 1000);
        }
    }
}
