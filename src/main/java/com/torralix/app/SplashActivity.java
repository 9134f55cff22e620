/*
 * Plays a timed intro animation, then either opens the main screen or, when the connectivity check
 * fails, holds the user on a dialog that cannot be cancelled. The views animate through their own
 * delayed posts, while the closing fade and the launch step go through a main-thread handler that
 * onDestroy clears. The check runs again from the dialog's retry button, and from onResume after a
 * visit to Wi-Fi settings. Each of these paths ends in the same routine.
 */
package com.torralix.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torralix.app.ui.main.MainActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Start offsets in milliseconds from onCreate. The rings start 25, 100 and 180 ms in, and the
     * text rows and loader follow in steps from 230 to 450 ms.
     */
    private static final long RING1_DELAY = 25L;
    private static final long RING2_DELAY = 100L;
    private static final long RING3_DELAY = 180L;
    private static final long LOGO_ZOOM_DELAY_MS = 100L;
    private static final long TITLE_DELAY_MS = 230L;
    private static final long SUBTITLE_DELAY_MS = 300L;
    private static final long TAGLINE_DELAY_MS = 380L;
    private static final long LOADER_DELAY_MS = 450L;
    /**
     * The fade-out lasts 220 ms, so starting at 740 it ends at 960, just when the launch step
     * fires. Changing one of these two without the other leaves a gap or cuts the fade short.
     */
    private static final long FADE_OUT_DELAY_MS = 740L;
    private static final long LAUNCH_DELAY_MS = 960L;

    /**
     * Bound to the main looper so posted work runs on the UI thread; only work posted here is
     * cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the user leaves for Wi-Fi settings so that the next onResume repeats the
     * connectivity check. It is cleared before that check so a later ordinary resume does not
     * repeat it.
     */
    private boolean returningFromNetworkSettings;
    /**
     * Kept so a second dialog is not stacked on a visible one, and so onDestroy can dismiss it.
     */
    private AlertDialog internetDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the splash theme applies to the window
        // and to the inflated layout.
        setTheme(R.style.Theme_TorraLix_SplashScreen);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back press is ignored while the splash is shown.
            }
        });
        setContentView(R.layout.activity_splash);
        getWindow().setNavigationBarColor(getColor(R.color.bg));
        getWindow().setStatusBarColor(getColor(R.color.bg));

        // The content root is the target of the closing fade and scale; continueToAppOrPrompt
        // looks it up again to undo them.
        View root = findViewById(android.R.id.content);
        View ring1 = findViewById(R.id.pulse_ring_1);
        View ring2 = findViewById(R.id.pulse_ring_2);
        View ring3 = findViewById(R.id.pulse_ring_3);
        View logoWrap = findViewById(R.id.logo_wrap);
        View logoImage = findViewById(R.id.logo_image);
        TextView title = findViewById(R.id.title_text);
        TextView subtitle = findViewById(R.id.subtitle_text);
        TextView tagline = findViewById(R.id.tagline_text);
        View loaderRow = findViewById(R.id.bottom_row);

        // The overshoot lets the logo spring slightly past full size, the decelerate curves ease
        // the rings and text to rest, and the accelerate curve speeds up the closing fade.
        OvershootInterpolator springOut = new OvershootInterpolator(0.9f);
        DecelerateInterpolator easeOut = new DecelerateInterpolator(1.7f);
        DecelerateInterpolator easeOutSoft = new DecelerateInterpolator(1.3f);
        AccelerateDecelerateInterpolator breatheInterpolator = new AccelerateDecelerateInterpolator();
        AccelerateInterpolator easeIn = new AccelerateInterpolator(1.25f);
        LinearInterpolator linear = new LinearInterpolator();

        // Each ring is made visible, then grows and fades to zero. Each later ring reaches a
        // larger scale (2.2, 2.8, 3.3) over a longer time (800, 900, 1000 ms), which staggers the
        // ripples.
        ring1.postDelayed(() -> {
            ring1.setAlpha(1f);
            ring1.animate()
                    .scaleX(2.2f)
                    .scaleY(2.2f)
                    .alpha(0f)
                    .setDuration(800)
                    .setInterpolator(easeOut)
                    .start();
        }, RING1_DELAY);
        ring2.postDelayed(() -> {
            ring2.setAlpha(1f);
            ring2.animate()
                    .scaleX(2.8f)
                    .scaleY(2.8f)
                    .alpha(0f)
                    .setDuration(900)
                    .setInterpolator(easeOutSoft)
                    .start();
        }, RING2_DELAY);
        ring3.postDelayed(() -> {
            ring3.setAlpha(0.7f);
            ring3.animate()
                    .scaleX(3.3f)
                    .scaleY(3.3f)
                    .alpha(0f)
                    .setDuration(1000)
                    .setInterpolator(easeOutSoft)
                    .start();
        }, RING3_DELAY);

        // The logo scales and fades to full size in 560 ms, and its end action waits 80 ms before
        // the image breathes up to 1.035 and back, 950 ms each way. Starting at 100 ms, the spring
        // ends at 660 and the breath runs until about 2640.
        logoWrap.postDelayed(() -> logoWrap.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(560)
                .setInterpolator(springOut)
                .withEndAction(() -> logoImage.postDelayed(() -> logoImage.animate()
                        .scaleX(1.035f)
                        .scaleY(1.035f)
                        .setDuration(950)
                        .setInterpolator(breatheInterpolator)
                        .withEndAction(() -> logoImage.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(950)
                                .setInterpolator(breatheInterpolator)
                                .start())
                        .start(), 80))
                .start(), LOGO_ZOOM_DELAY_MS);

        // Title, subtitle, tagline and loader row each fade in and slide to translationY 0, with
        // shorter durations for the later rows.
        title.postDelayed(() -> title.animate().alpha(1f).translationY(0f).setDuration(340).setInterpolator(easeOut).start(), TITLE_DELAY_MS);
        subtitle.postDelayed(() -> subtitle.animate().alpha(1f).translationY(0f).setDuration(320).setInterpolator(easeOutSoft).start(), SUBTITLE_DELAY_MS);
        tagline.postDelayed(() -> tagline.animate().alpha(1f).translationY(0f).setDuration(300).setInterpolator(easeOutSoft).start(), TAGLINE_DELAY_MS);
        loaderRow.postDelayed(() -> loaderRow.animate().alpha(1f).translationY(0f).setDuration(280).setInterpolator(easeOutSoft).start(), LOADER_DELAY_MS);

        // Posted through the handler rather than a view, so onDestroy cancels it together with the
        // launch step.
        handler.postDelayed(() -> root.animate()
                .alpha(0f)
                .scaleX(1.06f)
                .scaleY(1.06f)
                .setDuration(220)
                .setInterpolator(easeIn)
                .start(), FADE_OUT_DELAY_MS);

        // Runs once the fade has ended; if the check fails, the root is restored and the dialog
        // shown.
        handler.postDelayed(this::continueToAppOrPrompt, LAUNCH_DELAY_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a return from Wi-Fi settings triggers a recheck here; the first resume after
        // onCreate leaves the launch to the handler.
        if (returningFromNetworkSettings) {
            returningFromNetworkSettings = false;
            continueToAppOrPrompt();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback posted to this handler, so the pending fade and
        // launch never run after destruction. Runnables posted through views are queued
        // separately.
        handler.removeCallbacksAndMessages(null);
        // Dismissed here so the dialog's window does not outlive the activity.
        if (internetDialog != null) {
            internetDialog.dismiss();
            internetDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Reached from the delayed launch, from onResume and from the retry button. It therefore
     * returns first when the activity is already finishing or destroyed.
     */
    private void continueToAppOrPrompt() {
        if (isFinishing() || isDestroyed()) return;
        if (!NetworkConnectivity.hasValidatedInternet(this)) {
            // The fade-out may still be on its last frame: it is stopped and the splash is shown
            // again behind the dialog.
            View root = findViewById(android.R.id.content);
            root.animate().cancel();
            root.setAlpha(1f);
            root.setScaleX(1f);
            root.setScaleY(1f);
            showInternetDialog();
            return;
        }
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, closing activities
        // above it, instead of stacking a new instance.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Called right after startActivity so these animations replace the default transition.
        // finish then removes the splash, so going back from the main screen does not return here.
        overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
        finish();
    }

    private void showInternetDialog() {
        // Returns while a dialog is visible, so repeated checks do not stack dialogs.
        if (internetDialog != null && internetDialog.isShowing()) return;
        // The dialog cannot be cancelled, so the two buttons are the only ways out. The positive
        // button gets a null listener here and its real one in the show listener, because
        // AlertDialog's own button handling dismisses on any click.
        internetDialog = new AlertDialog.Builder(this)
                .setTitle("ইন্টারনেট সংযোগ নেই")
                .setMessage("ইন্টারনেট সংযোগ পরীক্ষা করে আবার চেষ্টা করুন।")
                .setPositiveButton("আবার চেষ্টা করুন", null)
                .setNegativeButton("ইন্টারনেট সেটিংস", (dialog, which) -> {
                    // The flag is set before leaving so onResume reruns the check on return. The
                    // dialog closes on this click and comes back from that check if still offline.
                    returningFromNetworkSettings = true;
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .setCancelable(false)
                .create();
        // Replacing the button's click listener after show keeps the dialog open after a failed
        // retry. It closes only when the check passes, and then the launch routine runs.
        internetDialog.setOnShowListener(dialog -> internetDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (NetworkConnectivity.hasValidatedInternet(this)) {
                        internetDialog.dismiss();
                        continueToAppOrPrompt();
                    } else {
                        // On failure, a long toast repeats the dialog's message and the dialog
                        // stays up.
                        Toast.makeText(this, "ইন্টারনেট সংযোগ পরীক্ষা করে আবার চেষ্টা করুন।", Toast.LENGTH_LONG).show();
                    }
                }));
        internetDialog.show();
    }
}
