package com.quameto.android.solitaires;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.queenie.R;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {

    private CardAppConfig.LocalNotificationsConfig localNotificationsConfig;
    private NotificationPublisher notificationPublisher;
    private SharedPreferences.Editor editor;
    private CardGameApplication.SolitairePreferences prefs;

    private void putNotification(Context context, boolean restart) {
        // Notifications are skipped entirely below API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        // When the configured flag differs from the stored one, the new value is written. If
        // notifications are now off, the method returns before any publisher is created or any
        // notification is cancelled.
        if (localNotificationsConfig != null && localNotificationsConfig.enabled != prefs.getBoolean("localNotificationsConfig", false)) {
            editor.putBoolean("localNotificationsConfig", localNotificationsConfig.enabled);
            if(!localNotificationsConfig.enabled) {
                editor.apply();
                return;
            }
        }

        try {
            // The publisher is created once and reused. If construction fails, it is reported and
            // no notification is touched.
            if (notificationPublisher == null)
                notificationPublisher = new NotificationPublisher(multiplayEnabled);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
            return;
        }

        // Both branches cancel the pending notification before scheduling, so at most one is
        // outstanding from here.
        notificationPublisher.cancelCurrentNotification(context);
        if(restart) {
            notificationPublisher.scheduleNotification(context, true);
            // A restart stores -1 as the notification time.
            notificationPublisher.storeNotificationTime(CardGameApplication.getAppPrefs().getRawPrefs(), -1L);
        } else {
            editor.putBoolean("Klondike", D.klondikeGame);
            // For Klondike this key holds isVegas; for other games it holds pyramidSimple.
            editor.putBoolean("Vegas", D.klondikeGame ? initialGameState.isVegas : initialGameState.pyramidSimple);
            editor.putInt("HiScore", prefs.getInt(gameStates.calculateScoreStr(), 0));
            editor.putInt("BankValue", GameStates.normalState._bankValue);
            editor.putInt("Moves", GameStates._movesCount);

            // Default is 7 days, or 604,800,000 ms, which fits in int.
            long notificationInterval = 1000*60*60*24*7;
            try {
                // This multiplication is done in int: 86,400,000 ms per day times
                // daysOfInactivity, so 24 days (2,073,600,000) is the largest count that fits. If
                // the config is null, the dereference throws, the error is reported, and the 7-day
                // value set above is kept.
                notificationInterval = 1000 * 60 * 60 * 24 * localNotificationsConfig.daysOfInactivity; // 7 days of inactivity as default
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
            notificationPublisher.storeNotificationTime(CardGameApplication.getAppPrefs().getRawPrefs(), System.currentTimeMillis() + notificationInterval, notificationInterval);
            try {
                notificationPublisher.scheduleNotification(context, false);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("Error in Notification Publisher", t);
            }
        }
    }

    private static boolean _isKeyboardEnabled;
    private int _backKeyFunc;
    public boolean _isLeftHanded = false;

    private boolean handleDirectionKeyToRight(boolean toRight) {
        // Returns false so the key falls through when the keyboard is off or the menu is open. In
        // replay mode, left and right step the replay instead.
        if (!_isKeyboardEnabled || gameMenu.isActive())
            return false;

        if(gameStates.isReplayMode()) {
            if(toRight) {
                nextButtonListener();
            } else {
                prevButtonListener();
            }
            return true;
        }

        // Left-handed layout mirrors the direction, except on decks of type 3 and decks that do
        // not allow the left-handed layout.
        if (_isLeftHanded
                && currentSelectedDeck._deckType != 3
                && currentSelectedDeck.isLeftHandleEnabled()) {
            toRight = !toRight;
        }

        int deckIndex = currentSelectedDeck._index;
        int searchIndex = deckIndex;
        int step = toRight ? 1 : -1;
        // At most one full cycle through _allDecks, wrapping at both ends. Coming back to the
        // starting deck ends the search with wasteCardsAndUpdateDecksSelections.
        for (int deckI = 0; deckI < _allDecks.length; deckI++) {
            // The click source keeps its own highlight, so only other decks lose the selection
            // filter.
            if (currentSelectedDeck != _clickSourceDeck) {
                currentSelectedDeck.restoreDeckFilter();
            }
            searchIndex += step;
            if (searchIndex < 0)
                searchIndex = _allDecks.length - 1;
            else if (searchIndex == _allDecks.length)
                searchIndex = 0;

            if (searchIndex == deckIndex) {
                wasteCardsAndUpdateDecksSelections();
                break;
            }

            SolitaireDeckRef targetDeck = _allDecks[searchIndex];
            currentSelectedDeck = targetDeck;
            // While a source deck is picked, the first deck with a non-zero state is taken.
            // Otherwise empty decks other than baseDeck are skipped, and only drag-enabled decks
            // stop the search.
            if (_clickSourceDeck != null) {
                if (targetDeck.getDeckState() == 0) {
                    continue;
                }
                break;
            } else if (targetDeck._cards.size() == 0 && currentSelectedDeck != baseDeck) {
                continue;
            }

            if (currentSelectedDeck._dragEnabled) {
                break;
            }
        }
        if (currentSelectedDeck != _clickSourceDeck) {
            currentSelectedDeck.addDeckSelectionFilter();
        }
        return true;
    }

    private boolean handleDirectionKeyToDown(boolean toDown) {
        if (!_isKeyboardEnabled || gameStates.isReplayMode())
            return false;

        int x = currentSelectedDeck._originX;
        int y = currentSelectedDeck._originY;
        int minimumDistance = Integer.MAX_VALUE;
        int targetDeck_index = currentSelectedDeck._index;
        // This starts true only for a down move and is cleared by any candidate deck lying lower.
        // So pressing down with nothing below only removes the highlight and keeps the current
        // deck. Pressing up with nothing above reselects the current deck, because
        // targetDeck_index keeps its start value.
        boolean isUpperDeckExists = toDown;

        for (int deckI = 0; deckI < _allDecks.length; deckI++) {
            SolitaireDeckRef testDeck = _allDecks[deckI];
            try {
                if (deckI == currentSelectedDeck._index) {
                    continue;
                } else if (_clickSourceDeck != null) {
                    if (testDeck.getDeckState() == 0) {
                        continue;
                    }
                } else if (testDeck._cards.size() == 0 && testDeck != baseDeck || !testDeck._dragEnabled) {
                    continue;
                }
            } catch (Throwable t) {
                collectReportWithDecks("Cards/decks index failure on testDeck:" + testDeck);
            }

            //get distance + check direction
            int tx = testDeck._originX;
            int ty = testDeck._originY;

            // Squared Euclidean distance in pixels. The nearest deck strictly below (down) or
            // strictly above (up) the current origin wins.
            int directedDistance_x = (x - tx) * (x - tx);
            int directedDistance_y = (y - ty) * (y - ty);

            int distance = directedDistance_x + directedDistance_y;

            if (ty > y)
                isUpperDeckExists = false;

            boolean isRightDirection = toDown
                    ? (ty > y)
                    : (ty < y);

            if (distance < minimumDistance
                    && isRightDirection) {
                minimumDistance = distance;
                targetDeck_index = deckI;
            }
        }

        // The deck found at distance stays unused here; the selection does not move.
        if (isUpperDeckExists) {
            currentSelectedDeck.restoreDeckFilter();
            return true;
        }

        if (currentSelectedDeck != _clickSourceDeck) {
            currentSelectedDeck.restoreDeckFilter();
        }

        currentSelectedDeck = _allDecks[targetDeck_index];
        if (currentSelectedDeck != _clickSourceDeck) {
            currentSelectedDeck.addDeckSelectionFilter();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK outside normal mode is handled before the input check, so it works even while
        // touches are blocked.
        if (keyCode == KeyEvent.KEYCODE_BACK && !gameStates.isNormalMode()) {
            onBackPressed();
            return true;
        }

        // Keys are consumed, not passed on, while input is blocked.
        if (!userTouchesEnabled(true)) return true;

        if (dancing) {
            endDancing();
            return true;
        }

        // _backKeyFunc 1 makes BACK undo a move, and 2 makes it open the menu. Other values fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && _backKeyFunc == 1 && gameStates.isNormalMode()){
            if (visualMoveTransaction.inProgress() || _isInteractionDisabled || dancing)
                return true;

            _replayPrevMove.run();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU
                || (keyCode == KeyEvent.KEYCODE_BACK && _backKeyFunc == 2)) {
            getHandler().postDelayed(this::doMenu, 20);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return handleDirectionKeyToRight(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return handleDirectionKeyToRight(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return handleDirectionKeyToDown(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return handleDirectionKeyToDown(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (!_isKeyboardEnabled) return false;

            if (gameStates.isReplayMode()) {
                exitReplayMode();
                return true;
            }

            if (currentSelectedDeck == null) return false;

            // Enter on an empty base deck redeals and reselects. Enter on the picked source
            // cancels the pick, except for the opened base in Stonewall, which acts as a double
            // click.
            if (currentSelectedDeck == baseDeck && baseDeck._cards.size() == 0) {
                onEmptyBaseClick();
                initSelectedDeck();
                return true;
            } else if (_clickSourceDeck != null
                    && _clickSourceDeck == currentSelectedDeck) {
                if (currentSelectedDeck == openedBaseDeck
                        && openedBaseDeck._cards.size() != 0
                        && D.stonewallGame) {
                    onCardDoubleClick(currentSelectedDeck.getTopCard());
                } else {
                    resetSelection();
                    touchState = 0;
                    currentSelectedDeck.addDeckSelectionFilter();
                }
                return true;
            } else if (_clickSourceDeck != null) {
                // This loop only confirms the selected deck belongs to _allDecks before dropping
                // on it.
                for (SolitaireDeckRef deck : _allDecks) {
                    if (currentSelectedDeck == deck) {
                        dropOnClick(deck);
                        touchState = 3;
                        return true;
                    }
                }
            }

            // If reading the top card fails, the failure is reported and the key is left
            // unhandled.
            try {
                _lastCard = currentSelectedDeck.getTopCard();
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
                return false;
            }

            handleFingerDown(_lastCard);
            touchState = 1;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    SolitaireDeckRef[] _allDecks;
    SolitaireDeckRef baseDeck;
    SolitaireDeckRef openedBaseDeck;

    private SolitaireDeckRef currentSelectedDeck = null;

    private boolean acceptingTouches = false;

    final TransactionHelper visualMoveTransaction = new TransactionHelper(3000);

    /**
     * 0 means idle, 1 means pressed, 2 means dragging past glueThreshold, and 3 means a click-mode
     * action was taken. In state 3, the next event ends the gesture through processUpEvent.
     */
    private int touchState = 0;

    private int glueThreshold;

    private boolean _isClickHighlight = false;

    private SolitaireDeckRef _clickSourceDeck = null;
    SolitaireDeckRef _clickDestinationDeck = null;

    private boolean acceptClickDestination(SolitaireDeckRef d) {

        // A deck accepts a click drop only with a valid drop index, and only if it is the deck of
        // the tapped card or the tapped empty deck view.
        if (d._destinationDropIndex < 0) {
            return false;
        } else {
            if (clickedView._cardRef != null) {
                if (d == clickedView._cardRef._deckRef) {
                    return true;
                }
            } else {
                if (d == clickedView._deckOnlyRef)
                    return true;
            }
        }
        return false;
    }

    private void dropOnClick(final SolitaireDeckRef dest) {

        if (dest._destinationDropIndex == -1)
            return;

        SolitaireCardRef viewCard;
        try {
            // _destinationDropIndex indexes the source deck's cards. If it is out of range, the
            // source's top card is used instead, and an empty source drops nothing.
            viewCard = _clickSourceDeck._cards.get(dest._destinationDropIndex);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("dropOnClick unexpected failure", t);
            if (_clickSourceDeck._cards.size() > 0) {
                viewCard = _clickSourceDeck._cards.get(_clickSourceDeck._cards.size() - 1);
            } else {
                return;
            }
        }
        resetSelection();
        // The destination is set only while dropCardsAnimated runs.
        _clickDestinationDeck = dest;
        dropCardsAnimated(viewCard);
        playSound(0);
        _clickDestinationDeck = null;
    }

    public SolitaireImageView clickedView;

    private int _clickPointX;
    private int _clickPointY;

    public int _dragPointX, _dragPointY;

    private void processDownEvent(MotionEvent event) {
        // Adding 0.5 rounds non-negative coordinates to the nearest pixel.
        _clickPointX = (int) (event.getX() + .5f);
        _clickPointY = (int) (event.getY() + .5f);

        if (_isClickMode && _clickSourceDeck != null) {
            for (SolitaireDeckRef deck : _allDecks) {
                if (acceptClickDestination(deck)) {
                    dropOnClick(deck);
                    touchState = 3;
                    return;
                }
            }
        }

        long clickTime = SystemClock.uptimeMillis();
        if (_lastCard != clickedView._cardRef) {
            _lastCard = clickedView._cardRef;
        } else if (clickTime - _lastClickTime < 500
                && clickTime - _lastClickTime >= 0
                && _lastCard != null
                && _lastCard._deckRef != null) {
            if (_isClickMode) {
                resetSelection();
            }
            _takenCard = _lastCard;
            handleDoubleClick();
            return;
        }
        _lastClickTime = clickTime;
        handleFingerDown(_lastCard);
        touchState = 1;
    }

    private void processMoveEvent(MotionEvent event) {
        // In click mode, any move ends the gesture instead of dragging.
        if (_isClickMode) {
            touchState = 3;
        } else {
            int x = (int) (event.getX() + 0.5f);
            int y = (int) (event.getY() + 0.5f);

            if (touchState == 1) {
                int dx = _clickPointX - x;
                int dy = _clickPointY - y;
                // glueThreshold is compared with a squared distance, so it is in squared pixels.
                // Until it is exceeded the press is not yet a drag.
                if (dx * dx + dy * dy < glueThreshold) {
                    return;
                }
                touchState = 2;
            }
            _dragPointX = x;
            _dragPointY = y;

            handleFingerMove();
        }
    }

    public void processUpEvent() {
        if (!_isClickMode) {

            if (_isClickHighlight) {
                resetSelection();
            }

            // Without a drag, a release within 500 ms of the last tap counts as a double click,
            // except in Klondike and Spiderweb.
            if (!_dragStarted) {
                if (userTouchesEnabled()
                        && _takenCard != null
                        && !D.klondikeGame
                        && !D.spiderwebGame) {
                    long clickTime = SystemClock.uptimeMillis();
                    if (clickTime - _lastClickTime < 500 && clickTime - _lastClickTime >= 0) {
                        _draggingCard = null;
                        handleDoubleClick();
                    }
                }
            }

            handleFingerUp();
        }

        touchState = 0;
        clickedView = null;
    }

    /**
     * Mode 1 blocks input unless ignoreReplayStateAnalyse is set. onKeyDown passes true so keys
     * still work in that mode.
     */
    private boolean userTouchesEnabled(boolean ignoreReplayStateAnalyse) {
        return !_isPaused &&
                (gameStates.getCurrentMode() != 1 || ignoreReplayStateAnalyse) &&
                !_autoMoveInProgress &&
                !_isInteractionDisabled &&
                acceptingTouches &&
                !visualMoveTransaction.inProgress();
    }

    private boolean userTouchesEnabled() {
        return userTouchesEnabled(false);
    }

    public boolean _autoMoveInProgress;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!acceptingTouches) return true;

        int action = event.getAction();
        if (touchState == 0 && action == MotionEvent.ACTION_DOWN && userTouchesEnabled()) {
            if (clickedView != null) {
                gameMenu.hide();
                processDownEvent(event);
            } else {
                if (gameMenu.isActive()) {
                    gameMenu.hide();
                } else if (menuOnTap) {
                    doMenu();
                }
            }
            return true;
        } else if ((touchState == 1 || touchState == 2) && action == MotionEvent.ACTION_MOVE) {
            processMoveEvent(event);
            return true;
        } else if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_MOVE) {
            processUpEvent();
            return true;
        }

        return super.onTouchEvent(event);
    }

    boolean _isClickMode = false;

    private void startPrefs() {
        Intent intent = new Intent(this, SettingsActivityV2.class);
        startActivityForResult(intent, 15083);
    }

    public boolean _isInteractionDisabled;

    boolean _isPaused = false;

    SolitaireCardRef _takenCard;
    public SolitaireCardRef _draggingCard;

    public MyAbsoluteLayout mainLayout;
    private MenuWithCommunicationTubePanel gameMenu;
    private boolean menuOnTap;
    private boolean dancing = false;

    private MultiplayerController controller;

    public GameStates gameStates;

    private void removeMenu() {
        gameMenu.setEnabled(false);
    }

    private void doMenu() {
        // The menu opens only in mode 0.
        if (gameStates.getCurrentMode() == 0 && isMenuAllowedToShow()) {
            if (!gameMenu.isEnabled()) {
                gameMenu.setEnabled(true);
            }
            gameMenu.toggle();
        }
    }

    private boolean isMenuAllowedToShow() {
        if (_autoMoveInProgress || _isInteractionDisabled) {
            return false;
        }
        if (dancing) {
            endDancing();
            return false;
        }
        return true;
    }

    boolean _dragStarted;

    private SolitaireCardRef _lastCard;

    private long _lastClickTime;

    public void startActivityActionFromMenu(final Runnable action) {
        playSound(5);
        mainLayout.setBackgroundColor(0xb0000000);
        gameMenu.hideAndThen(action);
    }

    @Override
    public void onBackPressed() {
        if (gameMenu.isActive()) {
            gameMenu.hide();
        } else {
            super.onBackPressed();
        }
    }

    public void onFirstButtonClick(View view) {
        startActivityActionFromMenu(() -> {
            if (!D.MULTIPLAY) {
                showNewGameDialog();
            } else {
                if (controller.getModel().getCurrentGameState() == 103) {
                    showMultiplayResultActivity();
                }
                terminateMultiplay();
            }
        });
    }

    public void onSecondButtonClick(View view) {
        if (_isInteractionDisabled || dancing) return;
        playSound(5);
        // isMenuAllowedToShow also ends dancing, so the first press during dancing only stops it.
        if (isMenuAllowedToShow()) {
            _replayPrevMove.run();
        }
    }

    public void onThirdButtonClick(View view) {
        playSound(5);
        gameMenu.hide();
        showHints();
    }

    public void onFourthButtonClick(View view) {
        startActivityActionFromMenu(this::startPrefs);
    }

    public void onFifthButtonClick(View view) {
        playSound(5);
        // Ratings update on a separate thread, and the dialog does not wait for it.
        new Thread(() -> CardGameApplication.getSolitaireStat().updateRatings()).start();
        gameMenu.hideAndThen(() -> popupDialog(6));
    }

    public void onSixthButtonClick(View view) {
        if (D.GDPR_IGC_RESTRICTION) {
            playSound(5);
            gameMenu.hide();
            popupDialog(11);
        } else {
            startActivityActionFromMenu(this::openStatisticScreen);
        }
    }

    public void onExitButtonClick(View view) {
        // Exit is ignored while input is blocked.
        if (userTouchesEnabled()) {
            finishAffinity();
        }
    }

    private String playerAlias = null;

    private void openStatisticScreen() {
        Uri.Builder builder = Uri.parse("https://cardgames.example/viewStat/?").buildUpon();
        String playerId = CardGameApplication.getSolitaireStat().getPlayerID();
        // player_id and player_domain are sent only together, and only for a non-empty id. lang is
        // the three-letter ISO 639-2 code.
        if (playerId != null && !playerId.isEmpty()) {
            builder = builder.appendQueryParameter("player_id", playerId)
                    .appendQueryParameter("player_domain", "2");
        }
        if (playerAlias != null) {
            builder = builder.appendQueryParameter("player_alias", playerAlias);
        }
        builder = builder.appendQueryParameter("lang", getResources().getConfiguration().locale.getISO3Language())
                .appendQueryParameter("device_id", DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext()))
                .appendQueryParameter("game", getGameNameForStat());

        builder.build();
        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("title", R.string.statistic);
        intent.putExtra("url",  builder.toString());
        startActivityForResult(intent, 65261);
    }

    private static String[] hints;

    private void showHints() {
        // The array is static, so it is built once per process. Slot 2 depends on D.klondikeGame
        // at that first call, and hint6 also appears at index 6.
        if (hints == null) {
            hints = new String[]{
                    null,
                    getString(R.string.hint1),
                    D.klondikeGame ? getString(R.string.hint2) : getString(R.string.hint6),
                    getString(R.string.hint3),
                    getString(R.string.hint4),
                    getString(R.string.hint5),
                    getString(R.string.hint6),
                    getString(R.string.hint7),
                    getString(R.string.hint8),
                    getString(R.string.hint9),
                    getString(R.string.hint10),
                    null
            };
        }

        try {
            // Index comes from "hint_v46", default 1. Entries 0 and 11 are null, and anything past
            // 11 is out of range. Any such index throws, and the stored index is reset to 1.
            if (!hints[prefs.getInt("hint_v46", 1)].isEmpty()) {
                popupDialog(5);
            }
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("showHints failure", t);
            editor.putInt("hint_v46", 1).apply();
        }
    }

    private final Runnable showNewGameDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, the dialog is retried every 1000 ms until the activity resumes.
            if (!_isPaused) {
                showNewGameDialog();
            } else {
                getHandler().postDelayed(showNewGameDialogRunnable, 1000);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mainLayout.setBackgroundDrawable(null);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 15085) {
            getHandler().post(showNewGameDialogRunnable);
        } else if (requestCode == 15084) {
            newGameDialogShown = false;
            int prevDealBy = initialGameState.dealBy;
            initialGameState.loadParams();
            if (resultCode == 15086) {
                // State 32 is also marked when the deal setting changed across the settings
                // screen.
                if (prevDealBy != initialGameState.dealBy) {
                    CardGameApplication.setModifiedState(32);
                }
                newGameOrdered = true;
                onNewGameRequest();
            } else if (resultCode == 15085) {
                restartOrdered = true;
            } else if (resultCode == 15087) {
                // The result codes 15085 and 15086 fall through to mark state 128. Any other
                // result returns early when the current game is valid.
                throw new IllegalStateException("Unsupported legacy code");
            } else {
                if (CardGameApplication.getSolitaireStat().isGameValid()) return;
            }
            CardGameApplication.setModifiedState(128);
        } else if (requestCode == 15088) {
            throw new IllegalStateException("Unsupported legacy code");
        } else if (requestCode == 15089) {
            throw new IllegalStateException("Unsupported legacy code");
        }
    }

    private void setMultiplayDealFinishingState() {
        CardGameApplication.getSolitaireStat().setMultiplayDealFinishingState();
    }

    private final Runnable _replayPrevMove;
    private final Runnable onNewGame;

    final InitialGameState initialGameState = new InitialGameState();

    private void onNewGameRequest() {
        getHandler().postDelayed(onNewGame, 10);
    }

    private static boolean multiplayEnabled;

    private static boolean newGameDialogShown;
    private static boolean newGameOrdered;
    private static boolean restartOrdered;

    private void terminateMultiplay() {
        runOnUiThread(this::endMultiplayMode);
    }
}
