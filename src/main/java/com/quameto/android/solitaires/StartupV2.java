/*
 * Runs the start screen of a card game: play, help or tour, and options buttons, Play Games
 * sign-in with achievements and leaderboards, and a dashboard table with statistics for promoted
 * apps. onCreate sets up the window, then starts a background thread (parallelInit) while
 * AsyncLayoutInflater builds one of two layouts chosen by the static legacyStartup flag. The
 * thread loads drawables, migrates preferences once per process, syncs saved scores, and acts on a
 * deep link or a notification start. The inflation callback, running on the UI thread, wires the
 * views. Drawables reach the views through updateGraphics, which either side may run first.
 * ResizeableStartup re-measures the new layout on every size change and fills the table from the
 * static packagesStat map, which onStatReceived feeds as statistics arrive.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.queenie.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity provides introduction UI to the user and some options for tweaking the behavior.
 */
public class StartupV2 extends SolitaireStubActivity implements AppDashboardStatsRequester.OnStatReceivedListener {

    /**
     * Stores the statistics before drawing them, so a later relayout can redraw the row through
     * updateTable. The null table makes updateTableForProduct look the table up through the
     * activity. Until tuneLayoutV4 has set kTable the call draws nothing, but the data stays in
     * packagesStat.
     */
    @Override
    public void onStatReceived(String applicationId, AppDashboardStatsData data) {
        packagesStat.put(applicationId, data);
        ResizeableStartup.updateTableForProduct(this, null, applicationId, data);
    }

    /**
     * Follow-up work to run once a Play Games account is available. When the explicit sign-in
     * screen is needed, the value travels as a Serializable intent extra, which works because Java
     * enums are serializable.
     */
    enum TaskType {
        TaskUpdateUi, TaskShowAchievements, TaskShowLeaderboards
    }

    /**
     * Request code used when opening the achievements or leaderboards screen; onActivityResult has
     * no branch for it, so their results are not acted on.
     */
    private final int RC_UNUSED = 5001;

    /**
     * Wraps the Google Sign-In client for this activity; the client is built once per SignInClient
     * instance and then reused.
     */
    private class SignInClient {
        /**
         * Built lazily on first use from the default sign-in options plus the games-lite and Drive
         * app-folder scopes. It is bound to the application context rather than the activity.
         */
        private GoogleSignInClient getClientInstance() {
            if (signInClientInstance == null) {
                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN).
                        requestScopes(Games.SCOPE_GAMES_LITE).
                        requestScopes(Drive.SCOPE_APPFOLDER).
                        build();

                signInClientInstance = GoogleSignIn.getClient(
                        CardGameApplication.getAppContext(), signInOptions);
            }

            return signInClientInstance;
        }

        Intent getSignInIntent() {
            return getClientInstance().getSignInIntent();
        }

