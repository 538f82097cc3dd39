package net.posprinter.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.posprinter.model.AlgorithmType;

public final class ImageEncoder {
    private ImageEncoder() {
    }

    /**
     * Packs the bitmap into rows of (width + 7) / 8 bytes, the leftmost pixel in the highest bit.
     * A pixel is dark when its luminance is below 128; transparent pixels count as paper. With
     * reverse false a dark pixel gives bit 1, with reverse true it gives bit 0.
     */
    public static byte[] encode(Bitmap bitmap, AlgorithmType algorithmType, boolean reverse) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerLine = (width + 7) / 8;
        byte[] output = new byte[bytesPerLine * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                boolean dark = Color.alpha(pixel) >= 128 && luminance < 128;
                if (dark != reverse) output[y * bytesPerLine + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return output;
    }
}
