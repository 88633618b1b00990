package com.bratebex.listen.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Image helpers.
 */
public class ImageUtils {

    /**
     * Returns a blurred copy of the bitmap; the original is left as it is. The blur is two box
     * passes (across, then down) over radius pixels on each side, which softens the background
     * behind the overlay screens. A radius below 1 gives a plain copy.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius, Context context) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            int[] pass = new int[pixels.length];
            boxBlur(pixels, pass, width, height, radius, 1, width);
            boxBlur(pass, pixels, height, width, radius, width, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with radius neighbours on both sides along lines of the given length
     * (step apart), for count lines (lineStep apart), with the edge pixels repeated.
     */
    private static void boxBlur(int[] in, int[] out, int length, int count, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }
}
