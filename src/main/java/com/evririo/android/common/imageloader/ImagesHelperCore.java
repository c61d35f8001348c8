package com.evririo.android.common.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.evririo.android.library.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagesHelperCore {
	
	public static final Integer ROUNDED_CORNER_RADIUS = 8; 
	
	//----------------------------Drawable State List Custom Methods-----------------------
	public static StateListDrawable createStateListForCheckedState(Drawable normal, Drawable checked) {
	    StateListDrawable stateList = new StateListDrawable();
	    // StateListDrawable uses the first matching entry, so the positive state is listed first.
	    // The negated attribute matches when that state is absent.
	    stateList.addState(new int[] {android.R.attr.state_checked}, checked);
	    stateList.addState(new int[] {-android.R.attr.state_checked}, normal);
	    return stateList;
	}
	
	public static StateListDrawable createStateListForFocusedState(Drawable normal, Drawable focused) {
	    StateListDrawable stateList = new StateListDrawable();
	    stateList.addState(new int[] {android.R.attr.state_focused}, focused);
	    stateList.addState(new int[] {-android.R.attr.state_focused}, normal);	    
	    return stateList;
	} 
	
	public static StateListDrawable createStateListForPressedState(Drawable normal, Drawable focused) {
	    StateListDrawable stateList = new StateListDrawable();
	    stateList.addState(new int[] {android.R.attr.state_pressed}, focused);
	    stateList.addState(new int[] {-android.R.attr.state_pressed}, normal);	    
	    return stateList;
	}
	 
	//-----------------------Rounded Corners Custom Method-----------------------------
	public static Drawable getRoundedCornerBitmap(Drawable inputDrawable, int pixels) {
		BitmapDrawable bitmapDrawable=null;
		if(inputDrawable==null){
			bitmapDrawable=null;
		}else{
			// Only a BitmapDrawable is accepted; any other type fails on this cast. Null input
			// returns null.
			Bitmap _bmp = ((BitmapDrawable)inputDrawable).getBitmap();
	        Bitmap output = Bitmap.createBitmap(_bmp.getWidth(), _bmp
	                .getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	        final int color = 0xff424242;
	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, _bmp.getWidth(), _bmp
	                .getHeight());
	        final RectF rectF = new RectF(rect);
	        final float roundPx = pixels;
	        paint.setAntiAlias(true);
	        // Clears to alpha 0 so everything outside the rounded rectangle is transparent.
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	        // The rounded rectangle drawn just before acts as a mask. SRC_IN keeps bitmap pixels
	        // only where the mask is opaque, so corners beyond the radius stay transparent, and
	        // the paint colour matters only for its alpha.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(_bmp, rect, rect, paint);
	        bitmapDrawable = new BitmapDrawable(output);
		}
		return bitmapDrawable;
    }
	
	public static Drawable getRoundedCornerBitmap(Integer resource, int pixels, Context context) {
		Drawable drawable = context.getResources().getDrawable(resource);
        return getRoundedCornerBitmap(drawable, pixels);
    } 
	
	/**Parse String to drawable resource
	 * @param drawableResourceName drawable resource name with a four-character extension such as ".png"
	 * @return Integer drawable resource id, or 0 for an empty name*/
	public static Integer parseDrawableResource(String drawableResourceName, Context context) {
		Integer result=0;
		if(drawableResourceName!=null&&!drawableResourceName.equals("")){
			// Removes the last four characters as the extension, so a name shorter than four
			// characters makes substring throw. getIdentifier returns 0 when no drawable has that
			// name.
			String resourceName = drawableResourceName.substring(0, drawableResourceName.length()-4);
			result = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
		}
		return result;
	}
	
	//--------------------------------Custom Repeated Image Methods----------------------
	/*  This static method is making repeating image @param Integer as drawable resource, @param Context context and View in which the image must be repeating */
	@SuppressWarnings("deprecation")
	public static BitmapDrawable getRepeatedImage(Integer drawableResId,Context context, View viewInWhichImageIsReapiting){	
		// The view size is read at call time, so a view that has not been laid out yet gives
		// bounds of 0 by 0.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), drawableResId));
		if (viewInWhichImageIsReapiting!=null) {
			bitmapDrawable.setBounds(0, 0, viewInWhichImageIsReapiting.getWidth(), viewInWhichImageIsReapiting.getHeight());
		}
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return bitmapDrawable;
	}	
	
	/*  This static method is making repeating image @param Integer as drawable resource, @param Context context  */
	public static BitmapDrawable getRepeatedImage(Integer drawableResId,Context context){	
		return getRepeatedImage(drawableResId, context, null);
	}	
	
	public static Drawable getRepeatedImage(Drawable inputDrawable, View viewInWhichImageIsReapiting){	
		//checking possible drawable options, with BitmapDrawable also
		boolean isColorDrawable = inputDrawable instanceof ColorDrawable;
		boolean isLayerDrawable = inputDrawable instanceof LayerDrawable;
		boolean isStateListDrawable = inputDrawable instanceof StateListDrawable;
		boolean isLevelListDrawable = inputDrawable instanceof LevelListDrawable;
		boolean isTransitionDrawable = inputDrawable instanceof TransitionDrawable;
		boolean isClipDrawable = inputDrawable instanceof ClipDrawable;
		boolean isScaleDrawable = inputDrawable instanceof ScaleDrawable;
		boolean isShapeDrawable = inputDrawable instanceof ShapeDrawable;
		boolean isAnimationDrawable = inputDrawable instanceof AnimationDrawable;
		boolean isNinePatchDrawable = inputDrawable instanceof NinePatchDrawable;
		
		Drawable drawable = inputDrawable;
		// Only a BitmapDrawable takes a tile mode. The listed types are returned untouched, any
		// other non-bitmap type fails on the cast, and null fails at setTileModeXY.
		if(!isColorDrawable&&!isLayerDrawable&&!isStateListDrawable&&!isLevelListDrawable&&!isTransitionDrawable&&
				!isClipDrawable&&!isScaleDrawable&&!isShapeDrawable&&!isAnimationDrawable&&!isNinePatchDrawable){
			BitmapDrawable bitmapDrawable = (BitmapDrawable)inputDrawable;
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable = bitmapDrawable;
		}
		return drawable;
	}
	
	/*  This static method is making repeating image @param Drawable to repeat  */
	public static Drawable getRepeatedImage(Drawable inputDrawable){	
		return getRepeatedImage(inputDrawable, null);
	}
	
	/*  This static method sets repeating tile mode on a BitmapDrawable @param Drawable; other drawables are returned unchanged  */
	public static Drawable getXRepeatedImage(Drawable inputDrawable){
		if(inputDrawable instanceof BitmapDrawable){
			((BitmapDrawable)inputDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		return inputDrawable;
	}
	
	//----------------------------Load methods----------------------

	/**Load Bitmap from SD card using FileStream*/
	public static Bitmap loadImageFromFile(File file, Integer imageQuality) { 
		Bitmap result = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// This header-only pass fills outWidth and outHeight without allocating pixels. The
			// file is opened a second time because this stream has been consumed.
			FileInputStream boundsStream = new FileInputStream(file);
			BitmapFactory.decodeStream(boundsStream, null, o);
			boundsStream.close();
			//The new size we want to scale to
			int REQUIRED_SIZE = imageQuality;
			//Find the correct scale value. It should be the power of 2.
			int scale = 1;
			if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
			    // Rounds the ratio of the longer side to imageQuality to the nearest power of two
			    // in log space. The decoded side can therefore land on either side of
			    // imageQuality. With imageQuality 1024: 3000 gives scale 4 (750), 2000 gives scale
			    // 2 (1000), and 1400 gives scale 1 (1400).
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			FileInputStream imageStream = new FileInputStream(file);
			result = BitmapFactory.decodeStream(imageStream, null, o2);
			imageStream.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**Load Bitmap from a FileDescriptor, scaled down by a power of 2 to fit imageQuality*/
	public static Bitmap loadImageFromFileDescriptor(FileDescriptor descriptor, Integer imageQuality) { 
		//Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(descriptor, null, o); 
		//The new size we want to scale to
		int REQUIRED_SIZE = imageQuality;
		//Find the correct scale value. It should be the power of 2.
		int scale = 1;
		if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
		    scale = (int)Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}
		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		Bitmap result = BitmapFactory.decodeFileDescriptor(descriptor, null, o2); 

		return result;
	}
	
	//Loads bitmap from resources
	public static Bitmap loadImageFromRes(Integer drawableResId, Context context, Integer imageQuality){ 
		Bitmap result = null;
		try {
			Resources res = context.getResources();
			BitmapFactory.Options o = new BitmapFactory.Options();// Decode
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, drawableResId, o);
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// -1 turns downsampling off. Otherwise the image is halved while both halved sides
				// stay at least imageQuality. Example: 1000x800 with 300 halves once to 500x400,
				// then stops because 250 < 300, giving scale 2. A null imageQuality throws inside
				// the try and returns null.
				if (imageQuality.equals(-1)||
				!((width_tmp / 2 >= imageQuality)	&& (height_tmp / 2 >= imageQuality))) {// Choose the size to decode
					break;
				}
				width_tmp /= 2;// Decode with inSampleSize
				height_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			result = BitmapFactory.decodeResource(res, drawableResId, o2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**Load image as Drawable
	 * @param drawablePath drawable resource name with a four-character extension such as ".png"*/
	public static Drawable loadImageFromRes(String drawablePath, Context context, Integer imageQuality) {
		Drawable drawable = null;
		// A quality of null, 0 or 1 skips downsampling and loads the full-size drawable by name.
		if(imageQuality!=null&&imageQuality.intValue()>1){
			Integer res = parseDrawableResource(drawablePath, context);
			Bitmap bitmap = loadImageFromRes(res, context, imageQuality);
			drawable = new BitmapDrawable(bitmap); 
		}else{
			drawable = loadImageFromRes(drawablePath, context);
		}
		return drawable;
	}
	
	/**Load image as Drawable
	 * @param drawablePath drawable resource name with a four-character extension such as ".png" */
	public static Drawable loadImageFromRes(String drawablePath, Context context) { 
		return context.getResources().getDrawable(parseDrawableResource(drawablePath, context));
	}
	
	/**Load drawable using quality*/
	public static Drawable loadDrawableFromRes(Integer drawableResId, Context context, Integer quality){
		Bitmap bitmap = loadImageFromRes(drawableResId, context, quality);
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	/**Loads bitmap from resource
	 * using inSampleSize to prevent out of memory*/
	public static Bitmap loadBitmapFromResAdjustedToScreen(int drawableResId, Context context) {
		WindowManager display = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display dis = display.getDefaultDisplay();
		int width = dis.getWidth();
		int height = dis.getHeight(); 
		Resources res = context.getResources();
		BitmapFactory.Options o = new BitmapFactory.Options();// Decode
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, drawableResId, o);
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			// Halving stops before either side would drop below the default display size. Example:
			// 4000x3000 on a 1080x1920 display stops at once because 1500 < 1920, giving scale 1.
			if (!(width_tmp / 2 >= width && height_tmp / 2 >= height)) {// Choose the size to decode
				break;
			}
			width_tmp /= 2;// Decode with inSampleSize
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		Bitmap result = BitmapFactory.decodeResource(res, drawableResId, o2);
		
		return result;
	} 
	
	public static Drawable boundCenterBottom(Drawable drawable){
		Drawable dr= null;
		if(drawable==null){
			dr=null;
		}else{
			int dWidth=drawable.getIntrinsicWidth();
			int dHeight=drawable.getIntrinsicHeight();
			// Anchors the drawable at its bottom centre; for example, 40x60 gets bounds
			// (-20,-60,20,0). The drawable is changed in place and returned.
			drawable.setBounds(-dWidth/2, -dHeight, dWidth/2, 0);
			dr=drawable;
		}
		return dr;
	}
	
	public static String getThumbPathFromAssets(String globalPath, String folderName){
		String result = globalPath;
		// Null, empty and "http" paths pass through unchanged. Otherwise the four-character
		// extension is replaced, so "/img/a.png" with folder "thumbs" becomes "/img/a_thumbs.jpg".
		if(globalPath!=null&&!globalPath.startsWith("http")&&!globalPath.equals("")){
			String pathPart = globalPath.substring(0, globalPath.length()-4);
			result = pathPart + "_"+folderName+".jpg";
		} 
		return result;
	}
	
	/**Get image from assets folder using path, started with '/'-prefix.*/
	public static Bitmap getImageFromAssets(String path, Context context){
		Bitmap bitmap = null; 
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true; 
			// Drops the leading '/' because asset paths are relative to the assets root.
			InputStream ims = context.getAssets().open(path.substring(1));
			bitmap = BitmapFactory.decodeStream(ims, null, options);
			ims.close();
		} 
		catch(IOException e) { 
			Logger.e("ImageHelper.getImageFromAssets: filepath="+path); 
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**Get thumbnail image from assets folder using path, started with '/'-prefix.*/
	public static Bitmap getThumbImageFromAssets(String path, Context context, String folderName){
		return getImageFromAssets(getThumbPathFromAssets(path, folderName), context);  
	}
 
	//----------------------------ImagesHelper----------------------
	//Perfoming type convertations
	public static Bitmap byteArrayToBitmap(byte[] byteArray) {
		Bitmap bmp = null; 
		if(byteArray==null){
			bmp=null;
		}else{
			BitmapFactory.Options option = new BitmapFactory.Options();
		    option.inPurgeable = true; 
		    option.inInputShareable = true;	
			// decodeByteArray returns null when the bytes are not a decodable image, an empty
			// array included.
			bmp =  BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,option);
		} 
		return bmp;
	}

}
