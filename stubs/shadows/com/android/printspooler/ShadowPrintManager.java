/*
 * Stands in for the print spooler (com.android.printspooler, the host's print system that
 * PrintManager hands a job to), which Robolectric lacks: a Robolectric shadow of
 * android.print.PrintManager. print(name, adapter, attributes) does what the spooler does with a
 * "save as PDF" job once the main looper runs: the adapter's onStart, onLayout with real
 * PrintAttributes (the app's, with A4, 300 dpi and no margins where it sets none), onWrite of the
 * laid-out pages into a ParcelFileDescriptor of a file, then onFinish. The file is kept as
 * <folder>/<job name>.pdf, the folder being the system property print.folder (default
 * <java.io.tmpdir>/print-spooler); jobFile(name) gives it. The returned PrintJob's info tells the
 * job's state (completed, failed, cancelled) and the pages written.
 * Installed for the tests and the start by src/test/resources/robolectric.properties ("shadows=").
 */
package com.android.printspooler;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    @RealObject
    private PrintManager realManager;

    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();

    /** The file a print job of this name is saved to. */
    public static File jobFile(String jobName) {
        String folder = System.getProperty("print.folder",
                new File(System.getProperty("java.io.tmpdir"), "print-spooler").getPath());
        return new File(folder, jobName.replace('/', '_') + ".pdf");
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_CREATED);
        info.setCreationTime(System.currentTimeMillis());
        info.setCopies(1);
        info.setAttributes(complete(attributes));
        jobs.put(info.getId(), info);
        new Handler(Looper.getMainLooper()).post(() -> new Spool(info, documentAdapter).start());
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info),
                ClassParameter.from(PrintManager.class, realManager));
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        return jobs.get(printJobId);
    }

    /** The app's attributes, with what it leaves unset chosen as the PDF printer does. */
    private static PrintAttributes complete(PrintAttributes given) {
        PrintAttributes.Builder b = new PrintAttributes.Builder();
        b.setMediaSize(given != null && given.getMediaSize() != null ? given.getMediaSize()
                : PrintAttributes.MediaSize.ISO_A4);
        b.setResolution(given != null && given.getResolution() != null ? given.getResolution()
                : new PrintAttributes.Resolution("PDF resolution", "PDF resolution", 300, 300));
        b.setMinMargins(given != null && given.getMinMargins() != null ? given.getMinMargins()
                : PrintAttributes.Margins.NO_MARGINS);
        b.setColorMode(given != null && given.getColorMode() != 0 ? given.getColorMode()
                : PrintAttributes.COLOR_MODE_COLOR);
        b.setDuplexMode(given != null && given.getDuplexMode() != 0 ? given.getDuplexMode()
                : PrintAttributes.DUPLEX_MODE_NONE);
        return b.build();
    }

    /** One job going through the adapter: layout, write, finish. */
    private static final class Spool {
        private final PrintJobInfo info;
        private final PrintDocumentAdapter adapter;
        private final CancellationSignal cancellation = new CancellationSignal();
        private final File file;
        // the adapter's answers reach the spooler later, as they do through the binder
        private final Handler spooler = new Handler(Looper.getMainLooper());
        private ParcelFileDescriptor destination;
        private boolean finished;

        Spool(PrintJobInfo info, PrintDocumentAdapter adapter) {
            this.info = info;
            this.adapter = adapter;
            this.file = jobFile(info.getLabel());
        }

        void start() {
            info.setState(PrintJobInfo.STATE_STARTED);
            adapter.onStart();
            Bundle metadata = new Bundle();
            metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            adapter.onLayout(null, info.getAttributes(), cancellation,
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override
                        public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                            spooler.post(() -> write(document));
                        }

                        @Override
                        public void onLayoutFailed(CharSequence error) {
                            spooler.post(() -> finish(PrintJobInfo.STATE_FAILED, error));
                        }

                        @Override
                        public void onLayoutCancelled() {
                            spooler.post(() -> finish(PrintJobInfo.STATE_CANCELED, null));
                        }
                    }, metadata);
        }

        private void write(PrintDocumentInfo document) {
            if (finished) {
                return;
            }
            info.setDocumentInfo(document);
            int count = document.getPageCount();
            PageRange[] pages = count > 0 ? new PageRange[]{new PageRange(0, count - 1)}
                    : new PageRange[]{PageRange.ALL_PAGES};
            try {
                file.getParentFile().mkdirs();
                file.delete();
                destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (IOException e) {
                finish(PrintJobInfo.STATE_FAILED, e.toString());
                return;
            }
            adapter.onWrite(pages, destination, cancellation,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] written) {
                            info.setPages(written);
                            spooler.post(() -> finish(PrintJobInfo.STATE_COMPLETED, null));
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            spooler.post(() -> finish(PrintJobInfo.STATE_FAILED, error));
                        }

                        @Override
                        public void onWriteCancelled() {
                            spooler.post(() -> finish(PrintJobInfo.STATE_CANCELED, null));
                        }
                    });
        }

        private void finish(int state, CharSequence error) {
            if (finished) {
                return;
            }
            finished = true;
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException ignored) {
                }
            }
            if (state != PrintJobInfo.STATE_COMPLETED) {
                file.delete();
            }
            info.setStatus(error);
            info.setState(state);
            adapter.onFinish();
        }
    }
}
