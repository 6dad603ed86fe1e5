package com.quameto.android.solitaires;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quameto.android.solitaire.queenie.R;

/**
 * The new-game dialog: picks how the next deal number is chosen (random, incremental, custom or
 * by difficulty 1 to 5) and then deals anew (result 15086) or restarts the same deal (15085).
 * The choices are stored where InitialGameState.loadParams reads them before the result goes
 * back. Back cancels and leaves the game as it is.
 */
public class NewGameV3Dialog extends SolitaireStubActivity {

	private final DialogModel model = new DialogModel();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_game_dialog);
		setTitle(R.string.new_g);
		model.attachActivity(this);
		model.setRootView(findViewById(R.id.newGameRoot));
		model.bind(getIntent().getIntExtra("curScore", 0));
	}

	@Override
	protected void onDestroy() {
		model.detachActivity(this);
		super.onDestroy();
	}

	static class DialogModel extends ActivityX.ViewModelX<View> {
		/** Radio buttons in the order of MODES. */
		private static final int[] MODE_BUTTONS = {R.id.modeRandom, R.id.modeIncremental,
				R.id.modeCustom, R.id.modeDifficulty};
		private static final PresetMode[] MODES = {PresetMode.RANDOM, PresetMode.INCREMENTAL,
				PresetMode.CUSTOM, PresetMode.DIFFICULTY};

		private final ViewById<RadioGroup> presetModeGroup = new ViewById<>(R.id.presetModeGroup);
		private final ViewById<EditText> dealNumber = new ViewById<>(R.id.dealNumber);
		private final ViewById<RatingBar> difficulty = new ViewById<>(R.id.difficulty);
		private final ViewById<TextView> abandonWarning = new ViewById<>(R.id.abandonWarning);
		private final InitialGameState state = new InitialGameState();

		void bind(int curScore) {
			View root = getRootView();
			state.loadParams();

			SolitaireStat stat = CardGameApplication.getSolitaireStat();
			if (stat.isGameInProgress()) {
				TextView warning = abandonWarning.get(root);
				warning.setText(root.getContext().getString(R.string.ng_abandon_warning,
						curScore, stat.getDeltaIfLost()));
				warning.setVisibility(View.VISIBLE);
			}

			dealNumber.get(root).setText(String.valueOf(state.seed));
			difficulty.get(root).setRating(state.difficultyLevel);
			// The level runs from 1 to 5; the bar itself would also offer 0.
			difficulty.get().setOnRatingBarChangeListener((bar, rating, fromUser) -> {
				if (rating < 1) bar.setRating(1);
			});

			RadioGroup group = presetModeGroup.get(root);
			group.setOnCheckedChangeListener((g, checkedId) -> updateEnabledInputs());
			for (int i = 0; i < MODES.length; i++) {
				if (MODES[i] == state.presetMode) group.check(MODE_BUTTONS[i]);
			}
			updateEnabledInputs();

			root.findViewById(R.id.newDealButton).setOnClickListener(this);
			root.findViewById(R.id.restartButton).setOnClickListener(this);
		}

		private PresetMode checkedMode() {
			int checkedId = presetModeGroup.get().getCheckedRadioButtonId();
			for (int i = 0; i < MODES.length; i++) {
				if (MODE_BUTTONS[i] == checkedId) return MODES[i];
			}
			return state.presetMode;
		}

		/** The deal number is typed only in custom mode, the level set only by difficulty. */
		private void updateEnabledInputs() {
			PresetMode mode = checkedMode();
			dealNumber.get().setEnabled(mode == PresetMode.CUSTOM);
			difficulty.get().setEnabled(mode == PresetMode.DIFFICULTY);
		}

		@Override
		public void onClick(View v) {
			boolean newDeal = v.getId() == R.id.newDealButton;
			state.presetMode = checkedMode();
			state.difficultyLevel = (int) difficulty.get().getRating();
			// Only a new deal in custom mode takes the typed number; a restart keeps its deal.
			boolean storeSeed = false;
			String typed = dealNumber.get().getText().toString();
			if (newDeal && state.presetMode == PresetMode.CUSTOM && !typed.isEmpty()) {
				state.seed = Long.parseLong(typed);
				storeSeed = true;
			}
			state.storeParams(storeSeed);
			finishActivityWithResult(newDeal ? 15086 : 15085);
		}
	}
}
