/*
 * Stores, reads and clears raw image bytes in an app-specific cache folder on external storage,
 * and produces rotated copies of camera photos. Each path is resolved through getCacheDir, which
 * creates the folder and a .nomedia marker on first use. File names come from
 * CacheHelper.getFileNameFromUrl, so putByteArrayToSD, getByteArrayFromSD and isFileOnSD must
 * receive the same key to reach the same file. createRotateMediaImageFile downsamples a photo,
 * rotates it by its EXIF orientation and writes the result into the cache folder, falling back to
 * the input file on any error.
 */
package com.evririo.android.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import com.evririo.android.library.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagesHelper extends ImagesHelperCore {
	
	/**
	 * A null argument only logs a warning and returns, without writing or throwing. An existing
	 * file with the same name is overwritten, because FileOutputStream truncates it.
	 */
	public static void putByteArrayToSD(byte[] array, String fileName, Context context) throws IOException, FileNotFoundException {
		if(array==null){
			Logger.w("byte[] data = null");
		}else if(fileName==null){
			Logger.w("url = null");
		}else if(context==null){
			Logger.w("context = null");
		}else{
			String fullPath = getCacheDir(context);
			File file = new File(fullPath,CacheHelper.getFileNameFromUrl(fileName));
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fOut); 
			try {
				bos.write(array);
			} finally {
				bos.close();
			}
		} 
	}
	
	/**
	 * Returns null when no file exists for the key.
	 */
	public static byte[] getByteArrayFromSD(String fileName, Context context) throws IOException, FileNotFoundException {
		byte[] imageData=null;

		String fullPath = getCacheDir(context);
		File file = new File(fullPath,CacheHelper.getFileNameFromUrl(fileName));
		Logger.d(file.getAbsolutePath());
		if(file.exists()) {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			try {
			long fileSize = file.length();
			// A Java array is indexed by int, so a larger file cannot fit into one.
			if (fileSize > Integer.MAX_VALUE) {
				throw new IOException("Cannot read files larger than " + Integer.MAX_VALUE + " bytes");
			}
			imageData = new byte[(int)fileSize];
			int defaultLen = imageData.length;
			buf.read(imageData, 0, defaultLen);
			} finally {
				buf.close();
			}
		}

	    return imageData; 
	}
	
	public static Bitmap getBitmapFromSD(String fileName, Context context) throws IOException, FileNotFoundException {
		byte[] imageData = getByteArrayFromSD(fileName, context);
		// A missing file yields null bytes, which byteArrayToBitmap turns into a null bitmap.
		return byteArrayToBitmap(imageData);
	} 
	   
	public static boolean isFileOnSD(String fileName, Context context) {
		String fullPath = getCacheDir(context); 
		File file = new File(fullPath,CacheHelper.getFileNameFromUrl(fileName));
		Logger.i("isFileOnSd: file absolute path = " + file.getAbsolutePath());
		return file.exists();
	}
	   
	/**
	 * Deletes only the folder's direct children, including the .nomedia marker. mkdirs returns
	 * false for an existing folder, so later getCacheDir calls do not recreate the marker.
	 */
	public static void clearCache(Context context){    
	    File dir = new File(getCacheDir(context));  
	    File[] list = dir.listFiles();  
		if (list != null) {
  			for(File f: list) {
	    		Logger.d("clearing cache: file deleted: " + f.getName());
	    		f.delete();  
   			} 
		}
	}

	public static String getCacheDir(Context context){
		// The result is the external storage root followed by "/Android/data/<package>/cache",
		// with no trailing slash.
		String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+ context.getPackageName()+"/cache";
		File outFile = new File(fullPath);
		// mkdirs returns true only when it created the folder, so the marker is written once. If
		// writing the marker fails, the failure is logged and the path is still returned.
		if (outFile.mkdirs()) {
			File mediaFile = new File(fullPath, ".nomedia");
			try {
				mediaFile.createNewFile();
			} catch (IOException e) {
				Logger.e("Failed creating .nomedia file");
			}
		}
	    return fullPath;
	}
	
	public static File createRotateMediaImageFile(File file, Context context,int imageQuality) {
		File resultFile;
		try {
			// imageQuality is the target edge length for power-of-two downsampling. A null bitmap
			// fails at getWidth and falls through to the catch.
			Bitmap bmp = loadImageFromFile(file, imageQuality);
			Matrix matrix = new Matrix();
	        matrix.postRotate(getCameraPhotoOrientation(file , context));
	        int width = bmp.getWidth();
	        int height = bmp.getHeight(); 
	        Logger.i("width = "+width);
	        Logger.i("height = "+height); 
	        // With a 90 or 270 degree rotation, the output's width and height are swapped relative
	        // to the values logged above.
	        Bitmap fianlBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true); 

	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        fianlBmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
	        // The name is fixed, so each call overwrites the previous result.
	        resultFile = new File(getCacheDir(context), "photo."+ "jpg");
	        resultFile.createNewFile();
	        //write the bytes in file
	        FileOutputStream fo = new FileOutputStream(resultFile);
	        try {
	        	fo.write(bytes.toByteArray());
	        } finally {
	        	fo.close();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the caller gets the original, unrotated file.
			resultFile = file;
		}
        return resultFile;
	} 

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Normal, flipped, missing or unreadable
	 * orientations all give 0.
	 */
	private static int getCameraPhotoOrientation( File file, Context context) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			default:
				break;
			}
			Logger.i("RotateImage", "Exif orientation: " + orientation);
			Logger.i("RotateImage", "Rotate value: " + rotate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}


}
