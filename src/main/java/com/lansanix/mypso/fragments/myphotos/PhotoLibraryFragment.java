/*
 * Shows a body map for the current front or back orientation, with each body part's photo, and
 * switches to an album viewer when a part is tapped. Two loaders drive it: the body-parts loader
 * (PhotoLibraryLoader) reads orientation and gender back through the getters, fills the shared
 * photosData map and sets bodyBitmap, and onLoadFinished then hands both to BodyHolder. The photos
 * loader runs once per selection with that part's tag, and a non-empty result switches displayType
 * to AlbumView. Each change of displayType is followed by initActionBar, and leaving the album by
 * back or onPause stops playback and restores the body map.
 */
package com.lansanix.mypso.fragments.myphotos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.widgets.BodyHolder;
import com.lansanix.mypso.widgets.PhotoAlbumViewer;
import com.lansanix.mypso.widgets.graph.CalendarController;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Photo library: displays a gender specific body map covering one body area, either 'front' or 'back',
 * with the latest photo of each body part. Selecting a body part opens its photo album, which can be played.
 * The user can switch between the front body and the back body with the radio buttons.
 * Default body map view when launching the feature is "Body Front".
 */
public class PhotoLibraryFragment extends AbstractFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener, BodyHolder.OnBodySelectionListener {
    /**
     * onCreateLoader and onLoadFinished dispatch on these IDs, and any ID other than
     * PHOTOS_LOADER_ID is handled as the body-parts loader.
     */
    private static final int BODY_PARTS_LOADER_ID = 0;
    private static final int PHOTOS_LOADER_ID = 1;

