/*
 * Dialog that produces a report PDF from a web service and hands it to an email app, together with
 * the latest tracked photo when one exists. The generate button checks connectivity, starts or
 * restarts loader 0, shows the controller's loading overlay and schedules EmailSenderThread five
 * seconds out. DataLoader downloads the PDF in the background, writes it into cacheDir, and stores
 * the file and the last tracked photo on this fragment; onLoadFinished then sets emailDataLoaded.
 * EmailSenderThread polls that flag every 100 ms. Once the flag is set, sendEmail hides the
 * overlay and either launches a chooser with the attachments or shows a failure message when no
 * PDF was written.
 */
package com.lansanix.mypso.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.MainActivity;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.fragments.ActionTaker;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.BitmapUtils;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.log.LogsHandler;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.utils.IOUtilities;
import dk.alririo.platforms.bmp.utils.Utils;
import dk.alririo.platforms.bmp.utils.WebServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareDialogFragment extends AbstractDialogFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks, ActionTaker {

    /**
     * Written on the loader thread and read on the main thread in sendEmail; null means the last
     * load produced no file.
     */
    private File pdfReport;
    private File cacheDir;
    private Handler handler;
    /**
     * Set by onLoadFinished and cleared each time a new wait starts; EmailSenderThread sends only
     * while it is true.
     */
    private AtomicBoolean emailDataLoaded = new AtomicBoolean(false);
    private MediaItemTagModel lastTrackedPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_dialog, container, false);

        v.findViewById(R.id.leftButton).setOnClickListener(this);
        v.findViewById(R.id.generateButton).setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.ME_SHARE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // If the directory lookup throws, cacheDir stays null and the loader builds its file
            // with a null parent.
            cacheDir = ApplicationController.getInstance().getMediaFilesDirectory();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                dismiss();
                break;

            case R.id.generateButton:
                generateReport();
                break;
        }
    }

    private void generateReport() {
        Utils u = Utils.getInstance();
        // Without a connection, nothing is loaded; only an info message with two string ids is
        // shown.
        if (!u.getInternetConnection(getActivity())) {
            getActivityController().acceptOperation(Controller.SHOW_INFO_MESSAGE, new int[]{R.string.share_view_alert_title_device_cannot_send_email, R.string.generate_report_internet_connection_required_message});
        } else {
            /** Try to retrieve a possibly existing loader **/
            Loader loader = getLoaderManager().getLoader(0);
            // An existing loader is restarted so each click fetches a new report instead of
            // redelivering the previous result; initLoader is used only when no loader 0 exists
            // yet.
            if (loader != null) {
                // loader exists, then restart it
                getLoaderManager().restartLoader(0, null,
                        this);
            } else {

                // loader does not exist, init it
                getLoaderManager().initLoader(0, null,
                        this);
            }
            // Tag the action
            GtmUtils.pushOpenScreenEvent(getActivity(),
                    GtmUtils.ScreenName.ME_SHARE_GENERATING_REPORT
            );
            getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.share_wait_view_waiting_message});
            showPleaseWaitDialog();
        }
    }

    public void showPleaseWaitDialog() {
        {
            // Clearing the flag here keeps a true value left over from an earlier report from
            // triggering a send before this load finishes.
            emailDataLoaded.set(false);

            /** show the please wait popup **/
            handler = new Handler();
            // Minimum time the overlay stays up. A 2 s load sends at about 5 s, while a 7 s load
            // sends at the first 100 ms poll after it finishes.
            int minimumShowTime = 5000;

            handler.postDelayed(new EmailSenderThread(), minimumShowTime);

        }
    }


    /**
     * Internal thread to send the email payload only after the "show time" has elapsed
     */
    private class EmailSenderThread implements Runnable {

        @Override
        public void run() {
            if (emailDataLoaded.get()) {
                sendEmail();
            } else {
                // Reposts itself with no cap on the number of polls; it stops once the data
                // is loaded or the fragment is destroyed.
                handler.postDelayed(this, 100);
            }
        }
    }



    private void setPdfReport(File pdfReport) {
        this.pdfReport = pdfReport;
    }

    /**
     * Runs on the main thread from EmailSenderThread; the overlay is hidden first so it disappears
     * in both the failure and success branches.
     */
    private void sendEmail() {
        /** stop showing the please wait popup **/
        getActivityController().acceptOperation(Controller.HIDE_LOADER, 0);

        if (pdfReport == null) {
            getActivityController().acceptOperation(Controller.SHOW_INFO_MESSAGE, new int[]{R.string.me_view_alert_title_generate_pdf_failed, R.string.me_view_alert_message_generate_pdf_failed});
        } else {

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");


            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_report_view_mail_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>"
                    + getString(R.string.send_report_view_mail_body)
                    + "</p>"));

            ArrayList<Uri> uris = new ArrayList<Uri>();
            // The PDF is always the first attachment; ACTION_SEND_MULTIPLE with a list in
            // EXTRA_STREAM lets the photo follow it.
            uris.add(Uri.fromFile(pdfReport));

            Uri lastTrackedPhotoUri = null;

            if (lastTrackedPhoto != null) {
                // Add the photo tracked report to the email
                lastTrackedPhotoUri = Uri.parse(lastTrackedPhoto.getContentURL());
            }
            if (lastTrackedPhotoUri != null) {
                // The tracked photo is loaded from the path part of its content URL with 800 by
                // 800 size arguments, then inserted into MediaStore so the attachment is a media
                // content URI.
                Bitmap bitmap = BitmapUtils.getBitmapFromFile(lastTrackedPhotoUri.getPath(), 800, 800);

                String path = MediaStore.Images.Media.insertImage(getActivity()
                                .getContentResolver(), bitmap, "title",
                        (String) null);

                Uri screenshotUri = Uri.parse(path);

                uris.add(screenshotUri);

            }

            emailIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM, uris);

            try {
                GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.ME_SHARE_EMAIL);


                GtmUtils.pushActionEvent(
                        getActivity(),
                        GtmUtils.EventCategory.SHARE_REPORT,
                        GtmUtils.EventAction.EMAIL_SENT,
                        GtmUtils.EventLabel.NA,
                        GtmUtils.ScreenName.ME_SHARE_EMAIL_SENT
                );

                // The result for request code MainActivity.SHARED_REPORT comes back to this
                // fragment. The tracking events above fire before the chooser opens, even when the
                // ActivityNotFoundException branch runs.
                startActivityForResult(
                        Intent.createChooser(emailIntent,
                                "Send mail..."), MainActivity.SHARED_REPORT);

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(),
                        "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // The application context keeps the loader from holding the activity.
        return new DataLoader(getActivity().getApplicationContext(), this);
    }

    /**
     * The loader's result is always null and is not read; the fragment's fields already hold the
     * PDF and the photo.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        /** Loading is done => set the semaphore **/
        emailDataLoaded.set(true);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onDestroy() {
        // Removes EmailSenderThread, which keeps reposting itself and would otherwise run
        // sendEmail after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private static final class DataLoader extends AbstractLoader {

        /**
         * Held weakly so a background load does not keep a destroyed fragment reachable; a cleared
         * reference ends the load without writing anything.
         */
        private WeakReference<ShareDialogFragment> fragmentWeakReference;

        private DataLoader(Context c, ShareDialogFragment fragment) {
            super(c);
            fragmentWeakReference = new WeakReference<ShareDialogFragment>(fragment);
        }

        @Override
        public ArrayList loadInBackground() {
            int businessID = getContext().getResources().getInteger(R.integer.businessId);
            int solutionID = getContext().getResources().getInteger(R.integer.solutionId);
            int featureID = getContext().getResources().getInteger(R.integer.generatePdfFeatureId);

            // Get a reference to the application controller
            ApplicationController applicationController = ApplicationController.getInstance();

            long userID = applicationController.getSavedUserId();

            // The URL comes from a format string filled with business, solution and feature ids
            // from resources, plus the saved user id and main language.
            String url = getContext().getString(R.string.generate_psoriasis_report, businessID, solutionID, featureID, userID, applicationController.getMainLanguage());

            //get the generate PDF payload
            byte[] result = WebServices.getInstance(getContext()).getData(url);

            ShareDialogFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }

            // A failed download clears pdfReport, which leads sendEmail to show the failure
            // message.
            if (result == null) {
                fragment.setPdfReport(null);
            } else {
                /** Write the PDF to disk **/
                fragment.setPdfReport(null);
                // pdfReport was cleared just above, so any failure below leaves it null and
                // sendEmail reports that generation failed.
                FileOutputStream out = null;
                File file;
                try {
                    String fileName = null;
                    fileName = getContext().getString(R.string.send_report_view_email_pdf_report_filename) + ".pdf";

                    file = new File(fragment.cacheDir, fileName);

                    out = new FileOutputStream(file);

                    // The file is stored on the fragment only when IOUtilities.copy reports
                    // success; the stream is closed in finally either way.
                    if (IOUtilities.copy(result, out)) {
                        fragment.setPdfReport(file);
                    }

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    LogsHandler.logException(e);
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // The last tracked photo is refreshed only when the download returned data, even
                // if writing the file failed.
                fragment.setLastTrackedPhoto(INCatalogManager.getLastTrackedPhoto(getContext()));
            }
            return null;
        }
    }

    public void setLastTrackedPhoto(MediaItemTagModel lastTrackedPhoto) {
        this.lastTrackedPhoto = lastTrackedPhoto;
    }
}
