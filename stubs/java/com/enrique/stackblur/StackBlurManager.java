// Stand-in for the StackBlur library: blurs a bitmap with a plain Java box blur (all three
// process forms share it). Holds only the members this app calls.
package com.enrique.stackblur;

import android.content.Context;
import android.graphics.Bitmap;

public class StackBlurManager {

    private final Bitmap mImage;
    private Bitmap mResult;

    public StackBlurManager(Bitmap image) {
        mImage = image;
        mResult = image;
    }

    public Bitmap process(int radius) {
        int w = mImage.getWidth();
        int h = mImage.getHeight();
        int[] pixels = new int[w * h];
        mImage.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blurPass(pixels, tmp, w, h, radius, 1, w);
        blurPass(tmp, pixels, h, w, radius, w, 1);
        mResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mResult.setPixels(pixels, 0, w, 0, 0, w, h);
        return mResult;
    }

    public Bitmap processNatively(int radius) {
        return process(radius);
    }

    public Bitmap processRenderScript(Context context, float radius) {
        // Unlike the library, no RenderScript runs here: the context is ignored and the radius is
        // rounded to a whole number.
        return process(Math.round(radius));
    }

    public Bitmap returnBlurredImage() {
        return mResult;
    }

    /**
     * Box-blurs each of `lines` lines of `len` pixels; `step` moves along a line and `lineStep`
     * from one line to the next. Edges are clamped.
     */
    private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step,
            int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int pOut = in[base + clamp(i - radius, len) * step];
                int pIn = in[base + clamp(i + radius + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
