/*
 * Loads MediaStore micro thumbnails for photos or videos on one background thread and shows them
 * in ImageViews on the activity's UI thread. queuePhoto pushes a request onto a shared stack,
 * dropping earlier requests for the same view, then notifies and starts the thread on first use.
 * The thread pops the newest request, fetches the bitmap and posts an updater through the current
 * activity. getInstance keeps one shared loader and rebinds its activity, and destroy interrupts
 * the thread and drops the instance.
 */
package dk.alririo.platforms.bmp.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.Stack;

public class ListThumbnailsInternalLoader {
	public static enum ThumbnailType {
		Photo, Video
	}
	
	private static ListThumbnailsInternalLoader instance;
	private PhotosQueue photosQueue = new PhotosQueue();
	public LoadPicturesThread loadingThread = new LoadPicturesThread();
	public Activity a;

	public ListThumbnailsInternalLoader(Activity activity) {
		super();
		this.a = activity;
	}

	public void queuePhoto(long thumbnailItemId, ImageView imageView, ThumbnailType type) {
		PhotoLoaderContent p = new PhotoLoaderContent(thumbnailItemId, imageView, type);
		// Uses the same lock the worker waits on. Earlier requests for this view are removed
		// first, so a reused view only receives its latest thumbnail.
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (loadingThread.getState() == Thread.State.NEW) {
			// A Thread can be started only once, so the NEW state check keeps later calls from
			// throwing IllegalThreadStateException.
			loadingThread.start();
		}
	}

	public static ListThumbnailsInternalLoader getInstance(Activity activity) {
		if (instance == null) {
			instance = new ListThumbnailsInternalLoader(activity);
		} 
		// Rebinds even an existing instance, so thumbnails are posted through the activity passed
		// most recently.
		instance.a = activity;

		return instance;
	}
	
	public static void destroy() {
		if (instance != null) {
			// The interrupt ends the worker while it waits, through InterruptedException, or after
			// its current item, through the interrupted check.
			instance.loadingThread.interrupt();
			instance = null;
		}
	}

	private class PhotosQueue {
		/**
		 * Works as LIFO, so the latest queued request is loaded first.
		 */
		private Stack<PhotoLoaderContent> photosToLoad = new Stack<PhotoLoaderContent>();

		// removes all instances of this ImageView
		public void Clean(ImageView view) {

			// TODO: need to rewrite with smaller complexity
			for (int j = 0; j < photosToLoad.size();) {
				// Compares views by reference; j advances only when nothing is removed, because a
				// removal shifts the next element into slot j.
				if (photosToLoad.get(j).imageHolder == view) {
					photosToLoad.remove(j);
				} else {
					++j;
				}
			}

		}
	}

	public class LoadPicturesThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// thread waits until there are any images to load in the queue
					if (photosQueue.photosToLoad.size() == 0) {
						synchronized (photosQueue.photosToLoad) {
							photosQueue.photosToLoad.wait();
						}
					}
					
					PhotoLoaderContent loaderContent = null;
					synchronized (photosQueue.photosToLoad) {
						// Rechecks under the lock, because the earlier size check runs unlocked
						// and may be stale.
						while (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
						loaderContent = photosQueue.photosToLoad.pop();
					}
					
					Bitmap bmp = null;
					BitmapFactory.Options o = null;

					{
						o = new BitmapFactory.Options();
						// A sample size of 1 means no downsampling; a 16 KB buffer is given for
						// decoding.
						o.inSampleSize = 1;

						o.inTempStorage = new byte[16384];
					}

					ContentResolver cr = a.getContentResolver();
					switch (loaderContent.type) {
					case Photo:
						bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, loaderContent.thumbnailItemId, MediaStore.Images.Thumbnails.MICRO_KIND, o);
						break;
					case Video:
						bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, loaderContent.thumbnailItemId, MediaStore.Video.Thumbnails.MICRO_KIND, o);
						break;
					default:
						break;
					}

					ImageViewUpdater updater = new ImageViewUpdater(bmp, loaderContent.imageHolder);
					// Views may only be changed on the UI thread, so the result is posted there.
					a.runOnUiThread(updater);

					// Thread.interrupted also clears the flag; the loop exits after finishing the
					// current item.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI thread
	protected class ImageViewUpdater implements Runnable {
		Bitmap bitmap;
		ImageView view;

		public ImageViewUpdater(Bitmap b, ImageView img) {
			bitmap = b;
			view = img;
		}

		@Override
		public void run() {
			// A null bitmap, when no thumbnail is found, leaves the view's current image in place.
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	protected class PhotoLoaderContent {
		public long thumbnailItemId;
		public ImageView imageHolder;
		public ThumbnailType type;

		public PhotoLoaderContent(long id, ImageView i, ThumbnailType t) {
			thumbnailItemId = id;
			imageHolder = i;
			type = t;
		}
	}
}
