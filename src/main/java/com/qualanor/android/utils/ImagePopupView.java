/*
 * Options are read only when initiatePopupWithGlide runs, so setters called later take effect only
 * on the next build. The dialog field links building and showing: viewPopup does nothing before a
 * build and does not show a dialog twice. Glide fills the image view asynchronously, so the popup
 * can appear before the picture arrives.
 */
package com.qualanor.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * A popup that shows one image (loaded by Glide from a URL) over a coloured background, with an
 * optional close icon and optional close-on-tap of the image. Set the options, call
 * initiatePopupWithGlide once, then viewPopup each time it should show.
 */
public class ImagePopupView {

    private final Context context;
    private int backgroundColor = Color.BLACK;
    private boolean fullScreen;
    private boolean hideCloseIcon;
    private boolean imageOnClickClose;
    /**
     * Null until the first build; each call to initiatePopupWithGlide replaces it with a new
     * dialog.
     */
    private Dialog dialog;

    public ImagePopupView(Context context) {
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setHideCloseIcon(boolean hideCloseIcon) {
        this.hideCloseIcon = hideCloseIcon;
    }

    public void setImageOnClickClose(boolean imageOnClickClose) {
        this.imageOnClickClose = imageOnClickClose;
    }

    /**
     * Builds the popup with the current options and starts loading the image.
     */
    public void initiatePopupWithGlide(String url) {
        // 16 dp converted to pixels; at density 2.0 this gives 32, so the image margins are 32 px
        // at the sides and 96 px at the top and bottom.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(backgroundColor);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The top and bottom margins are three times the side margins.
        imageParams.setMargins(padding, padding * 3, padding, padding * 3);
        root.addView(imageView, imageParams);

        // Full screen only changes the theme; both themes are translucent without a title bar.
        dialog = new Dialog(context, fullScreen
                ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        // Lets the back key close the popup as well as the close icon or image tap.
        dialog.setCancelable(true);

        if (!hideCloseIcon) {
            ImageView closeIcon = new ImageView(context);
            closeIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            // Integer halving: 32 px gives 16 px of padding, and 24 px (density 1.5) gives 12 px.
            closeIcon.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Added after the image, so it draws above it in the top end corner.
            root.addView(closeIcon, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (imageOnClickClose) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Starts the load; the image view stays empty until Glide delivers the picture.
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Shows the popup built by initiatePopupWithGlide.
     */
    public void viewPopup() {
        // Does nothing until a build has created the dialog, and skips show when it is already
        // visible.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
