package dk.alririo.platforms.bmp.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.db.MediaTableAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.log.LogsHandler;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.utils.IOUtilities;
import dk.alririo.platforms.bmp.utils.Utils;
import dk.alririo.platforms.bmp.utils.WebServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ACRA;

/**
 * This Service downloads all media files that are not yet downloaded.<P>
 * Storage of these files is targeted the storage directory of this application.
 * 
**/
public class NewDownloadMediaService extends Service implements IMediaService, Response.ErrorListener
{

	/**
	 * Key to identify the screen width in the intent that starts the Service. 
	 */
	public static final String SCREEN_MAX_WIDTH = "sc_width";
	
	/**
	 * Key to identify the screen height in the intent that starts the Service. 
	 */
	public static final String SCREEN_MAX_HEIGHT = "sc_height";
	
	/**
	 * Key to identify if this is to be run from an unitest or not.
	 */
	public static final String IS_FROM_UNITEST_KEY = "from_unitest";

	protected File cacheDir;
	
	/**
	 * Tis Service need the following Extras to be present in the intent used to
	 * start it:
	 * <P>{@link #SCREEN_MAX_WIDTH} as Integer.
	 * <P>{@link #SCREEN_MAX_HEIGHT} as Integer.
	 */
	public int onStartCommand(android.content.Intent intent, int flags,
			int startId)
	{

		//do nothing if this is from unitest.
		if (intent.hasExtra(IS_FROM_UNITEST_KEY)
				&& intent.getBooleanExtra(IS_FROM_UNITEST_KEY, false) == true)
		{
			// Returns without queuing work or stopping, so the service stays started.
			return Service.START_REDELIVER_INTENT;
		}

		//check for available services and that directory is well defined.
		try
		{
			this.cacheDir = BmpApplication.getInstance().getMediaFilesDirectory();

			if (this.cacheDir == null || Utils.getInstance().getInternetConnection(this) == false)
			{
				stopSelf(startId);
				return Service.START_REDELIVER_INTENT;
			}

			// Each start gets its own single-thread executor. shutdown() still runs the queued
			// task, then lets the thread end.
			ExecutorService t;

			t = Executors.newSingleThreadExecutor();

			FetchMediaTask task = new FetchMediaTask(Thread.MIN_PRIORITY, startId,intent.getIntExtra(SCREEN_MAX_WIDTH , 0),intent.getIntExtra(SCREEN_MAX_HEIGHT , 0),this);

			t.execute(task);

			t.shutdown();

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			
			ACRA.getErrorReporter().handleSilentException(e);
			
			stopSelf(startId);
		}

		return Service.START_REDELIVER_INTENT;
	}

	public IBinder onBind(android.content.Intent intent)
	{
		return null;
	}

	protected void onServiceFinished(int serviceId)
	{
		stopSelf(serviceId);
	}

