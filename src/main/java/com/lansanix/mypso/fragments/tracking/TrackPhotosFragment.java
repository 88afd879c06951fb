package com.lansanix.mypso.fragments.tracking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.Toast;

import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.models.PhotosMapParcelable;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.FileUtils;
import com.lansanix.mypso.widgets.BodyHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Presents the Take Photo interface, in which the user is able to take a photo of the selected body part.
 * This fragment uses TrackPhotosLoader for loading the data in background on a worker thread. The loaded data
 * identify the available body parts and the existing photos of the user for each body part.
 */
public class TrackPhotosFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<ArrayList<BodyPartSelectionModel>>, View.OnClickListener, BodyHolder.OnBodySelectionListener {

    /**
     * The bitmap from which the BodyHolder draws the Human Body.
     */
    private Bitmap bodyBitmap;

    /**
     * The orientation(front or back) of the body from which the picture is being taken. The default value is front
     */
    private BodyHolder.LPBodyOrientation bodyOrientation = BodyHolder.LPBodyOrientation.LPBodyOrientationFront;

    /**
     * Instance of {@link android.widget.TextView} from action bar layout for the left button.
     */
    private TextView cancelButton;

    /**
     * Instance of {@link android.widget.TextView} from action bar layout for title "Done"
     */
    private TextView doneButton;

    /**
     * The gender of the user
     */
    private int gender;

    /**
     * Identifying value for the requested camera action
     */
    private final int TAKE_PICTURE_ACTION = 1;

    /**
     * Instance of {@link android.view.View} from fragment_track_photo layout which contains layout_addPhotoDialog.
     */
    private View addPhotoDialog;

    /**
     * Instance of {@link android.widget.TextView} from fragment_track_photo layout which contains text displayed.
     */
    private TextView addPhotoDialogLabel;

    /**
     * Instance of {@link BodyHolder} from fragment_track_photo layout which contains body parts of man or woman
     * between the front or back orientation selected.
     */
    private BodyHolder bodyHolder;

    /**
     * Represents a HashMap with key {@link java.lang.Integer}, and
     * value {@link com.lansanix.mypso.models.PhotoModel}
     * which contains list of photos with key of id of the body part.
     */
    private HashMap<Integer, PhotoModel> photosData = new HashMap<Integer, PhotoModel>();

    /**
     * Represents the file path of the temporary saved taken photo from camera
     */
    private String tempFilePath;

    /**
     * Represents the selected body part containing the informations for the selected body part of the user.
     */
    private BodyPartSelectionModel bodyPartSelectionModel;

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           the LayoutInflater that should be used to inflate any views in the fragment.
     * @param container          the Container that will hold the fragment's UI.
     * @param savedInstanceState a bundle that contains the state of the Fragment, if that state was previously saved..
     * @return a View containing the fragment's UI, or null if no UI component has been created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_photo, container, false);

        bodyHolder = (BodyHolder) v.findViewById(R.id.bodyHolder);
        bodyHolder.setType(BodyHolder.Type.Tracking);
        bodyHolder.setCallback(this);
        // This map is the one the loader fills and onActivityResult updates. All of them key
        // entries by the hashCode of the photo album element key string, so two keys with equal
        // hashCodes would share one entry.
        bodyHolder.setPhotosData(photosData);

