/*
 * Shows a full-screen splash dialog over a ViewImage's main layout, with an image and an animated
 * loading text, and decides on dismissal whether to return to the main layout or end the process.
 * show builds everything on the UI thread, so dialog stays null until that runnable runs;
 * showError and dismiss act on that dialog afterwards. The dismissed flag separates a dismissal
 * through dismiss() from any other close.
 */
package com.renmenia.followchannel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashDialog {
    private Dialog dialog;
    private ImageView splashImage;
    private Context context;
    /**
     * Set only by dismiss(); the dismiss listener reads it to choose between restoring the main
     * layout and exiting.
     */
    private boolean dismissed;
    private ViewImage viewer;

    /**
     * Splash screen
     */
    public SplashDialog(ViewImage viewer, Context context, int imageResourceId, final boolean exitOnDismiss) {
        this.context = context;
        this.viewer = viewer;
        show(imageResourceId,exitOnDismiss);
    }

    private void animateText() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.splash_animatexview);
        animation.reset();
        TextView loadingText = (TextView) dialog.findViewById(R.id.TextViewIzq);
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ppalsubscriberbuttom));
        loadingText.clearAnimation();
        loadingText.startAnimation(animation);
    }

    public void show(final int imageResourceId, final boolean exitOnDismiss) {

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The main layout stays hidden while the splash is up and is shown again by the
                // dismiss listener unless the process exits.
                viewer.mainLayout.setVisibility(View.GONE);
                int size;

                dialog = new Dialog(context,
                        android.R.style.Theme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.splash);
                animateText();
                splashImage = (ImageView) dialog.findViewById(R.id.touch);
                // The image is a square about six tenths of the screen height; the division comes
                // first, so a height of 1925 gives 192 * 6 = 1152 pixels.
                size = (ViewImage.screenHeight / 10) * 6;
                splashImage.setImageDrawable(viewer.buildDrawable(context, imageResourceId, size,size));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ViewImage.unbindDrawables(splashImage);
                        System.gc();
                        // Cancelling a Dialog also dismisses it, so after a cancel this runs with
                        // dismissed still false and, when exitOnDismiss is set, stops the viewer's
                        // tasks and exits.
                        if (exitOnDismiss && !dismissed) {
                            viewer.stopTasks();
                            System.exit(0);
                        } else {
                            viewer.mainLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel resets the channel before the dismiss listener runs.
                        viewer.resetChannel();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Must be called while the dialog exists, that is after show's runnable has run and before
     * dismiss.
     */
    public void showError(boolean hasInternetPermission) {
        TextView loadingText = (TextView) dialog.findViewById(R.id.TextViewIzq);
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ppalsubscriberbuttom));
        loadingText.setText(context.getResources().getString(R.string.anerroroccurred));
        loadingText.clearAnimation();
    }

    public void onPause() {
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing());
    }

    public void dismiss() {
        // The flag is set before dismissing, so the listener restores the main layout instead of
        // exiting.
        dismissed =true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
