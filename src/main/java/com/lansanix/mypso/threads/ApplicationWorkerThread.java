/*
 * Queues tracking-data saves and cleanup of stale media onto one background HandlerThread, then
 * reports each outcome to a Messenger. init() must run first to start the thread and build the
 * handler; until it succeeds, every request is silently dropped. setCallback() supplies the
 * receiver; while it is null, results are discarded. Trigger, photo and cleanup requests arrive as
 * what-codes handled by WorkerHandler, while symptom saves arrive as a Runnable carried in the
 * Message. Each job takes the static lock, resolves the logged-in user's group id, and works
 * through TagsAdapter, MediaAdapter or INCatalogManager before sending a result code.
 */
package com.lansanix.mypso.threads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.accesslayer.MediaAdapter;
import com.lansanix.mypso.accesslayer.TagsAdapter;
import com.lansanix.mypso.models.AdherenceTagModel;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.models.PhotosMapParcelable;
import com.lansanix.mypso.models.TrackSymptomsChangeModel;
import com.lansanix.mypso.models.TrackTriggersChangeModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.BodyHolder;

import dk.alririo.platforms.bmp.models.UserModel;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.utils.UserGroupUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs database syncs one at a time on a single background thread and reports each outcome to the
 * callback: DB_ERROR when no user is logged in, ACTION_ERROR when the database call fails or the
 * lock wait is interrupted or times out, otherwise the matching SYNCED_ or REMOVED_ code.
 */
public class ApplicationWorkerThread {

	/*****************************************************
	 * CONSTS *
	 *****************************************************/

	public static final int REMOVE_MEDIA_WITHOUT_LOCAL_IMAGE = 5;

	public static final int DB_DELETE_OPERATION_SUCCESS = 4;

	public static final int DB_OPERATION_SUCCESS = 3;

	public static final int DB_ERROR = 2;

	/**
	 * Request codes for WorkerHandler are 3, 4 and 5. They share numbers with DB_OPERATION_SUCCESS
	 * and DB_DELETE_OPERATION_SUCCESS, so a what value only has meaning together with the queue it
	 * arrives on.
	 */
	public static final byte SAVE_TRIGGERS_TRACKING = 4;

	public static final byte SAVE_PHOTOS_TRACKING = 3;

	/**
	 * Result codes sent to the callback after a successful job; failures are reported as
	 * ACTION_ERROR (0) or DB_ERROR (2).
	 */
	public static final int REMOVED_MEDIA_WITHOUT_LOCAL_IMAGE = 83;

	public static final int SYNCED_TRACKING_PHOTOS = 82;

	public static final int SYNCED_TRACKING_TRIGGERS = 81;

	public static final int SYNCED_TRACKING_SYMPTOMS = 80;

	public static final byte ACTION_ERROR = 0;

	public static final byte ACTION_SUCCESS = 1;

	/*****************************************************
	 * INSTANCE MEMBERS *
	 *****************************************************/

	private final Context mContext;

	/**
	 * Static, so every instance in the process shares one lock. Jobs from different instances
	 * therefore never run their database work at the same time.
	 */
	private static final ReentrantLock locker = new ReentrantLock();

	/**
	 * Receives result codes. It can be set or replaced at any time, and results are dropped while
	 * it is null.
	 */
	private Messenger callback;

	private HandlerThread handlerThread;

	/**
	 * Stays null until init() obtains a Looper. Every public request method checks it and silently
	 * drops the request while it is null.
	 */
	private Handler threadHandler;

	/**
	 * Runs on the worker thread, so the sync methods it calls execute one after another in queue
	 * order. Messages with any other what-code are ignored.
	 */
	private final class WorkerHandler extends Handler {

