/*
 * Wraps the shared Universal Image Loader singleton so that images can be fetched or shown in an
 * ImageView. Every entry point first calls initImageLoader, which configures the singleton once
 * and returns it. The configuration adds debug logs depending on the log level, and on API levels
 * below 14 it uses a smaller thread pool and a weak memory cache. The view-based overloads all
 * lead into the five-argument display method. The deprecated PlaceholderMode overloads build their
 * options from getDefaultOptions, pick which loading slots show the placeholder, and wrap the
 * callback so it fires only when loading completes.
 */
package com.evririo.android.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.evririo.android.library.log.Logger;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import mobi.valdalia.R;

public class ImageDownloader {
 
	private ImageDownloader(){}

	/**Returns default options for DisplayImageOptions 
	 * @see com.nostra13.universalimageloader.core.DisplayImageOptions*/ 
	public static DisplayImageOptions getDefaultOptions(){
		// Purgeable, input-shareable decoding lets the system release decoded pixel memory when it
		// needs it.
		BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
		decodingOptions.inInputShareable = true;
		decodingOptions.inPurgeable = true;
		
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		// The same placeholder is shown when the URI is empty and when loading fails.
		optionsBuilder.showImageForEmptyUri(R.drawable.placeholder);
		optionsBuilder.showImageOnFail(R.drawable.placeholder);
		optionsBuilder.resetViewBeforeLoading(true);
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisc(true);
		optionsBuilder.decodingOptions(decodingOptions);
		optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
		// Images fade in over 350 ms once they are displayed.
		optionsBuilder.displayer(new FadeInBitmapDisplayer(350));
		return optionsBuilder.build();
	}	
	
	/**Loads the image without displaying it and reports to the listener
	 * @param listener - ImageLoadingListener 
	 * @param context - Context*/ 
	public static void downloadImage(String imageUrl, ImageLoadingListener listener, Context context){ 
		// loadImage decodes without attaching the image to any view, so the result arrives only
		// through the listener.
		ImageLoader imageLoader = ImageDownloader.initImageLoader(context); 
		imageLoader.loadImage(imageUrl, listener); 
	}	
	
	public static void downloadImage(String imageUrl, ImageView imageView, Context context){ 
		downloadImage(imageUrl, imageView, null, null, context);
	} 
	
	public static void downloadImage(String imageUrl, ImageView imageView, ImageLoadingListener listener, Context context){ 
		downloadImage(imageUrl, imageView, null, listener, context); 
	}
	
	public static void downloadImage(String imageUrl, ImageView imageView, DisplayImageOptions options, Context context){ 
		downloadImage(imageUrl, imageView, options, null, context);
	}
	
	public static void downloadImage(String imageUrl, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener, Context context){
		// A null view makes the call do nothing, and no listener callback is made.
		if(imageView!=null){
			ImageLoader imageLoader = ImageDownloader.initImageLoader(context); 
			imageLoader.displayImage(imageUrl, imageView,options, listener);
		}
	}
	
	/**Init ImageLoader manually*/ 
	protected static ImageLoader initImageLoader(Context context) { 
		// getInstance is process-wide, so the configuration built from the first caller's context
		// applies to all later calls.
		ImageLoader imageLoader = ImageLoader.getInstance();
		if(!imageLoader.isInited()){
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
			// Initialize ImageLoader with configuration
			if(Logger.getLogLevel().intValue()>1){
				configBuilder.writeDebugLogs();
			}
			// Below API 14, decoding is limited to two threads, one size per image is kept in
			// memory, and cached bitmaps are held only weakly.
			if(Build.VERSION.SDK_INT < 14){
				configBuilder.threadPoolSize(2);
				configBuilder.denyCacheImageMultipleSizesInMemory();
				configBuilder.memoryCache(new WeakMemoryCache());
			}
			imageLoader.init(configBuilder.build());
		} 
        return imageLoader; 
	} 
	
	@Deprecated
	public static void downloadImage(String imageUrl, ImageView imageView,
			PlaceholderMode placeholderMode, Context context, int placeholder,
			final OnImageViewBitmapChangedListener listener) {
		// The URL, view and context must all be non-null; otherwise nothing is loaded and the
		// listener is never called.
		if(imageUrl!=null&&imageView!=null&&context!=null){
			if(imageUrl!=null){
				if(imageUrl.contains(" ")&&!imageUrl.startsWith("/")){
					imageUrl = Uri.encode(imageUrl, "/:");
				} 
			} 
			// Each mode overwrites all three slots, and 0 leaves a slot empty. For example,
			// IF_NO_IMAGE with placeholder p shows p for an empty URI or a failure, and shows
			// nothing while loading. A null mode keeps the default placeholder.
			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder().cloneFrom(getDefaultOptions());
			if(placeholderMode == PlaceholderMode.NONE) {
				optionsBuilder.showImageForEmptyUri(0);
				optionsBuilder.showImageOnFail(0);
				optionsBuilder.showStubImage(0);
			}
			if(placeholderMode == PlaceholderMode.IF_NO_IMAGE) {
				optionsBuilder.showImageForEmptyUri(placeholder);
				optionsBuilder.showImageOnFail(placeholder);
				optionsBuilder.showStubImage(0);
			}
			if(placeholderMode == PlaceholderMode.WHILE_DOWNLOADING) {
				optionsBuilder.showImageForEmptyUri(0);
				optionsBuilder.showImageOnFail(0);
				optionsBuilder.showStubImage(placeholder);
			}
			if(placeholderMode == PlaceholderMode.ALWAYS) {
				optionsBuilder.showImageForEmptyUri(placeholder);
				optionsBuilder.showImageOnFail(placeholder);
				optionsBuilder.showStubImage(placeholder);
			}
			DisplayImageOptions options  = optionsBuilder.build();
			
			// Only successful completion is forwarded; start, failure and cancellation are
			// ignored.
			ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(listener!=null){
						// The cast holds because the view is the ImageView passed to displayImage.
						listener.imageViewBitmapChanged((ImageView)view);
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) { }
			};
			
			downloadImage(imageUrl, imageView, options,imageLoadingListener, context);
		}
	} 

	@Deprecated
	public static void downloadImage(String imageUrl, ImageView imageView, PlaceholderMode placeholderMode, Context context, final OnImageViewBitmapChangedListener listener) {
		// With placeholder 0, every non-null mode clears all three slots, so these overloads show
		// no placeholder.
		downloadImage(imageUrl, imageView, placeholderMode, context, 0, listener);
	}

	@Deprecated
	public static void downloadImage(String imageUrl, ImageView imageView, PlaceholderMode placeholderMode, Context context) {
		downloadImage(imageUrl, imageView, placeholderMode, context, 0, null);
	} 
	
	@Deprecated
	public static void downloadImage(String imageUrl, ImageView imageView, PlaceholderMode placeholderMode, Context context, int placeholder) {
		downloadImage(imageUrl, imageView, placeholderMode, context, placeholder, null);
	}

	public static DiscCacheAware getDiscCache(Context context) { 
		// The loader is initialized first so that its disk cache exists before it is returned.
		ImageLoader imageLoader = ImageDownloader.initImageLoader(context); 
        return imageLoader.getDiscCache(); 
	} 
	
	public enum PlaceholderMode {
		NONE, WHILE_DOWNLOADING, IF_NO_IMAGE, ALWAYS;
	}
	/**
	 * Called with the target view after a bitmap has finished loading into it.
	 */
	public interface OnImageViewBitmapChangedListener{
		public void imageViewBitmapChanged(ImageView view);
	}
 
}
