/*
 * Downloads an image from a URL on an AsyncTask background thread, decodes it into a Bitmap and
 * delivers it on the main thread to either a delegate or an ImageView. The static loadImage
 * helpers build a loader and execute it at once. doInBackground sets bitmap or loadFailed, and
 * onPostExecute optionally rescales the bitmap through ImageUtils according to ScaleOptions before
 * handing it over.
 */
package com.briririx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader extends AsyncTask<Void, Void, Void>
{
	public final String url;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
	 * first completes.
	 */
	public Bitmap bitmap;
	public ImageView imageView;
	public ImageLoaderDelegate delegate;
	
	public final ScaleOptions scaleOptions;
	
	/**
	 * Set for a malformed URL, an I/O error, or data BitmapFactory cannot decode.
	 */
	public boolean loadFailed;
	
	//=============================================================================================
	//  Inner classes
	//=============================================================================================
	
	
	public static class ScaleOptions
	{
		public static enum Type
		{
			NO_SCALING,
			SCALE_TO_FILL,
			SCALE_TO_FIT,
			SCALE_WIDTH,
			SCALE_HEIGHT;
			
			public static Type[] getAll()
			{
				// A new array is built on each call, so callers may modify it.
				Type[] ret = { NO_SCALING, SCALE_TO_FILL, SCALE_TO_FIT, SCALE_WIDTH, SCALE_HEIGHT };
				
				return ret;
			}
		} //public static enum Type
		
		public Type type;
		/**
		 * SCALE_HEIGHT reads only height, SCALE_WIDTH only width, SCALE_TO_FILL and SCALE_TO_FIT
		 * both; NO_SCALING reads neither.
		 */
		public int width, height;
		
	} //public static class ScaleOptions
	
	
	public static interface ImageLoaderDelegate
	{
		public void imageLoaded(Bitmap bitmap);
		public void imageLoadFailed();
	}

	/**
	 * Leaves imageView null, so results go only to the delegate.
	 */
	public ImageLoader(String url, ImageLoaderDelegate delegate, ScaleOptions scaleOptions)
	{
		this.url = url;
		this.delegate = delegate;
		this.scaleOptions = scaleOptions;
	}
	public static void loadImage(String url, ImageLoaderDelegate delegate)
	{
		// A null scaleOptions means the decoded bitmap is delivered unscaled; AsyncTask requires
		// execute to be called from the main thread.
		new ImageLoader(url, delegate, null).execute((Void)null);
	}
	
	public static void loadImage(String url, ImageLoaderDelegate delegate, ScaleOptions scaleOptions )
	{
		new ImageLoader(url, delegate, scaleOptions).execute((Void)null);
	}
	
	/**
	 * Leaves delegate null, so the result is only set on the view.
	 */
	public ImageLoader(String url, ImageView imageView, ScaleOptions scaleOptions)
	{
		this.url = url;
		this.imageView = imageView;
		this.scaleOptions = scaleOptions;
	}
	
	public static void loadImage(String url, ImageView imageView)
	{
		new ImageLoader(url, imageView, null).execute((Void)null);
	}

	public static void loadImage(String url, ImageView imageView, ScaleOptions scaleOptions)
	{
		new ImageLoader(url, imageView, scaleOptions).execute((Void)null);;
	}


	@Override
	public Void doInBackground(Void... params)
	{
		try
		{
			URL ul = new URL(url);

			URLConnection con = ul.openConnection();
			InputStream input = con.getInputStream();

			// BitmapFactory returns null for data it cannot decode. That is reported as a failure.
			try
			{
				bitmap = BitmapFactory.decodeStream(input);
			}
			finally
			{
				// A failure to close is swallowed, so an already decoded bitmap is kept.
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				}
			}
			if (bitmap == null)
			{
				loadFailed = true;
			}
		}
		catch (MalformedURLException e)
		{
			loadFailed = true;
		}
		catch (IOException e)
		{
			loadFailed = true;
		}
		
		return null;
	}
	
	@Override
	public void onPostExecute(Void result)
	{
		// Failure is reported only to a delegate; with an ImageView the bitmap stays null and
		// nothing is shown.
		if (loadFailed && delegate != null)
		{
			delegate.imageLoadFailed();
			return;
		}
		
		// scaleOptions.type must be set when options are given, since a switch on a null enum
		// throws; NO_SCALING has no case and keeps the bitmap as decoded.
		if (bitmap != null && scaleOptions != null)
		{
			switch (scaleOptions.type)
			{
			case SCALE_HEIGHT:
				bitmap = ImageUtils.scaleToHeight(bitmap, scaleOptions.height);
				break;
				
			case SCALE_WIDTH:
				bitmap = ImageUtils.scaleToWidth(bitmap, scaleOptions.width);
				break;
				
			case SCALE_TO_FILL:
				bitmap = ImageUtils.scaleToFill(bitmap, scaleOptions.width, scaleOptions.height);
				break;
				
			case SCALE_TO_FIT:
				bitmap = ImageUtils.scaleToFit(bitmap, scaleOptions.width, scaleOptions.height);
				break;
			}
		}
		if (bitmap != null)
		{
		    // The delegate takes precedence; each constructor sets only one receiver, so exactly
		    // one is normally present.
		    if (delegate != null)
		    {
		        delegate.imageLoaded(bitmap);
		    }
		    else if (imageView != null)
		    {
		        imageView.setImageBitmap(bitmap);
		    }
		}
	}
}