        RadioGroup bodyOrientationRadioGroup = (RadioGroup) v.findViewById(R.id.radioGroup1);
        bodyOrientationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio1:
                        // The orientation must be set before the loader restarts, because the new
                        // loader reads getBodyOrientation on its worker thread to pick the body
                        // parts and the bitmap.
                        bodyOrientation = BodyHolder.LPBodyOrientation.LPBodyOrientationFront;
                        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_PHOTOS_FRONT);
                        // restartLoader rather than initLoader, so the result for the previous
                        // orientation is dropped and a new load runs. Both branches reuse loader
                        // id 0.
                        getLoaderManager().restartLoader(0, null, TrackPhotosFragment.this);
                        break;
                    // Any checked id other than radio1 is treated as the back orientation.
                    default:
                        bodyOrientation = BodyHolder.LPBodyOrientation.LPBodyOrientationBack;
                        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_PHOTOS_BACK);
                        getLoaderManager().restartLoader(0, null, TrackPhotosFragment.this);
                        break;
                }
            }
        });

        RadioButton button = (RadioButton) v.findViewById(R.id.radio1);
        // The listener is attached before this call, so checking the front button here can fire it
        // and restart the loader for the front orientation.
        button.setChecked(true);

        addPhotoDialog = v.findViewById(R.id.addPhotoDialog);
        addPhotoDialogLabel = (TextView) v.findViewById(R.id.label1);

        // This dialog cancel only hides the dialog and clears the selection. The action bar
        // leftButton instead sends operation FINISH.
        View but = v.findViewById(R.id.cancelButton);
        but.setOnClickListener(this);
        but = v.findViewById(R.id.takePhoto);
        but.setOnClickListener(this);

        initActionBar();

        return v;
    }

    /**
     * Helper method which initialise the action bar
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_layout);
        ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title))
                .setText(R.string.photo_library_view_navigation_title);
        cancelButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
        cancelButton.setOnClickListener(this);
        doneButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        doneButton.setText(getString(R.string.btn_title_done));
        doneButton.setOnClickListener(this);
    }

    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Gender is read before the loader starts, because loadInBackground calls getGender to
        // choose the male or female illustration.
        gender = UserPreferences.getInstance().getGender(getActivity());

        // Operation SHOW_LOADER is sent with a please-wait message before loading. onLoadFinished sends
        // operation HIDE_LOADER once the data arrives.
        getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.processing_data_message});
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                closeAddPhotoDialog();
                break;
            case R.id.rightButton:
                // Operation SHOW_LOADER with the same messages comes before the save. The save hands the
                // whole photo map over in savePhoto.
                getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.processing_data_message});
                savePhoto();
                break;
            case R.id.takePhoto:
                takePhotoForSelectedBodyPart();
                break;
            case R.id.leftButton:
                getActivityController().acceptOperation(Controller.FINISH);
                break;
        }
    }

    /**
     * Helper method which close the dialog
     */
    private void closeAddPhotoDialog() {
        addPhotoDialog.setVisibility(View.INVISIBLE);
        bodyHolder.clearSelection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The action bar views outlive this fragment, so the references are dropped here.
        cancelButton = null;
        doneButton = null;
    }

    /**
     * Called when the user selects a body part.
     *
     * @param bodyPart the selected body part.
     */
    @Override
    public void onBodyPartSelected(BodyPartSelectionModel bodyPart) {
        bodyPartSelectionModel = bodyPart;

        // Uses the same key derivation as the loader and onActivityResult. A found entry means
        // this part already has a photo, so the label offers replacing instead of adding.
        PhotoModel photoModel = photosData.get(bodyPart.getPhotoAlbumTagElementKey().hashCode());

        if ("IT".equals("DE"))
            addPhotoDialogLabel.setTextSize(14);

        if (photoModel == null) {
            addPhotoDialogLabel.setText(getString(R.string.track_photos_view_album_header_add_photo, bodyPart.getName()));
        } else {
            addPhotoDialogLabel.setText(getString(R.string.track_photos_view_album_header_replace_photo, bodyPart.getName()));
        }

        GtmUtils.ScreenName name = bodyOrientation == BodyHolder.LPBodyOrientation.LPBodyOrientationBack
                ? GtmUtils.ScreenName.TRACK_PHOTOS_BACK : GtmUtils.ScreenName.TRACK_PHOTOS_FRONT;

        // The screen name is the string form of the front or back name followed by the part's own
        // suffix.
        GtmUtils.pushOpenScreenEvent(getActivity(),
                name + bodyPart.getTrackingScreenName());
        addPhotoDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Helper method which starts the camera application to take a photo of the selected body part.
     * The photo is written to a temporary file; if no temporary file is available a toast is shown instead.
     */
    private void takePhotoForSelectedBodyPart() {
        try {
            File file = FileUtils.getInstance().getTempFile(getActivity().getApplicationContext());

            if (file != null) {
                // The path is kept in a field because with EXTRA_OUTPUT the camera writes to this
                // file and the result intent need not carry it. onActivityResult reads this field,
                // and each new capture overwrites it.
                tempFilePath = file.getAbsolutePath();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                // Lets the camera app write to the output URI.
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_PHOTOS_CAMERA_ACTIVATED);

                startActivityForResult(takePictureIntent, TAKE_PICTURE_ACTION);
            } else {
                // A null temp file means no file could be made. The user is told external storage
                // is unavailable, and no camera is started.
                Toast.makeText(getActivity().getApplicationContext(), R.string.external_storage_not_available_toast_message, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // An IOException is logged and the user is told no file could be made. No camera is started.
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), R.string.external_storage_not_available_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called as a result for user's photo take from camera
     *
     * @param requestCode identifies which intent requested the result
     * @param resultCode  result code
     * @param data        additional data returned by calling process
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE_ACTION:
                // Without a selected body part there is nowhere to attach the photo, so the result
                // is dropped.
                if (resultCode == Activity.RESULT_OK && bodyPartSelectionModel != null) {
                    PhotoModel photoModel = photosData.get(bodyPartSelectionModel.getPhotoAlbumTagElementKey().hashCode());
                    // A part with no photo gets a fresh model carrying the temp file, name and
                    // element key. An existing model, which may come from the loader holding only
                    // the stored media item, keeps its other fields and is flagged as updated.
                    if (photoModel == null) {
                        photoModel = new PhotoModel();
                        photoModel.setFileSource(tempFilePath);
                        photoModel.setHeaderName(bodyPartSelectionModel.getName());
                        photoModel.setElementKey(bodyPartSelectionModel.getPhotoAlbumTagElementKey());
                        photosData.put(bodyPartSelectionModel.getPhotoAlbumTagElementKey().hashCode(), photoModel);
                    } else {
                        photoModel.setFileSource(tempFilePath);
                        photoModel.setUpdated(true);
                    }
                    GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_PHOTOS_PICTURE_TAKEN);
                    GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED,
                            GtmUtils.EventAction.PHOTO, bodyPartSelectionModel.getTrackingEventLabel(),
                            GtmUtils.ScreenName.TRACK_PHOTOS_PICTURE_TAKEN);

                    // The dialog closes only on a successful capture; on cancel it stays open.
                    closeAddPhotoDialog();
                } else {
                    // A cancelled or failed capture keeps the selection, so a later capture from the
                    // still-open dialog is attached to the same part.
                }
                break;
        }
    }

    /**
     * Helper method which passes the collected photos to the activity controller for saving.
     */
    public void savePhoto() {
        // Sends every entry in the map, including the unchanged ones the loader put there. New
        // captures carry a file source, replaced ones are also flagged updated, and loaded ones
        // hold only their media item.
        getActivityController().acceptOperation(Controller.SAVE_PHOTOS_TRACKING, new PhotosMapParcelable(photosData));
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id     the id of the loader
     * @param bundle null if no arguments were supplied when the loader was initialised, otherwise the arguments supplied.
     * @return Return a new Loader instance that will be started.
     */
    @Override
    public Loader<ArrayList<BodyPartSelectionModel>> onCreateLoader(int id, Bundle bundle) {
        // The application context is used here, and the loader holds the fragment only weakly.
        return new TrackPhotosLoader(getActivity().getApplicationContext(), this);
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader      the loader that has finished.
     * @param bodyPartSelectionModels the data generated by the loader.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<BodyPartSelectionModel>> loader, ArrayList<BodyPartSelectionModel> bodyPartSelectionModels) {

        // The loader sets bodyBitmap before returning, so this bitmap matches the orientation just
        // loaded.
        bodyHolder.setImageBitmap(bodyBitmap);
        bodyHolder.setBodyPartSelectionModels(bodyPartSelectionModels);
        getActivityController().acceptOperation(Controller.HIDE_LOADER, 0);
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * The application should at this point remove any references it has to the Loader's data.
     *
     * @param loader the loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Setter method for the body bitmap.
     *
     * @param bodyBitmap the desired bodyBitmap for Human Body Part.
     */
    public void setBodyBitmap(Bitmap bodyBitmap) {
        this.bodyBitmap = bodyBitmap;
    }

    /**
     * Getter method for {@link #photosData} data map.
     *
     * @return the desired photos data map for Human Body Part.
     */
    public HashMap<Integer, PhotoModel> getPhotosData() {
        return photosData;
    }

    /**
     * Getter method for user gender
     *
     * @return the desired gender for the User.
     */
    public int getGender() {
        return gender;
    }

    /**
     * Getter method for user body orientation
     *
     * @return the desired body orientation for Human Body Part.
     */
    public BodyHolder.LPBodyOrientation getBodyOrientation() {
        return bodyOrientation;
    }

}
