/*
 * Runs the clock app's main screen, which starts and stops the clock and handles ads, consent and
 * saved settings. It checks overlay and notification permissions and asks for ad consent. The
 * start and stop buttons open AlertDialogFragment, which returns a "dialog_ads" fragment result
 * that triggers startClock or stopClock. Run state is kept in the private "pref" file, where
 * "appstart" is "0" when stopped and "1" when running. That state decides which foreground service
 * runs: LayerService while this screen is in front, LayerService2 after leaving by home or back,
 * and neither while a rewarded ad is loading. The save and load dialogs copy the
 * default-preference settings and the overlay position into numbered slots in "pref", and copy
 * them back.
 */
package com.ixvalio.overlaydigitalclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shares its state with the services and other screens only through two preference stores: the
 * private "pref" file and the default shared preferences that hold the list_key_* and
 * checkbox_key_* settings. serviceChange_move, serviceChange_fix and serviceChange_stop each stop
 * one or both services first, so calling them in any order never leaves both services started by
 * this screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it can be read from outside this activity. startClock sets it to true, and the
     * home broadcast and the back key set it to false.
     */
    public static boolean adsInterval;
    private RelativeLayout mainBackground;
    private Resources.Theme appTheme;
    private TextView explanationText;
    private TextView explanationText2;
    private TextView explanationText3;
    /**
     * Private file named "pref". It holds run state, the reward flag, slot names and slot data,
     * and is kept apart from the default preferences that hold the settings.
     */
    private SharedPreferences pref;
    public Context context;
    /**
     * Set when the home key broadcast arrives or the back key is pressed. onPause reads it and
     * then resets it, to choose between moving to LayerService2 and stopping both services.
     */
    private boolean homeBackBtnFlg;
    private HomeButtonReceiver mHomeButtonReceiver;
    IntentFilter filter;
    /**
     * Holds the save or load list dialog on screen, replaced each time one is built. Item clicks
     * and the rename dialog's OK dismiss it through this field.
     */
    private AlertDialog m_Dlg = null;
    /**
     * Tracks whether onResume registered the receiver, so onPause unregisters only once per
     * registration.
     */
    boolean isRegistered = false;
    private RewardedAd mRewardedAd;
    private Button buttonReward;
    private Button buttonRewardRestore;
    private FrameLayout loadingLayout;
    /**
     * Set when the user cancels the loading overlay. A rewarded ad that finishes loading after
     * that is not shown, and the no-fill toast is suppressed.
     */
    private boolean rewardCancelFlg = false;
    /**
     * True while the rename dialog opened by a long press is up. Item clicks on the save/load list
     * do nothing while it is set. OK, cancel and back-dismiss each clear it.
     */
    private boolean saveLoadNameFlg = false;

    // UMP SDK のコンセント情報を参照するオブジェクト
    private ConsentInformation consentInformation;
    // AdMob SDK の初期化を確認
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    // 位置情報一時保存
    public static boolean eu_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs first, so a missing permission brings PermissionActivity on top at once. The rest
        // of onCreate still runs underneath it.
        startPermission();
        // The application context is used for service intents and preferences, so those calls do
        // not hold a reference to this activity.
        context = getApplicationContext();
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        appTheme = getTheme();

        // Consent is requested before any ad work. Ads are initialized only once consent allows
        // it.
        setGdprConsent();
        // Creates the notification channel up front, before any service can be started from this
        // screen. Creating a channel that already exists with the same ID does not add a second
        // one.
        setNotifyChannel();
        setMainScreen();

    }

    /**
     * Binds views and click listeners to the current layout. onCreate and onConfigurationChanged
     * both call it, because setContentView inflates new views that have no listeners yet.
     */
    public void setMainScreen() {

        mainBackground = findViewById(R.id.screen);

        explanationText = findViewById(R.id.DefaultTextView);
        explanationText2 = findViewById(R.id.DefaultTextView2);
        explanationText3 = findViewById(R.id.DefaultTextView3);

        // Cleared on each rebind, so a stale home or back mark does not carry across a layout
        // reload.
        homeBackBtnFlg = false;
        // Made once, so that a rotation keeps the receiver that onResume registered.
        if (mHomeButtonReceiver == null) {
            mHomeButtonReceiver = new HomeButtonReceiver();
        }
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the home key is pressed. Here it is the
        // only signal that the user is leaving by home.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        findViewById(R.id.button1).setOnClickListener(view -> button1_click());
        findViewById(R.id.button2).setOnClickListener(view -> button2_click());
        findViewById(R.id.button4).setOnClickListener(view -> button4_click());
        findViewById(R.id.button5).setOnClickListener(view -> button5_click());
        findViewById(R.id.button6).setOnClickListener(view -> button6_click());

        // リワード広告
        buttonReward = findViewById(R.id.button_reward);
        buttonReward.setOnClickListener(view -> reward_click());
        Button buttonRewardCancel = findViewById(R.id.button_cancel);
        buttonRewardCancel.setOnClickListener(view -> reward_cancel());
        loadingLayout = findViewById(R.id.loading_layout);
        buttonRewardRestore = findViewById(R.id.button_reward_restore);
        buttonRewardRestore.setOnClickListener(view -> showRestoreDialog());

    }

    /**
     * Hides the status and navigation bars. On API 30 and above it uses WindowInsetsController;
     * older versions use the system UI visibility flags. onResume calls it each time because the
     * bars can come back while the app is away.
     */
    private void setFullScreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // Status Barを隠す
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // レイアウトの固定
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /**
     * Loads a rewarded ad and shows it as soon as it arrives. The services are off during this,
     * and one of three exits brings them back: cancel, no-fill after a delay, or the ad being
     * dismissed.
     */
    public void reward_click() {

        // With no network, only a toast is shown, and the services and button stay as they are.
        if (!isConnected(this)) {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();

        } else {

            // Disabled so repeated taps cannot start parallel loads. onAdLoaded, the no-fill path
            // and reward_cancel enable it again.
            buttonReward.setEnabled(false);
            // Stops both overlay services and clears "ls1_on", so the later serviceChange_move is
            // able to start LayerService again.
            serviceChange_stop();
            // Reset on each new attempt, so an earlier cancel does not block this ad.
            rewardCancelFlg = false;
            loadingLayout.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();

            RewardedAd.load(this, getString(R.string.reward_ad_unit_id), adRequest,
                    new RewardedAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mRewardedAd = null;

                            // Only the no-fill error has a recovery path. After 3000 ms it hides
                            // the loader, restarts the service and re-enables the button.
                            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                                Handler handler = new Handler(getMainLooper());
                                handler.postDelayed(() -> {

                                    // Skips the toast if the user has already cancelled, since the
                                    // loader is gone by then.
                                    if (!rewardCancelFlg) {
                                        Toast.makeText(MainActivity.this, getString(R.string.toast_preparingads), Toast.LENGTH_LONG).show();
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                    serviceChange_move();
                                    buttonReward.setEnabled(true);

                                }, 3000);
                            }
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {

                            // Re-enabled as soon as the ad loads, whether or not it is shown.
                            mRewardedAd = rewardedAd;
                            buttonReward.setEnabled(true);

                            // ロード完了
                            if (!rewardCancelFlg) {

                                // The lambda runs when the reward is earned. It saves
                                // "is_rewarded" = true so onResume and onConfigurationChanged can
                                // reapply the rewarded look, then applies that look now.
                                mRewardedAd.show(MainActivity.this, rewardItem -> {
                                    // リワード取得時の処理
                                    rewardCancelFlg = false;
                                    loadingLayout.setVisibility(View.GONE);

                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putBoolean("is_rewarded", true);
                                    editor.apply();

                                    giveReward();

                                });
                            }

                            // Handles the end of the ad. When the ad is closed, the reference is
                            // dropped, the loader is hidden and serviceChange_move restores the
                            // overlay.
                            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                @Override
                                public void onAdShowedFullScreenContent() { }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // 広告閉鎖後
                                    mRewardedAd = null;
                                    loadingLayout.setVisibility(View.GONE);
                                    serviceChange_move();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    mRewardedAd = null;
                                }

                                @Override
                                public void onAdImpression() { }

                                @Override
                                public void onAdClicked() { }

                            });
                        }

                    });

        }

    }

    /**
     * Hides the loader and gives control back at once. A load already in flight still completes,
     * but onAdLoaded sees the flag and does not show the ad.
     */
    public void reward_cancel() {
        loadingLayout.setVisibility(View.GONE);
        rewardCancelFlg = true;
        buttonReward.setEnabled(true);
        serviceChange_move();

    }

    /**
     * Takes a color resource ID, not a color value; getColor resolves it. New drawables are loaded
     * on each call and set as left compound drawables. The SRC_IN tint is applied to the same
     * objects afterwards, so it shows on the text views. requireNonNull throws if a drawable
     * resource fails to load.
     */
    private void setTextViewDrawableColor(int color) {

        Drawable image1 = AppCompatResources.getDrawable(this, R.drawable.numeric_1_circle_outline);
        Drawable image2 = AppCompatResources.getDrawable(this, R.drawable.numeric_2_circle_outline);
        Drawable image3 = AppCompatResources.getDrawable(this, R.drawable.numeric_3_circle_outline);

        explanationText.setCompoundDrawablesWithIntrinsicBounds(image1, null, null, null);
        explanationText2.setCompoundDrawablesWithIntrinsicBounds(image2, null, null, null);
        explanationText3.setCompoundDrawablesWithIntrinsicBounds(image3, null, null, null);

        Objects.requireNonNull(image1).setColorFilter(new PorterDuffColorFilter(getColor(color), PorterDuff.Mode.SRC_IN));
        Objects.requireNonNull(image2).setColorFilter(new PorterDuffColorFilter(getColor(color), PorterDuff.Mode.SRC_IN));
        Objects.requireNonNull(image3).setColorFilter(new PorterDuffColorFilter(getColor(color), PorterDuff.Mode.SRC_IN));

    }

    /**
     * Applies the rewarded look: translucent background, lighter text and icons, and the restore
     * button shown in place of the reward button. onResume repeats these same steps inline.
     */
    public void giveReward() {

        mainBackground.setBackgroundColor(getResources().getColor(R.color.background_trans, appTheme));
        buttonReward.setVisibility(View.GONE);
        buttonRewardRestore.setVisibility(View.VISIBLE);

        explanationText.setTextColor(getResources().getColor(R.color.gray_lite, appTheme));
        explanationText2.setTextColor(getResources().getColor(R.color.gray_lite, appTheme));
        explanationText3.setTextColor(getResources().getColor(R.color.gray_lite, appTheme));

        setTextViewDrawableColor(R.color.gray_lite);

    }

    /**
     * Asks for confirmation first. Only the positive button calls reward_restore; cancel changes
     * nothing.
     */
    public void showRestoreDialog() {

        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
            .setTitle(getString(R.string.pref_confirmation_title))
            .setMessage(getString(R.string.pref_rewardrestore_message))
            .setPositiveButton(getString(R.string.btn_ok), (dialog, id) -> reward_restore())
            .setNegativeButton(getString(R.string.cancel), null).show();

    }

    /**
     * Undoes giveReward: normal background, gray text and icons, reward button shown again. It
     * also saves "is_rewarded" = false so the look is not reapplied on resume or rotation.
     */
    public void reward_restore() {

        mainBackground.setBackgroundColor(getResources().getColor(R.color.main_background, appTheme));
        buttonReward.setVisibility(View.VISIBLE);
        buttonRewardRestore.setVisibility(View.GONE);

        explanationText.setTextColor(getResources().getColor(R.color.gray_text, appTheme));
        explanationText2.setTextColor(getResources().getColor(R.color.gray_text, appTheme));
        explanationText3.setTextColor(getResources().getColor(R.color.gray_text, appTheme));

        setTextViewDrawableColor(R.color.gray_text);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_rewarded", false);
        editor.apply();

    }

    /**
     * Opens PermissionActivity if either the overlay or the notification permission is missing.
     * Both are required before the clock can start.
     */
    public void startPermission() {

        if (!canDrawOverlays() || !canNotification()) {

            startActivity(new Intent(MainActivity.this, PermissionActivity.class));
            // A zero transition makes the permission screen appear without animation.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Start works only while "appstart" is "0"; otherwise the tap does nothing. If a permission is
     * missing, the tap goes to the permission screen instead.
     */
    public void button1_click() {

        if (canDrawOverlays() && canNotification()) {

            if (pref.getString("appstart", "0").equals("0")) {

                // 広告確認ダイアログ
                Bundle args = new Bundle();
                // start_stop 0 tells AlertDialogFragment to use the start title and button text.
                args.putInt("start_stop", 0);

                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment dialog = new AlertDialogFragment();
                dialog.setArguments(args);
                dialog.show(fragmentManager, "dialog");

                // The listener is tied to this activity's lifecycle. button2_click registers one
                // for the same "dialog_ads" key, and FragmentManager keeps one listener per key,
                // so the latest button tapped decides whether a true start_flg starts or stops the
                // clock.
                fragmentManager.setFragmentResultListener("dialog_ads", this, (requestKey, result) -> {

                    if (result.getBoolean("start_flg")) {
                        startClock();
                    }

                });

            }

        } else {
            startPermission();
        }

    }

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    private boolean canNotification() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * For request code 1234 it only warns, with a toast, if the overlay permission is still not
     * granted when the result comes back.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234) {

            if (!canDrawOverlays()) {
                Toast.makeText(this, getString(R.string.need_overlay_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks the clock as running and launches it one of two ways, depending on the timer setting.
     */
    public void startClock() {
        adsInterval = true;

        // Checks again that "appstart" is "0", so a repeated fragment result cannot start the
        // clock twice.
        if (pref.getString("appstart", "0").equals("0")) {

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("appstart", "1");
            editor.apply();

            // list_key_timer is stored as a string and parsed here, so a non-numeric value would
            // throw NumberFormatException. For example, "2" parses to 2 and opens AdShowActivity,
            // while "0" starts LayerService directly.
            int timerCount = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("list_key_timer", "0"));


            if (0 < timerCount) {

                startActivity(new Intent(MainActivity.this, AdShowActivity.class));
                overridePendingTransition(0, 0);

            } else {

                startForegroundService(new Intent(context, LayerService.class));
                // The same editor is reused after apply. The second apply commits only "clock1" =
                // 1, which is recorded only when the service is started from here.
                editor.putInt("clock1", 1);
                editor.apply();

            }


        }


    }

    /**
     * Stop works only while "appstart" is "1". It opens the same dialog with start_stop 1, which
     * uses the stop wording.
     */
    public void button2_click() {

        if (pref.getString("appstart", "0").equals("1")) {

            // 広告確認ダイアログ
            Bundle args = new Bundle();
            args.putInt("start_stop", 1);

            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(args);
            dialog.show(fragmentManager, "dialog");

            fragmentManager.setFragmentResultListener("dialog_ads", this, (requestKey, result) -> {

                if (result.getBoolean("start_flg")) {
                    stopClock();
                }

            });
        }

    }

    /**
     * Stops the clock by stopping LayerService and cancelling WorkManager work tagged
     * "onetime_worker". It then resets "appstart" to "0" and "clock1" to 0.
     */
    private void stopClock() {

        stopService(new Intent(context, LayerService.class));
        WorkManager.getInstance(context).cancelAllWorkByTag("onetime_worker");

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("appstart", "0");
        editor.putInt("clock1", 0);
        editor.apply();

        int timerCount = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("list_key_timer", "0"));

        // Mirrors startClock: AdShowActivity opens on stop only when the timer is 0. With a timer
        // set, it opened on start instead.
        if (timerCount == 0) {
            startActivity(new Intent(MainActivity.this, AdShowActivity.class));
            overridePendingTransition(0, 0);
        }


    }

    public void button4_click() {

        // Both save and load first switch to LayerService2. The dialog's button or an item pick
        // calls serviceChange_move to return to LayerService.
        serviceChange_fix();

        showSaveDialog();

    }

    public void button5_click() {

        serviceChange_fix();

        showLoadDialog();
    }

    public void button6_click() {

        // Sets "settingFlag" to 1 before opening the settings screen. onResume sets it back to 0
        // when this screen returns.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("settingFlag", 1);
        editor.apply();

        startActivity(new Intent(MainActivity.this, MyPreferenceActivity.class));

    }

    /**
     * Builds the slot list for saving. Slots 0 and 1 are always listed, and slots 2 and 3 are
     * added only when "upgrade" is true, so position maps straight to the slot index 0–3.
     */
    private void showSaveDialog() {
        ArrayList<SaveLoadListItem> listItem = new ArrayList<>();

        SaveLoadListItem ListItem0 = new SaveLoadListItem(
                pref.getString("savename0", getString(R.string.place1)));
        SaveLoadListItem ListItem1 = new SaveLoadListItem(
                pref.getString("savename1", getString(R.string.place2)));
        SaveLoadListItem ListItem2 = new SaveLoadListItem(
                pref.getString("savename2", getString(R.string.place3)));
        SaveLoadListItem ListItem3 = new SaveLoadListItem(
                pref.getString("savename3", getString(R.string.place4)));

        listItem.add(ListItem0);
        listItem.add(ListItem1);

        if (pref.getBoolean("upgrade", false)) {
            listItem.add(ListItem2);
            listItem.add(ListItem3);
        }

        // "dialogType" records which dialog is open, so the rename dialog can rebuild the same
        // list after a name change.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("dialogType", "save");
        editor.apply();

        ListView listView = new ListView(this);
        SaveLoadListAdapter adapter = new SaveLoadListAdapter(this, R.layout.saveload_dialoglist, listItem);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setScrollingCacheEnabled(false);

        // Saves the current settings into the chosen slot. For example, position 1 writes keys
        // such as "save1_xpos", "save1_color" and "save1_date".
        listView.setOnItemClickListener((parent, view, position, id) -> {

            if (!saveLoadNameFlg) {

                m_Dlg.dismiss();

                serviceChange_move();
                Toast.makeText(MainActivity.this, getString(R.string.save_ok), Toast.LENGTH_LONG).show();

                // ポジションの保存
                String cutxpos = pref.getString("xpos", "30");
                String cutypos = pref.getString("ypos", "30");

                String val1 = "save" + position + "_xpos";
                String val2 = "save" + position + "_ypos";

                SharedPreferences.Editor editor2 = pref.edit();
                editor2.putString(val1, cutxpos);
                editor2.putString(val2, cutypos);
                editor2.apply();

                // Prefの保存
                String valA = "save" + position + "_color";
                String valB = "save" + position + "_backcolor";
                String valC = "save" + position + "_backalpha";
                String valD = "save" + position + "_fontsize";
                String valE = "save" + position + "_padding";
                String valF = "save" + position + "_corner";
                String valG = "save" + position + "_corner2";
                String valH = "save" + position + "_battery";
                String valI = "save" + position + "_24hour";
                String valJ = "save" + position + "_seconds";
                String valK = "save" + position + "_date";

                // Reads from the default preferences, the store the settings live in. The defaults
                // here match those used when reading a slot in showLoadDialog, so an unset setting
                // saves and loads the same value.
                SharedPreferences def_pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                editor2.putString(valA, def_pref.getString("list_key_color", "1"));
                editor2.putString(valB, def_pref.getString("list_key_backcolor", "1"));
                editor2.putString(valC, def_pref.getString("list_key_backalpha", "128"));
                editor2.putString(valD, def_pref.getString("list_key_fontsize", "14"));
                editor2.putString(valE, def_pref.getString("list_key_padding", "6"));
                editor2.putString(valF, def_pref.getString("list_key_corner", "42"));
                editor2.putString(valG, def_pref.getString("list_key_corner2", "3"));
                editor2.putBoolean(valH, def_pref.getBoolean("checkbox_key_battery", true));
                editor2.putBoolean(valI, def_pref.getBoolean("checkbox_key_format", true));
                editor2.putBoolean(valJ, def_pref.getBoolean("checkbox_key_seconds", false));
                editor2.putBoolean(valK, def_pref.getBoolean("checkbox_key_date", false));

                // The editor is reused after the first apply, so this second apply commits the
                // settings written since then.
                editor2.apply();

            }
        });

        // The dialog has one button, the positive one, labelled cancel. It only restores
        // LayerService; nothing is saved.
        m_Dlg = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.save_dialog))
                .setMessage(getString(R.string.save_dialog_message))
                .setPositiveButton(getString(R.string.cancel), (dialog, id) -> serviceChange_move())
                .setView(listView).create();
        m_Dlg.show();

        // A long press on a list item then calls this activity's onCreateContextMenu, which opens
        // the rename dialog instead of a menu.
        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener(this);

    }

    /**
     * Builds the same slot list as showSaveDialog, with the same "upgrade" rule, but an item pick
     * copies the slot's data back into live use.
     */
    private void showLoadDialog() {

        ArrayList<SaveLoadListItem> listItem = new ArrayList<>();

        SaveLoadListItem ListItem0 = new SaveLoadListItem(
                pref.getString("savename0", getString(R.string.place1)));
        SaveLoadListItem ListItem1 = new SaveLoadListItem(
                pref.getString("savename1", getString(R.string.place2)));
        SaveLoadListItem ListItem2 = new SaveLoadListItem(
                pref.getString("savename2", getString(R.string.place3)));
        SaveLoadListItem ListItem3 = new SaveLoadListItem(
                pref.getString("savename3", getString(R.string.place4)));

        listItem.add(ListItem0);
        listItem.add(ListItem1);

        if (pref.getBoolean("upgrade", false)) {
            listItem.add(ListItem2);
            listItem.add(ListItem3);
        }

        SharedPreferences.Editor editor3 = pref.edit();
        editor3.putString("dialogType", "load");
        editor3.apply();

        ListView listView = new ListView(MainActivity.this);
        SaveLoadListAdapter adapter = new SaveLoadListAdapter(MainActivity.this, R.layout.saveload_dialoglist, listItem);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setScrollingCacheEnabled(false);

        // Restores the slot's position into "xpos"/"ypos" and its settings into the default
        // preferences, overwriting the current ones.
        listView.setOnItemClickListener((parent, view, position, id) -> {

            if (!saveLoadNameFlg) {

                m_Dlg.dismiss();

                serviceChange_move();

                // ポジションの読込
                String val1 = "save" + position + "_xpos";
                String val2 = "save" + position + "_ypos";

                // A slot that was never saved gives position "30" and the same setting defaults
                // used when saving, so loading it resets to those values.
                String cutxpos = pref.getString(val1, "30");
                String cutypos = pref.getString(val2, "30");

                SharedPreferences.Editor editor2 = pref.edit();
                editor2.putString("xpos", cutxpos);
                editor2.putString("ypos", cutypos);
                editor2.apply();

                // Prefの読込
                String valA = "save" + position + "_color";
                String valB = "save" + position + "_backcolor";
                String valC = "save" + position + "_backalpha";
                String valD = "save" + position + "_fontsize";
                String valE = "save" + position + "_padding";
                String valF = "save" + position + "_corner";
                String valG = "save" + position + "_corner2";
                String valH = "save" + position + "_battery";
                String valI = "save" + position + "_24hour";
                String valJ = "save" + position + "_seconds";
                String valK = "save" + position + "_date";

                SharedPreferences def_pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // Writes into the default preferences, so a later save, or anything that reads the
                // settings, sees the loaded values.
                SharedPreferences.Editor editor2def = def_pref.edit();

                editor2def.putString("list_key_color", pref.getString(valA, "1"));
                editor2def.putString("list_key_backcolor", pref.getString(valB, "1"));
                editor2def.putString("list_key_backalpha", pref.getString(valC, "128"));
                editor2def.putString("list_key_fontsize", pref.getString(valD, "14"));
                editor2def.putString("list_key_padding", pref.getString(valE, "6"));
                editor2def.putString("list_key_corner", pref.getString(valF, "42"));
                editor2def.putString("list_key_corner2", pref.getString(valG, "3"));
                editor2def.putBoolean("checkbox_key_battery", pref.getBoolean(valH, true));
                editor2def.putBoolean("checkbox_key_format", pref.getBoolean(valI, true));
                editor2def.putBoolean("checkbox_key_seconds", pref.getBoolean(valJ, false));
                editor2def.putBoolean("checkbox_key_date", pref.getBoolean(valK, false));

                editor2def.apply();
            }
        });

        m_Dlg = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.load_dialog))
                .setMessage(getString(R.string.load_dialog_message))
                .setPositiveButton(getString(R.string.cancel), (dialog, id) -> serviceChange_move())
                .setView(listView).create();
        m_Dlg.show();

        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener(this);

    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating. For example, 20
     * dp at density 2.625 gives 52.5, which becomes 52.
     */
    public int convertDp2Px(float dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (dp * d);
    }

    /**
     * Adds no menu items. It opens a rename dialog for the long-pressed slot and sets
     * saveLoadNameFlg, so item clicks are ignored while the dialog is up.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        saveLoadNameFlg = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // "savename" plus the position is the same key the save and load lists read for each
        // slot's label.
        String nameKey = "savename" + info.position;
        String theDefName;
        // Default labels follow slot order. Any position of 3 or more falls to place4.
        switch (info.position) {
            case 0:
                theDefName = getString(R.string.place1);
                break;
            case 1:
                theDefName = getString(R.string.place2);
                break;
            case 2:
                theDefName = getString(R.string.place3);
                break;
            default:
                theDefName = getString(R.string.place4);
                break;
        }
        String theName = pref.getString(nameKey, theDefName);

        final EditText nameEditText = new EditText(this);
        nameEditText.setText(theName);

        TextInputLayout textInputLayout = new TextInputLayout(this);

        FrameLayout nameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int convertPixelSide = convertDp2Px(20);
        int convertPixelTV = convertDp2Px(10);
        lp.setMargins(convertPixelSide, convertPixelTV, convertPixelSide, convertPixelTV);

        textInputLayout.setLayoutParams(lp);
        textInputLayout.addView(nameEditText);

        nameLayout.addView(textInputLayout);

        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.place_name))
                .setView(nameLayout)
                .setPositiveButton("OK", (dialog, which) -> {

                    saveLoadNameFlg = false;
                    // The open list dialog is dismissed so it can be rebuilt below with the new
                    // label.
                    m_Dlg.dismiss();

                    // An empty entry keeps the current name instead of storing a blank label.
                    if (!nameEditText.getText().toString().isEmpty()) {

                        SharedPreferences.Editor editor2 = pref.edit();
                        editor2.putString(nameKey, nameEditText.getText().toString());
                        editor2.apply();
                    }

                    // Reopens whichever list was showing, based on "dialogType"; "save" is used if
                    // the key is missing.
                    if (pref.getString("dialogType", "save").equals("save")) {
                        showSaveDialog();
                    } else {
                        showLoadDialog();
                    }

                    // Hides the soft keyboard left open by the name field once the dialog closes.
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager
                                .hideSoftInputFromWindow(nameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {

                    // On cancel, the list dialog stays open and only the flag and keyboard are
                    // reset.
                    saveLoadNameFlg = false;

                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager
                                .hideSoftInputFromWindow(nameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                })
                .setOnCancelListener(dialog -> saveLoadNameFlg = false)
                .show();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reinflating puts every view back to the layout's defaults, and setMainScreen binds the
        // new views.
        setContentView(R.layout.activity_main);
        setMainScreen();

        // The rewarded look is reapplied from the saved flag, because the new layout starts in the
        // default look.
        if (pref.getBoolean("is_rewarded", false)) {
            giveReward();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // フルスクリーンモード
        setFullScreen();

        // HOMEボタンの処理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, the receiver is registered as not exported, so only the system
            // and this app can deliver to it.
            registerReceiver(mHomeButtonReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHomeButtonReceiver, filter);
        }
        isRegistered = true;

        // Reapplies the rewarded look from the saved flag, using the same steps as giveReward.
        if (pref.getBoolean("is_rewarded", false)) {
            mainBackground.setBackgroundColor(getResources().getColor(R.color.background_trans, appTheme));
            buttonReward.setVisibility(View.GONE);
            buttonRewardRestore.setVisibility(View.VISIBLE);

            explanationText.setTextColor(getResources().getColor(R.color.gray_lite, appTheme));
            explanationText2.setTextColor(getResources().getColor(R.color.gray_lite, appTheme));
            explanationText3.setTextColor(getResources().getColor(R.color.gray_lite, appTheme));

            setTextViewDrawableColor(R.color.gray_lite);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("settingFlag", 0);
        editor.apply();

        // Coming back to this screen always switches to LayerService if the clock is running.
        serviceChange_move();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters only if onResume registered. Any exception from unregisterReceiver is
        // swallowed.
        if (isRegistered) {
            isRegistered = false;
            try {
                unregisterReceiver(mHomeButtonReceiver);
            } catch (Exception ignored) {}

        }

        // Leaving by home or back switches to LayerService2 through serviceChange_fix. Any other
        // pause, such as opening settings, permissions or the ad screen, stops both services.
        if (homeBackBtnFlg) {
            serviceChange_fix();
            homeBackBtnFlg = false;
        } else {
            serviceChange_stop();
        }

    }

    /**
     * Inner, non-static class so it can set the activity's fields. It marks that the user is
     * leaving by home, so the next onPause keeps the clock shown through LayerService2.
     */
    private class HomeButtonReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent i) {
            adsInterval = false;
            homeBackBtnFlg = true;
        }

    }

    /**
     * For the back key, it sets the same marks as a home press and finishes, so the following
     * onPause runs serviceChange_fix. It returns false for every key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            adsInterval = false;
            homeBackBtnFlg = true;
            finish();
        }

        return false;
    }

    /**
     * Static so the fragment manager can recreate it. It shows a native ad above start or stop
     * text chosen by the "start_stop" argument, and reports a confirm by setting the "dialog_ads"
     * result.
     */
    public static class AlertDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            FragmentActivity myActivity = requireActivity();

            // The compact layout is used only in landscape on a device that is not flagged as a
            // tablet.
            @SuppressLint("InflateParams") View view = (isLandscape(myActivity) && !isTabletMode(myActivity))

                    ? View.inflate(myActivity, R.layout.ads_dialog_layout_sp, null)
                    : View.inflate(myActivity, R.layout.ads_dialog_layout, null);

            Button okButton = view.findViewById(R.id.dialog_button_start);
            Button cancelButton = view.findViewById(R.id.dialog_button_cancel);

            okButton.setOnClickListener(view1 -> sendMainActivity());
            cancelButton.setOnClickListener(view1 -> dismiss());

            LinearLayout adLayout = view.findViewById(R.id.ad_layout);

            ProgressBar progressBar = view.findViewById(R.id.progressBar);

            // 表面タイマーの表示
            String title;
            String buttonText;
            // A space goes around the number except when the device language is Japanese.
            String timerArg1 = "";
            String timerArg2 = "";

            String timerCount = PreferenceManager.getDefaultSharedPreferences(myActivity)
                    .getString("list_key_timer", "0");


            // A non-"0" timer adds a suffix to the title. For example, "2" on an English device
            // gives "(" + timer title + " 2 " + hours text + ")", while "1" uses the singular hour
            // string.
            if (!timerCount.equals("0")) {
                if (!Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
                    timerArg1 = " ";
                }

                if (timerCount.equals("1")) {
                    timerArg2 = getString(R.string.timer_hour);
                } else {
                    timerArg2 = getString(R.string.timer_hours);
                }
                timerArg2 = "(" + getString(R.string.list_title_timer) + timerArg1 + timerCount + timerArg1 + timerArg2 + ")";
            }

            // The timer suffix is shown only on the start title. The stop branch also relabels the
            // layout's OK button; the start branch keeps the layout's own label.
            if ((requireArguments().getInt("start_stop") == 0)) {
                title = getString(R.string.dialog_ad_title) + " " + timerArg2;
                buttonText = getString(R.string.dialog_ad_button);
            } else {
                title = getString(R.string.dialog_ad_stop_title);
                buttonText = getString(R.string.dialog_ad_stop_button);
                okButton.setText(buttonText);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity, R.style.AlertDialogStyle);

            builder.setTitle(title);
            builder.setView(view);

            // Online, the layout's own buttons are used and a native ad loads. Offline, the ad
            // area is hidden and the dialog gets its own positive and negative buttons.
            if (isConnected(myActivity)) {

                AdLoader.Builder builder1 =
                        new AdLoader.Builder(myActivity, getString(R.string.native_ad_unit_id));
                // When the native ad loads, the spinner is hidden and the ad is shown in the
                // template with default styles.
                builder1.forNativeAd(nativeAd -> {
                    progressBar.setVisibility(View.GONE);
                    adLayout.setVisibility(View.VISIBLE);

                    NativeTemplateStyle styles =
                            new NativeTemplateStyle.Builder().build();

                    TemplateView template =
                            view.findViewById(R.id.native_ad);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);

                });

                // On a load failure the ad area is still revealed and the spinner hidden, so the
                // dialog does not keep spinning.
                AdLoader adLoader = builder1.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        progressBar.setVisibility(View.GONE);
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }).build();

                adLoader.loadAd(new AdRequest.Builder().build());

                // After 1000 ms the ad area is revealed whatever state the load is in.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {

                    progressBar.setVisibility(View.GONE);
                    adLayout.setVisibility(View.VISIBLE);

                }, 1000);

            } else {
                adLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                builder.setPositiveButton(buttonText, (dialog, id) -> sendMainActivity());
                builder.setNegativeButton(getString(R.string.cancel), null);
            }

            return builder.create();
        }

        /**
         * Sets start_flg true under "dialog_ads" for the activity's listener, then closes the
         * dialog. A cancel sends no result.
         */
        private void sendMainActivity() {
            Bundle result = new Bundle();
            result.putBoolean("start_flg", true);
            getParentFragmentManager().setFragmentResult("dialog_ads", result);

            dismiss();
        }

    }

    /**
     * Stops LayerService and starts LayerService2, but only while "appstart" is "1". When stopped,
     * this just ensures LayerService is off.
     */
    public void serviceChange_fix() {

        stopService(new Intent(context, LayerService.class));

        if (pref.getString("appstart", "0").equals("1")) {
            startForegroundService(new Intent(context, LayerService2.class));
        }
    }

    /**
     * Sets "mainflag", stops LayerService2, then starts LayerService only if the clock is running
     * and "ls1_on" is false. A missing permission sends the user to the permission screen instead.
     */
    public void serviceChange_move() {

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("mainflag", true);
        editor.apply();

        stopService(new Intent(context, LayerService2.class));

        String appStart = pref.getString("appstart", "0");
        boolean ls1On = pref.getBoolean("ls1_on", false);

        if (appStart.equals("1") && !ls1On) {

            if (canDrawOverlays() && canNotification()) {
                Intent intent = new Intent(context, LayerService.class);

                // Blocks the calling thread for 300 ms between stopping LayerService2 and starting
                // LayerService.
                SystemClock.sleep(300);
                startForegroundService(intent);
            } else {
                startPermission();
            }

        }

    }

    /**
     * Stops both services and clears "ls1_on", so the next serviceChange_move can start
     * LayerService again.
     */
    public void serviceChange_stop() {
        stopService(new Intent(context, LayerService.class));

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("mainflag", true);
        editor.putBoolean("ls1_on", false);
        editor.apply();

        stopService(new Intent(context, LayerService2.class));
    }

    /**
     * The channel has low importance and is fully visible on the lock screen. If the notification
     * manager is null, the call does nothing.
     */
    public void setNotifyChannel() {

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("channel_id_ov", getString(R.string.notifi_message), NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

    }

    public static boolean isLandscape(Activity activity) {
        return (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation);
    }

    /**
     * Reads a boolean resource whose value comes from resource qualifiers.
     */
    private static boolean isTabletMode(Activity activity) {
        return activity.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * On API 29 and above, returns true only if the active network has a cellular, Wi-Fi or
     * Ethernet transport; missing capabilities give false. Older versions use
     * NetworkInfo.isConnected, and any exception there gives false.
     */
    public static boolean isConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities actNetwork = cm.getNetworkCapabilities(network);

                if (actNetwork != null) {

                    if (actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else
                        return actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                try {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                    if (networkInfo != null) {
                        return networkInfo.isConnected();
                    }
                } catch (Exception ignored) {}
            }

        }

        return false;

    }

    /**
     * Requests a consent info update. On success it shows the consent form if one is required,
     * then initializes ads once ads may be requested. It sets eu_location when privacy options are
     * required. A failed update is ignored.
     */
    private void setGdprConsent() {

      ConsentRequestParameters params = new ConsentRequestParameters.Builder()
              .setTagForUnderAgeOfConsent(false)
              .build();

      // ConsentInformation を取得
      consentInformation = UserMessagingPlatform.getConsentInformation(this);

      consentInformation.requestConsentInfoUpdate(this, params,

              () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, loadAndShowError -> {

                      if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk();
                      }

                      // eu_locationの一時保存

                      if (consentInformation.getPrivacyOptionsRequirementStatus()
                              == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                          eu_location = true;
                      }
                  }

              ), requestConsentError -> {});

      // Consent を取得したら Ads SDK を初期化する
      if (consentInformation.canRequestAds()) {
          initializeMobileAdsSdk();
      }

    }

    /**
     * Can be reached from both consent paths. getAndSet returns true on any later call, so
     * MobileAds.initialize runs at most once per instance.
     */
    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // AdMob の初期化を開始
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
            }
        });

    }

}
