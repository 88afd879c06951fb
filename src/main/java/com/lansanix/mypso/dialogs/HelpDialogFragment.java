/*
 * Full-screen help dialog that shows a short sequence of images for one screen type and advances
 * to the next on each tap. newInstance stores the type's integer code in the arguments. onCreate
 * maps that code back through ScreenType and picks one of two image sets, depending on whether the
 * screen's height-to-width ratio is nearer 1.5 or 1.778. Images load through Picasso into a single
 * black ImageView. A tap past the last image dismisses the dialog, and any registered
 * DialogListener is then notified.
 */
package com.lansanix.mypso.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class HelpDialogFragment extends AbstractDialogFragment implements View.OnClickListener {

    private static String IMAGE_RESOURCE_KEY = "image_resource";

    public enum ScreenType {
        ME_SCREEN(0),
        COMMUNITY(1);

        private Integer value;

        /**
         * Reverse map from code to constant, filled once when the enum class loads; get returns
         * null for a code with no constant.
         */
        private static final Map<Integer, ScreenType> lookup = new HashMap<Integer, ScreenType>();

        static {
            for (ScreenType w : EnumSet.allOf(ScreenType.class)) {
                lookup.put(w.value, w);
            }

        }
        ScreenType(int value) {
            this.value = value;
        }

        public static ScreenType get(int code) {
            return lookup.get(code);
        }
    }

    public interface DialogListener {
        void onDismiss();
    }

    private ImageView imageView;
    private int index;
    private int[] imageResource;
    private DialogListener dialogListener;

    public static HelpDialogFragment newInstance(ScreenType screenType) {
        HelpDialogFragment fragment = new HelpDialogFragment();

        Bundle bundle = new Bundle();
        // Only the int code goes into the arguments, and onCreate turns it back into the constant.
        bundle.putInt(IMAGE_RESOURCE_KEY, screenType.value);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenType screenType = ScreenType.get(getArguments().getInt(IMAGE_RESOURCE_KEY));

        int[] screenDimensions = Utils.getScreenDimensions(getActivity());
        // Example: a width of 1080 and a height of 1920 give a ratio of about 1.778.
        float ratio = (float) screenDimensions[1] / screenDimensions[0];

        float wideRatio = (float) 15 / 10;
        float normalRatio = 1.778F;
        // The nearest ratio wins. A 1080 by 1620 screen (1.5) takes the 1.5 set, and a 1080 by
        // 1920 screen takes the other. A 720 by 1200 screen (1.667) is 0.167 from 1.5 but 0.111
        // from 1.778, so it also takes the 1.778 set.
        if (Math.abs(ratio - wideRatio) < Math.abs(ratio - normalRatio)) {
            switch (screenType) {
                case COMMUNITY:
                    imageResource = new int[]{R.drawable.lang_help_image_community_symptoms_1_5, R.drawable.lang_help_image_community_triggers_1_5};
                    break;
                // Every type other than COMMUNITY, which of the two constants means ME_SCREEN,
                // uses the me images.
                default:
                    imageResource = new int[]{R.drawable.lang_help_image_me_1_ratio_1_5, R.drawable.lang_help_image_me_2_ratio_1_5};
                    break;
            }
        } else {
            switch (screenType) {
                case COMMUNITY:
                    imageResource = new int[]{R.drawable.lang_help_image_community_symptoms_1_7, R.drawable.lang_help_image_community_triggers_1_7};
                    break;
                default:
                    imageResource = new int[]{R.drawable.lang_help_image_me_1_ratio1_7, R.drawable.lang_help_image_me_2_ratio_1_7};
                    break;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(R.color.black);
        imageView.setOnClickListener(this);
        showImage(0);
        return imageView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // index starts at 0. With two images, the first tap shows index 1 (2 > 1), and the second
        // tap dismisses (2 > 2 is false).
        if (imageResource != null && imageResource.length > index + 1) {
            showImage(++index);
        } else {
            dismiss();
        }

    }

    private void showImage(int index) {
        if (imageResource != null && imageResource.length > index) {
            Picasso.with(getActivity()).load(imageResource[index]).into(imageView);
        } else {
            // An out-of-range index falls through to onClick, which dismisses when no further
            // image exists.
            onClick(null);
        }

    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }
}