        /**
         * With silent true, only a background sign-in is tried and a failure is ignored. With
         * silent false, a failed background attempt falls back to the interactive sign-in screen.
         * In every successful path taskToExecute runs through executeTaskAfterSignedIn.
         */
        private void signInSilentlyOnly(final boolean silent, final TaskType taskToExecute) {
            if (!D.GOOGLE_GMS) {
                return;
            }

            if (D.GDPR_GPS_RESTRICTION) {
                // sign-in is restricted, only an explicit request gets a notice
                if (!silent) {
                    // Dialog 304 is the "action restricted" notice built in onCreateDialog.
                    showDialog(304);
                }
                return;
            }

            // An account that already holds the games scope skips the network round trip and runs
            // the task at once.
            if (getAccount() != null) {
                executeTaskAfterSignedIn(taskToExecute);
                return;
            }

            // getAccount returned null just above, so this shows the sign-in label while the
            // background attempt is in flight.
            updateSignInButtonText();

            // The task is parked in the activity's own intent because the result of the sign-in
            // screen returns only through onActivityResult. That method reads it back under
            // request code 516, so the code and the extra key must match there.
            silentSignIn().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    executeTaskAfterSignedIn(taskToExecute);
                } else {
                    if (silent) {
                        return;
                    }
                    // Player will need to sign-in explicitly using via UI
                    StartupV2.this.getIntent().putExtra("taskToExecute", taskToExecute);
                    startActivityForResult(getSignInIntent(), 516);
                }
            });
        }

        Task<GoogleSignInAccount> silentSignIn() {
            return getClientInstance().silentSignIn();
        }

        Task<Void> signOut() {
            return getClientInstance().signOut();
        }

        /**
         * An account counts as signed in only if it granted the games-lite scope; otherwise this
         * returns null. Each call also rewrites CardGameApplication.isSignedIn, so every label
         * refresh keeps that global flag current.
         */
        GoogleSignInAccount getAccount() {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(CardGameApplication.getAppContext());
            CardGameApplication.isSignedIn = GoogleSignIn.hasPermissions(signInAccount, Games.SCOPE_GAMES_LITE);
            if (!CardGameApplication.isSignedIn) {
                return null;
            }
            return signInAccount;
        }

        /**
         * Shared failure path for a failed interactive sign-in and for a failed fetch of the
         * achievements or leaderboards screen.
         */
        void handleSignInClientError() {
            Toast.makeText(CardGameApplication.getAppContext(), R.string.gpgnotfound, Toast.LENGTH_LONG).show();
        }

        private GoogleSignInClient signInClientInstance;
    }

    /**
     * A null task does nothing, which covers a missing intent extra after the sign-in screen.
     * Every other task refreshes the sign-in label first. TaskUpdateUi ends there, and only the
     * two screen tasks go on to fetch an intent.
     */
    private void executeTaskAfterSignedIn(final TaskType taskToExecute) {
        if (taskToExecute == null) {
            return;
        }

        updateSignInButtonText();

        if (taskToExecute == TaskType.TaskUpdateUi) {
            // it is used when regular auth is required to refresh UI
            return;
        }

        Context applicationContext = CardGameApplication.getAppContext();
        GoogleSignInAccount signedInAccount = signInClient.getAccount();

        // Re-read the account because the task may run after the asynchronous sign-in has
        // completed.
        if (signedInAccount == null) {
            // sanity
            return;
        }
        Task<Intent> intentTask;
        switch (taskToExecute) {
            case TaskShowAchievements:
                intentTask = Games.getAchievementsClient(applicationContext, signedInAccount).getAchievementsIntent();
                break;
            case TaskShowLeaderboards:
                intentTask = Games.getLeaderboardsClient(applicationContext, signedInAccount).getAllLeaderboardsIntent();
                break;
            default:
                return;
        }
        // Both Games clients return the screen intent asynchronously. A failed task, or an
        // exception thrown while reading its result, falls through to the sign-in error toast
        // instead of opening a screen.
        intentTask.addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    startActivityForResult(task.getResult(), RC_UNUSED);
                    return;
                }
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport(e);
            }
            signInClient.handleSignInClientError();
        });
    }

    /**
     * Runs on the parallel init thread with the URI captured in onCreate. Splitting on "/" gives
     * the scheme, an empty piece between the two slashes, the host, one more path segment, and
     * then the action at index 4. A link with fewer than five pieces is ignored, and pieces after
     * the action are not read.
     */
    private void doDeepLinkAction() {
        final String dataUrl = appLinkData.toString();
        final String[] path = dataUrl.split("/");
        if (path.length < 5) {
            return;
        }

        // The analytics event is logged only when Firebase is not restricted; it is named after
        // the activity class and carries the whole link as the variant.
        if (!D.GDPR_FIREBASE_RESTRICTION) {
            CardGameApplication.enableCrashlytics();
            if (D.GOOGLE_GMS) {
                FirebaseAnalytics firebaseAnalytics = ((CardGameApplication) getApplication()).getFireBaseAnalytics();
                if (firebaseAnalytics != null) {
                    String eventName = this.getClass().getSimpleName();
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "DeepLink");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "DeepLinkReceived");
                    params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, dataUrl);
                    firebaseAnalytics.logEvent(eventName, params);
                }
            }
        }

        // An unknown action does nothing. The options and help actions set finishScheduled
        // themselves, while both game actions set it inside jumpGame, so onStop can close this
        // screen when the fullExit preference is on.
        final String action = path[4];
        switch (action) {
            case "options":
                startOptions();
                finishScheduled = true;
                break;
            case "demo":
                if (!CardGameApplication.isDemoAvailable() || !Utils.isDeviceHasTouch(this)) {
                    break;
                }
                startDemo();
                break;
            case "game":
                jumpGame();
                break;
            case "help":
                Browser.showHelp(this);
                finishScheduled = true;
                break;
            case "new_game":
                jumpGame(true);
                break;
            default:
                break;
        }
    }

    /**
     * Used only for the legacy layout. The scale is the short screen side divided by 320, shrunk
     * by 0.678125 in portrait. For 1080x1920 portrait that gives 3.375 × 0.678125 ≈ 2.289, so the
     * default text is about 41.2 px and the big text about 48.1 px. The same screen in landscape
     * keeps 3.375 and gets 60.75 px.
     */
    private void tuneLayout(final View fromInflater) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float densityScale = Math.min(metrics.widthPixels, metrics.heightPixels) / 320f;
        if (metrics.widthPixels < metrics.heightPixels) {
            densityScale *= 0.678125f;
        }
        // baseline textSize is 18, scaled to the screen
        float defTextSize = 18f * densityScale;
        float bigTextSize = 21f * densityScale;
        setAdaptiveTextSize(fromInflater.findViewById(R.id.gplusButton),
                defTextSize, 0f, 0f, 0f, 0f);
        setAdaptiveTextSize(fromInflater.findViewById(R.id.quametoAppsButton),
                defTextSize, 0f, 0f, 0f, 0f);
        setAdaptiveTextSize(fromInflater.findViewById(R.id.leaderboardsButton),
                defTextSize, 0.2f, 0.9f, 0f, 12f * densityScale);
        setAdaptiveTextSize(fromInflater.findViewById(R.id.achievementsButton),
                defTextSize, 0.2f, 0.9f, 0f, 12f * densityScale);
        setAdaptiveTextSize(fromInflater.findViewById(R.id.playButton),
                bigTextSize, 0.2f, 0.2f, 0.3f, 12f * densityScale);
        setAdaptiveTextSize(fromInflater.findViewById(R.id.optionsButton),
                bigTextSize, 0.2f, 0.2f, 0.3f, 12f * densityScale);
        setAdaptiveTextSize(fromInflater.findViewById(R.id.helpButton),
                bigTextSize, 0.2f, 0.2f, 0.3f, 12f * densityScale);
    }

    /**
     * Without Play services the sign-in button is made invisible, which keeps its space, while the
     * achievements and leaderboards buttons are removed with GONE. Only the legacy layout has the
     * divider lines and frame that are also hidden.
     */
    private void updatePlayServicesButtons(final View inflatedView) {
        if (!D.GOOGLE_GMS) {
            if( legacyStartup )
            {
                inflatedView.findViewById(R.id.vertLine).setVisibility(View.GONE);
                inflatedView.findViewById(R.id.horLine).setVisibility(View.GONE);
                inflatedView.findViewById(R.id.gplusFrame).setVisibility(View.INVISIBLE);
            }
            inflatedView.findViewById(R.id.gplusButton).setVisibility(View.INVISIBLE);

            inflatedView.findViewById(R.id.leaderboardsButton).setVisibility(View.GONE);
            inflatedView.findViewById(R.id.achievementsButton).setVisibility(View.GONE);
        }
    }

    /**
     * Paddings are fractions of the text size. With a size of 41.2 px and scales 0.2 and 0.9, the
     * left padding is 8 px and the right is 37 px. The view must be a TextView, because it is cast
     * without a check.
     */
    private void setAdaptiveTextSize(final View button, final float defaultSize,
                                     final float leftScale, final float rightScale,
                                     final float vertScale, final float fCornerRadius) {
        int leftPadding = Math.round(leftScale * defaultSize);
        int rightPadding = Math.round(rightScale * defaultSize);
        int vPadding = Math.round(vertScale * defaultSize);
        button.setPadding(leftPadding, vPadding, rightPadding, vPadding);
        ((TextView) button).setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        // Text may auto-shrink in 1 px steps from defaultSize down to 1 px, so a long translated
        // label fits the button instead of being cut off.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                (TextView) button, 1, (int) defaultSize, 1, TypedValue.COMPLEX_UNIT_PX);
        // Only MaterialButtons get an icon of 2.2 times the text size (91 px at 41.2 px), no gap
        // between icon and text, and the given corner radius.
        if (button instanceof MaterialButton) {
            MaterialButton materialButton = (MaterialButton) button;
            materialButton.setIconSize(Math.round(defaultSize * 2.2f));
            materialButton.setIconPadding(0);
            materialButton.setCornerRadius(Math.round(fCornerRadius));
        }
    }

    /**
     * The order matters: preferences are needed to pick the layout, the theme and window
     * attributes are set before super.onCreate, and the link data is captured before the
     * background thread that reads it starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Some onCreate things should be run in parallel
        prefs = CardGameApplication.getAppPrefs();
        // super.onCreate must still be called before finish, because the platform requires every
        // onCreate to call through.
        if (null == prefs) {
            // App preferences are not available
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        editor = CardGameApplication.getAppPrefsEditor();
        legacyStartup = loadLegacyStartupPref();

        Window wnd = getWindow();

        // Before Android N a compat theme and a code-drawn background are used; setting them
        // before super.onCreate lets them take effect for the window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setTheme(R.style.AppStartupThemeCompat);
            wnd.setBackgroundDrawable(new StartupBackgroundDrawable());
        }

        if( !legacyStartup )
            wnd.setNavigationBarColor(0x01FFFFFF);

        // On Android P and later the new layout may draw into the short-edge display cutout.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !legacyStartup )
            wnd.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        super.onCreate(savedInstanceState);

        // The intent data is read here on the UI thread; parallelInit only checks the appLinkData
        // field.
        appLinkData = getIntent().getData();
        // Taken once: the screen recreated from this intent does not follow the link again.
        getIntent().setData(null);

        ConsentRequestActivity.validateConsentStatus(this);

        // The background thread runs alongside the layout inflation, so neither may assume the
        // other has finished; updateGraphics is written for either order.
        new Thread(parallelInit, "Solitaire.ParallelInit").start();

        AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(this);
        // Inflation runs off the main thread; the callback below runs on the UI thread once the
        // view tree exists.
        asyncLayoutInflater.inflate(legacyStartup ? R.layout.activity_startupv2 : R.layout.activity_startupv4,
                null,
                (inflatedView, resid, parent) -> {
                    // Only the new layout keeps fields for the three Play buttons; updateGraphics
                    // and updateSignInButtonText rely on them.
                    if( !legacyStartup )
                    {
                        gplusButton = inflatedView.findViewById(R.id.gplusButton);
                        achievementsButton = inflatedView.findViewById(R.id.achievementsButton);
                        leaderboardsButton = inflatedView.findViewById(R.id.leaderboardsButton);
                    }
                    logoCards = inflatedView.findViewById(R.id.gameLogo);
                    updatePlayServicesButtons(inflatedView);

                    if( legacyStartup )
                        tuneLayout(inflatedView);

                    // The views are fully configured before setContentView so the screen first
                    // appears in its final state. The logo animation is posted so that it starts
                    // after the first layout pass.
                    initLabelsAndListeners(inflatedView);
                    initBilling();

                    updateSignInButtonText(inflatedView);

                    if( legacyStartup ) {
                        ((AppCompatImageView) inflatedView.findViewById(R.id.gplusFrame)).setImageDrawable(playGamesDrawable);
                        ((AppCompatImageView) inflatedView.findViewById(R.id.facebookFrame)).setImageDrawable(fbDrawable);
                        ((AppCompatImageView) inflatedView.findViewById(R.id.twitterFrame)).setImageDrawable(twitterDrawable);
                        ((AppCompatImageView) inflatedView.findViewById(R.id.quametoAppsFrame)).setImageDrawable(moreAppsDrawable);
                        ((ImageView) inflatedView.findViewById(R.id.logoText)).setImageDrawable(logoTextDrawable);
                    }
                    else {
                        // Covers the case where parallelInit's own updateGraphics call ran before
                        // these views existed.
                        updateGraphics();
                    }

                    setContentView(inflatedView);

                    inflatedView.post(() -> animateLogo(logoCards));
                });

        // Saved state is restored before the remote messages fetch runs.
        CommunicationTube communicationTube = CommunicationTube.communicationTube;
        communicationTube.restoreState();
        communicationTube.getRemoteMessagesAsync.run();
    }

    // Drawables are prepared by the parallel init and applied once the layout is inflated
    private Drawable logoDrawable;
    private Drawable logoTextDrawable;

    private Drawable gplusIconDrawable;
    private Drawable achievementsIconDrawable;
    private Drawable leaderboardsIconDrawable;

    private Drawable playGamesDrawable;
    private Drawable fbDrawable;
    private Drawable twitterDrawable;
    private Drawable moreAppsDrawable;

    private AppCompatImageView logoCards;

    private MaterialButton gplusButton;
    private MaterialButton achievementsButton;
    private MaterialButton leaderboardsButton;

    /**
     * Runs on the "Solitaire.ParallelInit" thread. Drawables are only loaded here and are applied
     * to views on the UI thread. The one-time update check happens here, and the network-dependent
     * steps follow only when both network permissions are granted.
     */
    private final Runnable parallelInit = () -> {
        Resources resources = getResources();
        if( legacyStartup ) {
            logoTextDrawable = ContextCompat.getDrawable(this, R.drawable.startup_logo_text);

            playGamesDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_playgames, null);
            fbDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_fb, null);
            twitterDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_twitter, null);
            moreAppsDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_moreapps, null);
        }
        else {
            gplusIconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_game_controller, null);
            achievementsIconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_achievements, null);
            leaderboardsIconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_leaderboards, null);

            logoDrawable = VectorDrawableCompat.create(resources,
                    D.freecellGame ? R.drawable.logo_freecell : R.drawable.logo_solitaire, null);

            // Posted to the UI thread; if the buttons are not inflated yet, the inflation callback
            // applies the icons instead.
            runOnUiThread(this::updateGraphics);
        }

        DrivenReviewsModel.drivenReviewsModel.sendPendingStatus();

        final Intent intent = getIntent();
        // Extras of a notification start are kept in startFromNotificationBundle. The game is
        // started later by the score sync, after the scores are merged.
        if (intent != null && intent.getBooleanExtra("StartFromNotification", false)) {
            startFromNotificationBundle = intent.getExtras();
            // likewise, a recreated screen does not start the game again
            intent.removeExtra("StartFromNotification");
        } else {
            startFromNotificationBundle = null;
        }

        // isWarmStart is static, so the update migration runs only on the first startup in a
        // process, not when the screen is recreated.
        if (!isWarmStart) {
            checkJustUpdated();
        }

        isWarmStart = true;

        PackageManager pckMan = getPackageManager();

        // Both INTERNET and ACCESS_NETWORK_STATE must be granted. Otherwise dialog 302 is shown,
        // whose only button finishes the activity, and the sync and deep link are skipped.
        if (PackageManager.PERMISSION_GRANTED == pckMan.checkPermission
                (Manifest.permission.INTERNET, this.getPackageName()) &&
                PackageManager.PERMISSION_GRANTED == pckMan.checkPermission
                        (Manifest.permission.ACCESS_NETWORK_STATE, this.getPackageName())) {

            syncScoresThenConditionalStartFromNotification();

            if (this.appLinkData != null) {
                doDeepLinkAction();
            }
        } else {
            runOnUiThread(this::showPermissionDialog);
        }
    };

    /**
     * Sent on every onResume; each app's result comes back through onStatReceived.
     */
    private void sendForeignRequests() {
        AppDashboardStatsRequester statsRequester = new AppDashboardStatsRequester();
        statsRequester.setStatReceivedListener(this);
        statsRequester.sendRequest(CardGameApplication.getAppContext(), D.promotedProductsId);
    }

    // Applies the drawables that are already loaded to the views that already exist
    private void updateGraphics() {
        // Each drawable is applied only when both it and its view exist, then its field is cleared
        // so it is applied once. Both callers run on the UI thread, so whichever of parallelInit
        // and the inflation callback comes second finishes the job.
        final Drawable gplusIcon = gplusIconDrawable;
        if (gplusIcon != null && gplusButton != null) {
            gplusButton.setIcon(gplusIcon);
            gplusIconDrawable = null;
        }

        final Drawable achievementsIcon = achievementsIconDrawable;
        if (achievementsIcon != null && achievementsButton != null) {
            achievementsButton.setIcon(achievementsIcon);
            achievementsIconDrawable = null;
        }

        final Drawable leaderboardsIcon = leaderboardsIconDrawable;
        if (leaderboardsIcon != null && leaderboardsButton != null) {
            leaderboardsButton.setIcon(leaderboardsIcon);
            leaderboardsIconDrawable = null;
        }

        final Drawable logo = logoDrawable;
        if (logo != null && logoCards != null) {
            logoCards.setImageDrawable(logo);
            logoDrawable = null;
        }
    }

    /**
     * A string preference where "1" selects the legacy layout and anything else, including the
     * default "0", selects the new one.
     */
    private boolean loadLegacyStartupPref()
    {
        return prefs.getString("legacyStartupV4", "0").equals("1");
    }

    /**
     * One SignInClient per activity instance, so each instance builds its own Google client.
     */
    private final SignInClient signInClient = new SignInClient();

    private void updateSignInButtonText() {
        updateSignInButtonText(null);
    }

    /**
     * The label reads "sign out" when a games-scoped account exists and "sign in" otherwise.
     */
    private void updateSignInButtonText(View inflatedView) {
        int signInLabel = (null != signInClient.getAccount())
                ? R.string.sign_out : R.string.sign_in;

        // During the inflation callback the view tree is not yet attached, so the inflated view is
        // searched. With null, the activity's content view is searched, and a missing button is
        // skipped.
        if( legacyStartup ) {
            TextView signInButton = (null == inflatedView) ? findViewById(R.id.gplusButton) :
                    inflatedView.findViewById(R.id.gplusButton);
            if (null != signInButton) {
                signInButton.setText(signInLabel);
            }
        }
        else
        {
            // The new layout uses the field set in the inflation callback; it stays null in legacy
            // mode and before inflation.
            if( null != gplusButton )
            {
                gplusButton.setText(signInLabel);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // finishScheduled is set by game starts and by the options and help actions. The screen
        // closes only when the user's fullExit preference is on, and that preference defaults to
        // off.
        if (finishScheduled && prefs.getBoolean("fullExit", false)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the progress bar that jumpGame showed, so it is gone when the user comes back.
        final View pgBar = findViewById(R.id.startProgress);
        if (null != pgBar) {
            pgBar.setVisibility(View.INVISIBLE);
        }
        sendForeignRequests();

        if (D.GOOGLE_GMS) {
            // Only refreshes the sign-in label; a failed silent attempt stays silent.
            signInClient.signInSilentlyOnly(true, TaskType.TaskUpdateUi);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called from the parallel init thread. Without Play services or a signed-in account there is
     * no sync, and a notification start opens the game at once. Otherwise the game opens only
     * after the cloud snapshot is merged.
     */
    private void syncScoresThenConditionalStartFromNotification() {

        if (!D.GOOGLE_GMS || signInClient.getAccount() == null) {
            // scores can't be synced without a signed-in user
            if (startFromNotificationBundle != null) {
                jumpGame();
            }
            return;
        }

        // init comes before the asynchronous load. Once loaded, the high scores are merged and the
        // merged snapshot is written back, and only then is the game started.
        SaveGame savedGame = SaveGame.getInstance();

        savedGame.init();
        savedGame.loadFromSnapshotAsyncThen(() -> {
            savedGame.syncHiScores();
            savedGame.writeSnapshot();
            if (startFromNotificationBundle != null) {
                jumpGame();
            }
        });
    }

    private static boolean isWarmStart;

    /**
     * Creating the purchases state early has it ready before any screen needs it.
     */
    private void initBilling() {

        if (D.GOOGLE_IAP || D.GOOGLE_GMS) {
            // instantiate the purchases state explicitly at startup
            UserPurchasesState.getInstance();
        }
    }

    /**
     * Code 516 is the interactive sign-in started in signInSilentlyOnly, and 517 is the options
     * screen started in startOptions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 516) {
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (result.isSuccessful()) {
                // The task parked in the intent extra is read back here; if it is missing,
                // executeTaskAfterSignedIn returns at its null check.
                executeTaskAfterSignedIn((TaskType) getIntent().getSerializableExtra("taskToExecute"));
            } else {
                signInClient.handleSignInClientError();
            }
        }
        else
        if (requestCode == 517) {
            // If the options screen switched between legacy and new layouts, the activity is
            // recreated so onCreate inflates the other layout.
            if( legacyStartup != loadLegacyStartupPref() )
                restart();
        }
    }

    private void showPermissionDialog() {
        showDialog(302);
    }

    /**
     * Dialog 302 is the missing permissions error, 303 shows whatsNewHtml, and 304 is the
     * restricted-action notice; any other id goes to the platform.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 302:
                AlertDialog.Builder niAlert = new MyAlertDialogBuilder(this, true);
                niAlert.setTitle(R.string.error);
                niAlert.setMessage(R.string.permissions_error);
                niAlert.setPositiveButton(R.string.finish_but, (dialog, which) -> finish());
                return niAlert.create();

            case 303:
                AlertDialog.Builder historyAlert = new MyAlertDialogBuilder(this, null);
                historyAlert.setTitle(R.string.whatsNew);
                historyAlert.setMessage(whatsNewHtml);
                historyAlert.setPositiveButton(R.string.okBut, null);
                return historyAlert.create();
            case 304:
                AlertDialog.Builder restrictedAlert = new MyAlertDialogBuilder(this, true);
                restrictedAlert.setTitle(R.string.error);
                restrictedAlert.setMessage(R.string.action_restricted_short);
                restrictedAlert.setPositiveButton(R.string.okBut, null);
                return restrictedAlert.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Drops managed dialogs cached by showDialog so a later showDialog builds them again.
     */
    private void removeDialogs() {
        removeDialog(300);
        removeDialog(302);
        removeDialog(303);
    }

    /**
     * Runs once per process start, from parallelInit. It migrates preferences only when the stored
     * version differs from 1958. Any failure is reported and swallowed; since the version is
     * written only near the end, an early failure repeats the migration on the next start.
     */
    private void checkJustUpdated() {
        try {

            int lastVersion = prefs.getInt("version", 0);
            final int VERSION_CODE = 1958;
            if (lastVersion == VERSION_CODE) {
                return; // app is properly configured for current version
            }

            // Applies only when the previous install stored version 32 and the device is newer
            // than Jelly Bean.
            if (lastVersion == 32 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                CardsParameters.cardsParameters.groupDeleteCachedBacks();
            }

            // Migrates an old boolean: if it was true, the new string preference becomes "0", and
            // the old key is removed in every case; a user who already has the new key is left
            // alone.
            if (prefs.contains("animationOn") && !prefs.contains("newAnimationPref")) {
                if (prefs.getBoolean("animationOn", true)) {
                    editor.putString("newAnimationPref", "0");
                }
                editor.remove("animationOn");
            }


            // detect touch-screen devices
            int touchscreen = getResources().getConfiguration().touchscreen;
            // Only finger or stylus screens count as touch devices; anything else gets tap,
            // keyboard and smart-tap modes and back-button mode "2".
            boolean touchscreenDetected = touchscreen == Configuration.TOUCHSCREEN_FINGER
                    || touchscreen == Configuration.TOUCHSCREEN_STYLUS;

            if (!touchscreenDetected) {
                if (!prefs.contains("tapMode")) {
                    editor.putBoolean("tapMode", true);
                }
                if (!prefs.contains("keybMode")) {
                    editor.putBoolean("keybMode", true);
                }
                if (!prefs.contains("queeniesmartTapMode")) {
                    editor.putBoolean("queeniesmartTapMode", true);
                }
                if (!prefs.contains("BackButFun")) {
                    editor.putString("BackButFun", "2");
                }
            } else {

                // Touch devices derive back-button mode from the old backForUndo flag: "1" when it
                // was set, "0" otherwise. As above, existing keys are never overwritten.
                if (!prefs.contains("BackButFun")) {
                    boolean backForUndo = prefs.getBoolean("backForUndo", false);
                    editor.putString("BackButFun", backForUndo ? "1" : "0");
                }
            }
            // Removes every file ending in ".stat" from the app's private files directory.
            deleteStatFiles();


            // remove persistent settings of bygone releases
            editor.remove("queenieoptionsSectionExpanded");
            editor.remove("queenielcardshown");

            // This apply commits every edit queued on the shared editor above, together with the
            // new version number.
            editor.putInt("version", VERSION_CODE).apply();

            if (D.GOOGLE_GMS) {

                // Applies to upgrades from versions before 1140 and to a first run with stored
                // version 0. A stored signedIn=true is removed and replaced by an interactive
                // sign-in attempt.
                if (lastVersion < 1140) {
                    if (prefs.contains("signedIn")) {
                        if (prefs.getBoolean("signedIn", false)) {
                            editor.remove("signedIn").apply();
                            signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi);
                        }
                    }
                }

            }


        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("checkJustUpdated() failed", e);
        }
    }

    private void deleteStatFiles()
    {
        Utils.deleteSilently(getFilesDir().listFiles((dir, name) -> name.endsWith(".stat")));
    }

    private Uri appLinkData;

    /**
     * Set when this screen hands over to the game, options or help; onStop reads it.
     */
    private boolean finishScheduled;
    private Bundle startFromNotificationBundle;

    /**
     * The game activity class is named in the manifest meta-data "com.igcmobile.GameActivity". A
     * missing entry or an unknown class throws, which is reported and shown to the user as a
     * critical alert.
     */
    private void startGameActivity(final boolean startNewGame) {

        try {
            final String gameActivityName = getPackageManager()
                    .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.igcmobile.GameActivity");

            Intent playActivity = new Intent(this, Class.forName(gameActivityName));

            // CLEAR_TOP reuses an existing game activity instead of stacking a second one.
            playActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            if (startFromNotificationBundle != null) {
                playActivity.putExtras(startFromNotificationBundle);
            }

            // Adds a flag asking the game to open its new-game dialog; only the "new_game" deep
            // link passes true.
            if (startNewGame) {
                playActivity.putExtra("NewGameDialogRequest", true);
            }

            // allows the right handling of repeated start from the same intent (onResume case)
            startFromNotificationBundle = null;

            ContextCompat.startActivity(this, playActivity, null);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            AdWhirlUtil.showCriticalAlert(this, e, "Startup_ad", "Unable to start the game: " + e.getMessage());
        }
    }

    private void jumpGame() {
        jumpGame(false);
    }

    /**
     * May be called from the parallel init thread or from the sync callback, so the work is moved
     * to the UI thread. There the progress bar is shown and finishScheduled is set.
     */
    private void jumpGame(final boolean createNewGame) {

        runOnUiThread(() -> {

            final View pgBar = findViewById(R.id.startProgress);
            if (null != pgBar) {
                pgBar.setVisibility(View.VISIBLE);
            }
            startGameActivity(createNewGame);
            finishScheduled = true;
        });
    }

    private Spanned whatsNewHtml;

    private static CharSequence gameEdition = "";

    /**
     * Also sets the static gameEdition, which tuneLayoutV4 later shows under the logo title.
     */
    private void initLabelsAndListeners(View inflatedView) {
        final Button playButton = inflatedView.findViewById(R.id.playButton);
        final Button helpButton = inflatedView.findViewById(R.id.helpButton);
        final Button optionsButton = inflatedView.findViewById(R.id.optionsButton);

        try {
            ApplicationInfo aInfo =
                    getPackageManager()
                            .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The "com.igcmobile.FullTitle" meta-data overrides the app label resource. When both
            // are 0, the label comes from the package manager. Any failure leaves the previous
            // gameEdition in place.
            int res = aInfo.metaData.getInt("com.igcmobile.FullTitle", aInfo.labelRes);
            if (res == 0) gameEdition = getPackageManager().getApplicationLabel(aInfo);
            else gameEdition = getString(res);
        } catch (Throwable e) {
            // may not find the game edition
        }

        @SuppressLint("CutPasteId") final TextView versionTextView = inflatedView.findViewById(R.id.versionText);

        String versionName;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Throwable e) {
            // the app should be installed properly, no way it may have no version, but whatever
            AdWhirlUtil.NonFatalError.collectReport(e);
            versionName = "???";
        }
        versionTextView.setText(versionName);

        // A long press copies the device ID to the clipboard, plus the player ID when signed in.
        // It also shows a toast and records the same text in a non-fatal report.
        versionTextView.setOnLongClickListener(v -> {
            String deviceID = "DeviceID: " + DeviceInfoUtils.getDeviceId(StartupV2.this);
            if (D.GOOGLE_GMS) {
                GoogleSignInAccount accountInfo = signInClient.getAccount();
                if (accountInfo != null) {
                    deviceID += ", PlayerID: " + accountInfo.getId();
                }
            }
            setClipboard(deviceID);

            Toast.makeText(StartupV2.this, getText(R.string.copied), Toast.LENGTH_LONG).show();

            AdWhirlUtil.NonFatalError.collectReport("DeviceID is copied to the clipboard, " + deviceID);

            // Returning false leaves the long press unconsumed, so other long-press handling still
            // runs.
            return false;
        });

        playButton.requestFocus();
        playButton.setOnClickListener(v -> jumpGame());

        // The tour replaces help only when a demo exists and the device has a touch screen, the
        // same test the "demo" deep link uses.
        if (CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(this)) {
            helpButton.setText(R.string.tour_button);
            helpButton.setOnClickListener(v -> startDemo());
        } else {
            helpButton.setOnClickListener(v -> {
                removeDialogs();
                Browser.showHelp(StartupV2.this);
            });
        }

        optionsButton.setOnClickListener(v -> {
            removeDialogs();
            startOptions();
        });
    }

    /**
     * The flag is removed before the game starts, and apply commits that removal.
     */
    private void startDemo()
    {
        editor.remove("demo_already_shown").apply();
        jumpGame();
    }

    /**
     * Opened for a result with code 517 so onActivityResult can detect a layout-mode switch.
     */
    private void startOptions() {
        Intent optionsActivity = new Intent(this, SettingsActivityV2.class);

        startActivityForResult(optionsActivity, 517);
    }

    private SharedPreferences.Editor editor;
    private CardGameApplication.SolitairePreferences prefs;
    /**
     * Public and static, so other code can read the mode of the last created start screen;
     * onCreate sets it from preferences.
     */
    public static boolean legacyStartup;

    /**
     * Signs in interactively when no games-scoped account exists, and signs out otherwise. Without
     * Play services the button does nothing.
     */
    public void gplusButtonListener( View view )
    {
        if (!D.GOOGLE_GMS) {
            return;
        }

        if (signInClient.getAccount() == null) {
            signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi);
        } else {
            // After sign-out, TaskUpdateUi only refreshes the label, which now reads "sign in".
            signInClient.signOut().addOnSuccessListener(task -> executeTaskAfterSignedIn(TaskType.TaskUpdateUi));
        }
    }

    public void facebookButtonListener( View view )
    {
        Utils.startExternalIntentByUrl(this, "http://ext.vendor.example/facebook?id=" + getPackageName(), true);
    }

    public void twitterButtonListener( View view )
    {
        Utils.startExternalIntentByUrl(this, "http://ext.vendor.example/twitter?id=" + getPackageName(), true);
    }

    /**
     * A store name other than ".amzn" opens the market developer page, while ".amzn" opens that
     * store's app listing. The web page is passed as the alternative.
     */
    public void quametoAppsButtonListener( View view )
    {
        final String storeName = Utils.getStoreName();

        Utils.openMarketWithAlternativeUrl(this,
                ((storeName.compareTo(".amzn") != 0)
         ? "market://dev?id=DEVELOPER_ID" :
         "amzn://apps/android?p=com.quameto.android.solitaire.queenie&showAll=1"),
        "http://play.google.com/store/apps/dev?id=DEVELOPER_ID");
    }

    public void leaderboardsButtonListener( View view )
    {
        if (!D.GOOGLE_GMS) {
            return;
        }

        signInClient.signInSilentlyOnly(false, TaskType.TaskShowLeaderboards);
    }

    public void achievementsButtonListener( View view )
    {
        if (!D.GOOGLE_GMS) {
            return;
        }

        signInClient.signInSilentlyOnly(false, TaskType.TaskShowAchievements);
    }

    /**
     * Fills the global D.apkUpdateTime and D.apkInstallTime. The update time falls back to a fixed
     * calendar date built with GregorianCalendar, whose months count from 0. The install time
     * falls back to the update time, so neither is ever null afterwards.
     */
    public static void queryApkTimes(Context context) {
        PackageManager pckMan = context.getPackageManager();
        String packageName = context.getPackageName();

        D.apkUpdateTime = getApkUpdateTime(pckMan, packageName);
        if (D.apkUpdateTime == null) {
            // fallback date when the apk file can't be inspected
            D.apkUpdateTime = new GregorianCalendar(2008, 9, 24, 18, 45).getTime();
        }

        D.apkInstallTime = getApkInstallTime(pckMan, packageName);
        if (D.apkInstallTime == null) {
            D.apkInstallTime = D.apkUpdateTime;
        }
    }

    /**
     * The update time is the last-modified time of the installed APK file; a missing file or any
     * error gives null.
     */
    private static Date getApkUpdateTime(final PackageManager pm, final String name) {
        try {
            ApplicationInfo aInfo = pm.getApplicationInfo(name, 0);
            File apkFile = new File(aInfo.sourceDir);
            if (apkFile.exists()) {
                return new Date(apkFile.lastModified());
            }
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
        return null;
    }

    /**
     * Uses the package manager's first-install time; any error is reported and gives null.
     */
    private static Date getApkInstallTime(final PackageManager pm, final String name) {
        try {
            PackageInfo pInfo = pm.getPackageInfo(name, 0);
            return new Date(pInfo.firstInstallTime);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            return null;
        }
    }

    /**
     * The text is copied under the label "Copied Text"; if the clipboard service is unavailable,
     * nothing is copied.
     */
    private void setClipboard(final String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Statistics per promoted app id, shared by every start screen instance and kept across
     * recreation. onStatReceived writes it and updateTable replays it after each relayout.
     */
    static Map<String, AppDashboardStatsData> packagesStat = new HashMap<>();
    static ColorMatrix saturationMatrix = new ColorMatrix();

    /**
     * Root layout of the new start screen. On each real size change it re-measures buttons, logo,
     * footer and dashboard table against the new width and height.
     */
    public static class ResizeableStartup extends ConstraintLayout {
        public ResizeableStartup(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ResizeableStartup(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Walks the chain of wrapped contexts until it finds the StartupV2 activity; it returns
         * null if none is found.
         */
        private StartupV2 getActivity() {
            Context context = getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof StartupV2) {
                    return (StartupV2) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        /**
         * Every size comes from one scale factor k. In portrait, k is the smaller of height/1338
         * and width/800; in landscape the divisors swap. For a 1080x2676 portrait screen, y is 2.0
         * and x is 1.35, so k is 1.35.
         */
        private void tuneLayoutV4(final View fromInflater, int width, int height) {
            boolean toPortrait = (height > width);

            // The runs only when the orientation implied by width and height matches the layout
            // root's "portrait" tag. A view whose tag is anything else is treated as the landscape
            // layout.
            if( toPortrait != "portrait".equals(fromInflater.getTag()) )
                return;

            Resources res = getResources();

            PaintDrawable shape = new PaintDrawable();
            AppCompatTextView logoTextView = fromInflater.findViewById(R.id.logoText);

            String gameTitle = fromInflater.getContext().getString(R.string.solitaireTitle).toUpperCase() + "\n";

            SpannableString s = new SpannableString(gameTitle + gameEdition);

            TableLayout dashboardTable = fromInflater.findViewById(R.id.startupDashboard);

            // The edition on the second line is drawn at half the title size.
            s.setSpan(new RelativeSizeSpan(0.5f), gameTitle.length(), s.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            logoTextView.setText(s);

            double yDensityAdjustment = toPortrait ? ((double) height / 1338.0) : ((double) height / 800.0);
            double xDensityAdjustment = toPortrait ? ((double) width / 800.0) : ((double) width / 1338.0);
            double mainDensityAdjustment = Math.min(yDensityAdjustment, xDensityAdjustment);
            // Play buttons use a base of 96 px times k, but never less than 48 dp. At k = 1.35 and
            // density 3, max(129.6, 144) / 96 gives 1.5.
            double googlePlayAdjustment = Math.max(96 * mainDensityAdjustment, this.getResources().getDisplayMetrics().density * 48) / 96.0;

            float cornerRadius = (float)(30.0 * mainDensityAdjustment);
            // The divider is 2 px times k but at least 1 px; at k = 1.35 it is 2 px.
            int dividerWidth = Math.max(1, (int)(2.0 * mainDensityAdjustment));

            float[] cornerRadii;

            if( toPortrait ) {
                // PaintDrawable radii come in pairs for top-left, top-right, bottom-right and
                // bottom-left. Portrait rounds all four table corners, while landscape rounds only
                // the two bottom corners.
                cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

                setViewMetrics(fromInflater.findViewById(R.id.topButtonsGuide1), mainDensityAdjustment, -1, -1, 42, -1, +150, -1);
                setViewMetrics(fromInflater.findViewById(R.id.topButtonsGuide3), mainDensityAdjustment, -1, -1, -1, -1, -1, +150);
                layoutButtonCommon(fromInflater.findViewById(R.id.gplusButton), googlePlayAdjustment, -1, 26, -1, -1);

                layoutButtonCommon(fromInflater.findViewById(R.id.achievementsButton), googlePlayAdjustment, -1, 26, -1, -1);
                layoutButtonCommon(fromInflater.findViewById(R.id.leaderboardsButton), googlePlayAdjustment, -1, 26, -1, -1);

                setViewMetrics(dashboardTable, mainDensityAdjustment, 790, 220, 42, -1, -1, -1);
                setViewMetrics(logoTextView, mainDensityAdjustment, -1, -1, 60, -1, -1, -1);

                layoutButtonCommonPortrait(fromInflater.findViewById(R.id.playButton), mainDensityAdjustment,
                        dividerWidth, res, R.drawable.ic_menu_deal);
                layoutButtonCommonPortrait(fromInflater.findViewById(R.id.helpButton), mainDensityAdjustment,
                        dividerWidth, res, R.drawable.ic_achievements);
                layoutButtonCommonPortrait(fromInflater.findViewById(R.id.optionsButton), mainDensityAdjustment,
                        dividerWidth, res, R.drawable.ic_menu_settings);

                setViewMetrics(fromInflater.findViewById(R.id.gameLogo), mainDensityAdjustment, 420, -1, 40, +54, -1, -1);

            } else {
                cornerRadii = new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

                setViewMetrics(fromInflater.findViewById(R.id.gplusButton), googlePlayAdjustment, -1, -1, 24, -1, -1, -1);
                layoutButtonCommon(fromInflater.findViewById(R.id.gplusButton), googlePlayAdjustment, -1, 28, -1, -1);
                layoutButtonCommon(fromInflater.findViewById(R.id.achievementsButton), googlePlayAdjustment, -1, -1, 26, -1);
                layoutButtonCommon(fromInflater.findViewById(R.id.leaderboardsButton), googlePlayAdjustment, -1, -1, 18, -1);

                setViewMetrics(dashboardTable, mainDensityAdjustment, 814, 220, -1, -1, -1, -1);

                layoutButtonCommon(fromInflater.findViewById(R.id.playButton), mainDensityAdjustment, 40, 45, -1, dividerWidth);
                layoutButtonCommon(fromInflater.findViewById(R.id.helpButton), mainDensityAdjustment, 40, 45, -1, dividerWidth);
                layoutButtonCommon(fromInflater.findViewById(R.id.optionsButton), mainDensityAdjustment, 40, 45, -1, dividerWidth);
                setViewMetrics(fromInflater.findViewById(R.id.playButton), xDensityAdjustment, -1, -1, -1, -1, 36, -1);
                setViewMetrics(fromInflater.findViewById(R.id.helpButton), xDensityAdjustment, -1, -1, -1, -1, 36, -1);
                setViewMetrics(fromInflater.findViewById(R.id.optionsButton), xDensityAdjustment, -1, -1, -1, -1, 36, 36);

                View logo = fromInflater.findViewById(R.id.gameLogo);
                setViewMetrics(logo, mainDensityAdjustment, 358, 321, -1, -1, 56, -1);

                // In landscape, the FreeCell logo text is moved next to the logo, and the logo is
                // packed into a chain between the achievements button and the text.
                if( D.freecellGame ) {
                    LayoutParams l = (LayoutParams) logoTextView.getLayoutParams();
                    l.startToEnd = R.id.gameLogo;
                    l.endToEnd = R.id.startupRoot;
                    l.setMarginStart((int) (110.0 * xDensityAdjustment));
                    logoTextView.setLayoutParams(l);

                    l = (LayoutParams)logo.getLayoutParams();
                    l.startToEnd = R.id.achievementsButton;
                    l.endToStart = R.id.logoText;
                    l.horizontalChainStyle = LayoutParams.CHAIN_PACKED;
                    l.horizontalBias = 0.0f;
                    logo.setLayoutParams(l);
                }
            }

            // At k = 1.35 the title text is ceil(175.5) = 176 px.
            logoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.ceil(mainDensityAdjustment * 130.0));

            shape.setCornerRadii(cornerRadii);
            shape.setTint(0x76052206);
            dashboardTable.setBackground(shape);

            // kTable must be set before updateTable, because updateTableForProduct draws nothing
            // while kTable is not positive.
            layoutTable(dashboardTable, mainDensityAdjustment);

            kTable = mainDensityAdjustment;

            updateTable(getActivity(), fromInflater);

            View tableDivider = fromInflater.findViewById(R.id.tableLineDivider);
            setViewMetrics(tableDivider, mainDensityAdjustment, -1, -1, 62, -1, 26, 26);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tableDivider.getLayoutParams();
            mlp.height = dividerWidth;
            tableDivider.setLayoutParams(mlp);

            tableDivider.setVisibility(View.VISIBLE);
            AppCompatTextView footerText = fromInflater.findViewById(R.id.copyrightText);
            layoutFooterTextLabel(footerText, mainDensityAdjustment);

            footerText = fromInflater.findViewById(R.id.versionText);
            layoutFooterTextLabel(footerText, mainDensityAdjustment);

            // The root may be hidden until the first tuning pass; it is made visible only after
            // every metric is set.
            fromInflater.requestLayout();
            fromInflater.setVisibility(View.VISIBLE);
        }

        /**
         * A negative argument keeps the current value. Others are scaled by k and truncated, so
         * width 420 at k = 1.35 gives 567 px. The view's layout params must be MarginLayoutParams.
         */
        private static void setViewMetrics( View v,
                                            double k,
                                            int width,
                                            int height,
                                            int topMargin,
                                            int bottomMargin,
                                            int startMargin,
                                            int endMargin) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if( width >= 0 )
                lp.width = (int)(width * k);
            if( height >= 0 )
                lp.height = (int)(height * k);
            if( topMargin >= 0 )
                lp.topMargin = (int) (topMargin * k);
            if( bottomMargin >= 0 )
                lp.bottomMargin = (int) (bottomMargin * k);
            if( startMargin >= 0 )
                lp.setMarginStart((int) (startMargin * k));
            if( endMargin >= 0 )
                lp.setMarginEnd((int)(k * endMargin));
            v.setLayoutParams(lp);
        }

        /**
         * Footer text is ceil(24 × k) px, with a bottom margin of 8 and side margins of 16, all
         * scaled by k.
         */
        private void layoutFooterTextLabel(AppCompatTextView textView, double k)
        {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.ceil(k * 24.0));
            setViewMetrics(textView, k, -1, -1, -1, 8, 16, 16);
        }

        /**
         * The icon size, minimum width and the 96 height with a 60 bottom margin are always
         * applied. Corner radius, text size, top padding and border are set only when
         * non-negative. The border is used as raw pixels, already scaled by the caller.
         */
        private void layoutButtonCommon(MaterialButton button,
                                           double k,
                                           int cornerRadius,
                                           int textSize,
                                           int paddingTop,
                                           int borderWidth)
        {
            button.setIconSize((int)(k * 60.0));
            button.setMinWidth((int)(k * 96.0));
            button.setMinimumWidth((int)(k * 96.0));

            if( cornerRadius >= 0 )
                button.setCornerRadius((int)(cornerRadius * k));

            if( textSize >= 0 )
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(textSize * k));

            if( borderWidth >= 0 )
                button.setStrokeWidth( borderWidth );

            if( paddingTop >= 0 )
                button.setPadding(0,(int)(paddingTop * k),0,0);

            setViewMetrics(button, k, -1, 96, -1, 60, -1, -1);
        }

        /**
         * Portrait action buttons are fixed at 230 by 150 scaled by k, with zero side margins and
         * all their style values scaled by k except the border.
         */
        private void layoutButtonCommonPortrait(MaterialButton button,
                                                double k,
                                                int borderWidth,
                                                Resources res,
                                                int iconId)
        {
            button.setIconSize((int)(k * 64.0));

            button.setCornerRadius((int)(k * 30.0));

            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(32.0 * k));

            button.setStrokeWidth( borderWidth );

            button.setPadding(0,(int)(20.0 * k),0,0);

            setViewMetrics(button, k, 230, 150, -1, 60, 0, 0);
        }

        /**
         * Scales the padding of the dashboard table and then every cell row by row. The first row
         * and the first column get 24 × k text and the other cells 30 × k. Header rows are 52 × k
         * high and the rest 48 × k.
         */
        private void layoutTable(TableLayout dashTable,
                                 double mainDensityAdjustment)
        {
            int startTablePadding = (int)(mainDensityAdjustment * 10.0);
            dashTable.setPadding(startTablePadding, startTablePadding,
                    startTablePadding, startTablePadding);

            // rows end where getChildAt returns null
            for( int rowIndex = 0; ; ++rowIndex ) {
                TableRow tableRow = (TableRow) dashTable.getChildAt(rowIndex);
                if (null == tableRow) {
                    break;
                }

                // cells end where getChildAt returns null
                for( int cellIndex = 0; ; ++cellIndex ) {
                    TextView cell = (TextView) tableRow.getChildAt(cellIndex);
                    if (null == cell) {
                        break;
                    }

                    final int textSize = rowIndex == 0 || cellIndex == 0 ? 24 : 30;
                    final int rowHeight = rowIndex == 0 ? 52 : 48;

                    // Every cell past the first column must be a MaterialButton. Icon sizes are
                    // set only for rows 0 to 2, so rows after those keep theirs.
                    if (cellIndex != 0) {
                        MaterialButton button = (MaterialButton) cell;
                        switch (rowIndex) {
                            case 0:
                                button.setIconSize((int) (40.0 * mainDensityAdjustment));
                                button.setIconPadding((int) (8.0 * mainDensityAdjustment));
                                break;
                            case 1:
                                button.setIconSize((int) (16.0 * mainDensityAdjustment));
                                button.setIconPadding((int) (6.0 * mainDensityAdjustment));
                                break;
                            case 2:
                                button.setIconSize((int) (100.0 * mainDensityAdjustment));
                                button.setIconPadding(0);
                                break;
                        }
                    } else {
                        int tablePadding = (int) (16.0 * mainDensityAdjustment);
                        cell.setPadding(tablePadding, 0, tablePadding, 0);
                    }

                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(textSize * mainDensityAdjustment));

                    setViewMetrics(cell, mainDensityAdjustment, -1, rowHeight, -1, -1, -1, -1);
                }
            }
        }

        /**
         * The table scale of the last tuneLayoutV4 run; -1 means no layout has run yet, and
         * statistics wait in packagesStat.
         */
        static double kTable = -1.0;

        /**
         * Finds the app's position in D.promotedProductsId and fills the matching row, numbered 1
         * to 3. Until the table exists and has been scaled, or while the app has no data, it does
         * nothing. An app id not in the promoted list is ignored.
         */
        static void updateTableForProduct(Activity activity, TableLayout dashboardTable, final String applicationId, AppDashboardStatsData data) {

            if( dashboardTable == null )
                dashboardTable = activity.findViewById(R.id.startupDashboard );

            if( dashboardTable == null )
                return;

            if( kTable <= 0.0 )
                return;

            if (data == null) {
                data = packagesStat.get(applicationId);
            }

            if (data == null)
                return;
            int tableIndex;
            for (tableIndex = 0; tableIndex < D.promotedProductsId.length; ++tableIndex) {
                    if (D.promotedProductsId[tableIndex].equals(applicationId)) {
                        break;
                }
            }
            if( tableIndex >= D.promotedProductsId.length )
                return;

            int ratingCellId;
            int solvedCellId;
            int totalCellId;
            int titleCellId;
            switch( tableIndex){
                case 0:
                    titleCellId = R.id.tableProduct1Title;
                    ratingCellId = R.id.tableProduct1Rating;
                    solvedCellId = R.id.tableProduct1Solved;
                    totalCellId = R.id.tableProduct1Total;
                    break;

                case 1:
                    titleCellId = R.id.tableProduct2Title;
                    ratingCellId = R.id.tableProduct2Rating;
                    solvedCellId = R.id.tableProduct2Solved;
                    totalCellId = R.id.tableProduct2Total;
                    break;

                case 2:
                    titleCellId = R.id.tableProduct3Title;
                    ratingCellId = R.id.tableProduct3Rating;
                    solvedCellId = R.id.tableProduct3Solved;
                    totalCellId = R.id.tableProduct3Total;
                    break;

                // A fourth promoted app is reported; cell id 0 finds no views, so the null check
                // below ends the update.
                default:
                    AdWhirlUtil.NonFatalError.collectReport("Too many apps to promote (max 3): " + (tableIndex + 1));
                    ratingCellId = 0;
                    solvedCellId = 0;
                    totalCellId = 0;
                    titleCellId = 0;
            }

            final MaterialButton ratingCell   = dashboardTable.findViewById(ratingCellId);
            final MaterialButton solvedCell   = dashboardTable.findViewById(solvedCellId);
            final MaterialButton totalCell    = dashboardTable.findViewById(totalCellId);
            final MaterialButton titleCell    = dashboardTable.findViewById(titleCellId);

            if( ratingCell == null || solvedCell == null || totalCell == null || titleCell == null) {
                AdWhirlUtil.NonFatalError.collectReport("Error in table layout, unable to access cells");
                return;
            }

            final AppDashboardStatsData finalData = data;
            // state 0: the product has to be installed first
            final boolean needToBuy = finalData.appState == 0;
            // Every cell of the row shares one listener, which installs or launches the app
            // depending on needToBuy.
            final View.OnClickListener clickListener = v -> tableClickListener(activity, applicationId, needToBuy);

            titleCell.setOnClickListener(clickListener);
            // Only one of the title and solved cells can take focus: the title for an installed
            // app, the solved cell with its download icon for one that is not.
            titleCell.setFocusable(!needToBuy);

            ratingCell.setOnClickListener(clickListener);
            solvedCell.setOnClickListener(clickListener);
            solvedCell.setFocusable(needToBuy);

            totalCell.setOnClickListener(clickListener);

            // At kTable = 1.35 the icon padding is 21 px and the mirror padding 86 px.
            final int iconPadding = (int)(16.0 * kTable);
            final int mirrorPadding = (int)(kTable * 64.0);

            CharSequence ratingText = "\u2013";
            CharSequence totalText;
            CharSequence solvedText;
            int alignPattern;
            int iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START;

            // State 0 shows empty cells with a download icon. Any other state except 2 shows the
            // dash placeholder in all three cells. Either way the text is centered with no
            // padding.
            if (finalData.appState != 2) {
                // no statistics to show, the cells get a placeholder or the download icon
                if (finalData.appState == 0) {
                    solvedCell.setIcon( getCachedDrawable(activity, R.drawable.ic_table_download) );
                    ratingText = "";
                } else {
                    solvedCell.setIcon(null);
                }

                ratingCell.setIcon(null);
                ratingCell.setPadding(0, 0, 0, 0);
                solvedCell.setPadding(0, 0, 0, 0);
                totalCell.setPadding(0, 0, 0, 0);

                alignPattern = Gravity.CENTER;
                totalText = ratingText;
                solvedText = totalText;
            } else {
                // Integer.MIN_VALUE marks a missing rating, which keeps the dash.
                if (finalData.rating != Integer.MIN_VALUE) {
                    ratingText = String.valueOf(finalData.rating);
                }

                totalText = finalData.totalPlayed < 1 ? "0"
                        : String.valueOf(finalData.totalPlayed);

                // Integer division truncates: 3 solved of 7 played gives 300 / 7 = 42, shown as
                // "42%". Zero played or zero solved gives "0%", which also avoids dividing by
                // zero.
                if (finalData.totalPlayed < 1 || finalData.totalSolved < 1) {
                    solvedText = "0%";
                } else {
                    solvedText = (finalData.totalSolved * 100 / finalData.totalPlayed + "%");
                }

                // A rising trend shows the up icon and a falling one the down icon. With an icon,
                // the start padding shrinks to 42 × kTable to make room for it.
                if (finalData.ratingTrend != 0) {
                    ratingCell.setIcon(getCachedDrawable(activity,
                            finalData.ratingTrend > 0 ? R.drawable.ic_rating_up : R.drawable.ic_rating_down));
                    ratingCell.setPaddingRelative((int) (42.0 * kTable), 0,
                            iconPadding, 0);
                } else {
                    ratingCell.setIcon( null );
                    ratingCell.setPaddingRelative(mirrorPadding, 0,iconPadding,0);
                }
                solvedCell.setPaddingRelative(mirrorPadding, 0, iconPadding, 0);
                solvedCell.setIcon(null);
                totalCell.setPaddingRelative(mirrorPadding, 0, iconPadding, 0);

                alignPattern = Gravity.START|Gravity.CENTER_VERTICAL;
                iconGravity = MaterialButton.ICON_GRAVITY_START;
            }
            titleCell.setPaddingRelative(iconPadding, 0, iconPadding, 0);
            ratingCell.setText(ratingText);
            solvedCell.setText(solvedText);
            totalCell.setText(totalText);

            titleCell.setGravity(alignPattern);
            ratingCell.setGravity(alignPattern);
            solvedCell.setGravity(alignPattern);
            totalCell.setGravity(alignPattern);

            titleCell.setIconGravity(iconGravity);
            ratingCell.setIconGravity(iconGravity);
            solvedCell.setIconGravity(iconGravity);
            totalCell.setIconGravity(iconGravity);

            dashboardTable.requestLayout();
        }

        /**
         * Logs the click to analytics when Firebase is allowed, then sends the user to the store
         * page for an app that is not installed, or launches it otherwise. The row of this app's
         * own package does nothing.
         */
        @SuppressLint("SetTextI18n")
        private static void tableClickListener(Activity activity, String applicationId, boolean needToBuy) {
            // the row of this very app does nothing
            if ("com.quameto.android.solitaire.queenie".equals(applicationId)) {
                return;
            }

            if (!D.GDPR_FIREBASE_RESTRICTION) {
                CardGameApplication.enableCrashlytics();

                if (D.GOOGLE_GMS) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(CardGameApplication.getAppContext());

                    // Collection is switched on before logging, so this click is recorded.
                    firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                    String eventName = ResizeableStartup.class.getSimpleName();
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "StatTable");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "StatTableClick");
                    params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, applicationId);
                    params.putString("value", needToBuy ? "Install" : "Launch");
                    firebaseAnalytics.logEvent(eventName, params);
                }
            }

            if( needToBuy ) {
                installApp(activity, applicationId);
            } else {
                runApp( applicationId );
            }
        }

        /**
         * Starts from the application context. Any exception, such as no launchable activity for
         * the package, is reported as "App not found".
         */
        private static void runApp(String appId) {
            Context ctx = CardGameApplication.getAppContext();
            Intent intent;
            try {
                intent = ctx.getPackageManager().getLaunchIntentForPackage(appId);
                ctx.startActivity(intent);
            } catch (Exception e) {
                AdWhirlUtil.NonFatalError.collectReport("App not found");
            }
        }

        /**
         * Tries the market URI first and passes the web store page as the alternative.
         */
        private static void installApp(Activity activity, String applicationId) {

            final String playStoreUri = "http://play.google.com/store/apps/details?id=" + applicationId;
            final String marketUri = "market://details?id=" + applicationId;

            Utils.openMarketWithAlternativeUrl(activity, marketUri, playStoreUri);
        }

        /**
         * Replays every cached statistic into the freshly tuned table, then shows the table. A
         * missing activity or table is reported.
         */
        private static void updateTable(Activity activity, View fromInflater) {
            if (AdWhirlUtil.NonFatalError.checkAndReportIf(activity == null)) {
                return;
            }

            TableLayout dashboardTable = fromInflater.findViewById(R.id.startupDashboard);

            for (final Map.Entry<String, AppDashboardStatsData> entry : packagesStat.entrySet()) {
                updateTableForProduct(activity, dashboardTable, entry.getKey(), entry.getValue());
            }

            if (AdWhirlUtil.NonFatalError.checkAndReportIfNot(dashboardTable != null)) {
                dashboardTable.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Weakly held drawables by resource id, so cached icons can still be reclaimed once no
         * view uses them.
         */
        static final SparseArray<WeakReference<Drawable>> drawablePool = new SparseArray<>(8);

        /**
         * A live cached drawable is cloned through its constant state, so each cell gets its own
         * instance with shared resources. A reclaimed or missing entry is inflated again. Either
         * way the returned drawable becomes the new cached entry.
         */
        static Drawable getCachedDrawable(Context ctx, int imageId) {
            Drawable resultImage = null;

            WeakReference<Drawable> drawableRef = drawablePool.get(imageId);
            if (drawableRef != null) {
                resultImage = drawableRef.get();
            }

            if (resultImage == null) {
                resultImage = VectorDrawableCompat.create(ctx.getResources(), imageId, null);
            } else {
                resultImage = resultImage.getConstantState().newDrawable();
            }
            if (resultImage != null) {
                drawablePool.put(imageId, new WeakReference<>(resultImage));
            }

            return resultImage;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A zero width or height occurs before the first real layout.
            if( w == 0 || h == 0 ) {
                // nothing to lay out yet
                return;
            }

            // The work is posted so layout params change after the current layout pass, not during
            // it. It targets the parent, which carries the orientation tag, and runs only when the
            // parent is a ConstraintLayout and the StartupV2 activity is found. Failures are
            // reported, not thrown.
            if( oldh != h || oldw != w ) {
                final View parent = (View) getParent();
                if (parent instanceof ConstraintLayout && getActivity() != null) {
                    post(() -> {
                        try {
                            tuneLayoutV4(parent, w, h);
                        } catch (Throwable e) {
                            AdWhirlUtil.NonFatalError.collectReport("tuneLayout unexpected failure", e);
                        }
                    });
                }
            }
        }
    }

    /**
     * Recreating with no transition animation makes the layout switch look instant.
     */
    public void restart() {
        overridePendingTransition(0, 0);
        recreate();
    }

    /**
     * Animates the provided {@link ImageView} by rotating it and scaling it up
     * from 85% size.
     */
    private void animateLogo(final ImageView cardsImageView) {
        if (cardsImageView == null) {
            return;
        }
        ValueAnimator logoAnimation = ValueAnimator.ofFloat(0f, 1f);
        logoAnimation.setDuration(800);

        logoAnimation.addUpdateListener(valueAnimator -> {
            final float progress = (float) valueAnimator.getAnimatedValue();
            // Progress runs from 0 to 1 over 800 ms. The scale grows from 0.85 to 1 while the
            // rotation unwinds from 15 degrees to 0; at progress 0.5 the scale is 0.925 and the
            // rotation 7.5 degrees.
            final float scale = 0.85f + progress * (1f - 0.85f);
            final float rotation = (1f - progress) * 15f;
            cardsImageView.setRotation(rotation);
            cardsImageView.setScaleX(scale);
            cardsImageView.setScaleY(scale);
        });
        cardsImageView.setVisibility(View.VISIBLE);
        logoAnimation.start();
    }
}
