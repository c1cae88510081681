/*
 * Runs a full-screen first-run walkthrough dialog over a looping background video. It fades in a
 * welcome title and a start button, and the start tap fades in a choice between the current system
 * wallpaper and a bundled one. Any choice, or skip, leads to wallpaperSelected. That either shows
 * the WalkthroughManager's first prompt view or, when the manager reports it is done, shows a
 * progress view for three seconds and dismisses. Activity and permission results are passed on to
 * the manager, and the host activity hears of dismissal if it implements OnWalkthroughListener.
 */
package com.veldaren.rocketl.walkthrough;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements WalkthroughListener so it can register itself on the manager it creates in
 * onCreateView.
 */
public class WalkthroughDialogFragment extends DialogFragment implements FragmentCompat.OnRequestPermissionsResultCallback, WalkthroughManager.WalkthroughListener {
    VideoView videoView;
    Button startButton;
    View startContainer;

    private TextView welcomeTitleTv;
    private TextView skipTv;
    private ImageView currentIv, recommendedIv;
    private View wallpaperContainer;
    LinearLayout progressContainer;
    private ViewGroup confettiContainer;

    private OnWalkthroughListener onWalkthroughListener;

    WalkthroughManager walkthroughManager;

    private List<AppInfo> mApps;
    private WallpaperManager wallpaperManager;
    private FrameLayout walkManagerContainer;
    /**
     * Set to true by wallpaperSelected once the user has taken any wallpaper option, including
     * skip.
     */
    boolean wallpaperSelected = false;

