package com.quameto.android.solitaires;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.adwhirl.util.AdWhirlUtil;
import com.talsaVik.UserPurchasesState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.queenie.R;
import java.text.DateFormat;
import java.util.Calendar;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {

    int HOME_DECKS;
    public int CARDS_COUNT;
    int MAX_SCORES;

    public MyAbsoluteLayout mainLayout;
    SolitaireDeckRef[] dealtDecks;
    SolitaireDeckRef[] homeDecks;
    private boolean multiplayBarCollapsed = false;
    private MultiplayBar multiplayBar;
    private static boolean multiplayEnabled;

    private boolean acceptingTouches = false;
    final TransactionHelper visualMoveTransaction = new TransactionHelper(3000L);

    public GameStates gameStates;
    private final Runnable _replayPrevMove;

    SolitaireDeckRef[] _allDecks;
    int _scoreColor;
    private int timeColor;

    boolean _isPaused = false;
    private boolean _scoreLoop = true;

    private static boolean newGameDialogShown;

    private View solutionNavigationPanel;
    private AlertDialog statisticDialog;

    private MultiplayerController controller;

    private static String[] hints;

    private int hintIndex = 1;

    private MenuWithCommunicationTubePanel gameMenu;
    private ViewStub upperPanelStub;
    private ViewStub menuStub;
    private UserPurchasesState userPurchasesState;

    private DemoOverlay demoOverlay;
    private boolean isPortrait;

    MyCoordinatorLayout rootLayout;

    final InitialGameState initialGameState = new InitialGameState();
    private CardGameApplication.SolitairePreferences prefs;
    private SharedPreferences.Editor editor;

    private final String TAG;

    /**
     * Either argument may be null. The builder is filled before creation, and a live dialog is
     * refreshed in place. The solution button is added only when a solution string is present.
     */
    private void updateStatisticDialog(final MyAlertDialogBuilder builder, final AlertDialog dialog) {
        String buffer = CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop);

        final boolean solutionPresent = !CardGameApplication.getSolitaireStat().getSolutionString().isEmpty();
        String solutionLabel = null;
        DialogInterface.OnClickListener solutionListener = null;

        if (solutionPresent) {
            solutionLabel = getString(R.string.solution);
            solutionListener = (dialog1, which) -> {
                // Multiplay is ended before the replay is posted, so the solution is not shown
                // during a multiplay deal. postUnique avoids queueing it twice.
                if (D.MULTIPLAY)
                    endMultiplayMode();

                getHandler().postUnique(showSolution);
            };
        }

        if (builder != null) {
            builder.setMessage(buffer);
            if (solutionPresent)
                builder.setNeutralButton(solutionLabel, solutionListener);
        }

        if (dialog != null) {
            dialog.setMessage(buffer);
            if (solutionPresent)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, solutionLabel,
                        solutionListener);
        }

    }

    private void overrideBankValue() {
        int overrideBankValue = CardGameApplication.getSolitaireStat().getOverrideBankValue();
        // 0 means no override is pending. The stored value is cleared after use, so it is applied
        // only once.
        if (overrideBankValue == 0)
            return;

        gameStates.overrideBankValue(overrideBankValue);
        CardGameApplication.getSolitaireStat().clearOverrideBankValue();
    }

    private void showMultiplayResultActivity() {
        controller = MultiplayerController.getInstance();
        // The flag is set before the result activity starts.
        controller.getModel().setDoNotDestroyAD(true);

        Intent i = new Intent(this, MultiplayFinish.class);
        startActivityForResult(i, 15089);
    }

    private void showMultiplayBar() {
        if (CardGameApplication.isSignedIn)
            showMultiplayBar(-1);
    }

    private void showMultiplayBar(int pos) {
        initContestantGhosts();

        multiplayBar = new MultiplayBar(this, multiplayBarCollapsed, MAX_SCORES);
        multiplayBar.setOnClickListener(view -> {
            if (multiplayBarCollapsed)
                expandMultiplayBar();
            else
                collapseMultiplayBar();
            // This runs after the toggle, so it stores the new state: 1 means collapsed and 2
            // means expanded.
            editor.putInt("mpBarState", multiplayBarCollapsed ? 1 : 2).apply();
        });

        // A view with a parent cannot be added again, so it is detached first.
        if (multiplayBar.getParent() != null)
            mainLayout.removeView(multiplayBar);

        FrameLayout.LayoutParams paramsAlb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);

        multiplayBar.setVisibility(View.VISIBLE);
        updateMPScoresBar(false);
        // -1 means a first show, which appends the bar with no animation. Any other value is a
        // rebuild that reinserts the bar at that index and fades it in.
        if (pos == -1) {
            mainLayout.addView(multiplayBar, paramsAlb);
            updateMPScoresBar(false);
        } else {
            mainLayout.addView(multiplayBar, pos, paramsAlb);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            animation.setDuration(D.MOVE_DURATION);
            multiplayBar.startAnimation(animation);
        }

        applyVerticalDecksOffset();
        multiplayBar.bringToFront();
        multiplayBar.update(pos != -1);
    }

    private void expandMultiplayBar() {
        if (multiplayBarCollapsed && multiplayBar != null) {
            // The flag is flipped before the rebuild because showMultiplayBar builds the new bar
            // from multiplayBarCollapsed.
            multiplayBarCollapsed = false;
            animatedChangeMultiplayBar();
        }
    }

    private void collapseMultiplayBar() {
        if (!multiplayBarCollapsed && multiplayBar != null) {
            multiplayBarCollapsed = true;
            animatedChangeMultiplayBar();
        }
    }

    private void initContestantGhosts() {
        // The array has one slot per home deck and is created with every slot null.
        SolitaireCardRef[] m_multiplayGhosts = new SolitaireCardRef[HOME_DECKS];
        controller.getModel().setContestantGhosts(m_multiplayGhosts);
    }

    private void animatedChangeMultiplayBar() {
        if (multiplayBar == null)
            return;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setDuration(D.MOVE_DURATION);
        multiplayBar.startAnimation(animation);

        // The index is taken before removal so the rebuilt bar goes back into the same child slot
        // and keeps its stacking order.
        int pos = mainLayout.indexOfChild(multiplayBar);
        mainLayout.removeView(multiplayBar);
        multiplayBar.removeMpTimers();

        showMultiplayBar(pos);
    }

    void applyVerticalDecksOffset() {
        int topOffset = 0;
        if (multiplayBar != null) {
            // measure(0, 0) gives the bar a measured height before it has been laid out, so the
            // offset is known at once instead of reading 0 from an unmeasured view.
            multiplayBar.measure(0, 0);
            multiplayBar.bringToFront();
            topOffset = multiplayBar.getMeasuredHeight();
        }

        // Offset for decks of type 3; may include the dealt-cards shift
        int rowDeckOffset = topOffset;
        if (isPortrait) {
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                topOffset += (int) (getResources().getDimensionPixelSize(resourceId) * 1.1f);

            rowDeckOffset = topOffset;
            int dealBy = gameStates.getDealBy();
            if (dealBy >= 2 && D.klondikeGame)
                rowDeckOffset += (int) ((dealBy - 1) * dealtDecks[0]._shiftFacedY + 0.5f);
        }

        for (SolitaireDeckRef ref : _allDecks) {
            ref.setYOffset(ref._deckType == 3 ? rowDeckOffset : topOffset);
        }
    }

    private void hideMultiplayBar() {
        if (multiplayBar == null)
            return;

        // The receiver is unregistered before the view is dropped, and the reference is nulled so
        // later offsets ignore the bar.
        multiplayBar.unregisterReciever();
        mainLayout.removeView(multiplayBar);
        multiplayBar = null;

        applyVerticalDecksOffset();
    }

    private void showNewGameDialog() {
        // While paused, nothing is submitted or shown.
        if (_isPaused)
            return;

        // In Vegas mode the score is submitted on every call, even when the dialog is already up,
        // because this check comes before the newGameDialogShown guard.
        if (initialGameState.isVegas)
            submitScore();

        // This flag is static, so it is shared by all instances of the activity. It keeps a second
        // new-game dialog from opening.
        if (newGameDialogShown)
            return;

        newGameDialogShown = true;

        if (!CardGameApplication.getSolitaireStat().isGameInProgress())
            removeMenu();

        Intent intent = new Intent(this, NewGameV3Dialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("curScore", GameStates._score);
        intent.putExtra("multien", multiplayEnabled);
        startActivityForResult(intent, 15084);

        if (D.disableActivityTransitions)
            overridePendingTransition(0, 0);
    }

    void confirmGameFinished() {
        removeGameFinishedDialog();
        // Statistics state is reset only when sending statistics is enabled.
        if (!isSendStatDisabled())
            CardGameApplication.getSolitaireStat().setStateNotInitialized();

        showNewGameDialog();
    }

    void popupDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case 11: { // action restricted
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.action_restricted_short);
                builder.setPositiveButton(R.string.okBut, null);
                dialog = builder.create();
                break;
            }

            case 5: { // hints
                if (hints == null)
                    return;
                // The index starts at 1, not 0, and is kept across launches under "hint_v46".
                hintIndex = prefs.getInt("hint_v46", 1);

                try {
                    // hints[hintIndex + 1] throws when the stored index reaches the end of the
                    // array. The catch then resets the index to 1 instead of crashing.
                    final String hint = hints[hintIndex];
                    final String next = hints[hintIndex + 1];

                    AlertDialog.Builder builder = new MyAlertDialogBuilder(this, "queeniehintsDisabled_v46");
                    builder.setMessage(hint);
                    builder.setTitle(R.string.doYouKnow);
                    builder.setNegativeButton(R.string.close, (dialog1, which) -> {
                        removeDialog(5);
                        // A missing or empty next hint wraps the sequence back to 1. Closing the
                        // dialog also advances the index, so the same hint is not shown twice.
                        if (next == null || next.isEmpty()) {
                            editor.putInt("hint_v46", 1).apply();
                        } else {
                            editor.putInt("hint_v46", ++hintIndex).apply();
                        }
                    });
                    builder.setPositiveButton(R.string.butNext, (dialog12, which) -> {
                        removeDialog(5);
                        if (next == null || next.isEmpty()) {
                            editor.putInt("hint_v46", 1).apply();
                        } else {
                            editor.putInt("hint_v46", ++hintIndex).apply();
                            // "Next" reopens the dialog at once with the advanced index.
                            popupDialog(5);
                        }
                    });
                    dialog = builder.create();
                } catch (Throwable th) {
                    AdWhirlUtil.NonFatalError.collectReport("showHints failure", th);
                    editor.putInt("hint_v46", 1).apply();
                    return;
                }
                break;
            }

            case 3: { // game over
                if (homeDecks == null)
                    return;
                int cardsHome = 0;
                for (SolitaireDeckRef homeDeck : homeDecks)
                    cardsHome += homeDeck._cards.size();

                // This is the number of cards not yet sent home. For example, with 52 cards and 40
                // on home decks, 12 is shown.
                String buffer = String.format(getString(R.string.gameOver), (CARDS_COUNT - cardsHome));
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);

                builder.setPositiveButton(R.string.new_g,
                        (dialog13, which) -> {
                            if (!isSendStatDisabled())
                                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                            showNewGameDialog();
                        });
                builder.setNegativeButton(getString(R.string.undo), null);
                builder.setMessage(buffer);

                dialog = builder.create();
                break;
            }

            case 6: { // statistic
                MyAlertDialogBuilder builder = new MyAlertDialogBuilder(this, null);
                builder.setTitle(R.string.statistic);
                builder.setNegativeButton(R.string.rules, (dialog12, which) -> Browser.showHelp(this));
                builder.setPositiveButton(R.string.okBut, null);
                // Replaced by updateStatisticDialog when a solution is present
                builder.setNeutralButton(R.string.solution, (dialog1, which) -> Toast.makeText(this, R.string.noSolutionPresent,
                        Toast.LENGTH_LONG).show());

                updateStatisticDialog(builder, null);
                dialog = builder.create();
                statisticDialog = dialog;

                break;
            }

            case 4: { // time up
                if (homeDecks == null)
                    return;
                int cardsHome = 0;
                for (SolitaireDeckRef homeDeck : homeDecks)
                    cardsHome += homeDeck._cards.size();

                String buffer = String.format(getString(R.string.timeUp) + " ", CARDS_COUNT - cardsHome);

                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setMessage(buffer);
                builder.setPositiveButton(R.string.new_g,
                        (dialog13, which) -> {
                            if (!isSendStatDisabled())
                                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                            showNewGameDialog();
                        }
                );

                dialog = builder.create();
                break;
            }

            case 10: { // resign confirmation
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);

                builder.setPositiveButton(R.string.yes, (dialog1, which) -> {
                    removeDialog(10);
                    if (controller != null) {
                        controller.sendGameFinish(true);
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.setMessage(R.string.resign_confirm);
                dialog = builder.create();
                break;
            }

            case 12: { // order verification problem
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setPositiveButton(R.string.okBut, (dialog14, which) -> {
                    if (userPurchasesState != null) {
                        userPurchasesState.removeLocalCache();
                    }
                    removeDialog(12);
                });
                builder.setMessage(R.string.orderVerifyProblem);
                dialog = builder.create();
                break;
            }

            case 8: { // exit replay question
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, "queenieexitReplayQuestionDisable");
                builder.setMessage(R.string.exitReplay);
                builder.setNegativeButton(R.string.no, null);
                builder.setPositiveButton(R.string.yes, (dialog15, which) -> exitReplayMode());

                dialog = builder.create();
                break;
            }

            case 2: { // game finished, with share
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setPositiveButton(R.string.okBut, (dialog16, which) -> confirmGameFinished());
                builder.setNeutralButton(getString(R.string.share), (dialog17, which) -> {
                    removeGameFinishedDialog();
                    sendShare();
                });
                // Cancelling the dialog, for example with Back, finishes the game just like
                // pressing OK.
                builder.setOnCancelListener(dialog18 -> confirmGameFinished());
                builder.setMessage(CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop));

                dialog = builder.create();
                // The reference is kept so removeGameFinishedDialog can clear it. Sharing
                // dismisses the dialog without confirming the finish.
                gameFinishDialog = dialog;
                break;
            }
        }

        if (dialog != null)
            dialog.show();
    }

    private AlertDialog gameFinishDialog;

    private String getAppLabel() {
        PackageManager packageManager = getPackageManager();
        try {
            ComponentName componentName = getComponentName();
            return packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager).toString();
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport(th);
            // If the label cannot be loaded, an empty label is used so the share text can still be
            // built.
            return "";
        }
    }

    private String compileShareString() {
        DateFormat format = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        // The share text has four parts: the current local date and time, the score line, the
        // statistics text, and a link built from the package name.
        return format.format(calendar.getTime()) + "\n" +
                CardGameApplication.getSolitaireStat().getScoresString(getString(R.string.shareStr), getAppLabel()) +
                CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop) +
                "\n\n" + "http://share.example/facebook?id=" + getPackageName();
    }

    private void removeGameFinishedDialog() {
        removeDialog(2);
        // The reference is cleared together with the dialog.
        gameFinishDialog = null;
    }

    private void endMultiplayMode() {
        if (D.MULTIPLAY)
            setMultiplayDealFinishingState();

        // setMultiplayDealFinishingState runs only when multiplay was on. The flag is cleared
        // after it, and the timed-game setting falls back to the preference, which defaults to
        // true.
        D.MULTIPLAY = false;
        disconnectWebSocket();
        hideMultiplayBar();
        GameStates.normalState._isTimedGame = prefs.getBoolean("queenietimedGame", true);
    }

    void showSolution() {
        if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
            FirebaseAnalytics fireBaseAnalytics = ((CardGameApplication) getApplication()).getFireBaseAnalytics();
            if (fireBaseAnalytics != null) {
                String className = this.getClass().getSimpleName();
                fireBaseAnalytics.setCurrentScreen(this, className, null);
                final Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Game");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GameReplay");
                addScreenOrientationMetric(bundle);
                fireBaseAnalytics.logEvent(className, bundle);
            }
        }
        replay();
    }

    private void addScreenOrientationMetric(Bundle bundle) {
        bundle.putString("screen_orientation", isPortrait ? "portrait" : "landscape");
    }

    private void replay() {
        // mode 1: replay
        boolean transactionResult = gameStates.switchMode(1);
        // If the mode switch fails, the game leaves replay mode instead of dealing a replay.
        if (!transactionResult) {
            exitReplayMode();
            return;
        }
        dealCardsRestoreCurrentGame();
        switchReplayButtonsEnabledState();
    }

    private void showDemo(final boolean fromBegin) {
        SolitaireLog.d(TAG, "ShowDemo()");

        // The current game is saved before switching to demo mode.
        saveState();

        // mode 2: demo
        boolean transactionResult = gameStates.switchMode(2);
        if (!transactionResult) {
            // If demo mode cannot start, it is marked as already shown.
            editor.putInt("demo_already_shown", 1);
            editor.apply();
            exitReplayMode();
            return;
        }

        // fromBegin restarts the demo from the initial state. Otherwise it starts from the current
        // position.
        if (fromBegin)
            gameStates.initGameStates();

        // The overlay is built once and reused. While it blocks interaction, board touches are
        // ignored.
        if (demoOverlay == null) {
            demoOverlay = new DemoOverlay(this, rootLayout, _allDecks, gameStates);
            demoOverlay.setOnBlockInteractionsListener(aBoolean -> acceptingTouches = !aBoolean);
            demoOverlay.setOnAnimatedFFListener(this::nextButtonListener);
            demoOverlay.setOnAnimatedRewindBackListener(this::prevButtonListener);
            demoOverlay.setOnExitReplayModeListener(this::exitReplayMode);
            demoOverlay.setOnQuickChangeTableListener(this::crossFadeGameTables);
        }

        dealCardsRestoreCurrentGame();
        demoOverlay.go();
        updateStatusBar();
        updateMoveNumber();
    }

    private void updateUI() {
        // 0 is normal, 1 is replay and 2 is demo. Only normal mode shows the menu. Replay also
        // gets the solution navigation panel.
        switch (gameStates.getCurrentMode()) {
            case 0: // normal
                if (!gameMenu.isEnabled())
                    gameMenu.setEnabled(true);
                if (solutionNavigationPanel != null) {
                    removeNavigationPanel();
                }
                prepareMenuIfAbsent();
                timeColor = _scoreColor;
                break;
            case 1: // replay
                if (solutionNavigationPanel == null)
                    initSolutionNavigationPanel();

                // hide menu
                removeMenu();
                break;
            case 2: // demo
                // hide menu
                removeMenu();
                break;
            default:
                break;
        }

    }

    void prepareMenuIfAbsent() {
        if (gameMenu.isNotInflated()) {
            // The check is repeated inside the delayed task because the menu may be inflated
            // during the 1000 ms wait. postDelayedUnique keeps only one pending task.
            getHandler().postDelayedUnique(() -> {
                if (gameMenu.isNotInflated()) {
                    gameMenu.inflateMenu(upperPanelStub, menuStub);
                    applyMenuAppearance();
                    initLabels();
                }
            }, 1000);
        }
    }

    private void nextButtonListener() {
        // These navigation buttons belong to replay and demo modes. In normal mode the call is
        // reported and ignored.
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.isNormalMode()))
            return;

        // Taps are dropped while a visual move is still running, so animations do not overlap.
        if (visualMoveTransaction.inProgress())
            return;

        // At the end of the move list, the demo overlay is told that playback finished instead of
        // stepping further.
        if (!gameStates.isCounterAtEnd()) {
            interactiveReplayMoveFromList(true);
        } else if (demoOverlay != null) {
            demoOverlay.onMovesFinished();
        }
    }

    private void prevButtonListener() {
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.isNormalMode()))
            return;

        if (visualMoveTransaction.inProgress())
            return;

        // At the first move there is nothing to undo, so this branch mirrors the end-of-list case.
        if (gameStates.isNotFirstMove())
            _replayPrevMove.run();
        else if (demoOverlay != null) {
            demoOverlay.onMovesFinished();
        }
    }

}
