package com.lansanix.mypso.fragments.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.utils.DateUtils;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * In this loader is performed a long lasting operation in a background worker thread,
 * that identify the available body parts and the existing photos of the user for each body part.
 */
public class TrackPhotosLoader extends AbstractLoader<BodyPartSelectionModel> {

    /**
     * Instance of {@link java.util.Calendar} used to compute the date range of the query
     */
    private final Calendar calendar = DateUtils.getGMTCalendar();

    /**
     * Used for avoiding memory leaks
     */
    private final WeakReference<TrackPhotosFragment> fragmentWeakReference;

    /**
     * Public constructor that is called by the loader manager.
     * This method access the Context instance used by the super class,
     * to pass it in the base class constructor for initialisation.
     *
     * @param context an instance of {@link android.content.Context} class.
     * @param fragment the fragment that receives the loaded data.
     */
    public TrackPhotosLoader(Context context, TrackPhotosFragment fragment) {
        super(context);
        // Weak, so a pending load does not keep the fragment from being collected.
        fragmentWeakReference = new WeakReference<>(fragment);
    }

    /**
     * Loads the body parts for the current orientation, the photos attached to them
     * and the body bitmap matching the user's gender.
     *
     * @return an {@link java.util.ArrayList} containing all
     * the body part selection model objects
     */
    @Override
    public ArrayList<BodyPartSelectionModel> loadInBackground() {

        // Orientation is read at load time, so the fragment must set it before restarting the
        // loader.
        TrackPhotosFragment fragment = fragmentWeakReference.get();
        if (fragment == null) {
            return new ArrayList<>();
        }
        ArrayList<BodyPartSelectionModel> bodyPartSelectionModels = INCatalogManager.getBodyPartsForBodyOrientation(getContext(), fragment.getBodyOrientation());

        // The GMT calendar is created with the loader, so the day is fixed when the loader is
        // made. removeTime gives the start bound and setMidnightDate the end bound.
        DateUtils.removeTime(calendar);
        long startDate = calendar.getTimeInMillis();
        DateUtils.setMidnightDate(calendar);
        long endDate = calendar.getTimeInMillis();

        for (BodyPartSelectionModel partSelectionModel : bodyPartSelectionModels) {
            TagModel tagModel = INCatalogManager.getTagByElementKey(getContext(), partSelectionModel.getPhotoAlbumTagElementKey(), true, startDate, endDate);
            partSelectionModel.setPhotoAlbumTag(tagModel);
            // Only the first media item of each tag is used. The size check keeps getMedia(0) away
            // from an empty tag, and a null tag is still stored on the part.
            if (tagModel != null && tagModel.getMediaSize() > 0) {
                MediaItemTagModel mediaItemTagModel = tagModel.getMedia(0);
                PhotoModel photoModel = new PhotoModel();
                photoModel.setMediaItemTagModel(mediaItemTagModel);
                // Written into the fragment's map from this worker thread, keyed the same way as
                // the fragment's lookups.
                fragment.getPhotosData().put(tagModel.getElementKey().hashCode(), photoModel);
            }
        }

        int bodyBitmapId = 0;

        switch (fragment.getBodyOrientation()) {
            case LPBodyOrientationBack:
                // A gender of Constants.FEMALE picks the female illustration; every other value picks the male
                // one.
                bodyBitmapId = fragment.getGender() == Constants.FEMALE ? R.drawable.body_illustration_female_back : R.drawable.body_illustration_male_back;
                break;
            case LPBodyOrientationFront:
                bodyBitmapId = fragment.getGender() == Constants.FEMALE ? R.drawable.body_illustration_female_front : R.drawable.body_illustration_male_front;
                break;
        }

        Bitmap bodyBitmap = BitmapFactory.decodeResource(getContext().getResources(), bodyBitmapId);

        // Set before returning, so onLoadFinished finds the bitmap for this orientation.
        fragment.setBodyBitmap(bodyBitmap);

        return bodyPartSelectionModels;
    }

}