    public WalkthroughDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, which happens
        // after onCreateDialog returns, so the dialog shows no title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements OnWalkthroughListener; otherwise it
        // stays null and onDismiss notifies no one.
        if (context instanceof OnWalkthroughListener) {
            onWalkthroughListener = (OnWalkthroughListener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window exists by then. Matching the parent and
            // clearing the background lets the layout cover the screen instead of the default
            // dialog frame.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.trackEvent("walkthrough_shown", getActivity());
        final View v = inflater.inflate(R.layout.fragment_walkthrough_dialog, container, false);
        startContainer = v.findViewById(R.id.walk_start_container);
        startButton = (Button) v.findViewById(R.id.walk_start_btn);
        wallpaperContainer = v.findViewById(R.id.walk_wallpaper_container);
        progressContainer = (LinearLayout) v.findViewById(R.id.walk_progress_container);
        welcomeTitleTv = (TextView) v.findViewById(R.id.welcome_tv);
        // The layout's welcome text is used as a format pattern, with the app name filling its
        // placeholder.
        welcomeTitleTv.setText(String.format(welcomeTitleTv.getText().toString(), getString(R.string.app_name)));
        skipTv = (TextView) v.findViewById(R.id.walk_wallpaper_skip);
        currentIv = (ImageView) v.findViewById(R.id.wall_current_iv);
        recommendedIv = (ImageView) v.findViewById(R.id.wall_recommended_iv);
        confettiContainer = (ViewGroup) v.findViewById(R.id.walk_confetti_container);
        videoView = (VideoView) v.findViewById(R.id.videoview);
        walkManagerContainer = (FrameLayout) v.findViewById(R.id.walk_manager_content);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the background video restarts by
                // itself when it ends.
                mp.setLooping(true);
                mp.start();
            }
        });
        videoView.setVideoURI(Uri.parse("android.resource://com.xdev.messenger.plus/2131296256"));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_start_tapped", getActivity());
                // Hides the start screen and fades the wallpaper chooser in from transparent over
                // one second.
                startContainer.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                wallpaperContainer.setAlpha(0f);
                wallpaperContainer.setVisibility(View.VISIBLE);
                wallpaperContainer.animate()
                        .setDuration(1000)
                        .alpha(1f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                            }
                        });
            }
        });
        skipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_recommended_wallpaper_skipped", getActivity());
                wallpaperSelected();
            }
        });
        currentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_current_wallpaper_selected", getActivity());
                wallpaperSelected();
            }
        });
        recommendedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_recommended_wallpaper_selected", getActivity());
                // Decodes the bundled wallpaper and sets it as the system wallpaper. A failure is
                // only logged, and the walkthrough moves on either way. wallpaperManager is
                // assigned in onViewCreated, which runs before any tap can arrive.
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.recomm_wallpaper);
                try {
                    wallpaperManager.setBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wallpaperSelected();
            }
        });

        // These start at zero alpha so the layout listener below can fade them in.
        welcomeTitleTv.setAlpha(0f);
        startContainer.setAlpha(0f);
        startButton.setAlpha(0f);

        v.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                   ViewTreeObserver.OnGlobalLayoutListener() {
                                                                       @Override
                                                                       public void onGlobalLayout() {
                                                                           // Removed on the first layout pass so the intro
                                                                           // animations run once, not on every later relayout.
                                                                           v.getViewTreeObserver()
                                                                                   .removeOnGlobalLayoutListener(this);

                                                                           // The title fades in over one second. The start
                                                                           // button and its container wait 2000 ms and then
                                                                           // take 450 ms, so they appear after the title is
                                                                           // fully shown.
                                                                           welcomeTitleTv.animate().alpha(1f).setDuration(1000).start();

                                                                           startButton.animate().setStartDelay(2000).alpha(1).setDuration(450).
                                                                                   setListener(new AnimatorListenerAdapter() {
                                                                                       @Override
                                                                                       public void onAnimationEnd(Animator animation) {
                                                                                           super.onAnimationEnd(animation);
                                                                                           if (!isAdded())
                                                                                               return;
                                                                                       }
                                                                                   }).start();
                                                                           startContainer.animate().setStartDelay(2000).alpha(1).setDuration(450).start();
                                                                       }
                                                                   });

        // Created here so the manager exists before the choice handlers and the forwarded result
        // callbacks use it.
        walkthroughManager = new WalkthroughManager(this);
        walkthroughManager.setWalkthroughListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Every wallpaper option ends here. If the manager has no prompts left, the dialog closes
     * after a hold; otherwise the chooser and progress views are hidden and the first prompt is
     * shown.
     */
    private void wallpaperSelected() {
        wallpaperSelected = true;
        if (walkthroughManager.isWalkthroughDone()) {
            dismissWithHold();
        } else {
            wallpaperContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            startManager();
        }
    }

    /**
     * Shows only the progress view, then dismisses after 3000 ms. The isAdded check skips
     * dismissal if the fragment was removed in the meantime. dismissAllowingStateLoss avoids the
     * exception a normal dismiss throws after the activity's state has been saved.
     */
    private void dismissWithHold() {
        wallpaperContainer.setVisibility(View.GONE);
        walkManagerContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        progressContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    dismissAllowingStateLoss();
            }
        }, 3000);
    }

    private void startManager() {
        walkManagerContainer.setVisibility(View.VISIBLE);
        // start returns null when the manager has no prompts, and in that case the container is
        // shown empty.
        WalkthroughPromptView walkthroughView = walkthroughManager.start();
        if (walkthroughView != null) {
            // A view can have only one parent, so the prompt is detached from any earlier
            // container first; otherwise addView throws IllegalStateException.
            if (walkthroughView.getParent() != null)
                ((ViewGroup) walkthroughView.getParent()).removeView(walkthroughView);
            walkManagerContainer.addView(walkthroughView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wallpaperManager = WallpaperManager.getInstance(getActivity());

        // If the current wallpaper can be read, it is shown as the current option and skip is
        // hidden. If reading throws, the current option is hidden and skip is offered instead, so
        // the chooser always has a way forward.
        try {
            Drawable wallpaperDrawable = wallpaperManager.getFastDrawable();
            currentIv.setImageDrawable(wallpaperDrawable);
            skipTv.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            currentIv.setVisibility(View.GONE);
            skipTv.setVisibility(View.VISIBLE);
        }

        initApps();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the host before the base class completes the dismissal.
        if (onWalkthroughListener != null)
            onWalkthroughListener.onWalkthroughDismiss();
        super.onDismiss(dialog);
    }

    void initApps() {
        // Sorts the application's shared app list in place by title, so the new order is seen by
        // every other user of that list. String.compareTo is case-sensitive: "Zoom" sorts before
        // "apple" because 'Z' (90) is below 'a' (97).
        mApps = ((LauncherApp) getActivity().getApplication()).appInfoList;
        Collections.sort(mApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                return o1.title.toString().compareTo(o2.title.toString());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the manager can hand the result to each of its prompt views.
        walkthroughManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        walkthroughManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Implemented by the host activity to learn when the walkthrough dialog closes.
     */
    public interface OnWalkthroughListener {
        void onWalkthroughDismiss();
    }


}
