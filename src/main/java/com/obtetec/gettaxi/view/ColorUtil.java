/*
 * Blends two ARGB colours linearly, each channel separately, by a fraction clamped to 0 through 1.
 */
package com.obtetec.gettaxi.view;

import android.graphics.Color;

public class ColorUtil {

    /**
     * 計算兩個顏色間的漸變色
     *
     * @param color1
     *            漸變的開始顏色
     * @param color2
     *            漸變的結束顏色
     * @param fraction
     *            漸變的百分比(0﹣1之間)
     */
    public static int computeGradientColor(int color1, int color2, float fraction) {
        // Clamping keeps the result between the two colours, so every channel stays in 0 through
        // 255.
        if (fraction < 0.f)
            fraction = 0.f;
        if (fraction > 1.f)
            fraction = 1.f;

        int alpha_diff = Color.alpha(color2) - Color.alpha(color1);
        int red_diff = Color.red(color2) - Color.red(color1);
        int green_diff = Color.green(color2) - Color.green(color1);
        int blue_diff = Color.blue(color2) - Color.blue(color1);

        // Each channel is start plus difference times fraction, rounded. For example, red 0 to 255
        // at 0.5 gives round(127.5) = 128. Alpha blends the same way.
        int alpha = Math.round(Color.alpha(color1) + alpha_diff * fraction);
        int red = Math.round(Color.red(color1) + red_diff * fraction);
        int greed = Math.round(Color.green(color1) + green_diff * fraction);
        int blue = Math.round(Color.blue(color1) + blue_diff * fraction);

        return Color.argb(alpha, red, greed, blue);
    }
}
