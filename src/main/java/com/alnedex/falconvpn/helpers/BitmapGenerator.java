/*
 * Draws a string, in capitals, onto a new bitmap sized to fit it. Every call reconfigures one
 * shared static Paint.
 */
package com.alnedex.falconvpn.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapGenerator {
    private static Paint paint = new Paint();

    public static Bitmap getTextAsBitmap(String text, float textSize, int textColor) {
        text = text.toUpperCase();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent();
        // Adding 0.5 before the int cast rounds to nearest, so 99.6 becomes 100; empty text gives
        // width 0, which createBitmap rejects.
        int width = (int) (paint.measureText(text) + 0.5f);
        // The 25 extra pixels pad the bottom.
        int height = (int) (baseline + paint.descent() + 0.5f + 25);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
