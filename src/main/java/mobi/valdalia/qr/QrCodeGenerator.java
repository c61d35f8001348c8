/*
 * Renders text as a QR code with ZXing's QRCodeWriter, then copies the bit matrix pixel by pixel
 * into an ARGB_8888 bitmap, with set modules black and the rest white.
 */
package mobi.valdalia.qr;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Encodes text as a black-on-white QR code bitmap (null if it cannot be encoded). */
public class QrCodeGenerator {

    private static final int SIZE = 512;

    public static Bitmap createQrCode(String text) {
        try {
            // Asks for a SIZE by SIZE matrix; the width and height are then read back rather than
            // assumed.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: in a 512-wide matrix, x=3, y=2 lands at 2*512+3 = 1027.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            // Callers must handle null when encoding fails.
            return null;
        }
    }
}
