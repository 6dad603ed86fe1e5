/*
 * Builds the high-score screen from the app preferences and lets the player reset statistics.
 * onViewCreated takes layout params from template cells in the inflated layout. initTable then
 * gathers the best scores through getScoresForGame into _scoresVector, formats the played/won
 * summary and appends rows to _content through createTableRow. The reset button opens a
 * confirmation dialog, and confirming it removes the score and counter keys. When D.klondikeGame
 * is set, a second dialog rewrites the Vegas bank through InitialGameState and GameStates. Each
 * reset clears and rebuilds the table, and onSaveInstanceState records which dialog was open so
 * onViewCreated can show it again.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayList;
import java.util.Vector;

public class HighScoreTableFragment extends SolitaireStubFragment {
    private TableLayout _content;
    private CardGameApplication.SolitairePreferences _prefs;
    /**
     * Each entry is a {score text, label} pair. initTable replaces the vector, getScoresForGame
     * fills it, and initTable reads it once and clears it, so scores never carry over between
     * rebuilds.
     */
    private Vector<String[]> _scoresVector;
    /**
     * These are the layout params of the tableName, tableScore and tableOptions template cells,
     * taken in onViewCreated. createTableRow reuses them for every row, so they must be set before
     * initTable runs.
     */
    private ViewGroup.LayoutParams _col1Layout;
    private ViewGroup.LayoutParams _col2Layout;
    private ViewGroup.LayoutParams _col3Layout;

    /**
     * Kept so that onSaveInstanceState can tell whether a dialog is showing and dismiss it.
     */
    private Dialog clearDialog;
    private Dialog bankClearDialog;

    // request code for the leaderboards activity
    private final int RC_UNUSED = 5001;
    /**
     * Assigned in clearStats, or when a bank dialog is restored in onViewCreated. clearSnapshot
     * uses it, so it must be set before either bank dialog button runs.
     */
    private SaveGame saveGame;

    /**
     * Reads the key query+queryForPreds+suffix, for example "queenie"+"HiScoreVegasBy3"+"Timed".
     * Integer.MIN_VALUE marks an absent key, so a missing score adds no entry. Vegas keys get a
     * dollar prefix, so a stored 150 becomes "$150".
     */
    private void addScoresToVector(final String query, final String queryForPreds, final String text, final String suffix, final String optSuffix) {
        int score = _prefs.getInt(query + queryForPreds + suffix, Integer.MIN_VALUE);
        if (score != Integer.MIN_VALUE) {
            if (queryForPreds.contains("Vegas")) {
                _scoresVector.add(new String[]{'$' + Integer.toString(score), text + optSuffix});
            } else {
                _scoresVector.add(new String[]{Integer.toString(score), text + optSuffix});
            }
        }
    }

    /**
     * Adds the timed variant before the untimed one, so a timed record is listed above the untimed
     * record of the same mode.
     */
    private void addScoresToVector(final String query, final String queryForPreds, final String text) {
        addScoresToVector(query, queryForPreds, text, "Timed", "(" + getString(R.string.timed) + ")");
        addScoresToVector(query, queryForPreds, text, "", "");
    }

    /**
     * Fill the scores vector for the current game
     */
    private void getScoresForGame() {
        String queryForPreds;
        final String query = "queenie";

        // The Klondike branch checks standard and Vegas keys for deal-by 1..4, each timed and
        // untimed, which makes 16 lookups. The other branches check fewer keys. Only keys that
        // hold a value produce rows.
        if (D.klondikeGame) {
            for (int i = 1; i <= 4; ++i) {
                queryForPreds = "HiScoreStandardBy" + i;
                addScoresToVector(query, queryForPreds, getString(R.string.dealby) + ' ' + i);
                queryForPreds = "HiScoreVegasBy" + i;
                addScoresToVector(query, queryForPreds, getString(R.string.vegas) + ' ' + getString(R.string.dealby) + ' ' + i);
            }
        } else if (D.spideretteGame) {
            for (int i = 1; i <= 4; ++i) {
                queryForPreds = "HiScoreStandardBy" + i;
                addScoresToVector(query, queryForPreds, "Suits: " + i);
            }
        } else if (D.gladiatorGame) {
            for (int i = 1; i <= 4; ++i) {
                queryForPreds = "HiScoreStandardBy" + i;
                addScoresToVector(query, queryForPreds, getString(R.string.dealby) + ' ' + i);
            }
        } else {
            addScoresToVector(query, "HiScoreStandardBy1", "");
            addScoresToVector(query, "HiScoreSimpleBy1", getString(R.string.simple));
        }

    }

    /**
     * type picks the style. 0 gives primary text at 16dip, 1 gives accent colour at 12dip, and 2
     * gives colorPrimary at 18dip for the header. Any other value gets accent colour at 18dip.
     */
    private TextView createColumnText(String text, int type) {
        TextView textView = new AppCompatTextView(getActivity());

        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getActivity(),
                type == 0 ? android.R.color.primary_text_dark : (type == 2) ? R.color.colorPrimary : R.color.colorAccent));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (type == 0) ? 16 : ((type == 1) ? 12 : 18));
        return textView;
    }

    /**
     * Appends one row to _content and skips null columns, so a row may hold only a label. For type
     * 1 it first adds the global-scores and reset buttons, both tagged with tag. A type 2 row gets
     * 16dip of bottom padding, converted to pixels. A type 1 row gets that padding at top and
     * bottom.
     */
    private void createTableRow(int type, TextView col1, TextView col2, TextView col3, String tag) {
        TableRow tableRow = new TableRow(getActivity());

        // add table row button and reset button if type == 1
        if (type == 1) {
            CardAppConfig.FeaturesConfig featureConfig = CardGameApplication.getAppConfig().getFeaturesConfig();

            Button globalScoresButton = new AppCompatButton(getActivity());
            globalScoresButton.setText(R.string.globalScores);
            globalScoresButton.setTag(tag);
            globalScoresButton.setEnabled(CardGameApplication.isSignedIn);
            // Enabled state follows sign-in at the moment the table is built, and visibility
            // follows the gPlusEnabled feature flag.
            globalScoresButton.setVisibility(featureConfig.gPlusEnabled ? View.VISIBLE : View.GONE);
            globalScoresButton.setOnClickListener(onClickListener);

            tableRow.addView(globalScoresButton);

            Button resetButton = new AppCompatButton(getActivity());
            resetButton.setText(R.string.pref_ResetSt);
            resetButton.setTag(tag);
            resetButton.setOnClickListener(clearListener);

            tableRow.addView(resetButton);
        }

        if (col1 != null) {
            tableRow.addView(col1, _col1Layout);
        }

        if (col2 != null) {
            // Right-aligns the score column with 60px of right padding. It is bold only in type 0
            // rows.
            col2.setPadding(0, 0, 60, 0);
            col2.setGravity(Gravity.END);
            if (type == 0) {
                col2.setTypeface(Typeface.DEFAULT_BOLD);
            }

            tableRow.addView(col2, _col2Layout);
        }

        if (col3 != null) {
            tableRow.addView(col3, _col3Layout);
        }

        tableRow.setMinimumHeight(30);
        int paddingV = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()
        );
        if (type == 2) {
            tableRow.setPadding(0, 0, 0, paddingV);
        } else if (type == 1) {
            tableRow.setPadding(0, paddingV, 0, paddingV);
        }

        _content.addView(tableRow);
    }

    private final View.OnClickListener onClickListener = v -> onButton();
    private final View.OnClickListener clearListener = v -> onButtonClear();

    /**
     * Returns without feedback when not signed in or when no account is cached. Otherwise it
     * requests the all-leaderboards intent asynchronously and starts it only if that task
     * succeeds.
     */
    private void onButton() {
        if (!CardGameApplication.isSignedIn) {
            return;
        }
        Context ctx = CardGameApplication.getAppContext();
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(ctx);
        if (googleSignInAccount == null) {
            return;
        }
        Games.getLeaderboardsClient(ctx, googleSignInAccount)
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(intent -> startActivityForResult(intent, RC_UNUSED));
    }

    private void onButtonClear() {
        // show alert dialog
        clearDialog = showClearDialog();
    }

    /**
     * Every score exists in an untimed and a "Timed"-suffixed key, matching the lookups in
     * addScoresToVector.
     */
    private void removeTimedAndNotTimed(SharedPreferences.Editor edit, String puzzleId) {
        edit.remove(puzzleId)
            .remove(puzzleId + "Timed");
    }

    /**
     * Gets and initialises the SaveGame singleton first, because both buttons of the bank dialog
     * use saveGame. That dialog is shown without waiting: the key removal continues at once. It
     * removes the standard and simple scores for deal-by 1..4 and the played and won counters.
     * Once the snapshot has loaded, it writes a forced snapshot and pops the back stack.
     */
    private void clearStats() {

        saveGame = SaveGame.getInstance();
        saveGame.init();

        if (D.klondikeGame) {
            bankClearDialog = showClearBankDialog();
        }
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();
        for (int i = 1; i <= 4; ++i) {
            removeTimedAndNotTimed(edit, "queenieHiScoreStandardBy" + i);
            removeTimedAndNotTimed(edit, "queenieHiScoreSimpleBy" + i);

            edit.remove("queeniePlayed");
            edit.remove("queenieWon");
        }
        edit.apply();

        // This callback runs later, possibly after the fragment has lost its activity. Any error
        // from popBackStack is caught and reported as non-fatal.
        saveGame.loadFromSnapshotAsyncThen(() -> {
            saveGame.writeSnapshot(true);

            try {
                getActivity().getFragmentManager().popBackStack();
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport(e);
            }
        });
    }

    /**
     * Builds GameStates from the stored deal parameters and deletes the Vegas score keys. When
     * Vegas scoring is on, it rewrites the bank in mode 0.
     */
    private void clearBankValue() {
        // create a new game state
        InitialGameState state = new InitialGameState();
        state.loadParams();

        GameStates gameStates = new GameStates(state);

        // erase pref values for vegas values
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();
        for (int i = 1; i <= 4; ++i) {
            removeTimedAndNotTimed(edit, "queenieHiScoreVegasBy" + i);
        }
        edit.apply();

        // Remembered so the mode that was active before the reset is restored at the end, whether
        // or not Vegas is on.
        int modeIndex = gameStates.getCurrentMode();
        // switch to the first mode while the bank is reset
        gameStates.switchMode(0, false);
        if (state.isVegas) {
            // set each move's bank value to its score; the static bank takes the last score, with $208 turned into $0
            gameStates.loadMoves();
            ArrayList<GameStates.MoveParameters> stateMovesList = gameStates.getCurrentMovesList();
            if (stateMovesList != null && !stateMovesList.isEmpty()) {
                // The static bank ends with the last move's value. For scores 10 then 35 it ends
                // at 35; for 10 then 208 it ends at 0.
                for (GameStates.MoveParameters move : stateMovesList) {
                    move._bankValueNew = move._score;
                    GameStates._bankValueNew = move._score;
                    if (move._bankValueNew == 208) {
                        GameStates._bankValueNew = 0;
                    }
                }
                gameStates.writeMoves();
            } else {
                // no moves stored: start the bank from -52
                GameStates._bankValueNew = -52;
            }
            // Stores whichever value the branch above left in the static bank, then saves the
            // state.
            gameStates.storeCurrentBank(GameStates._bankValueNew);
            gameStates.saveState();
        }

        gameStates.switchMode(modeIndex, false);
    }

    /**
     * Does nothing when not signed in. Otherwise saveGame must already be initialised.
     */
    private void clearSnapshot() {
        if (!CardGameApplication.isSignedIn) {
            return;
        }
        // force overwrite of the saved snapshot
        saveGame.writeSnapshot(true);
    }

    /**
     * Yes rewrites the snapshot, resets the bank and rebuilds the table. No still rewrites the
     * snapshot. All rows are removed before initTable because initTable only appends rows.
     */
    private Dialog showClearBankDialog() {

        MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity(), null);
        builder.setMessage(R.string.clearBank);
        builder
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // clear snapshot
                    clearSnapshot();
                    clearBankValue();
                    _scoresVector = null;
                    _content.removeAllViews();
                    initTable();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    clearSnapshot();
                })
                .create();

        return builder.show();
    }

    /**
     * Confirming runs clearStats and then rebuilds the table from the cleared preferences. No only
     * closes the dialog.
     */
    private Dialog showClearDialog() {

        MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity(), null);
        builder.setMessage(getString(R.string.pref_ResetStConfirm));
        builder
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    clearStats();
                    _scoresVector = null;
                    _content.removeAllViews();
                    initTable();
                })
                .setNegativeButton(R.string.no, null)
                .create();

        return builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests fade-in and fade-out animations for the activity's next transition.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hiscoretable, container, false);
    }

    @Override
    public void onViewCreated(View topLayout, Bundle savedInstanceState) {
        _prefs = CardGameApplication.getAppPrefs();

        // hide the toolbar
        Toolbar toolbar = topLayout.findViewById(R.id.solitaireToolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The gradient radius is three quarters of the shorter screen side, so a 720x1280 pixel
        // display gives 540.
        float radius = Math.min(dm.widthPixels, dm.heightPixels) * 0.75f;
        GradientDrawable border;

        border = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.scores_back_light);
        if (border != null) {
            border.setGradientRadius(radius);
            topLayout.findViewById(R.id.highscoresLayout).setBackgroundDrawable(border);
        }

        // get layout properties
        _col1Layout = topLayout.findViewById(R.id.tableName).getLayoutParams();
        _col2Layout = topLayout.findViewById(R.id.tableScore).getLayoutParams();
        _col3Layout = topLayout.findViewById(R.id.tableOptions).getLayoutParams();

        _content = topLayout.findViewById(R.id.tableContent);

        initTable();

        // Reopens a reset dialog that was showing when the state was saved, using the flags
        // written in onSaveInstanceState. If the field still holds a dialog it is reused;
        // otherwise a new one is built.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("clear_dialog_showing", false)) {
                if (clearDialog != null) {
                    clearDialog.show();
                } else {
                    clearDialog = showClearDialog();
                }
            }
            if (savedInstanceState.getBoolean("bank_dialog_showing", false)) {
                // Both of its buttons call clearSnapshot, which uses saveGame.
                saveGame = SaveGame.getInstance();
                saveGame.init();
                if (bankClearDialog != null) {
                    bankClearDialog.show();
                } else {
                    bankClearDialog = showClearBankDialog();
                }
            }
        }
    }

    /**
     * Adds, in order: the header row, then the app-label row, then one row per score with the
     * played/won summary in the first row's label cell, and finally the button row. With no scores
     * it shows only the summary, or a no-records toast if nothing has been played.
     */
    private void initTable() {
        int playedAmount;
        int scoresSize;
        String title;
        final String playedWons;
        _scoresVector = new Vector<>();
        boolean noNewRecords = false;
        StringBuilder playedWonText;

        try {
            ComponentName componentName = getActivity().getComponentName();
            PackageManager packageManager = getActivity().getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
            // The title is the application label. On any failure the title stays null, the error
            // is reported, and the rows are still built.
            title = (String) applicationInfo.loadLabel(packageManager);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);

            title = null;
        }

        getScoresForGame();

        // fill played won cells
        int won = _prefs.getInt("queenieWon", 0);
        // One is subtracted from the stored played counter, so an absent key gives 0. The result
        // is raised to the won count if it is smaller.
        playedAmount = _prefs.getInt("queeniePlayed", 1) - 1;
        if (playedAmount < won) {
            playedAmount = won;
        }
        // The percentage uses integer division: a stored played value of 11 with 4 won gives 10
        // played and 4*100/10 = 40. Zero played yields 0 rather than dividing by zero.
        playedWons = String.format(getString(R.string.playedwon),
                playedAmount,
                won,
                (playedAmount > 0) ? won * 100 / playedAmount : 0);
        int multiWon = 0;
        playedWonText = new StringBuilder(playedWons);
        multiWon = _prefs.getInt("queeniemultiWin", multiWon);
        // The multi-win note is appended only when that counter is positive.
        if (multiWon > 0) {
            playedWonText.append(String.format(getString(R.string.multiPlayedWons), multiWon));
        }

        // add title
        scoresSize = _scoresVector.size();

        createTableRow(2, createColumnText(getString(R.string.game), 2), createColumnText(getString(R.string.score), 2),
                createColumnText(getString(R.string.options), 2), null);

        // clear table and don't show records: show only "played won"
        if (scoresSize == 0) {
            // test if NO games have ever been played, then we show "no records"
            // otherwise, show title and "Won/Played" percentages
            if (playedAmount <= 0) {
                noNewRecords = true;
            } else {
                createTableRow(0, createColumnText(title, 0), null, null, null);

                createTableRow(0, createColumnText(playedWonText.toString(), 1), null, null, null);
            }
        } else { // put records and game title in the table
            createTableRow(0, createColumnText(title, 0), null, null, null);
            // fill records cells
            for (int i = 0; i < scoresSize; ++i) {
                String[] pair = _scoresVector.get(i);
                // Only the first score row carries the summary; later rows get an empty label
                // cell.
                TextView textView = i == 0 ? createColumnText(playedWonText.toString(),
                        1) : createColumnText("", 1);
                createTableRow(0, textView, createColumnText(pair[0], 0), createColumnText(pair[1], 0), null);
            }

            createTableRow(0, createColumnText("", 1), null, null, null);
            _scoresVector.clear();
        }

        // When nothing was played, the reset row is left out and a toast is shown instead.
        // Otherwise the button row comes last, followed by an empty spacer row.
        if (noNewRecords) {
            Toast.makeText(getActivity(), R.string.norecords, Toast.LENGTH_LONG).show();
        } else {
            createTableRow(1, null, createColumnText("", 1), createColumnText("", 1),
                    "queenie");
            createTableRow(0, createColumnText("", 1), null, null, null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dismisses a showing dialog before the views go away. The boolean flags let onViewCreated
        // show it again.
        if (clearDialog != null && clearDialog.isShowing()) {
            outState.putBoolean("clear_dialog_showing", true);
            clearDialog.dismiss();
        }
        if (bankClearDialog != null && bankClearDialog.isShowing()) {
            outState.putBoolean("bank_dialog_showing", true);
            bankClearDialog.dismiss();
        }
    }
}