    /**
     * Set by PhotoLibraryLoader during its load and only applied to bodyHolder in onLoadFinished,
     * so it always pairs with the parts list from the same load.
     */
    private Bitmap bodyBitmap;
    /**
     * Filled in onActivityCreated before the first load starts, because PhotoLibraryLoader reads
     * it through getGender to pick the drawing.
     */
    private int gender;
    private TextView cancelButton;
    private TextView doneButton;
    private BodyHolder bodyHolder;
    private PhotoAlbumViewer photoAlbumViewer;
    private BodyPartSelectionModel bodyPartSelectionModel;
    /**
     * Drives the action bar contents and whether the right button toggles playback; it becomes
     * AlbumView only after a non-empty album has loaded.
     */
    private DisplayType displayType = DisplayType.BodyMapView;
    private BodyHolder.LPBodyOrientation bodyOrientation = BodyHolder.LPBodyOrientation.LPBodyOrientationFront;
    /**
     * One map instance is given to bodyHolder in onCreateView and filled by PhotoLibraryLoader, so
     * entries added during a load are visible to the view without handing it over again.
     */
    private final HashMap<Integer, PhotoModel> photosData = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_photo_library, container, false);

        bodyHolder = (BodyHolder) v.findViewById(R.id.bodyHolder);
        bodyHolder.setType(BodyHolder.Type.Library);
        bodyHolder.setCallback(this);
        bodyHolder.setPhotosData(photosData);
        photoAlbumViewer = (PhotoAlbumViewer) v.findViewById(R.id.photoViewer);

        initActionBar();

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bodyHolder = (BodyHolder) view.findViewById(R.id.bodyHolder);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup1);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();
                switch (id) {
                    case R.id.radio1:
                        bodyOrientation = BodyHolder.LPBodyOrientation.LPBodyOrientationFront;
                        GtmUtils.pushOpenScreenEvent(PhotoLibraryFragment.this.getActivity(), GtmUtils.ScreenName.MY_PHOTOS_FRONT);
                        // restartLoader rather than initLoader, so a new PhotoLibraryLoader runs
                        // with the orientation just set; initLoader would keep the loader that
                        // already holds the other side's results.
                        getLoaderManager().restartLoader(BODY_PARTS_LOADER_ID, null, PhotoLibraryFragment.this);
                        break;
                    // Any checked ID other than radio1 is treated as the back view.
                    default:
                        bodyOrientation = BodyHolder.LPBodyOrientation.LPBodyOrientationBack;
                        GtmUtils.pushOpenScreenEvent(PhotoLibraryFragment.this.getActivity(), GtmUtils.ScreenName.MY_PHOTOS_BACK);
                        getLoaderManager().restartLoader(BODY_PARTS_LOADER_ID, null, PhotoLibraryFragment.this);
                        break;
                }
            }
        });

        // If radio1 was not already checked, checking it here fires the listener above, which
        // tracks the front screen and restarts the body-parts loader.
        RadioButton button1 = (RadioButton) view.findViewById(R.id.radio1);
        button1.setChecked(true);
    }

    /**
     * Rebuilds the custom action bar from displayType: the album shows the part name, a back
     * button and a play button, and the body map hides both buttons. bodyPartSelectionModel must
     * be set before displayType becomes AlbumView, since the title is read from it.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        cancelButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
        cancelButton.setOnClickListener(this);
        doneButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        // Made visible here first; the body-map branch below hides it again.
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
        switch (displayType) {
            case AlbumView:
                titleText.setText(bodyPartSelectionModel.getName());
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(getString(R.string.btn_title_back));
                doneButton.setText(getString(R.string.btn_title_play));
                break;
            default:
                titleText.setText(R.string.photo_library_view_navigation_title);
                cancelButton.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gender = UserPreferences.getInstance().getGender(getActivity());
        // Paired with acceptOperation(Controller.HIDE_LOADER, 0) in onLoadFinished once the body map has loaded.
        getActivityController().acceptOperation(Controller.SHOW_LOADER,
                new int[]{R.string.please_wait, R.string.processing_data_message});
        // Started only after gender is set above, since the loader reads it as soon as it runs.
        getLoaderManager().initLoader(BODY_PARTS_LOADER_ID, null, this);
    }

    @Override
    public void onBodyPartSelected(BodyPartSelectionModel bodyPart) {
        // Kept so initActionBar can title the album once its photos arrive in onLoadFinished.
        bodyPartSelectionModel = bodyPart;
        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.MY_PHOTOS_VIEW_PHOTO + "/" + bodyPart.getTrackingScreenName());
        Bundle b = new Bundle();
        // The tag travels under CalendarController.STATE_KEY, and onCreateLoader reads it back
        // from the same key to build AlbumDataLoader.
        b.putParcelable(CalendarController.STATE_KEY, bodyPart.getPhotoAlbumTag());
        // onLoadFinished destroys the photos loader after each delivery, so the init branch is the
        // usual one; restart covers a selection made while an earlier album load still exists, so
        // the new tag replaces it.
        Loader<?> l = this.getLoaderManager().getLoader(PHOTOS_LOADER_ID);
        if (l != null) {
            this.getLoaderManager().restartLoader(PHOTOS_LOADER_ID, b, this);
        } else {
            this.getLoaderManager().initLoader(PHOTOS_LOADER_ID, b, this);
        }
    }

    /**
     * Called by PhotoLibraryLoader during its load; the value is read only in onLoadFinished.
     */
    public void setBodyBitmap(Bitmap bodyBitmap) {
        this.bodyBitmap = bodyBitmap;
    }

    /**
     * Returns the live map rather than a copy, so PhotoLibraryLoader's puts reach the map
     * bodyHolder holds.
     */
    public HashMap<Integer, PhotoModel> getPhotosData() {
        return photosData;
    }

    public int getGender() {
        return gender;
    }

    public BodyHolder.LPBodyOrientation getBodyOrientation() {
        return bodyOrientation;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        AbstractLoader loader;
        switch (id) {
            case PHOTOS_LOADER_ID:
                loader = new AlbumDataLoader(getActivity().getApplicationContext(), (TagModel) args.getParcelable(CalendarController.STATE_KEY));
                break;
            default:
                loader = new PhotoLibraryLoader(getActivity().getBaseContext(), this);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case PHOTOS_LOADER_ID:
                // A null or empty album leaves the body map showing and displayType unchanged.
                if (data != null && !((ArrayList) data).isEmpty()) {
                    photoAlbumViewer.setPhotos((ArrayList) data);
                    photoAlbumViewer.setVisibility(View.VISIBLE);
                    displayType = DisplayType.AlbumView;
                    initActionBar();
                }
                // Destroyed after every delivery, empty or not, so the next selection creates a
                // fresh loader through initLoader in onBodyPartSelected.
                getLoaderManager().destroyLoader(loader.getId());
                break;
            default:
                // bodyBitmap was decoded by the same PhotoLibraryLoader run, so it matches the
                // orientation of this parts list.
                bodyHolder.setImageBitmap(bodyBitmap);
                bodyHolder.setBodyPartSelectionModels((ArrayList) data);
                getActivityController().acceptOperation(Controller.HIDE_LOADER, 0);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                onBackPressed();
            case R.id.rightButton:
                // On the body map the right button is hidden and this check ignores it; in the
                // album each press toggles playback and swaps the label between play and stop.
                if (displayType == DisplayType.AlbumView) {
                    if (photoAlbumViewer.isPlaying()) {
                        photoAlbumViewer.stop();
                        doneButton.setText(R.string.btn_title_play);
                    } else {
                        photoAlbumViewer.play();
                        doneButton.setText(R.string.btn_title_stop);
                    }
                }
                break;
        }
    }

    /**
     * Returns true when it handled the press by closing the album and restoring the body map, and
     * false when the body map is already showing.
     */
    public boolean onBackPressed() {
        if (displayType == DisplayType.AlbumView) {
            photoAlbumViewer.stop();
            photoAlbumViewer.setVisibility(View.GONE);
            displayType = DisplayType.BodyMapView;
            initActionBar();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // Performs the same teardown as onBackPressed, so a fragment paused in the album comes
        // back on the body map with playback stopped.
        super.onPause();
        if (displayType == DisplayType.AlbumView) {
            photoAlbumViewer.stop();
            photoAlbumViewer.setVisibility(View.GONE);
            displayType = DisplayType.BodyMapView;
            initActionBar();
        }
    }

    public enum DisplayType {
        BodyMapView,
        AlbumView
    }

    /**
     * Loads the media items of one body part's tag. The constructor is private, so only this
     * fragment's onCreateLoader creates it.
     */
    public static final class AlbumDataLoader extends AbstractLoader<MediaItemTagModel> {

        private final TagModel bodyPart;

        private AlbumDataLoader(Context c, TagModel bodyPart) {
            super(c);
            this.bodyPart = bodyPart;
        }

        @Override
        public ArrayList<MediaItemTagModel> loadInBackground() {
            return INCatalogManager.getMediaItemsForTagModel(getContext(), bodyPart);
        }
    }
}
