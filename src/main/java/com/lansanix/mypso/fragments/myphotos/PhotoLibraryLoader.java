/*
 * Runs the background load behind the photo library's body map. It fetches the body parts for the
 * fragment's current orientation, attaches each part's album tag, and stores a PhotoModel for the
 * first media item of each non-empty tag in the fragment's photosData map. It then decodes the
 * body drawing that matches gender and orientation and stores it on the fragment. The fragment
 * applies both results in onLoadFinished together with the returned list of parts.
 */
package com.lansanix.mypso.fragments.myphotos;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class PhotoLibraryLoader extends AbstractLoader<BodyPartSelectionModel> {

  /**
   * A weak reference, so the loader does not keep the fragment alive; loadInBackground holds it
   * only for one load and returns an empty list if the fragment is already gone.
   */
  private final WeakReference<PhotoLibraryFragment> fragmentWeakReference;
  /**
   * Built with the default pattern for the default locale and reused for every part within one
   * load.
   */
  private final SimpleDateFormat formatter;

  public PhotoLibraryLoader(Context c, PhotoLibraryFragment fragment) {
    super(c);
    this.fragmentWeakReference = new WeakReference<>(fragment);
    formatter = new SimpleDateFormat();
  }

  @Override
  public ArrayList<BodyPartSelectionModel> loadInBackground() {
    PhotoLibraryFragment fragment = fragmentWeakReference.get();
    if (fragment == null) {
      return new ArrayList<>();
    }
    ArrayList<BodyPartSelectionModel> bodyPartSelectionModels =
        INCatalogManager.getBodyPartsForBodyOrientation(getContext(), fragment.getBodyOrientation());
    // A single Date is reused: setTime moves it to each photo's timestamp just before formatting.
    Date date = new Date();

    for (BodyPartSelectionModel partSelectionModel : bodyPartSelectionModels) {
      // The tag is set on the part even when it is null; onBodyPartSelected later reads it to load
      // that part's album.
      TagModel tagModel = INCatalogManager.getTagByElementKey(getContext(), partSelectionModel.getPhotoAlbumTagElementKey(), true);
      partSelectionModel.setPhotoAlbumTag(tagModel);

      // Parts with no tag or no media get no entry in photosData.
      if (tagModel != null && tagModel.getMediaSize() > 0) {
        MediaItemTagModel mediaItemTagModel = tagModel.getMedia(0);
        PhotoModel photoModel = new PhotoModel();
        photoModel.setCreatedTimeStamp(mediaItemTagModel.getCreatedTimestamp());
        photoModel.setFileSource(Uri.parse(mediaItemTagModel.getContentURL()).getPath());
        date.setTime(photoModel.getCreatedTimeStamp());
        photoModel.setFormattedDate(formatter.format(date));
        photoModel.setHeaderName(tagModel.getName());
        // Keyed by the hash code of the tag's element key, so a later load for the same part
        // replaces its earlier entry instead of adding one.
        fragment.getPhotosData().put(tagModel.getElementKey().hashCode(), photoModel);
      }
    }

    // finally make sure we get the correct body drawable
    int imageResource = 0;
    switch (fragment.getBodyOrientation()) {
      case LPBodyOrientationBack:
        // Gender value Constants.FEMALE picks the female drawings; every other value picks the male ones.
        if (fragment.getGender() == Constants.FEMALE) {
          imageResource = R.drawable.body_illustration_female_back;
        } else {
          imageResource = R.drawable.body_illustration_male_back;
        }
        break;
      case LPBodyOrientationFront:
        if (fragment.getGender() == Constants.FEMALE) {
          imageResource = R.drawable.body_illustration_female_front;
        } else {
          imageResource = R.drawable.body_illustration_male_front;
        }
        break;
    }
    // Set before returning, so the bitmap is already in place when onLoadFinished passes it to
    // bodyHolder.
    fragment.setBodyBitmap(BitmapFactory.decodeResource(getContext().getResources(), imageResource));
    return bodyPartSelectionModels;
  }
}