	protected void downloadMedia(Context c, MediaModel object,
			MediaTableAdapter mta, int maxWidth, int maxHeight)
	{

		// Skips rows that are already downloaded, rows with no positive server id, and rows with
		// no mime type or download URL.
		if (object.isDownloaded != 0 || object.getServerId() <= 0 || object.mimeType == null || TextUtils.isEmpty(object.mimeType) || object.downloadURL == null)
		{
			// save on space/time
			return;
		}

		byte[] result;

		ContentValues toUpdate;

		FileOutputStream out;

		String fileName;

		result = WebServices.getInstance(c).getData(
				object.downloadURL);

		// With a name and a media type, "logo" and "png" give "logo.png". With no name, the
		// current millis is used instead, as in "<millis>.png". Without a media type nothing is
		// written.
		if (object.getName() != null && object.getMediaType() != null)
		{
			fileName = new StringBuilder(object.getName()).append(".")
					.append(object.getMediaType()).toString();
		} else if (object.getName() == null && object.getMediaType() != null)
		{
			fileName = new StringBuilder(System.currentTimeMillis() + "."
					+ object.getMediaType()).toString();
		} else
		{
			return;
		}

		out = null;

		try
		{
			// Create a file in the cache directory and write the stream data
			// into it
			File toPutIn = new File(cacheDir, fileName);

			// Compares canonical paths, so a name such as "../x" that resolves outside cacheDir is
			// never written.
			if (!isInsideDirectory(cacheDir, toPutIn))
			{
				return;
			}

			out = new FileOutputStream(toPutIn);

			if (out != null && IOUtilities.copy(result, out))
			{

				//update the database
				
				toUpdate = new ContentValues();

				// The row is marked downloaded, and given a file URI as content_url, only after
				// the copy succeeded. A failed copy leaves the row to be tried on the next run.
				toUpdate.put("is_downloaded", 1);

				toUpdate.put("content_url",
						new StringBuilder(Uri.fromFile(cacheDir).toString())
								.append(File.separator).append(fileName)
								.toString());

				try
				{
					// Rows are matched by server id.
					mta.update("server_id=?", new String[] { String.valueOf(object.serverId) },
					toUpdate);
				} catch (DatabaseNotOpenedException e)
				{
					e.printStackTrace();
					
					ACRA.getErrorReporter().handleSilentException(e);
				} catch (SQLException e)
				{
					e.printStackTrace();
					
					ACRA.getErrorReporter().handleSilentException(e);
				}

			}
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			LogsHandler.logException(e);
		} finally
		{

			// Closes the stream whether the copy succeeded, failed or threw.
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/a/media2" from matching the base
		// "/a/media".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Volley errors are only logged and reported silently; no download state changes.
	 */
	@Override
	public void onErrorResponse(VolleyError error)
	{
		Log.v("BMP", error.toString());
		ACRA.getErrorReporter().handleSilentException(error);
	}
	
	//method for unitesting.
	
	/**
	 * Class that allows to run the MediaService using an Unitest to simulate its behaviour.
	 *<P> Example:
	 * <code>
	 *  NewDownloadMediaService.UnitTest service = new NewDownloadMediaService().new UnitTest(width, height);<p>
	 *	 service.runTest();<p>
	 * </code>
	 * 
	**/
	public final class UnitTest
	{
		private int maxWidth, maxHeight;
		public UnitTest(int maxWidth , int maxHeight)
		{
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}
		
		public void runTest()
		{
			// Runs the task synchronously on the caller's thread with service id 0.
			FetchMediaTask task = new FetchMediaTask(0,maxWidth,maxHeight,NewDownloadMediaService.this);
			
			task.run();
		}
	}
	
	public class FetchMediaTask implements Runnable
	{
		private final int serviceId;
		private int priority;
		protected final Context c;
		protected final int maxWidth, maxHeight;

		public FetchMediaTask(int serviceId, int maxWidth , int maxHeight, Context c)
		{

			this.serviceId = serviceId;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.c = c;
		}
		
		public FetchMediaTask(int priority, final int serviceId,int maxWidth,int maxHeight, Context c)
		{

			this.priority = priority;

			this.serviceId = serviceId;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.c = c;
		}

		@Override
		public void run()
		{

			// Thread.interrupted() also clears the interrupt flag. An interrupted thread does no
			// work and does not stop the service.
			if (this.priority > 0)
			{
				Thread.currentThread().setPriority(this.priority);
			}

			if (Thread.interrupted() != true)
			{
				MediaTableAdapter mta = new MediaTableAdapter(c);

				mta.openWritableDatabase();
				
				try
				{

					List<MediaModel> mediaObjects = mta.fetchRows(new ArrayList<String>(),new ArrayList<String>(Arrays.asList("is_downloaded")),new String[]{"1"});

					for (MediaModel object : mediaObjects)
					{
						downloadMedia(this.c, object, mta,this.maxWidth,this.maxHeight);
					}
				}
				 catch (DatabaseNotOpenedException e)
				{
					e.printStackTrace();
					
					ACRA.getErrorReporter().handleSilentException(e);
				} catch (SQLException e)
				{
					e.printStackTrace();
					
					ACRA.getErrorReporter().handleSilentException(e);
				}finally
				{
					// The database is closed even when fetching rows or updating one fails.
					mta.closeDatabase();
				}

				// stopSelf(id) only stops the service when id is the most recent start id, so a
				// newer start keeps it running.
				onServiceFinished(this.serviceId);
			}
		}
	}
	
}
