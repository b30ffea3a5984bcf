/*
 * Stands in for the native PDF renderer behind android.graphics.pdf.PdfDocument (and so
 * android.print.pdf.PrintedPdfDocument, which wraps it), a host part Robolectric lacks (there
 * startPage fails with "document is closed"). A Robolectric shadow: each page is drawn on a real
 * Canvas over a Bitmap of the page's size (PageCanvas; the pixels are real under
 * @GraphicsMode(NATIVE)), and writeTo writes a real PDF file with PDFBox: each page image on a PDF
 * page of the same size, with the text drawn on the page laid over it as invisible text, so that
 * the file's text can be searched and extracted as in a PDF the real renderer writes.
 * Installed for the tests and the start by src/test/resources/robolectric.properties ("shadows=").
 */
package com.android.printspooler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PageInfo> pages = new ArrayList<>();
    private final List<PageCanvas> drawn = new ArrayList<>();
    private Page currentPage;
    private boolean closed;

    @Implementation
    protected Page startPage(PageInfo pageInfo) {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        PageCanvas canvas = new PageCanvas(Bitmap.createBitmap(pageInfo.getPageWidth(),
                pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        // as the renderer does: the canvas starts at the content rect and draws only inside it
        Rect content = pageInfo.getContentRect();
        canvas.translate(content.left, content.top);
        canvas.clipRect(0, 0, content.width(), content.height());
        currentPage = ReflectionHelpers.callConstructor(Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        if (page.getCanvas() == null) {
            throw new IllegalStateException("page already finished");
        }
        pages.add(page.getInfo());
        drawn.add((PageCanvas) page.getCanvas());
        currentPage = null;
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        try (PDDocument pdf = new PDDocument()) {
            PDType0Font font = null;
            for (int i = 0; i < pages.size(); i++) {
                PageInfo info = pages.get(i);
                PageCanvas canvas = drawn.get(i);
                int height = info.getPageHeight();
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image(canvas.bitmap)),
                            0, 0, info.getPageWidth(), height);
                    if (canvas.runs.isEmpty()) {
                        continue;
                    }
                    if (font == null) {
                        try (InputStream ttf = PDDocument.class.getResourceAsStream(
                                "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                            font = PDType0Font.load(pdf, ttf);
                        }
                    }
                    content.beginText();
                    content.setRenderingMode(RenderingMode.NEITHER);
                    Rect box = info.getContentRect();
                    for (PageCanvas.Run run : canvas.runs) {
                        if (run.y < box.top || run.y - run.size > box.bottom
                                || run.x > box.right || run.x + run.width < box.left) {
                            continue; // drawn outside the page: not on the paper
                        }
                        String text = encodable(font, run.text);
                        float size = run.size > 0 ? run.size : 1;
                        float width = font.getStringWidth(text) / 1000 * size;
                        content.setFont(font, size);
                        content.setHorizontalScaling(width > 0 && run.width > 0 ? 100 * run.width / width : 100);
                        content.setTextMatrix(Matrix.getTranslateInstance(run.x, height - run.y));
                        content.showText(text);
                    }
                    content.endText();
                }
            }
            pdf.save(out);
        }
        out.flush();
    }

    @Implementation
    protected List<PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        throwIfCurrentPageNotFinished();
        closed = true;
        drawn.clear();
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    private void throwIfCurrentPageNotFinished() {
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
    }

    /** The page bitmap laid on white paper. */
    private static BufferedImage image(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            int rgb = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int c = (px[i] >> shift) & 0xff;
                rgb |= ((c * a + 255 * (255 - a)) / 255) << shift;
            }
            px[i] = rgb;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, px, 0, w);
        return image;
    }

    /** The text without control characters, each character the font lacks shown as '?'. */
    private static String encodable(PDType0Font font, String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().filter(cp -> !Character.isISOControl(cp)).forEach(cp -> {
            String c = new String(Character.toChars(cp));
            try {
                font.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }
}
