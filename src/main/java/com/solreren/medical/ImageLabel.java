/*
 * Pairs a bitmap with its text label, both held in public mutable fields.
 */
package com.solreren.medical;

import android.graphics.Bitmap;

public class ImageLabel {
    public  String label;
    public  Bitmap bitmap;

    ImageLabel(Bitmap bitmap, String label){
        this.bitmap=bitmap;
        this.label=label;
    }
}
