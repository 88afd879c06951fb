/*
 * Downloads news for one feature in two steps and stores it in the local database. First a
 * feed-list request replaces the feature's feed rows. Then each stored feed's RSS is fetched,
 * parsed and written as news, media, relation and author rows. Work starts from a start intent or
 * a bound messenger and runs as runnables on one HandlerThread, so for a queued request the feed
 * step finishes before the news step begins. Each outcome passes through dispatchMessage, which
 * forwards it to the client messenger, broadcasts it and unmarks the feature id that startSync
 * marked to block duplicate queuing. Error outcomes empty the queue and every mark.
 */
package dk.alririo.platforms.bmp.services;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseIntArray;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.db.FeedsDbAdapter;
import dk.alririo.platforms.bmp.db.MediaTableAdapter;
import dk.alririo.platforms.bmp.db.NewsDbAdapter;
import dk.alririo.platforms.bmp.db.NewsToMediaDbAdapter;
import dk.alririo.platforms.bmp.db.PersonsDbAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.log.LogsHandler;
import dk.alririo.platforms.bmp.models.FeedModel;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.NewsModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;
import dk.alririo.platforms.bmp.parsers.NewsRssParserHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runnables hold the service through weak references. SyncNews returns early when the service is
 * gone, and both runnables skip dispatch in that case.
 */
public class NewsSyncService extends AbstractNewBindService {
	/*
	 * Messages Broadcasted upon Execution
	 */
	/**
	 * News Update Message Broadcast Flag.
	 */
	public static final int DB_UPDATED = 1;

	/**
	 * News Update Error Message Broadcast Flag.
	 */
	public static final int DB_ERROR = 2;

	/** 
	 * Session Expired message
	 */
	public static final int SESSION_EXPIRED = 3;
	/**
	 * Message id that attempts the connection to the server. This will return one of the db messages - either updated or not
	 */
	public static final int START_SYNC = 4;
	/**
	 * Message id that attempts the connection to the server. Is synchronous on the Ui thread.
	 */
	public static final int START_SYNC_ON_UI_THREAD = 5;
	/**
	 * Internet Connection not available
	 */
	public static final int CONNECTION_NOT_AVAILABLE = 4;
	/** 
	 * Broadcast action sent for every message produced by the synchronization.
	 */
	public static final String NEWS_SYNC_BROADCAST = "dk.alririo.platforms.bmp.NEWS_BROADCAST";
	/**
	 * The message in the NEWS_SYNC_BROADCAST BroadCast Intent
	 */
	public static final String NEWS_SYNC_BROADCAST_MESSAGE = "broadcast_message";
	/**
	 * The Feature Id in the Intent
	 */
	public static final String NEWS_SYNC_BROADCAST_FEATURE_ID = "fid";
	/**
	 * The amount of rows updated in News db<br>
	 * This can be obtained from the intent used in the NEWS_SYNC_BROADCAST : Must be present if message is {@link NewsSyncService#DB_UPDATED}
	 */
	public static final String UPDATE_NEWS_ROWS = "news_rows";
	/**
	 * The message that will be used to report progress. 
	 */
	public static final String UPDATE_DB_PERCENT = "db_percent";

	/**
	 * Feature ids that have a sync queued, each stored as both key and value. Every access goes
	 * through locker because startSync, dispatchMessage and ServiceHandler reach it from different
	 * threads.
	 */
	private final SparseIntArray featureIds;
	protected final String WORKER_THREAD_TAG = "SyncNewsServiceWorkerThread";
	/**
	 * Single worker thread; every queued SyncFeeds and SyncNews task runs on it one at a time, in
	 * the order it was posted.
	 */
	private HandlerThread workerThread;
	private Handler workerThreadHandler;
	/**
	 * Wall-clock time of the last DB_UPDATED outcome, 0 until one arrives.
	 */
	private long syncFinishedTimeInMilis = 0;
	/**
	 * Start id from the latest onStartCommand. While it is 0 the service was only bound, and
	 * dispatchMessage never calls stopSelf.
	 */
	private int serviceId = 0;
	/**
	 * Feature id of the last START_SYNC or START_SYNC_ON_UI_THREAD request received through the
	 * messenger.
	 */
	private int featureId = 0;

