/*
 * Stands in for the page canvas of the native PDF renderer (PdfDocument's PdfCanvas, which hands
 * the drawing to the PDF backend): a real Canvas drawing on a Bitmap of the page's size. It also
 * keeps the text drawn on it, where it landed on the page, so that ShadowPdfDocument can put it in
 * the PDF file as text, as the real renderer does. Used by ShadowPdfDocument.
 */
package com.android.printspooler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

final class PageCanvas extends Canvas {

    /** A piece of text drawn on the page: its left end on the baseline, size and width in points. */
    static final class Run {
        final String text;
        final float x, y, size, width;

        Run(String text, float x, float y, float size, float width) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.size = size;
            this.width = width;
        }
    }

    final Bitmap bitmap;
    final List<Run> runs = new ArrayList<>();
    private int depth; // a draw call that calls another one is kept once

    PageCanvas(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        throw new UnsupportedOperationException();
    }

    private void keep(CharSequence text, int start, int end, float x, float y, Paint paint) {
        if (depth != 1 || end <= start) {
            return;
        }
        String s = text.subSequence(start, end).toString();
        float width = paint.measureText(s);
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            x -= width / 2;
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            x -= width;
        }
        float[] m = new float[9];
        @SuppressWarnings("deprecation")
        Matrix matrix = getMatrix();
        matrix.getValues(m);
        float scale = m[Matrix.MSCALE_Y];
        runs.add(new Run(s, m[Matrix.MSCALE_X] * x + m[Matrix.MSKEW_X] * y + m[Matrix.MTRANS_X],
                m[Matrix.MSKEW_Y] * x + m[Matrix.MSCALE_Y] * y + m[Matrix.MTRANS_Y],
                paint.getTextSize() * scale, width * m[Matrix.MSCALE_X]));
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        depth++;
        try {
            keep(new String(text), index, index + count, x, y, paint);
            super.drawText(text, index, count, x, y, paint);
        } finally {
            depth--;
        }
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        depth++;
        try {
            keep(text, 0, text.length(), x, y, paint);
            super.drawText(text, x, y, paint);
        } finally {
            depth--;
        }
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        depth++;
        try {
            keep(text, start, end, x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        } finally {
            depth--;
        }
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        depth++;
        try {
            keep(text, start, end, x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        } finally {
            depth--;
        }
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                            float x, float y, boolean isRtl, Paint paint) {
        depth++;
        try {
            keep(new String(text), index, index + count, x, y, paint);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        } finally {
            depth--;
        }
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                            float x, float y, boolean isRtl, Paint paint) {
        depth++;
        try {
            keep(text, start, end, x, y, paint);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        } finally {
            depth--;
        }
    }
}
