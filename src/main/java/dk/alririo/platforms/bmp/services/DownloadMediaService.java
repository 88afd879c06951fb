/*
 * Downloads the media files listed in the database into the application's media directory, using
 * two threads started on the first start command. getMediaFilesForDownloadThread writes a play
 * icon if it is missing, loads the pending rows and pushes them on mediaQueue.
 * downloadMediaFilesThread waits on that stack, fetches each file, marks its row and broadcasts
 * progress. queueSize is set before any item is pushed, and the service stops itself once every
 * queued item has been handled.
 */
package dk.alririo.platforms.bmp.services;

import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.db.MediaTableAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.MediaModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.acra.ACRA;

public class DownloadMediaService extends Service {
	
	public static final String UPDATE_MEDIA_DOWNLOAD_PROGRESS = "updateMediaDownloadProgress";
	public static final String DOWNLOAD_PERCENT_KEY = "downloadPercent";
	
	/**
	 * Queue holding the Media references waiting for download.
	 */
	private Stack<MediaModel> mediaQueue = new Stack<MediaModel>();
	
	/**
	 * Holds the size on the queue after it has been populated from the database.
	 */
	private int queueSize = 0;
	
	/**
	 * Counter to calculate the number of media downloaded in the queue.
	 */
	private int mediaCounter;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A thread can be started only once, so the state checks make later start commands skip
		// both starts instead of throwing IllegalThreadStateException.
		if (downloadMediaFilesThread.getState().equals(Thread.State.NEW)) {
			downloadMediaFilesThread.start();
		}
		if (getMediaFilesForDownloadThread.getState().equals(Thread.State.NEW)) {
			getMediaFilesForDownloadThread.start();
		}
		return START_STICKY;
	}

	private Thread getMediaFilesForDownloadThread = new Thread() {
		@Override
		public void run() {

			try {
				
				// The icon is decoded from the drawable and saved as JPEG at quality 80, only when
				// the file does not exist yet.
				File iconPath = new File(BmpApplication.getInstance().getMediaFilesDirectory(), getString(R.string.video_file_play_icon_name));
				
				if (!iconPath.exists()) {

					FileOutputStream output = new FileOutputStream(iconPath);
					Bitmap icon = BitmapFactory.decodeResource(getResources(),
				            R.drawable.video_play_btn);
					icon.compress(Bitmap.CompressFormat.JPEG, 80, output);
					
					BufferedOutputStream bos = new BufferedOutputStream(output);
					bos.flush();
					bos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}

			MediaTableAdapter adapter = new MediaTableAdapter(DownloadMediaService.this);
			adapter.openReadableDatabase();

			try {
				ArrayList<String> ipColumns = new ArrayList<String>();
				ArrayList<String> ipNotColumns = new ArrayList<String>();
				// is_downloaded is passed as a not-column with "1" as its argument, the value the
				// download thread writes on success.
				ipNotColumns.add("is_downloaded");
				String[] whereArgs = { "1" };

				ArrayList<MediaModel> data = adapter.fetchRows(ipColumns,
						ipNotColumns, whereArgs);
				
				// queueSize and the counter are set before the first addToQueue, so the consumer
				// divides by this run's size; with no rows the service stops, and onDestroy then
				// interrupts the waiting consumer.
				queueSize = data.size();
				mediaCounter = 0;

				if (queueSize > 0) {
					// A 0 percent broadcast marks the start before any item is queued.
					sendDownloadMediaStatus(0);
					for(MediaModel model : data) {
						addToQueue(model);
					}
				} else {
					stopSelf();
				}
				
			} catch (DatabaseNotOpenedException dbe) {
				dbe.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(dbe);
				stopSelf();
			}

			adapter.closeDatabase();
		}

	};

	private Thread downloadMediaFilesThread = new Thread() {

		@Override
		public void run() {

			MediaTableAdapter dbAdapter = new MediaTableAdapter(DownloadMediaService.this);

			dbAdapter.openWritableDatabase();

			try {
				File mediaPath = BmpApplication.getInstance().getMediaFilesDirectory();
				
				if(mediaPath == null) {
					stopSelf();
					return;
				}

				try {

					do {

						synchronized (mediaQueue) {

							if (mediaQueue.isEmpty()) {
								// wait releases the monitor until addToQueue calls notifyAll, and
								// an interrupt from onDestroy ends it with InterruptedException,
								// leaving the loop.
								mediaQueue.wait();
							}
						}

						MediaModel model;
						synchronized (mediaQueue) {
							// mediaQueue is a Stack, so items are taken last in, first out.
							model = mediaQueue.pop();
						}
							
						try {

							File mediaFile = new File(mediaPath, model.name + "." + model.type);

							// With /data/media as the directory, a name of "../x" resolves to
							// /data/x and is refused, and the trailing separator keeps
							// /data/media2/x from matching; a refused item still counts as
							// handled.
							if (!isInsideDirectory(mediaPath, mediaFile)) {
								throw new Exception("Media file path is outside the media directory: " + mediaFile.getPath());
							}

							URL downloadURL = new URL(model.downloadURL);

							HttpURLConnection urlConnection = (HttpURLConnection) downloadURL
									.openConnection();

							if (BmpConstants.HTTPS_MODE) {

								// With no current certificate the item is skipped as an error, and
								// the cast below needs an https URL.
								if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
									throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
								}
								
								HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;

								SSLSocketFactory sslFactory =   BmpApplication.getInstance()
										.getCertifiedJavaxSSLSocketFactory(
												BmpApplication.getInstance().getCurrentCertificate());

								httpsUrlConnection.setSSLSocketFactory(sslFactory);

								urlConnection = httpsUrlConnection;
							}

							// The request streams in 4096-byte chunks and allows 60 seconds to
							// connect.
							urlConnection.setAllowUserInteraction(true);
							urlConnection
									.setChunkedStreamingMode(4096);
							urlConnection
									.setConnectTimeout(60000);
							urlConnection.connect();

							if (!mediaPath.exists()) {
								mediaPath.mkdir();
							}

							try {
							// Only HTTP 200 writes the file and updates the row with isDownloaded
							// 1 and the absolute path; other codes leave the row as it was, though
							// the item still counts toward progress.
							if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

								try (BufferedInputStream bufferedInput = new BufferedInputStream(
										urlConnection.getInputStream());
										FileOutputStream fileOutput = new FileOutputStream(
												mediaFile)) {

									int bufferPosition;
									byte[] buffer = new byte[3072];
									
									while ((bufferPosition = bufferedInput.read(buffer)) > 0) {

										fileOutput.write(buffer, 0, bufferPosition);
									}
								}
								
								model.isDownloaded = 1;
								model.contentURL = mediaFile.getAbsolutePath().toString();
								
								try {
									dbAdapter.updateRow(model);

								} catch (SQLException sqle) {
									sqle.printStackTrace();
								}

							}
							} finally {
								// The connection is closed whether the download finished or threw.
								urlConnection.disconnect();
							}

						} catch (IOException ie) {
							ie.printStackTrace();
							ACRA.getErrorReporter().handleSilentException(ie);
							if("write failed: ENOSPC (No space left on device)".equalsIgnoreCase(ie.getMessage())) {
								
							}
						} catch (DatabaseNotOpenedException sqle) {
							sqle.printStackTrace();
							ACRA.getErrorReporter().handleSilentException(sqle);
						} catch (OutOfMemoryError oome) {
							oome.printStackTrace();
							ACRA.getErrorReporter().handleSilentException(oome);
						} catch (Exception e) {
							e.printStackTrace();
						}

						
						// Every popped item advances the counter, whether it succeeded or failed.
						// Integer division runs before Math.round, so the result rounds down: item
						// 1 of 3 gives 100/3 = 33, item 2 gives 66 and item 3 gives 100.
						mediaCounter++;
						int percent = Math.round(mediaCounter * 100 / queueSize); 
						sendDownloadMediaStatus(percent);
						
						// After the last queued item the thread closes its database and stops the
						// service.
						if(mediaCounter >= queueSize) {
							dbAdapter.closeDatabase();
							stopSelf();
							break;
						}

					} while (!Thread.interrupted());
					
				} catch (InterruptedException ie) {

					ie.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}

			dbAdapter.closeDatabase();

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupting ends a consumer blocked in wait, and both thread references are then
		// cleared.
		getMediaFilesForDownloadThread.interrupt();
		downloadMediaFilesThread.interrupt();
		downloadMediaFilesThread = null;
		getMediaFilesForDownloadThread = null;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, against the directory path
	 * ending in a separator.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(directoryPath);
	}

	private void addToQueue(MediaModel model) {
		// notifyAll under the queue's monitor wakes the download thread waiting on it.
		mediaQueue.add(model);

		synchronized (mediaQueue) {
			mediaQueue.notifyAll();
		}
	}
	
	
	public void sendDownloadMediaStatus(int percent) {

		// The percent goes out under DOWNLOAD_PERCENT_KEY in a broadcast with the action
		// UPDATE_MEDIA_DOWNLOAD_PROGRESS.
		Intent i = new Intent(UPDATE_MEDIA_DOWNLOAD_PROGRESS);
		i.putExtra(DOWNLOAD_PERCENT_KEY, percent);

		sendBroadcast(i);
	}

}