	/**
	 * Monitor guarding featureIds.
	 */
	private final Object locker = new Object();
	
	/**
	 * Default Constructor
	 */
	public NewsSyncService() {
		super("NewsSyncService");
		featureIds = new SparseIntArray();
	}

	/**
	 * featureIds is final and used by every marking method, so each constructor must create it.
	 */
	public NewsSyncService(String name) {
		super(name);
		featureIds = new SparseIntArray();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Creates the worker thread up front so startSync can usually post at once; startSync
		// rebuilds it if it is missing or has terminated.
		workerThread = new HandlerThread(WORKER_THREAD_TAG);
		workerThread.setPriority(Thread.MAX_PRIORITY);
		try {
			workerThread.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// getLooper waits until the started thread has prepared its looper, so the handler runs
		// its tasks on the worker thread, not the caller's.
		workerThreadHandler = new Handler(workerThread.getLooper());
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept for stopSelf(int) in dispatchMessage, which stops the service only if no newer
		// start request has arrived since.
		serviceId = startId;
		// A sync is queued only when all three ids are present; otherwise the intent just keeps
		// the service started.
		if(intent.hasExtra("sync_service_feature_id") && intent.hasExtra("sync_service_business_id") && intent.hasExtra("sync_service_solution_id")) {
			int newsFeatureId = intent.getIntExtra("sync_service_feature_id", 0);
			startSync(intent.getIntExtra("sync_service_business_id", 0), intent.getIntExtra("sync_service_solution_id", 0), newsFeatureId);
		}
		// Asks the system to restart the service and redeliver this intent if the process is
		// killed before the service stops itself.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The messenger is created on the first bind and reused for every later one.
		if(serviceMessenger == null) {
			serviceMessenger = new Messenger(new ServiceHandler(this));	
		}
		return serviceMessenger.getBinder();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Queued tasks are removed before quit so none of them starts against a destroyed service;
		// a task already running still finishes.
		if(workerThread != null && !workerThread.getState().equals(Thread.State.TERMINATED)) {
			if(workerThreadHandler != null) {
				workerThreadHandler.removeCallbacksAndMessages(null);//remove all runnables from queue
			}
			workerThread.quit();
		}
		super.onDestroy();
		// Cleared after super.onDestroy so a later startSync finds null and builds a new thread
		// and handler.
		workerThread = null;
		workerThreadHandler = null;
	}

	/**
	 * Marks a feature as queued; key and value are equal, so lookups by value find it.
	 */
	public void storeFeatureId(int featureId) {
		synchronized (locker) {
			if(featureIds != null) {
				featureIds.append(featureId, featureId);
			}			
		}
	}
	/**
	 * Finds the id by value and removes that one entry; an id that is not marked is ignored.
	 */
	public void removeFeatureId(int featureId) {
		synchronized (locker) {			
			if(featureIds != null) {
				int valueIndex = featureIds.indexOfValue(featureId);
				if(valueIndex >= 0) {
					featureIds.removeAt(valueIndex);
				}
			}
		}
	}
	/**
	 * Unmarks every feature, so startSync will queue any of them again.
	 */
	private void clearFeatureIds() {
		synchronized (locker) {
			featureIds.clear();
		}
	}
	/**
	 * Moves the non-null entries to the front of the same array in order, then returns a copy of
	 * that prefix. For [a, null, b] the input becomes [a, b, b] and [a, b] is returned, so the
	 * caller's array is overwritten.
	 */
	private static FeedModel[] withoutNulls(FeedModel[] feeds) {
		int n = 0;
		for (FeedModel f : feeds) {
			if (f != null) {
				feeds[n++] = f;
			}
		}
		return Arrays.copyOf(feeds, n);
	}
	/**
	 * True only while the feature is marked; startSync uses it to skip a second request.
	 */
	public boolean checkFeatureId(int featureId) {
		synchronized (locker) {
			if(featureIds != null && featureIds.indexOfValue(featureId) >= 0) {
				return true;
			}	
			return false;
		}
	}
	/**
	 * Start the Synchronization Process 
	 */
	public void startSync(int businessId, int solutionId, int featureId) {
		// At most one queued sync per feature. The id stays marked until dispatchMessage sees the
		// first message carrying it or the queue is cleared, and repeat calls until then are ignored.
		if(!checkFeatureId(featureId)) {
			// The feature is marked before its tasks are posted.
			storeFeatureId(featureId);
			// A new or running thread passes this check; only a missing or terminated thread is
			// replaced.
			if(workerThread == null || workerThread.getState().equals(Thread.State.TERMINATED)) {
				workerThread = new HandlerThread(WORKER_THREAD_TAG);
				workerThread.setPriority(Thread.MAX_PRIORITY);
				try {
					workerThread.start();	
				} catch (IllegalThreadStateException e) {
					// thread already started
				}
			}
			// Built only when none exists; an existing handler is used as is.
			if(workerThreadHandler == null) {
				workerThreadHandler = new Handler(workerThread.getLooper());				
			}
			// Feeds are posted before news on the same handler, so the feed list is replaced
			// before the RSS step reads it. The feed path is a format string filled with business,
			// solution and feature id in that order. The news path is filled per feed inside
			// SyncNews.
			workerThreadHandler.post(new SyncFeeds(String.format(getString(R.string.news_feeds_service_path), businessId, solutionId, featureId), this, featureId));
			workerThreadHandler.post(new SyncNews(getString(R.string.news_rss_service_path), this, featureId));
		}	
	}

	/**
	 * Synchronized on the service so outcomes from the worker thread and from caller-thread runs
	 * are handled one at a time. arg2 carries the feature id; for DB_UPDATED, arg1 carries the
	 * inserted news count.
	 */
	protected synchronized void dispatchMessage(Message m) {
		int newsFeatureId = m.arg2;
		// Any error outcome cancels every pending task and unmarks every feature, not only the
		// failing one.
		if(m.what == DB_ERROR || m.what == SESSION_EXPIRED || m.what == CONNECTION_NOT_AVAILABLE) {
			workerThreadHandler.removeCallbacksAndMessages(null);
			clearFeatureIds();
		} else if(m.what == DB_UPDATED) {
			// Only DB_UPDATED moves the finish time; a successful SyncFeeds run dispatches
			// nothing.
			syncFinishedTimeInMilis = System.currentTimeMillis();
		}
		if(clientMessenger != null) {
			try {
				// A copy is sent so m itself can still be read for the broadcast below.
				clientMessenger.send(Message.obtain(m));
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}

		Intent i = new Intent(NEWS_SYNC_BROADCAST);
		i.putExtra(NEWS_SYNC_BROADCAST_MESSAGE, m.what);
		i.putExtra(UPDATE_NEWS_ROWS, m.arg1);
		i.putExtra(NEWS_SYNC_BROADCAST_FEATURE_ID, newsFeatureId);
		// Unmarking on the first message that carries the feature lets startSync queue that
		// feature again.
		removeFeatureId(newsFeatureId);
		if(i != null)  {
			this.sendBroadcast(i);
		}
		// Stops only a started, unbound service, and only when the worker handler holds no what-0
		// messages. Runnables posted with post() carry what 0, so this waits until no sync task is
		// pending.
		if(serviceMessenger == null && serviceId != 0 && !workerThreadHandler.hasMessages(0)) {
			stopSelf(serviceId);
		}
	}
	/**
	 * Runs the news step synchronously on the caller's thread without marking the feature, so it
	 * bypasses both the duplicate check and the queue.
	 */
	public void startNewsSyncOnUiThread(int featureId) {
		SyncNews syncNews = new SyncNews(getString(R.string.news_rss_service_path), this, featureId);
		syncNews.run();
	}
	/**
	 * Like startNewsSyncOnUiThread but runs only the feed-list step; no news step follows it here.
	 */
	public void startSyncOnUiThread(int businessId, int solutionId, int featureId) {
		SyncFeeds syncFeeds = new SyncFeeds(String.format(getString(R.string.news_feeds_service_path), businessId, solutionId, featureId), this, featureId);
		syncFeeds.run();
	}
	/**
	 * NEWS Synchronizer 
	 * @see NewsModel
	 *
	 */
	protected static class SyncNews implements Runnable {
		/**
		 * Format string for each feed's RSS request, filled with the feed's server id.
		 */
		private final String syncServiceRaugh;
		/**
		 * Weak so a queued task does not keep a destroyed service alive.
		 */
		private final WeakReference<NewsSyncService> serviceReference;
		private final AtomicInteger featureId;
		
		public SyncNews(String _syncServiceRaugh, NewsSyncService service, int _featureId) {
			serviceReference = new WeakReference<NewsSyncService>(service);
			featureId = new AtomicInteger(_featureId);
			syncServiceRaugh = _syncServiceRaugh;
		}

		@Override
		public void run() {
			// When the service is gone nothing is fetched or dispatched.
			if(serviceReference == null || serviceReference.get() == null) {
				return;
			}
			if(syncServiceRaugh != null) {
				// Request failures reported through this callback are printed and sent silently to
				// ACRA, and the callback returns null.
				SyncHttpClient httpClient = new SyncHttpClient() {
					@Override
					public String onRequestFailed(Throwable throwable, String content) {
						throwable.printStackTrace();
						ACRA.getErrorReporter().handleSilentException(throwable);
						return null;
					}
				};
				// In HTTPS mode the certified socket factory is installed. When no certificate is
				// selected (-1), the thrown exception is only printed and the client goes on
				// without that factory.
				if(BmpConstants.HTTPS_MODE) {
					try {
						if(BmpApplication.getInstance().getCurrentCertificate() == -1) {
							throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
						}
						httpClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(BmpApplication.getInstance().getCurrentCertificate()));    
					} catch (KeyStoreException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 50000 ms, that is 50 seconds. Cookies come from the persistent store, so stored
				// session cookies go out with each feed request.
				httpClient.setTimeout(50000);
				httpClient.setCookieStore(new PersistentCookieStore(serviceReference.get()));
				// Reassigned below to DB_UPDATED with counts or to DB_ERROR; the finally block
				// dispatches whichever value m holds at that point.
				Message m = Message.obtain(null, DB_UPDATED);
				FeedsDbAdapter adapter = new FeedsDbAdapter(serviceReference.get().getBaseContext());
				NewsDbAdapter newsAdapter = new NewsDbAdapter(serviceReference.get().getBaseContext());
				NewsToMediaDbAdapter mediaRelationsAdapter = new NewsToMediaDbAdapter(serviceReference.get().getBaseContext());
				MediaTableAdapter mediaAdapter = new MediaTableAdapter(serviceReference.get().getBaseContext());
				Cursor c = null;
				// One writable database is opened and handed to the news, media and relation
				// adapters, so their writes join the news transaction on the same connection.
				adapter.openWritableDatabase();
				try {
					mediaRelationsAdapter.setDb(adapter.getDb());
					mediaAdapter.setDb(adapter.getDb());
					newsAdapter.setDb(adapter.getDb());
					// Counts news rows inserted across all feeds; two feeds yielding 3 and 5
					// inserted items give 8 in arg1.
					int transactionCounter = 0;
					// Feeds of this feature as stored now; when both tasks were queued, SyncFeeds
					// has just rewritten them.
					c = getFeedsCursor(adapter, featureId.get());
					if(c != null) {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						try {
							// downloaded feeds must not pull in external entities
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception ignored) {
							// feature not supported by this parser
						}
						// One parser and one handler are reused for every feed; the handler is
						// cleared after each feed in the finally block.
						SAXParser saxParser = factory.newSAXParser();
						NewsRssParserHandler saxHandler = new NewsRssParserHandler();
						int inc = c.getColumnIndex("server_id");
						long feedId;
						ContentValues toUse = new ContentValues();
						// Each feed is fetched and stored on its own: a network, parse or database
						// error on one feed is logged and the loop moves on to the next.
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())  {
							feedId = c.getLong(inc);
							String fetchNewsPath = String.format(syncServiceRaugh, feedId);
							try {

								HttpUriRequest searchRequest = new HttpGet(fetchNewsPath);		
								HttpResponse response = httpClient.getHttpClient().execute(searchRequest, httpClient.getHttpContext());
								// Only responses below 300 with a body are parsed. The body is
								// buffered and read as UTF-8 whatever charset the response
								// declares.
								if(response.getStatusLine().getStatusCode() < 300 && response.getEntity() != null) {
									BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
									InputSource source = new InputSource();
									source.setEncoding("UTF-8");
									source.setCharacterStream(new InputStreamReader(entity.getContent(),"UTF-8"));
									saxParser.parse(source, saxHandler);
									if(saxHandler != null) {
										try {
											toUse.put("title", saxHandler.getFeedTitle());     	
											toUse.put("desc", saxHandler.getFeedDescription());
											if(saxHandler.getFeedMedia() != null) {
												toUse.put("icon_url", saxHandler.getFeedMedia().downloadURL);
												toUse.put("url", saxHandler.getFeedMedia().contentURL);
											}
											// The feed row is refreshed from the channel data
											// before its items are stored. toUse is cleared so
											// keys from this feed, such as icon_url, do not carry
											// over to the next one.
											adapter.update("server_id=?", new String[] {String.valueOf(feedId)}, toUse);
											toUse.clear();
											if(saxHandler.getRssList() != null) {
												// The delete and the reinserts run in one
												// transaction. The feed's old news is replaced only
												// if setTranasactionSuccessfull is reached;
												// otherwise endTransaction rolls the work back.
												newsAdapter.beginTransaction();
												newsAdapter.delete("feed_id=?", new String[] {String.valueOf(feedId)});		
												try {
													for(NewsModel nModel : saxHandler.getRssList()) {
														nModel.setFeatureId(featureId.get());
														nModel.setExtra3(feedId);
														// Only rows with a positive id are counted and get
														// media and author rows.
														long rowId = newsAdapter.insert(nModel);
														if( rowId > 0) {
															transactionCounter += 1;
															for(MediaModel nMediaModel : nModel.getMedia()) {
																// Media ids come from an application-wide counter
																// that is incremented before each read. The same id
																// then links the media row to its news row through
																// the relation.
																BmpApplication.getInstance().incrementMediaLastInsertId();
																nMediaModel.serverId = BmpApplication.getInstance().getMediaLastInsertId();
																nMediaModel.featureId = featureId.get();
																try {
																	mediaAdapter.insertRow(nMediaModel);
																} catch (DatabaseNotOpenedException e1) {
																	e1.printStackTrace();
																} catch (android.database.SQLException e1) {
																	e1.printStackTrace();
																	ACRA.getErrorReporter().handleSilentException(e1);
																}
																StandardRelationModel rel = new StandardRelationModel();
																rel.parentId = rowId;
																rel.elementId = nMediaModel.getServerId();
																try {
																	mediaRelationsAdapter.insert(rel);
																} catch (android.database.SQLException e1) {
																	e1.printStackTrace();
																} catch (DatabaseNotOpenedException e1) {
																	e1.printStackTrace();
																}
															}
															// Authors draw their ids from the same counter as
															// media, so the two never share an id within the
															// counter's run.
															if(nModel.getAuthor() != null) {
																PersonsDbAdapter personsAdapter = new PersonsDbAdapter(serviceReference.get().getBaseContext());
																personsAdapter.setDb(adapter.getDb());
																BmpApplication.getInstance().incrementMediaLastInsertId();
																nModel.getAuthor().setServerId(BmpApplication.getInstance().getMediaLastInsertId());
																try {
																	personsAdapter.insert(nModel.getAuthor());
																} catch (DatabaseNotOpenedException e1) {
																	e1.printStackTrace();
																	ACRA.getErrorReporter().handleSilentException(e1);
																} catch (android.database.SQLException e1) {
																	e1.printStackTrace();
																}
															}
														
														}
													}
													newsAdapter.setTranasactionSuccessfull();
												} catch (DatabaseNotOpenedException e1) {
													e1.printStackTrace();
												} finally {
													newsAdapter.endTransaction();	
												}												
											}
										} catch (DatabaseNotOpenedException e2) {
											e2.printStackTrace();
										} catch (android.database.SQLException e2) {
											e2.printStackTrace();
										}								
									}
								} else if(response.getEntity() != null) {
									// Bodies of non-success responses are consumed so the
									// connection is released before the next feed.
									response.getEntity().consumeContent();
								}
							} catch (IOException e1) {
								e1.printStackTrace();
								ACRA.getErrorReporter().handleSilentException(e1);
							} catch (org.apache.http.ParseException e) {
								e.printStackTrace();
								ACRA.getErrorReporter().handleSilentException(e);
							} catch (SAXException e1) {
								e1.printStackTrace();
								ACRA.getErrorReporter().handleSilentException(e1);
								//log the feed url
								LogsHandler.logErrorMessage("BMP", "The following RSS was not well formed:"+fetchNewsPath);
							} catch (android.net.ParseException e) {
								e.printStackTrace();
								ACRA.getErrorReporter().handleSilentException(e);
							} finally {
								// Reset so items from this feed are not carried into the next
								// parse.
								saxHandler.clear();
							}
						}
					}
					// Reached when the loop ends or the query returned no cursor; arg1 is the
					// inserted-row count and arg2 the feature.
					m = Message.obtain(null, DB_UPDATED);
					m.arg1 = transactionCounter;
					m.arg2 = featureId.get();
				} catch (DatabaseNotOpenedException e) {
					// Failures opening the database, querying feeds or setting up the parser turn
					// the outcome into DB_ERROR for the feature.
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					/*
					 * Something went wrong. Send back error
					 */
					m = Message.obtain(null, DB_ERROR);
					m.arg2 = featureId.get();
				} catch (SAXException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					/*
					 * Something went wrong. Send back error
					 */
					m = Message.obtain(null, DB_ERROR);
					m.arg2 = featureId.get();
				} catch (android.database.SQLException e) {
					e.printStackTrace();
					m = Message.obtain(null, DB_ERROR);
					m.arg2 = featureId.get();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					/*
					 * Something went wrong. Send back error
					 */
					m = Message.obtain(null, DB_ERROR);
					m.arg2 = featureId.get();
				} finally {
					if(c != null) {
						c.close();
					}

					// The database is closed and the outcome dispatched even when an exception
					// ended the work early.
					adapter.closeDatabase();
					dispatchClientMessage(m);
				}

			} else {
				// Without an RSS path there is nothing to fetch, so the feature gets DB_ERROR.
				Message m = Message.obtain(null, DB_ERROR);
				m.arg2 = featureId.get();
				dispatchClientMessage(m);
			}
		}
		/**
		 * Does nothing once the service has been collected.
		 */
		private void dispatchClientMessage(Message msg){
			if(serviceReference != null && serviceReference.get() != null) {
				serviceReference.get().dispatchMessage(msg);
			}
		}
		/**
		 * Feeds whose feature_id equals the given id; the remaining query arguments are left null.
		 */
		protected Cursor getFeedsCursor(FeedsDbAdapter adapter, int featureId) throws DatabaseNotOpenedException, android.database.SQLException {
			return adapter.fetch("feature_id=?", new String[] {String.valueOf(featureId)}, null, null, null);
		}
		public WeakReference<NewsSyncService> getServiceReference() {
			return serviceReference;
		}
	}

	/**
	 * Feed list Synchronizer. Replaces the stored feeds of the feature with the server's list.
	 */
	protected static class SyncFeeds implements Runnable {
		/**
		 * Fully formatted URL of the feed-list request.
		 */
		private final String servicePath;
		private final AtomicInteger featureId;
		private final WeakReference<NewsSyncService> serviceReference;

		public SyncFeeds(String _servicePath, NewsSyncService service, int _featureId) {
			servicePath  = _servicePath;
			featureId = new AtomicInteger(_featureId);
			serviceReference = new WeakReference<NewsSyncService>(service);
		}

		@Override
		public void run() {
			// Same failure handling as in SyncNews: failures are printed, reported silently and
			// the callback returns null.
			SyncHttpClient httpClient = new SyncHttpClient() {
				@Override
				public String onRequestFailed(Throwable throwable, String content) {
					throwable.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(throwable);
					return null;
				}
			};
			httpClient.setTimeout(50000);
			httpClient.setCookieStore(new PersistentCookieStore(serviceReference.get()));
			if(BmpConstants.HTTPS_MODE) {
				try {
					if(BmpApplication.getInstance().getCurrentCertificate() == -1) {
						throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
					}
					httpClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(BmpApplication.getInstance().getCurrentCertificate()));    
				} catch (KeyStoreException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Starts as DB_ERROR for this feature. The error branches dispatch it, possibly after
			// what is switched to SESSION_EXPIRED.
			Message m = Message.obtain(null, DB_ERROR);
			m.arg2 = featureId.get();
			if(serviceReference == null || serviceReference.get() == null) {
				dispatchClientMessage(Message.obtain(null, DB_ERROR));
			}
			if(servicePath != null) {
				try {
					// The body is read as a JSON object; a null result is reported as DB_ERROR
					// below.
					JSONObject json = (JSONObject)httpClient.getJson(serviceReference.get().getBaseContext(), servicePath, null);
					if(json != null) {
						// These three error values mean the login no longer holds: the app is
						// marked logged out, SESSION_EXPIRED is sent and the run stops. Any other
						// error value falls through to the newsfeeds check.
						if (json.has("error")) {
							String errorType = json.getString("error");
							if(errorType.equals("tokenWithoutUser") || errorType.equals("badAuthentication") || errorType.equals("badAuthenticationKey")) {
								BmpApplication.getInstance().setIsLoggedIn(false);
								m.what = SESSION_EXPIRED;
								dispatchClientMessage(m);
								return;
							}
						}
						// A response without newsfeeds, or with an empty list, changes no rows and
						// dispatches nothing.
						if(json.has("newsfeeds")) {
							JSONArray feeds = json.getJSONArray("newsfeeds");
							FeedModel toAdd[] = new FeedModel[feeds.length()];						
							for(int i=0; i < feeds.length();i++) {
								// An item that fails to parse leaves a null slot, which
								// withoutNulls removes; fields missing from an item stay unset on
								// its model.
								try {
									JSONObject toParse = feeds.getJSONObject(i);
									FeedModel model = new FeedModel();
									if(toParse.has("id")) {
										model.setServerId(toParse.getLong("id"));
									}

									if(toParse.has("name")) {
										model.setName(toParse.getString("name"));
									}
									if(toParse.has("url")) {
										model.setUrl(toParse.getString("url"));
									}
									if(toParse.has("iconurl")) {
										model.setExtra1(toParse.getString("iconurl"));
									}
									model.setFeatureId(featureId.get()); /* 
									 * Keep track of which feature id the feed belongs to
									 */
									toAdd[i] = model;
								} catch (JSONException e1) {
									e1.printStackTrace();
									ACRA.getErrorReporter().handleSilentException(e1);
								}
							}
							toAdd = withoutNulls(toAdd);
							// With no usable feeds the stored feeds are left untouched.
							if(toAdd.length > 0) {
								if(serviceReference != null && serviceReference.get() != null) {
									FeedsDbAdapter adapter = new FeedsDbAdapter(serviceReference.get().getBaseContext());
									NewsDbAdapter newsAdapter = new NewsDbAdapter(serviceReference.get().getBaseContext());
									adapter.openWritableDatabase();
									newsAdapter.setDb(adapter.getDb());
									try {
										// Old news of each incoming feed id is deleted first. Then
										// every feed of the feature is deleted and the new list is
										// written by bulk insert.
										for(FeedModel feedModel: toAdd) {
											newsAdapter.delete("feed_id=?", new String[] {String.valueOf(feedModel.getServerId())});
										}
										adapter.delete("feature_id=?", new String[] {String.valueOf(featureId.get())});
										adapter.bulkInsert(toAdd);
									} catch (DatabaseNotOpenedException e1) {
										e1.printStackTrace();
									} catch (android.database.SQLException e1) {
										e1.printStackTrace();
										ACRA.getErrorReporter().handleSilentException(e1);
									} finally {
										adapter.closeDatabase();
									}
								}
							}
						}
					} else {
						dispatchClientMessage(m);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					dispatchClientMessage(m);
				}
			} else {
				dispatchClientMessage(m);
			}
		}
		private void dispatchClientMessage(Message msg){
			if(serviceReference != null && serviceReference.get() != null) {
				serviceReference.get().dispatchMessage(msg);
			}
		}
	}

	/**
	 * Handles messenger requests after the base handler does. A START request whose data bundle
	 * lacks any of the three ids throws RuntimeException.
	 */
	private static class ServiceHandler extends AbstractNewBindService.AbstractServiceHandler {
		public ServiceHandler(NewsSyncService service) {
			super(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			// Cancels every queued task and unmarks every feature without sending any outcome
			// message.
			case AbstractNewBindService.CLEAR_QUEUE:
				if(((NewsSyncService)serviceReference.get()).workerThreadHandler != null) {
					((NewsSyncService)serviceReference.get()).workerThreadHandler.removeCallbacksAndMessages(null);
					((NewsSyncService)serviceReference.get()).clearFeatureIds();
				}
				break;
			// startSync ignores the request if the feature is already marked, but featureId is
			// recorded either way.
			case START_SYNC: {
				if(!msg.getData().containsKey("sync_service_feature_id") || !msg.getData().containsKey("sync_service_business_id") || !msg.getData().containsKey("sync_service_solution_id")) {
					throw new RuntimeException("You need to provide a SYNC Service, Solution and Business ID");
				}
				((NewsSyncService)serviceReference.get()).startSync(msg.getData().getInt("sync_service_business_id", 0), msg.getData().getInt("sync_service_solution_id", 0), msg.getData().getInt("sync_service_feature_id", 0));
				((NewsSyncService)serviceReference.get()).featureId = msg.getData().getInt("sync_service_feature_id", 0);
				break;
			}
			// Runs the feed-list step on this handler's own thread and blocks it until the request
			// finishes.
			case START_SYNC_ON_UI_THREAD: {
				if(!msg.getData().containsKey("sync_service_feature_id") || !msg.getData().containsKey("sync_service_business_id") || !msg.getData().containsKey("sync_service_solution_id")) {
					throw new RuntimeException("You need to provide a SYNC Service, Solution and Business ID");
				}
				((NewsSyncService)serviceReference.get()).startSyncOnUiThread(msg.getData().getInt("sync_service_business_id", 0), msg.getData().getInt("sync_service_solution_id", 0), msg.getData().getInt("sync_service_feature_id", 0));
				((NewsSyncService)serviceReference.get()).featureId = msg.getData().getInt("sync_service_feature_id", 0);
				break;			
			}
			} 
		}
	}

	/**
	 * Replaces the worker thread only; startSync keeps any non-null handler, so posting still goes
	 * through workerThreadHandler.
	 */
	public void setWorkerThread(HandlerThread workerThread) {
		this.workerThread = workerThread;
	}


	public void setWorkerThreadHandler(Handler workerThreadHandler) {
		this.workerThreadHandler = workerThreadHandler;
	}

	public Messenger getServiceMessenger() {
		return serviceMessenger;
	}	

	/**
	 * Wall-clock milliseconds of the last DB_UPDATED, or 0 if none has arrived.
	 */
	public long getSyncFinishedTimeInMilis() {
		return syncFinishedTimeInMilis;
	}

	public HandlerThread getWorkerThread() {
		return workerThread;
	}
	public Handler getWorkerThreadHandler() {
		return workerThreadHandler;
	}
}
