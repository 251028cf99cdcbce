/*
 * Runs a fixed chain of six downloads behind a splash screen, then routes the user into the app.
 * Each loader is started through the shared ApplicationManager singleton, and its delegate starts
 * the next loader from a one-shot 200 ms Timer on both success and failure, so a failed phase
 * never stops the chain: version, app market, push notifications, channel settings, thumbnails,
 * content configs. The single progress bar gives each phase one sixth of its range. When the last
 * phase ends, handleAfterLoading shows at most one overlay (GDPR, user profile, tutorial) or goes
 * on to logging, file cleanup, the rating prompt and, once camera permission is granted, the
 * channel list.
 */
package com.pelnetia.connect.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.R;
import com.pelnetia.connect.components.GDPRView;
import com.pelnetia.connect.components.TutorialView;
import com.pelnetia.connect.components.UserProfileView;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.PushNotification;
import com.pelnetia.connect.core.AppMarketLoader;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.ChannelLoader;
import com.pelnetia.connect.core.ChannelThumbnailLoader;
import com.pelnetia.connect.core.ConfigLoader;
import com.pelnetia.connect.core.FileDeleter;
import com.pelnetia.connect.core.Log;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.PushNotificationLoader;
import com.pelnetia.connect.core.Util;
import com.pelnetia.connect.core.VersionLoader;
import com.pelnetia.connect.cuo.CUOBaseLoader;
import com.pelnetia.connect.cuo.CUOUtil;
import com.pelnetia.connect.util.ErrorObject;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements GDPRView.Delegate {

    /**
     * Kept as a double so that 1 / NUMBER_OF_DOWNLOAD_PHASES is floating division (about 0.1667)
     * rather than integer division to 0; phases are numbered 1 to 6 in progressInTotal and
     * completeProgress.
     */
    public static final double NUMBER_OF_DOWNLOAD_PHASES = 6;
    public static final double FILE_LOAD_INTERVAL_WAIT_TIME = 0.2;
    public static final double WAIT_TIME_AFTER_COMPLETING_ALL_FILE_DOWNLOAD = 1.0;

    private ProgressBar progressBar;
    private View downloadView;

    private TutorialView tutorialView;
    private UserProfileView userProfileView;
    private GDPRView gdprView;

    /**
     * Set when the user leaves for the store from the rating dialog; onResume uses it to continue
     * to the next screen on return.
     */
    private boolean returnFromRating = false;

    /**
     * Being a final int with a constant initializer, this is a compile-time constant, which is
     * what allows it as a case label in onRequestPermissionsResult.
     */
    private final int cameraPermissionRequestCode = 41345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Logs.log("splashActivity#onCreate");
        // set application context
        ApplicationManager.getDefaultManager().setContext(getApplicationContext());

        downloadView = findViewById(R.id.splash_download_view);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        // A max of 10000 turns the 0.0 to 1.0 fractions from progressInTotal and completeProgress
        // into fine steps, e.g. 0.5 gives 5000.
        progressBar.setMax(10000);

        // All three overlays start invisible in the same container; handleAfterLoading makes at
        // most one of them visible per pass.
        RelativeLayout popupContainerView = (RelativeLayout) findViewById(R.id.popup_container);
        userProfileView = new UserProfileView(this);
        userProfileView.setVisibility(View.INVISIBLE);
        popupContainerView.addView(userProfileView);

        // The activity is passed as the GDPR delegate, so the accept and cancel buttons call back
        // into gdprViewOnClickAcceptButton and gdprViewOnClickCancelButton.
        gdprView = new GDPRView(this, this);
        gdprView.setVisibility(View.INVISIBLE);
        popupContainerView.addView(gdprView);

        tutorialView = new TutorialView(this);
        tutorialView.setVisibility(View.INVISIBLE);
        popupContainerView.addView(tutorialView);

        start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (returnFromRating) {
            // Cleared before navigating so a later resume does not navigate a second time.
            returnFromRating = false;
            showNextView();
        }
    }


    public void start() {

        // Always resets to the primary server, so a restart after GDPR cancel tries primary first
        // again even if the last run fell back to secondary.
        ApplicationManager.getDefaultManager().setContentServerUrl(Config.ASC_PRIMARY_SERVER_URL);
        Logs.log("Downloading version from primary server: %s", Config.ASC_PRIMARY_SERVER_URL);
        ApplicationManager.getDefaultManager().loadVersion(versionLoaderDelegate);


    }

    private VersionLoader.VersionLoaderDelegate versionLoaderDelegate = new VersionLoader.VersionLoaderDelegate() {

        @Override
        public void didStartLoading() {
            downloadView.setVisibility(View.VISIBLE);
        }

        @Override
        public void didFailLoadingWithError(ErrorObject errorObject) {
            Logs.log("Error: %s", errorObject);
            // With no connection the version check is skipped and loading goes on; the flag stops
            // the server-error alert from also appearing later in this activity.
            if (errorObject.is(CUOBaseLoader.ErrorCode.NotConnectedToInternetError)) {
                didShowErrorAlert = true;
                Util.showNetworkErrorAlert(SplashActivity.this, null);
                downloadView.setVisibility(View.INVISIBLE);
                // The task runs on the Timer's own thread; cancelling inside run ends that thread
                // after its single use.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        loadAppMarket();
                    }
                }, 200);
            }
            // Other errors
            else {
                String contentServerUrl = ApplicationManager.getDefaultManager().getContentServerUrl();

                // The fallback happens once: after switching, a second failure finds the URL no
                // longer equal to primary and falls through to the alert. If both URLs are the
                // same, no retry is made.
                if (contentServerUrl.equals(Config.ASC_PRIMARY_SERVER_URL) && !Config.ASC_PRIMARY_SERVER_URL.equals(Config.ASC_SECONDARY_SERVER_URL)) {
                    ApplicationManager.getDefaultManager().setContentServerUrl(Config.ASC_SECONDARY_SERVER_URL);
                    Logs.log("Failed to download version with primary server: %s", Config.ASC_PRIMARY_SERVER_URL);
                    Logs.log("Attempting to download version with secondary server: %s", Config.ASC_SECONDARY_SERVER_URL);
                    ApplicationManager.getDefaultManager().loadVersion(versionLoaderDelegate);
                    return;
                }
                if (!didShowErrorAlert) {
                    Util.showServerErrorAlert(SplashActivity.this, null);
                }
                downloadView.setVisibility(View.INVISIBLE);

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        loadAppMarket();
                    }
                }, 200);
            }
        }

        @Override
        public void didFinishParsingVersion(String minAppVersion) {

            // Phase 1 done: 1/6 of 10000 gives 1666 after the int cast.
            progressBar.setProgress((int) (completeProgress(1) * progressBar.getMax()));

            PackageInfo pInfo;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                Logs.log("App current version: %s min version: %s", pInfo.versionName, minAppVersion);
            } catch (PackageManager.NameNotFoundException e) {
                // Looking up the app's own package name cannot fail for an installed app.
                throw new Error("never happens.");
            }

            Logs.log("Is app valid: %s", CUOUtil.isAppVersionHigherThanMinVersion(SplashActivity.this, minAppVersion));
            // The store URL checked here is the one saved by phase 2 of an earlier launch, so a
            // first launch never shows this alert. Returning stops the chain: no later phase runs
            // and the user stays on the splash with the alert.
            if (!CUOUtil.isAppVersionHigherThanMinVersion(SplashActivity.this, minAppVersion) && Util.loadGooglePlayUrl() != null) {
                showAppNeedUpdateAlert();
                return;
            }

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadAppMarket();

                }
            }, 200);
        }

        @Override
        public void didDownloadWithProgress(float progress) {

        }
    };


    //アプリマーケット情報ロード
    private AppMarketLoader.AppMarketLoaderDelegate appMarketLoaderDelegate = new AppMarketLoader.AppMarketLoaderDelegate() {

        @Override
        public void didStartLoading() {
            downloadView.setVisibility(View.VISIBLE);

        }

        @Override
        public void didDownload(double progress) {
            // Phase 2 fills the second sixth: progress 0.5 gives 0.5/6 + 1/6 = 0.25, so 2500.
            progressBar.setProgress((int) (progressInTotal(progress, 2) * progressBar.getMax()));
        }

        @Override
        public void didFailDownloading(ErrorObject errorObject) {
            // A failed market load leaves any earlier saved store URL in place and still moves on
            // to phase 3.
            Logs.log("App Market Loader Error: %s", errorObject.getErrorCode());
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadPushNotification();
                }
            }, 200);
        }

        @Override
        public void didFinishParsing(String googlePlayUrl) {

            // This saved URL feeds the update alert on later launches and the rating dialog.
            Util.saveGooglePlayUrl(googlePlayUrl);

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadPushNotification();
                }
            }, 200);
        }
    };


    //プッシュ通知の読み込み
    private PushNotificationLoader.PushNotificationLoaderDelegate pushNotificationLoaderDelegate = new PushNotificationLoader.PushNotificationLoaderDelegate() {

        @Override
        public void didStartLoading() {
            downloadView.setVisibility(View.VISIBLE);

        }

        @Override
        public void didDownload(double progress) {
            progressBar.setProgress((int) (progressInTotal(progress, 3) * progressBar.getMax()));
        }

        @Override
        public void didFailLoading(ErrorObject errorObject) {
            Logs.log("Push Notification Loader Error: %s", errorObject.getErrorCode());
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadChannel();
                }
            }, 200);
        }

        @Override
        public void didFinishParsing(List<PushNotification> notifications) {

            // Phase 3 done: 3/6 = 0.5, so 5000.
            progressBar.setProgress((int) (completeProgress(3) * progressBar.getMax()));

            //プッシュ通知スケジュール
            ApplicationManager.getDefaultManager().scheduleNotification(notifications);

            //チャンネル設定を読み込み
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadChannel();
                }
            }, 200);
        }
    };

    //チャンネル設定を読み込み
    private ChannelLoader.ChannelLoaderDelegate channelLoaderDelegate = new ChannelLoader.ChannelLoaderDelegate() {

        @Override
        public void didStartLoading() {
            downloadView.setVisibility(View.VISIBLE);

        }

        @Override
        public void didDownload(double progress) {
            progressBar.setProgress((int) (progressInTotal(progress, 4) * progressBar.getMax()));
        }

        @Override
        public void didFailDownloading(ErrorObject errorObject) {
            // Loading goes on to thumbnails even without fresh channel settings.
            Logs.log("Channel Loader Error: %s", errorObject.getErrorCode());
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadChannelThumbnail();
                }
            }, 200);
        }

        @Override
        public void didFinishParsing() {

            // Phase 4 done: 4/6 gives 6666.
            progressBar.setProgress((int) (completeProgress(4) * progressBar.getMax()));

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadChannelThumbnail();
                }
            }, 200);
        }
    };


    //チャンネルサムネイルをロード
    private ChannelThumbnailLoader.ChannelThumbnailLoaderDelegate channelThumbnailLoaderDelegate = new ChannelThumbnailLoader.ChannelThumbnailLoaderDelegate() {

        @Override
        public void didStartLoading() {
            downloadView.setVisibility(View.VISIBLE);

        }

        @Override
        public void didDownload(double progress) {
            progressBar.setProgress((int) (progressInTotal(progress, 5) * progressBar.getMax()));
        }

        @Override
        public void didFailLoading(ErrorObject errorObject) {
            // A thumbnail failure still leads on to the config phase.
            Logs.log("Channel Thumbnail Loader Error: %s", errorObject.getErrorCode());
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadContentConfigs();
                }
            }, 200);
        }

        @Override
        public void didCompleteLoading() {

            // Phase 5 done: 5/6 gives 8333.
            progressBar.setProgress((int) (completeProgress(5) * progressBar.getMax()));

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    loadContentConfigs();
                }
            }, 200);
        }

        // Per-channel completions are ignored; only didCompleteLoading or didFailLoading moves the
        // chain on.
        @Override
        public void didCompleteLoadingFile(Channel channel) {
        }
    };

    /**
     * Loads content configs
     */
    public void loadContentConfigs() {
        // Phase 6, the last; its delegate's didFinishSavingAllConfigFilesToLocal is the only way
        // into handleAfterLoading.
        ApplicationManager.getDefaultManager().loadAllConfigSettings(configLoaderDelegate);
    }

    private ConfigLoader.ConfigLoaderDelegate configLoaderDelegate = new ConfigLoader.ConfigLoaderDelegate() {


        @Override
        public void didStartLoading() {
            downloadView.setVisibility(View.VISIBLE);
        }

        @Override
        public void didDownloadWithProgress(float progress) {
            // Phase 6 fills the last sixth, from 0.8333 at progress 0 to 1.0 at progress 1.
            progressBar.setProgress((int) (progressInTotal(progress, 6) * progressBar.getMax()));
        }

        // A failed request is followed by didFinishSavingAllConfigFilesToLocal. A load that fails
        // as a whole (no connection, too little disk space) is not, so it goes on from here.
        @Override
        public void didFailLoadingWithError(ErrorObject errorObject) {
            // Any other error is only logged here and the chain waits for
            // didFinishSavingAllConfigFilesToLocal.
            Logs.log("config load failed: %s", errorObject.getErrorCode());
            if (errorObject.is(CUOBaseLoader.ErrorCode.NotConnectedToInternetError) || errorObject.is(CUOBaseLoader.ErrorCode.DiskRemainingTooLowError)) {
                didFinishSavingAllConfigFilesToLocal();
            }

        }

        @Override
        public void didFinishParsing(Channel channel) {
            // Stamps the retrieval time per channel as each config file is parsed.
            ApplicationManager.getDefaultManager().saveRetrievedConfigFileDateTime(new Date(), channel);
        }

        @Override
        public void didFinishSavingAllConfigFilesToLocal() {
            // completeProgress(6) returns exactly 1.0, so the bar reaches 10000 rather than a
            // rounded 6 * (1/6).
            progressBar.setProgress((int) (completeProgress(6) * progressBar.getMax()));

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // handleAfterLoading changes views and shows dialogs, so it is posted to the
                    // UI thread instead of running on the timer thread.
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleAfterLoading();

                        }
                    });
                }
            }, 200);
        }
    };

    /**
     * Also re-entered from the GDPR accept button; each overlay check returns early, so the user
     * goes through GDPR, profile and tutorial one pass at a time.
     */
    public void handleAfterLoading() {

        Logs.log("handle after loading");
        downloadView.setVisibility(View.INVISIBLE);


        // GDPR
        if (Util.shouldShowGDPRView()) {
            gdprView.setVisibility(View.VISIBLE);
            return;
        }

        // show user profile
        if (Util.shouldShowUserProfileView()) {
            userProfileView.setVisibility(View.VISIBLE);
            // The profile and tutorial are marked as shown as soon as they appear, so the next
            // pass moves past them.
            Util.updateUserProfileViewStatus(true);
            return;
        }

        //show tutorial
        if (Util.shouldShowTutorialView()) {
            tutorialView.setVisibility(View.VISIBLE);
            Util.updateTutorialViewStatus(true);
            return;
        }

        Logs.log("First time to launch app. Sending launch log.");
        // Reached only on a pass where no overlay was shown.
        Log log = new Log(new Date());
        ApplicationManager.getDefaultManager().sendLog(log);


        FileDeleter deleter = new FileDeleter();
        // Cleanup works from the channel list held by the manager after the loading chain.
        deleter.deleteUnnecessaryFiles(ApplicationManager.getDefaultManager().getChannelConfig().getChannels());


        // The count only rises while at or below the threshold, so it stops at threshold + 1: with
        // a threshold of 5, it goes 1, 2 ... 6 and stays there.
        if (Util.getNumberOfLaunchedTimes() <= Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING) {
            Util.updateNumberOfLaunchedTimes(Util.getNumberOfLaunchedTimes() + 1);

        }

        if (Util.shouldShowRatingView()) {
            // Whenever a rating prompt is due, the count is lowered by one before choosing what to
            // show, whether or not the dialog can appear.
            Util.updateNumberOfLaunchedTimes(Util.getNumberOfLaunchedTimes() - 1);

            // Without a saved store URL there is nothing to open, so the dialog is skipped.
            if (Util.loadGooglePlayUrl() != null) {
                showRatingView();
            } else {
                showNextView();
            }
        } else {
            showNextView();
        }
    }

    public boolean checkCameraPermission() {
        // Below API 23 the camera permission is granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
                // False here means a request is pending; the answer arrives in
                // onRequestPermissionsResult.
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case cameraPermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showNextView();
                }
                return;
            }
        }
    }

    public void showNextView() {
        if (checkCameraPermission()) {
            Intent intent = new Intent(SplashActivity.this, ChannelListActivity.class);
            // finish() takes the splash off the back stack, so Back from the channel list does not
            // return here.
            startActivity(intent);
            finish();
        }
    }

    /**
     * Not reset by start(), so once set it holds for the life of this activity.
     */
    private boolean didShowErrorAlert;

    // Maps the progress of one download phase onto the overall progress (0.0 - 1.0)
    private double progressInTotal(double progress, int phase) {

        // Each phase gets one sixth: phase offset (phase - 1)/6 plus the phase's own fraction
        // scaled by 1/6.
        return (progress * (1 / NUMBER_OF_DOWNLOAD_PHASES)) + ((phase - 1) * (1 / NUMBER_OF_DOWNLOAD_PHASES));
    }

    private double completeProgress(int phase) {

        // The int phase is widened to double for this comparison, so 6 matches 6.0.
        if (phase == NUMBER_OF_DOWNLOAD_PHASES)
            return 1.0;

        return phase * (1 / NUMBER_OF_DOWNLOAD_PHASES);
    }

    //アプリ評価の依頼
    public void showRatingView() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("このアプリを評価する");
        alert.setMessage("よろしければアプリを評価してください！");

        alert.setPositiveButton("評価する", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Both the rate and decline buttons store the threshold as the count; the later
                // button leaves the count unchanged.
                Util.updateNumberOfLaunchedTimes(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING);

                Logs.log("Opening URL: %s", Util.loadGooglePlayUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.loadGooglePlayUrl()));
                // Navigation to the channel list waits for onResume, which the flag set below
                // triggers when the user comes back.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                returnFromRating = true;

            }
        });

        alert.setNegativeButton("評価しない", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Util.updateNumberOfLaunchedTimes(Config.ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING);
                // Declining moves straight on, subject to the camera permission check.
                showNextView();
            }
        });

        alert.setNeutralButton("後で", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Postponing moves on without touching the launch count.
                showNextView();
            }
        });

        alert.show();
    }

    //アップグレードの通知
    public void showAppNeedUpdateAlert() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("アプリのアップデート");
        alert.setMessage("最新版のアプリがダウンロードできます");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // OK only opens the store; no next view is started, since the chain was stopped before
            // this alert.
            public void onClick(DialogInterface dialog, int whichButton) {
                Logs.log("Opening URL: %s", Util.loadGooglePlayUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.loadGooglePlayUrl()));
                startActivity(intent);
            }
        });

        alert.show();
    }

    //アプリマーケットの読み込み
    private void loadAppMarket() {

        // Phase 2, reached from every outcome of the version phase.
        ApplicationManager.getDefaultManager().loadAppMarket(appMarketLoaderDelegate);
    }

    //プッシュ通知の読み込み
    public void loadPushNotification() {

        ApplicationManager.getDefaultManager().loadPushNotification(pushNotificationLoaderDelegate);
    }

    //チャンネル設定を読み込み
    public void loadChannel() {

        ApplicationManager.getDefaultManager().loadChannelSettings(channelLoaderDelegate);
    }

    //サムネイルロード
    public void loadChannelThumbnail() {

        // Reads the channel config the manager holds at this point, after phase 4 succeeded or
        // failed.
        ApplicationManager.getDefaultManager().loadChannelThumbnails(ApplicationManager.getDefaultManager().getChannelConfig(), channelThumbnailLoaderDelegate);
    }


    @Override
    public void gdprViewOnClickAcceptButton() {
        // Recording acceptance first makes the rerun of handleAfterLoading skip GDPR and go on to
        // the next check.
        Util.updateGDPRViewStatus(true);
        handleAfterLoading();
    }

    @Override
    public void gdprViewOnClickCancelButton(){
        View contentView = findViewById(R.id.splash_container_view);

        // Fades the splash content in over 500 ms while the whole chain restarts from the version
        // load, which ends in handleAfterLoading again.
        contentView.setAlpha(0.0f);
        contentView.animate()
                .setDuration(500L)
                .alpha(1.0f)
                .start();

        start();
    }
}
