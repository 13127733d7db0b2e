/*
 * Loads images into ImageViews, either from a file cache under the app's cache directory or from
 * the web, using a pool of five threads created on first use. Results are posted to the UI thread
 * of the context, which must be an Activity. imageViews maps each view to the URL it last asked
 * for, and a result is shown only if the view still wants that URL, so reused views never show an
 * old image. listUrls and waitingPhotos, guarded by this object's lock, allow one web load per URL
 * at a time and pass its bitmap to every view that waited for it. Downloads are saved under a name
 * derived from the URL's md5, optionally downsampled, and rewritten as JPEG.
 */
package com.torlano.library.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torlano.library.model.G;
import com.torlano.library.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	/**
	 * Runs on the UI thread; the bitmap is null when an asset or web load fails.
	 */
	public interface Completion { void onComplete ( Bitmap bitmap ); }
	/**
	 * The URLs being loaded. A view asking for one of them waits in waitingPhotos and gets the
	 * bitmap of that load, so a URL goes to the web for one load at a time.
	 */
	ArrayList < String > listUrls = new ArrayList < String >();
	/**
	 * Every entry's URL is in listUrls until loadDone removes both together.
	 */
	ArrayList < PhotoToLoad > waitingPhotos = new ArrayList < PhotoToLoad >();
	private File cacheDir;
	/**
	 * Weak keys let views be garbage-collected; the map is synchronized because both pool threads
	 * and the UI thread read it.
	 */
	private Map < ImageView, String > imageViews;
	Context ctx;
	/**
	 * Stays null if creating the pool failed; requests made then are dropped, and the next call
	 * tries again.
	 */
	ExecutorService executorService;
	/**
	 * 300 dp in pixels, for example 900 px at density 3.0; downloads taller or wider than this are
	 * downsampled when scaling is asked for.
	 */
	private int REQUIRED_SIZE;
	/**
	 * 2 MiB (2 × 1024 × 1024); cached files larger than this are never decoded.
	 */
	private static final long MAX_FILE_SIZE = 2097152;

	public ImageLoader ( Context context ) {
		ctx = context;
		executorService = null;
		REQUIRED_SIZE = (int) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP, 300, ctx.getResources().getDisplayMetrics() );

		cacheDir = new File ( context.getCacheDir(),"image");
		if ( ! cacheDir.exists() ) cacheDir.mkdirs();
		imageViews = Collections.synchronizedMap ( new WeakHashMap < ImageView, String >() );
	}

	private void checkAndAllocExecutor () {
		if ( executorService == null ) {
			try {
				executorService = Executors.newFixedThreadPool ( 5 );
			} catch ( OutOfMemoryError | Exception e ) {
				System.gc();
			} catch ( Throwable ignored ) {System.gc(); }
		}
	}

	/**
	 * Decodes an asset file on the pool; completion receives null if the file cannot be opened or
	 * decoded.
	 */
	public void LoadBitmapInAssets ( String fileName, Completion completion ) {
		checkAndAllocExecutor();
		if ( executorService != null ) {
			executorService.submit ( new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					InputStream ims = null;
					try {
						ims = ctx.getAssets().open ( fileName );
						bitmap = BitmapFactory.decodeStream ( ims );
						ims.close();
						// Set to null after closing so the finally block does not close it a
						// second time.
						ims = null;
					} catch ( IOException ignored ) { }
					catch ( Throwable ignored ) { System.gc(); }
					finally {
						if ( ims != null ) try { ims.close(); } catch ( IOException ignored ) { }
					}
					if ( completion != null ) {
						final Bitmap loadedBitmap = bitmap;
						( ( Activity ) ctx ).runOnUiThread ( new Runnable() {
							@Override
							public void run() {
								completion.onComplete ( loadedBitmap );
							}
						} );
					}
				}
			} );
		}
	}


	/**
	 * The view's wanted URL is recorded before any thread starts, so a later call for the same
	 * view replaces it and the earlier result is discarded. witleScale affects only new downloads;
	 * a cached file is decoded as stored.
	 */
	public void DisplayImage ( final String url, final ImageView imageView, final boolean witleScale, final Completion completion ) {
		imageViews.put ( imageView, url );
		checkAndAllocExecutor();
		if ( executorService != null ) {
			executorService.submit ( new Runnable() {
				public void run() {
					// The cache lookup runs on a pool thread to keep file I/O off the UI thread. A URL
					// being loaded still has its file being written, so the view waits for that load.
					final Bitmap bitmap = isLoading ( url ) ? null : getStoredBitmap ( url );
					if ( bitmap != null ) {
						( ( Activity ) ctx ).runOnUiThread ( new Runnable() {
							@Override
							public void run() {
								// Skips the image if the view has asked for another URL since this
								// lookup began.
								if ( ! url.equals ( imageViews.get ( imageView ) ) ) return;
								imageView.setImageBitmap ( bitmap );
								if ( completion != null ) completion.onComplete ( bitmap );
							}
						} );
					}
					else queuePhoto ( url, imageView, witleScale, completion );
				}
			} );
		}
	}

	private synchronized boolean isLoading ( String url ) {
		return listUrls.contains ( url );
	}

	/**
	 * Checks and claims the URL in one locked step, so two threads cannot both start a download
	 * for it; the second request is parked in waitingPhotos.
	 */
	private synchronized boolean isAlreadyLoading ( PhotoToLoad p ) {
		if ( listUrls.contains ( p.url ) ) { waitingPhotos.add ( p ); return true; }
		else listUrls.add ( p.url );
		return false;
	}

	/**
	 * Ends the load of url and returns the views that waited for it.
	 */
	private synchronized ArrayList < PhotoToLoad > loadDone ( String url ) {
		listUrls.remove ( url );
		ArrayList < PhotoToLoad > waiting = new ArrayList < PhotoToLoad >();
		// Collects first and removes afterwards, so the list is never changed while it is being
		// iterated.
		for ( PhotoToLoad p : waitingPhotos ) if ( p.url.equals ( url ) ) waiting.add ( p );
		waitingPhotos.removeAll ( waiting );
		return waiting;
	}

	private void queuePhoto ( String url, ImageView imageView, boolean witleScale, Completion completion ) {
		PhotoToLoad p = new PhotoToLoad ( url, imageView, witleScale, completion );
		if ( ! isAlreadyLoading ( p ) ) {
			checkAndAllocExecutor();
			if ( executorService != null ) executorService.submit ( new PhotosLoader ( p ) );
		}
	}

	/**
	 * Uses the same redirect loop as the notification download; the file is saved under the
	 * requested URL, not the redirect target, so later lookups by that URL find it.
	 */
	private Bitmap getBitmapFromWeb ( PhotoToLoad photoToLoad ) {
		try {
			int redirectCount = 0;
			String imageUrl = photoToLoad.url;
			imageUrl = Uri.encode ( imageUrl, ":/%?=&#+@;-_" );
			while ( true ) {
				URL currentUrl = new URL ( imageUrl );
				HttpURLConnection httpConnection = (HttpURLConnection) currentUrl.openConnection();
				httpConnection.setConnectTimeout ( G.CONNECT_TIMEOUT );
				httpConnection.setReadTimeout ( G.READ_TIMEOUT );
				httpConnection.setInstanceFollowRedirects ( true );
				httpConnection.setRequestProperty ( "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" );
				httpConnection.setRequestProperty ( "Accept-Charset", "ISO-8859-1,UTF-8;q=0.7,*;q=0.7" );
				httpConnection.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:19.0) Gecko/20100101 Firefox/19.0" );
				int response = httpConnection.getResponseCode();
				if ( response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP ) {
					String location = httpConnection.getHeaderField ( "Location" );
					URL next = new URL ( currentUrl, location );
					imageUrl = next.toExternalForm();
					// after too many redirects, the last response is read as is
					if ( ++redirectCount <= 10 ) { httpConnection.disconnect(); continue; }
				}
				try {
					InputStream imageInputStream = httpConnection.getInputStream();
					return scaleAndSaveBitmap ( imageInputStream, photoToLoad.url, photoToLoad.withScale );
				} finally { httpConnection.disconnect(); }
			}
		} catch ( Throwable ignored ) { }
		return null;
	}

	/**
	 * Returns null when the file is missing, too large or cannot be decoded; the image is decoded
	 * at full size.
	 */
	private Bitmap getStoredBitmap ( String url ) {
		try {
			File f = getFile ( url );
			if ( f.exists() ) {
				if ( f.length() > MAX_FILE_SIZE ) return null;
				try ( InputStream fis = new FileInputStream ( f ) ) { return BitmapFactory.decodeStream ( fis, null, null ); }
			}
		} catch ( OutOfMemoryError ignored ) { System.gc(); }
		catch ( Exception e ) { }
		catch ( Throwable ignored ) { System.gc(); }
		return null;
	}

	private Bitmap scaleAndSaveBitmap ( InputStream is, String fileToDownloadName, boolean withScale ) {
		Bitmap b;
		File f = null;
		try {
			f = getFile ( fileToDownloadName );
			// The raw download is written to the cache file first, so the decodes below read from
			// disk and not from the network stream.
			try ( OutputStream os = new FileOutputStream ( f ) ) { copyStream ( is, os ); }
			is.close();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			try ( InputStream fis = new FileInputStream ( f ) ) { BitmapFactory.decodeStream ( fis, null, opt ); }
			if ( withScale && ( opt.outHeight > REQUIRED_SIZE || opt.outWidth > REQUIRED_SIZE ) ) {
				double ratio = ( double ) REQUIRED_SIZE / ( double ) ( opt.outHeight > opt.outWidth ? opt.outHeight : opt.outWidth );
				// Example: REQUIRED_SIZE 900 and a 4000×3000 image give a ratio of 0.225 and log
				// ratio 2.15, which rounds to 2, so power is 4 and inSampleSize is 2, decoding at
				// 2000×1500. A power of 1 gives 0, which BitmapFactory treats as 1.
				int power = ( int ) Math.pow ( 2, ( int ) Math.round ( Math.log ( ratio ) / Math.log ( 0.5 ) ) );
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = power / 2;
				try ( InputStream fis = new FileInputStream ( f ) ) { b = BitmapFactory.decodeStream ( fis, null, o2 ); }
			}
			else try ( InputStream fis = new FileInputStream ( f ) ) { b = BitmapFactory.decodeStream ( fis, null, null ); }
			// the cached file is always rewritten as JPEG
			try ( OutputStream os = new FileOutputStream ( f ) ) { b.compress ( Bitmap.CompressFormat.JPEG, 80, os ); }
			// The file stays on disk, but getStoredBitmap will also skip it because of its size.
			if ( f.length() > MAX_FILE_SIZE ) return null;
			return b;
		} catch ( Exception ex ) { if ( f != null ) f.delete(); }
		catch ( Throwable e ) { System.gc(); }
		return null;
	}


	private boolean imageViewReused ( PhotoToLoad photoToLoad ) {
		String tag = imageViews.get ( photoToLoad.imageView );
		// Counts as reused when the view now wants another URL or its entry has been removed.
		if ( tag == null || ! tag.equals ( photoToLoad.url ) ) return true;
		return false;
	}

	private void copyStream ( InputStream is, OutputStream os ) throws IOException {
		byte[] bytes = new byte[1024];
		while ( true ) {
			int count = is.read ( bytes, 0, 1024 );
			if ( count == -1 ) return;
			os.write ( bytes, 0, count );
		}
	}

	public File getFile ( String url ) {
		Model model = Model.getInstance();
		// The same URL always maps to the same file, so a new download overwrites the old copy.
		String nameCached = model.md5 ( url ).concat ( ".jpg" );
		File f = new File ( cacheDir, nameCached );
		return f;
	}

	public void clearCache() {
		try {
			// Cut-off time is G.IMAGE_CACHE_VALIDITY days before now; files modified earlier are
			// deleted.
			long maxDate = System.currentTimeMillis() - ( 1000 * 60 * 60 * 24 * G.IMAGE_CACHE_VALIDITY );
			File[] listFile = cacheDir.listFiles();
			if ( listFile != null ) {
				int countDelete = 0;
				for ( File fichier : listFile ) {
					long fileDate = fichier.lastModified();
					if ( fileDate < maxDate ) {
						fichier.delete();
						// Stops after the 501st deletion so a large backlog is cleared over
						// several calls.
						if ( ++countDelete > 500 ) return;
					}
				}
			}
		} catch ( Exception ignored ) { }
	}

	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public boolean withScale;
		public Completion completion;

		public PhotoToLoad ( String u, ImageView i, boolean witleScale, Completion c ) {
			url = u;
			imageView = i;
			withScale = witleScale;
			completion = c;
		}
	}

	private class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader ( PhotoToLoad photoToLoad ) { this.photoToLoad = photoToLoad; }

		@Override
		public void run() {
			// The view moved on, so nothing is downloaded; the waiting views are queued again, and
			// the first of them becomes the new loader.
			if ( imageViewReused ( photoToLoad ) ) {
				// the views that waited for this URL load it again
				for ( PhotoToLoad p : loadDone ( photoToLoad.url ) ) queuePhoto ( p.url, p.imageView, p.withScale, p.completion );
				return;
			}
			Bitmap bmp = getBitmapFromWeb ( photoToLoad );
			// Every waiting view gets the result, even when it is null.
			for ( PhotoToLoad p : loadDone ( photoToLoad.url ) ) ( ( Activity ) ctx ).runOnUiThread ( new BitmapDisplayer ( bmp, p ) );
			// The requesting view is checked again because it may have moved on during the
			// download.
			if ( imageViewReused ( photoToLoad ) ) return;
			Activity a = ( Activity ) photoToLoad.imageView.getContext();
			if ( a != null && ( a instanceof Activity ) ) a.runOnUiThread ( new BitmapDisplayer ( bmp, photoToLoad ) );
		}
	}

	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer ( Bitmap b, PhotoToLoad p ) {
			bitmap = b;
			photoToLoad = p;
		}

		public void run() {
			// Final check on the UI thread, where the view's wanted URL can no longer change while
			// this runs.
			if ( imageViewReused ( photoToLoad ) ) return;
			photoToLoad.imageView.setImageBitmap ( bitmap );
			Animation fadeInAnimation = new AlphaAnimation ( 0, 1 );
			fadeInAnimation.setDuration ( 500 );
			photoToLoad.imageView.startAnimation ( fadeInAnimation );
			if ( photoToLoad.completion != null ) {
				( ( Activity ) ctx ).runOnUiThread ( new Runnable() {
					@Override
					public void run() {
						if ( photoToLoad.completion != null ) photoToLoad.completion.onComplete ( bitmap );
					}
				} );
			}
		}
	}
}
