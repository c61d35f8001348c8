/*
 * Writes bitmaps as JPEG files at quality 80 and resizes bitmaps. Each save variant resolves a
 * target file and creates a relative subdirectory when one is given. It then compresses, flushes,
 * and closes the stream in finally. The external-storage variants also ask the media scanner to
 * index the new file. createScaledBitmap sends each scale type to a helper that keeps the aspect
 * ratio and only shrinks, while createDesiredSizeBitmap stretches to an exact size. isOpaque
 * reports whether every pixel has full alpha.
 */
package mobi.valdalia.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * A null relativeDir puts the file directly in the business-cards directory. The result of
	 * mkdirs is ignored, so a directory that cannot be created shows up as an exception from
	 * FileOutputStream.
	 */
	public static void saveBCBCardBitmap(final String relativeDir,
			final String imageName, Bitmap bitmap, Context context)
			throws IOException {

		File imagefile;

		if (relativeDir != null) {
			String fullDirectory = BcbApplication
					.getNewBusinessCardsDirectory(context);

			File file = new File(fullDirectory, relativeDir);
			file.mkdirs();

			imagefile = new File(file, imageName);
		} else {
			imagefile = new File(
					BcbApplication.getNewBusinessCardsDirectory(context),
					imageName);
		}

		FileOutputStream fos = new FileOutputStream(imagefile);

		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} finally {
			// Closing in finally releases the file even when compress or flush throws. The
			// exception still reaches the caller.
			fos.close();
		}
		Logger.i("image saved : " + imagefile.getAbsolutePath());

	}

	/**
	 * Same steps as saveBCBCardBitmap but rooted at the external storage directory. The media scan
	 * lets gallery apps see the file.
	 */
	public static void saveBCBCardBitmapExternally(final String relativeDir,
			final String imageName, Bitmap bitmap, Context context)
			throws IOException {

		File imagefile;

		if (relativeDir != null) {

			File file = new File(Environment.getExternalStorageDirectory(),
					relativeDir);
			file.mkdirs();

			imagefile = new File(file, imageName);
		} else {
			imagefile = new File(Environment.getExternalStorageDirectory(),
					imageName);
		}

		FileOutputStream fos = new FileOutputStream(imagefile);

		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} finally {
			fos.close();
		}

		MediaScannerConnection.scanFile(context,
				new String[] { imagefile.toString() }, null, null);
		Logger.i("image saved : " + imagefile.getAbsolutePath());

	}

	/**
	 * Same as saveBCBCardBitmapExternally, except it returns the absolute path of the written
	 * file.
	 */
	public static String saveBitmapExternally(final String relativeDir,
			final String imageName, Bitmap bitmap, Context context)
			throws IOException {

		File imagefile;

		if (relativeDir != null) {

			File file = new File(Environment.getExternalStorageDirectory(),
					relativeDir);
			file.mkdirs();

			imagefile = new File(file, imageName);
		} else {
			imagefile = new File(Environment.getExternalStorageDirectory(),
					imageName);
		}

		FileOutputStream fos = new FileOutputStream(imagefile);

		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} finally {
			fos.close();
		}

		MediaScannerConnection.scanFile(context,
				new String[] { imagefile.toString() }, null, null);
		Logger.i("image saved : " + imagefile.getAbsolutePath());

		return imagefile.getAbsolutePath();
	}

	/**
	 * Checks for nulls before touching the disk. Unlike the other save methods it creates no
	 * directories, so directoryName must already exist.
	 */
	public static void saveBitmap(String directoryName, String filename,
			Bitmap bitmap) throws IOException {

		if (directoryName == null || filename == null || bitmap == null)
			throw new IllegalArgumentException("No nulls allowed here");

		File imagefile = new File(directoryName, filename);
		FileOutputStream fos = new FileOutputStream(imagefile);

		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		Logger.i("image saved : " + imagefile.getAbsolutePath());

	}

	/**
	 * Holds only static helpers, so instances are blocked.
	 */
	private BitmapUtils() {
	}

	public enum BitmapScaleType {
		BY_WIDTH, BY_HEIGHT, BY_LONGER_EDGE
	}

	/**
	 * Returns false for null. The scan stops at the first pixel whose alpha is not 255, so a fully
	 * opaque bitmap costs one getPixel call per pixel.
	 */
	public static boolean isOpaque(Bitmap bmp) {
		if (bmp == null) {
			return false;
		}
		boolean res = true;
		for (int y = 0; y < bmp.getHeight() && res; y++)
			for (int x = 0; x < bmp.getWidth() && res; x++)
				if (Color.alpha(bmp.getPixel(x, y)) != 255) {
					res = false;
					Logger.i("bitmaputils found translucent pixel at " + x
							+ " " + y);
				}
		if (res) {
			Logger.i("bitmaputils no translucent pixel found");
		}
		return res;
	}

	public static Bitmap createScaledBitmap(Bitmap bitmap, BitmapScaleType type,
			int desiredSize) {
		
		if (type == null)
			type = BitmapScaleType.BY_LONGER_EDGE;
		
		// A null bitmap or a size of 0 or less returns the input unchanged, and nothing is logged.
		if(bitmap != null && desiredSize > 0) {
			
			int originalWidth = bitmap.getWidth();
			int originalHeight = bitmap.getHeight();
			
			switch (type) {
			case BY_WIDTH:
				bitmap = createScaledByWidthBitmap(bitmap, desiredSize);
				break;
			case BY_HEIGHT:
				bitmap = createScaledByHeightBitmap(bitmap, desiredSize);
				break;
	
			case BY_LONGER_EDGE:
				bitmap = createScaledByLongerEdgeBitmap(bitmap, desiredSize);
				break;
			}
			
			// This may still be the original bitmap when the helper decided not to shrink it.
			int scaledWidth = bitmap.getWidth();
			int scaledHeight = bitmap.getHeight();
			
			Logger.i("bitmaputils type " + type.name() + " originalWidth = " + originalWidth +" originalHeight " + originalHeight + " scaledWidth " + scaledWidth  + " scaledHeight " + scaledHeight);
		
		}
		
		return bitmap;
		
	}
	
	/**
	 * Width and height are scaled independently, so the aspect ratio can change. For example,
	 * 200x100 to 100x100 uses scales of 0.5 and 1.0. The pivot at 0,0 anchors the drawing at the
	 * top-left, and the filter flag smooths the result.
	 */
	public static Bitmap createDesiredSizeBitmap(Bitmap bitmap, int desiredWidth,
			int desiredHeight) {

		float scaleWidth = ((float) desiredWidth) / bitmap.getWidth();
		float scaleHeight = ((float) desiredHeight) / bitmap.getHeight();
		float pivotWidth = 0;
		float pivotHeight = 0;

		Bitmap newBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight,
				Bitmap.Config.ARGB_8888);

		Matrix matrix = new Matrix();
		matrix.setScale(scaleWidth, scaleHeight, pivotWidth, pivotHeight);

		Canvas c = new Canvas(newBitmap);
		c.setMatrix(matrix);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		c.drawBitmap(bitmap, 0, 0, paint);

		Logger.w("New bitmap created -- width: " + newBitmap.getWidth()
				+ ", height: " + newBitmap.getHeight());

		return newBitmap;
	}

	/**
	 * Only shrinks: a width below desiredSize returns the same bitmap. For example, 1000x500 with
	 * desiredSize 400 gives ratio 0.5 and a 400x200 result. Filtering is off (false), so pixels
	 * are sampled without smoothing.
	 */
	private static Bitmap createScaledByWidthBitmap(Bitmap bitmap,
			int desiredSize) {
		Bitmap bitmapScaled = bitmap;

		if (bitmap.getWidth() >= desiredSize) {
			float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
			Logger.i("bitmap height ratio = " + ratio);
			bitmapScaled = Bitmap.createScaledBitmap(bitmap, desiredSize,
					(int) Math.floor(desiredSize * ratio), false);
		}

		return bitmapScaled;
	}

	/**
	 * Mirrors the width helper on the height. For example, 400x800 with desiredSize 200 gives
	 * ratio 0.5 and a 100x200 result.
	 */
	private static Bitmap createScaledByHeightBitmap(Bitmap bitmap,
			int desiredSize) {
		Bitmap bitmapScaled = bitmap;

		if (bitmap.getHeight() >= desiredSize) {
			float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
			Logger.i("bitmap width ratio = " + ratio);
			bitmapScaled = Bitmap.createScaledBitmap(bitmap,
					(int) Math.floor(desiredSize * ratio), desiredSize, false);

		}

		return bitmapScaled;
	}

	/**
	 * Width is treated as the longer edge only when it is strictly greater. Square bitmaps use the
	 * height branch, which gives the same result.
	 */
	private static Bitmap createScaledByLongerEdgeBitmap(Bitmap bitmap,
			int desiredSize) {
		Bitmap bitmapScaled = bitmap;

		if (bitmap.getWidth() > bitmap.getHeight()) {
			bitmapScaled = createScaledByWidthBitmap(bitmap, desiredSize);
		} else {
			bitmapScaled = createScaledByHeightBitmap(bitmap, desiredSize);
		}

		return bitmapScaled;

	}

}