		public WorkerHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// The instanceof test drops a message whose payload is not the expected model
				// type, so a wrong object never reaches the cast.
				case SAVE_TRIGGERS_TRACKING: {
					if (msg.obj != null
							&& msg.obj instanceof TrackTriggersChangeModel) {
						syncTriggersTrackingWithDB((TrackTriggersChangeModel) msg.obj);
					}
				}break;
				case SAVE_PHOTOS_TRACKING: {
					if (msg.obj != null
							&& msg.obj instanceof PhotosMapParcelable) {
						syncPhotosTrackingWithDB((PhotosMapParcelable) msg.obj);
					}
				}break;
				case REMOVE_MEDIA_WITHOUT_LOCAL_IMAGE: {
					removeMediaWithoutLocalImageDB();
				}break;

			}
		}
	}

	//Syncs symptoms tracking with the db
	private class SyncSymptomsTrackingRunnable implements Runnable {

		private final TrackSymptomsChangeModel model;
		private final UserTrackingItemModel takeMedicationItem;
		private final AdherenceTagModel adherenceTagModel;
		private final UserTrackingItemModel oldAdherenceItem;

		public SyncSymptomsTrackingRunnable(TrackSymptomsChangeModel model, UserTrackingItemModel takeMedicationItem,
											AdherenceTagModel adherenceTagModel, UserTrackingItemModel oldAdherenceItem){
			this.model = model;
			this.takeMedicationItem = takeMedicationItem;
			this.adherenceTagModel = adherenceTagModel;
			this.oldAdherenceItem = oldAdherenceItem;
		}

		@Override
		public void run() {
			try {
				// A 10000 ms timeout keeps the worker from blocking forever. On timeout it reports
				// ACTION_ERROR and returns before the inner try, so unlock() is never called on a
				// lock this thread does not hold, which would throw IllegalMonitorStateException.
				if (!locker.tryLock(10000, TimeUnit.MILLISECONDS)) {
					sendCustomMessage(Message.obtain(null, ACTION_ERROR));
					return;
				}
				try {
					// getUserGroupId returns 0 when there is no user model, so 0 is reported as
					// DB_ERROR. The return still passes through the finally that releases the
					// lock.
					long id = getUserGroupId();
					//user not logged in
					if(id == 0){
						sendCustomMessage(Message.obtain(null, DB_ERROR));
						return;
					}

					TagsAdapter adapter = new TagsAdapter(mContext);
					int privateCatalogId = mContext.getResources().getInteger(R.integer.privateCatalogFeatureId);

					// The user group id fills both id arguments; the single boolean result decides
					// between SYNCED_TRACKING_SYMPTOMS and ACTION_ERROR.
					boolean dbSuccess = adapter.insertUpdateUserTrackSymptomsReport(model.mapItems,
							takeMedicationItem, adherenceTagModel,
							oldAdherenceItem, id, id,
							privateCatalogId);
					if(dbSuccess){
						sendCustomMessage(Message.obtain(null, SYNCED_TRACKING_SYMPTOMS));
					}else{
						sendCustomMessage(Message.obtain(null, ACTION_ERROR));
					}
				}finally {
					locker.unlock();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				sendCustomMessage(Message.obtain(null, ACTION_ERROR));
			}finally {
				// Clears the thread's interrupt flag, so a pending interrupt does not carry into
				// the next message handled on the same looper thread.
				Thread.interrupted();
			}
		}
	}


	/*****************************************************
	 * CONSTRUCTORS *
	 *****************************************************/

	public ApplicationWorkerThread(final Context c) {
		mContext = c;
	}

	/*****************************************************
	 * ACTIONS *
	 *****************************************************/

	public void init() {
		// init thread
		handlerThread = new HandlerThread("InvictusWorkerThread");
		// getLooper() blocks until the started thread has prepared its Looper and returns null if
		// the thread is not alive. In that case threadHandler stays null and later requests are
		// dropped.
		try {
			handlerThread.start();
			android.os.Looper l = handlerThread.getLooper();
			if (l != null) {
				threadHandler = new WorkerHandler(l);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A Message built with a Runnable makes the Handler run that Runnable on the worker thread
	 * instead of calling handleMessage. This is why the symptoms job needs no what-code.
	 */
	public void saveSymptomsTracking(TrackSymptomsChangeModel model, UserTrackingItemModel takeMedicationItem, AdherenceTagModel adherenceTagModel, final UserTrackingItemModel oldAdherenceItem) {
		SyncSymptomsTrackingRunnable syncSymptomsTrackingRunnable = new SyncSymptomsTrackingRunnable(model, takeMedicationItem, adherenceTagModel, oldAdherenceItem);
		if (threadHandler != null) {
			threadHandler.sendMessage(Message.obtain(null, syncSymptomsTrackingRunnable));
		}
	}

	public void saveTriggersTracking(TrackTriggersChangeModel model) {
		if (threadHandler != null) {
			threadHandler.sendMessage(Message
					.obtain(null, SAVE_TRIGGERS_TRACKING, model));
		}
	}

	public void savePhotosTracking(PhotosMapParcelable model) {
		if (threadHandler != null) {
			threadHandler.sendMessage(Message.obtain(null, SAVE_PHOTOS_TRACKING,
					model));
		}
	}

	public void removeMediaWithoutLocalImage() {
		if (threadHandler != null) {
			threadHandler.sendMessage(Message.obtain(null, REMOVE_MEDIA_WITHOUT_LOCAL_IMAGE));
		}
	}

	/**
	 * A RemoteException from the receiving side is only logged, so a job never fails just because
	 * its result could not be delivered.
	 */
	private void sendCustomMessage(Message message) {
		try {
			if (callback != null) {
				callback.send(message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void syncTriggersTrackingWithDB(TrackTriggersChangeModel model) {
		try {
			if (!locker.tryLock(10000, TimeUnit.MILLISECONDS)) {
				sendCustomMessage(Message.obtain(null, ACTION_ERROR));
				return;
			}
			try {
				long id = getUserGroupId();
				//user not logged in
				if(id == 0){
					sendCustomMessage(Message.obtain(null, DB_ERROR));
					return;
				}

				TagsAdapter adapter = new TagsAdapter(mContext);
				int privateCatalogId = mContext.getResources().getInteger(R.integer.privateCatalogFeatureId);

				// Added and deleted triggers go in one call, and its single boolean decides
				// between SYNCED_TRACKING_TRIGGERS and ACTION_ERROR.
				boolean dbSuccess = adapter.insertUpdateUserTrackTriggersReport(model.addedItems, model.deletedItems,
						id, id, privateCatalogId);
				if(dbSuccess){
					sendCustomMessage(Message.obtain(null, SYNCED_TRACKING_TRIGGERS));
				}else{
					sendCustomMessage(Message.obtain(null, ACTION_ERROR));
				}
			}finally {
				locker.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			sendCustomMessage(Message.obtain(null, ACTION_ERROR));
		}finally {
			Thread.interrupted();
		}
	}

	private void syncPhotosTrackingWithDB(PhotosMapParcelable model) {
		try {
			if (!locker.tryLock(10000, TimeUnit.MILLISECONDS)) {
				sendCustomMessage(Message.obtain(null, ACTION_ERROR));
				return;
			}
			try {
				long id = getUserGroupId();
				//user not logged in
				if(id == 0){
					sendCustomMessage(Message.obtain(null, DB_ERROR));
					return;
				}

				// Starts as true, so an empty map or a batch made only of updates still reports
				// SYNCED_TRACKING_PHOTOS.
				boolean dbSuccess = true;
				TagsAdapter adapter = new TagsAdapter(mContext);
				MediaAdapter mediaAdapter = new MediaAdapter(mContext);
				int privateCatalogId = mContext.getResources().getInteger(R.integer.privateCatalogFeatureId);

				// One timestamp serves the whole batch, so all photos inserted in this call share
				// the same created time and date suffix.
				long timestamp = DateUtils.getCurrentDatetimeTimestamp();

				//media name is the body part tag name plus the date
				String timestampStringFormat = DateUtils.getDateString(timestamp);
				for(PhotoModel pModel: model.mapItems.values()){
					//photo insertion
					if(pModel.getMediaItemTagModel() == null){
						TagModel bodyPartTag = INCatalogManager.getTagByElementKey(mContext, pModel.getElementKey(), true);
						// If no tag matches the element key, the photo is skipped and the reported
						// status is unaffected.
						if(bodyPartTag != null){
							// For example, a tag named "Knee" yields a media name of "Knee_"
							// followed by the formatted date of the batch timestamp.
							MediaItemTagModel mediaItemTagModel = MediaItemTagModel.MediaItemTagBuilder.getInstance()
									.setContentURL(pModel.getFileSource())
									.setName(bodyPartTag.getName() + "_" + timestampStringFormat)
									.setCreatedTimestamp(timestamp).build();
							bodyPartTag.addMedia(mediaItemTagModel);

							// After the first failed insert, later inserts are skipped, although
							// media are still attached to their tag objects and updates still run.
							if(dbSuccess){
								dbSuccess = adapter.insertMediaForTag(bodyPartTag, id, id, privateCatalogId);
							}
						}
					//photo update
					}else{
						//update the file uri
						if(pModel.isUpdated()){
							pModel.getMediaItemTagModel().setContentURL(pModel.getFileSource());
							// The result of updateMedia is not checked, so only insertions decide
							// the reported status.
							mediaAdapter.updateMedia(pModel.getMediaItemTagModel(), false);
						}
					}
				}
				if(dbSuccess){
					sendCustomMessage(Message.obtain(null, SYNCED_TRACKING_PHOTOS));
				}else{
					sendCustomMessage(Message.obtain(null, ACTION_ERROR));
				}
			}finally {
				locker.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			sendCustomMessage(Message.obtain(null, ACTION_ERROR));
		}finally {
			Thread.interrupted();
		}
	}

	private void removeMediaWithoutLocalImageDB() {
		try {
			if (!locker.tryLock(10000, TimeUnit.MILLISECONDS)) {
				sendCustomMessage(Message.obtain(null, ACTION_ERROR));
				return;
			}
			try {
				long id = getUserGroupId();
				//user not logged in
				if(id == 0){
					sendCustomMessage(Message.obtain(null, DB_ERROR));
					return;
				}

				MediaAdapter mediaAdapter = new MediaAdapter(mContext);

				List<MediaItemTagModel> mediaToBeDeleted = new ArrayList<>();
				ArrayList<BodyPartSelectionModel> photoBodyParts = INCatalogManager.getBodyPartsForBodyOrientation(mContext, BodyHolder.LPBodyOrientation.LPBodyOrientationFront);
				ArrayList<BodyPartSelectionModel> backPartsModel = INCatalogManager.getBodyPartsForBodyOrientation(mContext, BodyHolder.LPBodyOrientation.LPBodyOrientationBack);
				// Front and back parts are merged into one list, so a single loop checks every
				// body part's photo album.
				photoBodyParts.addAll(backPartsModel);
				int bodyPartsSize = photoBodyParts.size();
				for(int i=0; i< bodyPartsSize; i++){

					BodyPartSelectionModel bodyPartSelectionModel = photoBodyParts.get(i);

					TagModel bodyPartTag = INCatalogManager.getTagByElementKey(mContext, bodyPartSelectionModel.getPhotoAlbumTagElementKey(), true);
					if(bodyPartTag != null && bodyPartTag.getMediaSize() > 0){
						List<MediaItemTagModel> mediaItemTagModels = bodyPartTag.getMedia();
						int mediaItemsCount = mediaItemTagModels.size();
						for(int j = 0 ; j < mediaItemsCount; j++){
							MediaItemTagModel mtm = mediaItemTagModels.get(j);
							// Each stored content URL is parsed as a Uri and its path is checked
							// on disk. When the file no longer exists, exists() is false and that
							// media entry is queued for deletion.
							Uri imageUri = Uri.parse(mtm.getContentURL());
							File imageFile = new File(imageUri.getPath());
							if(!imageFile.exists()){
								mediaToBeDeleted.add(mtm);
							}
						}
					}
				}

				//delete media
				boolean dbSuccess = mediaAdapter.deleteMedia(mediaToBeDeleted, false);
				// deleteMedia runs even when nothing was collected, and its result alone decides
				// between REMOVED_MEDIA_WITHOUT_LOCAL_IMAGE and ACTION_ERROR.
				if(dbSuccess){
					sendCustomMessage(Message.obtain(null, REMOVED_MEDIA_WITHOUT_LOCAL_IMAGE));
				}else{
					sendCustomMessage(Message.obtain(null, ACTION_ERROR));
				}
			}finally {
				locker.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			sendCustomMessage(Message.obtain(null, ACTION_ERROR));
		}finally {
			Thread.interrupted();
		}
	}

	/**
	 * Returns 0 when ApplicationController has no user model; every job treats 0 as "not logged
	 * in".
	 */
	private long getUserGroupId(){
		UserModel user = ApplicationController.getInstance().getUserModel();
		long id = 0L;
		if(user != null){
			id = UserGroupUtils.getInstance().getUserGroupId(user, mContext);
		}
		return id;
	}

	/**
	 * Stops the looper; messages still queued at that point are not processed, so any pending
	 * saves are lost.
	 */
	public synchronized void quit() {
		if (handlerThread != null) {
			handlerThread.quit();
		}
	}

	/**
	 * Sets the Messenger that receives the result codes.
	 */
	public void setCallback(Messenger callback) {
		this.callback = callback;
	}
}
