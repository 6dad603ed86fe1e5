/*
 * Runs a guided tour over a solitaire table. A FrameLayout overlay is added on top of the root
 * layout. It holds a description panel with prev, next and close buttons, a ViewPager of step
 * texts, a progress bar, a pointing-finger image and translucent copies ("phantoms") of the cards
 * to move. Each tour step is a JSONObject from GameStates, and updateUI reads its flags to dim or
 * highlight decks, limit which decks may drag or accept cards, and schedule the finger animation.
 * navigate moves the tour counter, sets the solution target, blocks interactions and hands the
 * table change to listener callbacks; onMovesFinished then unblocks and redraws. All five
 * listeners are called without null checks, so they must be set before go().
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.material.button.MaterialButton;
import com.quameto.android.solitaire.queenie.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.util.ArrayList;

import org.json.JSONObject;

class DemoOverlay {
	/**
	 * Stores the "demo_already_shown" flag and the highest "demo_progress" percent through the
	 * editor below.
	 */
	private final CardGameApplication.SolitairePreferences prefs;
	private final SharedPreferences.Editor editor;
	/**
	 * Gaps between decks, copied from the activity in onScreenSizeChanged; card size plus gap
	 * gives the grid units that scale margins and text.
	 */
	private int decksGapX;
	private int decksGapY;
	/**
	 * Pixel points filled by getVisualHintPointTo; the finger is laid out at fingerStart and
	 * translated by the difference to fingerFinish.
	 */
	private final Point fingerStart = new Point();
	private final Point fingerFinish = new Point();
	/**
	 * Tinted copies of the cards a step moves, built in updateUI and attached to demoLayout only
	 * while their slide animation plays.
	 */
	private final ArrayList<DemoSolitaireImageView> phantoms = new ArrayList<>();
	private FrameLayout demoLayout;
	private View moveDescription;
	private MaterialButton prev;
	private MaterialButton next;
	private MaterialButton exit;
	private ProgressBar progress;
	private ImageView finger;
	/**
	 * True from prepareToTourMove until onMovesFinished; navigate and exitDemo return early while
	 * it is set, so a replay cannot be interrupted.
	 */
	private boolean autoMoveInprogress;
	private final transient CardGameActivity activity;
	private final SolitaireDeckRef[] _allDecks;
	private final GameStates gameStates;
	private boolean isPortraitMode;
	private boolean isLeftHanded;
	private OnBlockInteractionsListener mOnBlockInteractionsListener;
	private OnAnimatedFFListener mOnAnimatedFFListener;
	private OnAnimatedRewindBackListener mOnAnimatedRewindBackListener;
	private OnExitReplayModeListener mOnExitReplayModeListener;
	private OnQuickChangeTableListener mOnQuickChangeTableListener;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds this overlay, normally the UI thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Move duration captured at construction; onMovesFinished writes it back to D.MOVE_DURATION
	 * after a replay.
	 */
	private final long animationDuration;
	/**
	 * When true, showFinger removes the finger and shows nothing.
	 */
	private boolean fingerBySolutionDisabled;
	/**
	 * Set by onUserDragsCard; while true the finger animation stops and showFinger retries every
	 * second.
	 */
	private boolean userDragsCard = false;
	private MyViewPager mViewPager;
	private int pagerPosition;
	/**
	 * Becomes true in the posted work of prepareNewPanel once the pager shows the current step,
	 * and false when the panel is hidden; showMoveDescription fades the panel in only when it is
	 * true.
	 */
	private boolean newDescriptionReady;
	/**
	 * Ratio of icon size to the next button's text size, measured once when the panel is inflated
	 * and used to scale only the next button's icon.
	 */
	private float defaultButtonsTextScale;
	/**
	 * Stays null if neither strings file can be loaded or parsed.
	 */
	private JSONObject localizedStrings;

	/**
	 * demoLayout copies the root's layout params so it covers the same area. Each deck's state is
	 * saved here so every redraw can restore the table to how it was when the tour began.
	 */
	public DemoOverlay(CardGameActivity activity, MyCoordinatorLayout rootLayout, SolitaireDeckRef[] allDecks, GameStates gameStates) {
		this.activity = activity;
		demoLayout = new FrameLayout(activity);
		demoLayout.setLayoutParams(rootLayout.getLayoutParams());
		rootLayout.addView(demoLayout);
		_allDecks = allDecks;
		this.gameStates = gameStates;
		animationDuration = D.MOVE_DURATION;
		try {
			localizedStrings = new JSONObject(loadLocalizedStrings());
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("Unable to load localizedStrings", e);
		}
		prefs = CardGameApplication.getAppPrefs();
		editor = CardGameApplication.getAppPrefsEditor();
		for (SolitaireDeckRef solitaireDeckRef : allDecks) {
			solitaireDeckRef.saveDeckState();
		}
	}

	/**
	 * demo_already_shown becomes 1 only the first time a tour starts; onDemoFinish always writes
	 * 2, so 2 means the tour was closed at least once.
	 */
	private void onDemoStart() {
		updateTourCompletePercent();
		if (prefs.contains("demo_already_shown")) {
			return;
		}
		editor.putInt("demo_already_shown", 1).apply();
	}

	private void onDemoFinish() {
		updateTourCompletePercent();
		editor.putInt("demo_already_shown", 2).apply();
	}

	private void updateTourCompletePercent() {
		// Example: tour length 11 and counter 5 give 5 / 10 * 100 = 50. With a tour length of 1,
		// the float division yields NaN or infinity, which the int cast turns into 0 or
		// Integer.MAX_VALUE. The stored value only ever grows.
		int percent = (int) ((float) gameStates.getTourCounter() / (gameStates.getTourLength() - 1) * 100);
		if (prefs.getInt("demo_progress", -1) < percent) {
			editor.putInt("demo_progress", percent).apply();
		}
	}

	/**
	 * Call after the listeners are set; the first layout is built through onScreenSizeChanged.
	 */
	public void go() {
		onDemoStart();
		autoMoveInprogress = false;
		mOnBlockInteractionsListener.blockInteractions(false);
		onScreenSizeChanged();
	}

	/**
	 * Tries the folder named by the locale resource first, then ENG. Only FileNotFoundException
	 * moves on to the next file; other read errors reach the constructor's catch.
	 */
	private String loadLocalizedStrings() throws Throwable {
		Context context = CardGameApplication.getAppContext();
		String[] filenames = {context.getText(R.string.ISOLocaleName) + "/strings4script", "ENG/strings4script"};
		for (String fileName : filenames) {
			try (InputStream assetFile = context.getAssets().open(fileName)) {
				return AdWhirlUtil.streamToString(assetFile);
			} catch (FileNotFoundException ex) {
				// try the next file
			}
		}
		throw new FileNotFoundException("Localized script strings not found");
	}

	private void setButtonDrawable(TextView button, int iconId) {
		Drawable icon = ContextCompat.getDrawable(activity, iconId);
		button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	/**
	 * Refreshes the cached geometry before rebuilding, because margins, icon size and finger
	 * points are all derived from it.
	 */
	public void onScreenSizeChanged() {
		decksGapX = activity.DECKS_GAP_X;
		decksGapY = activity.DECKS_GAP_Y;
		isLeftHanded = activity._isLeftHanded;
		isPortraitMode = CardsParameters.cardsParameters.isPortrait();
		updateUI();
	}

	private void updateUI() {
		// While the pager has not yet switched pages, another run is queued after the pending
		// pager work; this run still continues, and the queued one redraws with the panel ready.
		if (!newDescriptionReady) {
			mHandler.post(this::updateUI);
		}
		// Clears the previous step's highlights, finger and phantoms before the new step's flags
		// are applied.
		resetDecksViewAndState();
		removeFinger();
		removePhantoms();
		phantoms.clear();
		boolean hideCardsMove;
		boolean highlightMoveDecks;
		int highlightDeck;
		JSONObject tourMove = gameStates.getTourMove();
		try {
			showMoveDescription();
		} catch (Throwable e) {
			// A missing step or a bad position string ends the tour instead of leaving a
			// half-built overlay.
			exitDemo();
			return;
		}
		highlightMoveDecks = tourMove.optBoolean("highlightMoveDecks", false);
		highlightDeck = tourMove.optInt("overrideHighlightDeck", -1);
		hideCardsMove = tourMove.optBoolean("hideCards", false);
		// In portrait, close and prev show icons only, to save width.
		if (isPortraitMode) {
			exit.setText("");
			prev.setText("");
		} else {
			exit.setText(R.string.close);
			prev.setText(R.string.tour_prev);
		}
		// On the last step, next becomes a done button that closes the tour, so the separate close
		// button is hidden.
		if (gameStates.isTourCounterAtEnd()) {
			Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_navigate_done);
			next.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			next.setText(!isPortraitMode ? activity.getString(R.string.tour_done) : " ");
			exit.setVisibility(View.INVISIBLE);
		} else {
			// The static icon is used when decks are highlighted, since the user is expected to
			// make the move, or on platforms before Lollipop; otherwise the animated next icon
			// invites the tap.
			int drawableId = highlightMoveDecks || highlightDeck >= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_navigate_next : R.drawable.anim_ic_navigate_next;
			Drawable drawable = ContextCompat.getDrawable(activity, drawableId);
			next.setTextColor(ContextCompat.getColor(activity, R.color.buttonColor));
			next.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			next.setText(!isPortraitMode ? activity.getString(R.string.tour_next) : " ");
			exit.setVisibility(View.VISIBLE);
		}
		prev.setVisibility(gameStates.isTourCounterAtBegin() ? View.INVISIBLE : View.VISIBLE);
		tuneLayout();
		if (hideCardsMove) {
			hideCards();
		} else {
			showCards();
			lockDecks();
		}
		// The finger demonstrates the solution move only when cards are visible and the step
		// highlights the move decks.
		fingerBySolutionDisabled = hideCardsMove || !highlightMoveDecks;
		// Dims the whole table first, so the highlight colours set afterwards stand out on the
		// chosen decks and cards.
		if (highlightMoveDecks || highlightDeck > -1) {
			darkenTable();
			if (highlightDeck > -1) {
				for (SolitaireDeckRef solitaireDeckRef : _allDecks) {
					if (solitaireDeckRef._deckType == highlightDeck) {
						solitaireDeckRef.highlightImageView(0x7fffc700);
						if (solitaireDeckRef._cards.size() > 0) {
							solitaireDeckRef.getTopCard().highlightImageView(0x7fffc700);
						}
						// Deck type 0 gets the finger pointing at its hint point with start equal
						// to finish, so the finger taps in place; dragging is enabled from that
						// deck.
						if (highlightDeck == 0) {
							solitaireDeckRef.getVisualHintPointTo(fingerFinish);
							fingerStart.set(fingerFinish.x, fingerFinish.y);
							solitaireDeckRef._dragEnabled = true;
						}
					} else {
						solitaireDeckRef.highlightImageView(0x50000000);
					}
				}
			}
			// Without a solution move only the type-0 case schedules the finger; the method
			// returns here, so no source or destination is highlighted.
			if (fingerBySolutionDisabled) {
				if (highlightDeck == 0) {
					fingerBySolutionDisabled = false;
					mHandler.postDelayed(showFinger, 1000);
				}
				return;
			}
			ArrayList<SolitaireAtomicMove> tourCards = gameStates.getMoveByCounter();
			if (tourCards == null) {
				return;
			}
			// Both points are zeroed so values from an earlier step cannot leak in if no hint
			// point is found below.
			fingerStart.set(0, 0);
			fingerFinish.set(0, 0);
			SolitaireAtomicMove move = tourCards.get(0);
			int srcDeck = move._sourceDeckIndex;
			int destDeck = move._destDeckIndex;
			for (SolitaireDeckRef deckRef : _allDecks) {
				if (deckRef.getIndex() == srcDeck) {
					deckRef.highlightImageView(0x7fffc700);
					// An empty source deck with an attribute image takes its start point from the
					// deck itself.
					if (deckRef._cards.size() == 0 && deckRef._attributeImage != null) {
						deckRef.getVisualHintPointTo(fingerStart);
					}
					// Every card from the moved card up to the top is highlighted and copied as a
					// phantom. The finger starts on the lowest moved card, e.g. source index 3 in
					// a six-card pile covers cards 3 to 5 and starts at card 3.
					for (int index = move._sourceCardIndex; index < deckRef._cards.size(); index++) {
						SolitaireCardRef card = deckRef._cards.get(index);
						card.highlightImageView(0x7fffc700);
						addPhantomCard(card);
						if (index == move._sourceCardIndex) {
							card.getVisualHintPointTo(fingerStart);
						}
					}
					deckRef.invalidateDeck();
				}
				if (deckRef.getIndex() == destDeck) {
					deckRef.highlightImageView(0x7f00ff00);
					// An empty destination with an attribute image is pointed at directly;
					// otherwise the finger ends on the top card, which gets a fainter green tint.
					if (deckRef._cards.size() == 0 && deckRef._attributeImage != null) {
						deckRef.getVisualHintPointTo(fingerFinish);
					} else {
						SolitaireCardRef card = deckRef.getTopCard();
						card.getVisualHintPointTo(fingerFinish);
						card.highlightImageView(0x4f00ff00);
					}
					deckRef.invalidateDeck();
				}
			}
		}
		// Scheduled on every path that reaches here; if fingerBySolutionDisabled is true,
		// showFinger just clears the finger.
		mHandler.postDelayed(showFinger, 1000);
	}

	private void tuneLayout() {
		int iconsSize = getIconsSize();
		setAdaptiveTextSize(exit, iconsSize);
		setAdaptiveTextSize(prev, iconsSize);
		setAdaptiveTextSize(next, iconsSize);
	}

	/**
	 * ratio is the icon size over the current text size, e.g. 48 px over 24 px gives 2, doubling
	 * paddings, drawable padding and height. The text size is then set to the icon size, so a
	 * later call with an unchanged icon size computes a ratio of 1.
	 */
	private void setAdaptiveTextSize(Button button, int textSize) {
		if (button == null) {
			return;
		}
		float ratio = getIconsSize() / button.getTextSize();
		button.setPadding((int) (button.getPaddingLeft() * ratio),
			(int) (button.getPaddingTop() * ratio),
			(int) (button.getPaddingRight() * ratio),
			(int) (button.getPaddingBottom() * ratio));
		button.setCompoundDrawablePadding((int) (button.getCompoundDrawablePadding() * ratio));
		// The cast requires the buttons to sit directly in a ConstraintLayout in the panel layout.
		ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) button.getLayoutParams();
		layoutParams.height *= ratio;
		Drawable[] compoundDrawables = button.getCompoundDrawables();
		for (Drawable compoundDrawable : compoundDrawables) {
			if (compoundDrawable != null) {
				// resizeDrawable changes the bounds of the button's own drawable, so passing back
				// the same array applies the new size. The next button uses the scale measured at
				// inflation rather than the current ratio.
				Drawable resizeDrawable = this.resizeDrawable(compoundDrawable, button.equals(next) ? defaultButtonsTextScale : ratio);
				button.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				button.invalidate();
				button.requestLayout();
				// Starts the animated next icon chosen in updateUI.
				if (resizeDrawable instanceof Animatable) {
					((Animatable) resizeDrawable).start();
				}
			}
		}
	}

	/**
	 * Multiplies the current bounds by ratio, e.g. 24x24 at 1.5 becomes 36x36, and sets them on
	 * the drawable the ScaleDrawable wraps, which is the one returned.
	 */
	private Drawable resizeDrawable(Drawable drawable, float ratio) {
		Rect originalBounds = drawable.getBounds();
		float width = originalBounds.width() * ratio;
		float height = originalBounds.height() * ratio;
		ScaleDrawable scaleDrawable = new ScaleDrawable(drawable, Gravity.CENTER, width, height);
		scaleDrawable.setLevel(1);
		Drawable result = scaleDrawable.getDrawable();
		result.setBounds(0, 0, (int) width, (int) height);
		return result;
	}

	/**
	 * Example: card height 100 and gap 20 give VGap 120; 120 * 0.8 * 0.25 from the default
	 * text-size string gives 24 px.
	 */
	private int getIconsSize() {
		CardsParameters cardsParameters = CardsParameters.cardsParameters;
		int VGap = cardsParameters.getCardsHeight(0) + decksGapY;
		return (int) (VGap * 0.8 * Float.parseFloat(gameStates.getDefaultTextSize(isPortraitMode)));
	}

	/**
	 * Splits on single spaces and replaces each word starting with $ by the localized string for
	 * the rest of the word, or by an empty string if the key is absent. Example: "Tap $deck" with
	 * "deck":"Stock" becomes "Tap Stock". Repeated spaces survive as empty tokens.
	 */
	private String localizeText(String moveDescription) {
		String[] split = moveDescription.split(" ");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			if (s.startsWith("$")) {
				s = localizedStrings.optString(s.substring(1));
			}
			if (i > 0) {
				builder.append(" ");
			}
			builder.append(s);
		}
		return builder.toString();
	}

	/**
	 * The copy starts detached and tinted amber; showPhantoms attaches it at the card's position.
	 */
	private void addPhantomCard(SolitaireCardRef card) {
		if (card == null) {
			return;
		}
		DemoSolitaireImageView imageView = new DemoSolitaireImageView(card._imageView);
		imageView.setColorFilter(0x7fffc700);
		phantoms.add(imageView);
	}

	/**
	 * At the end of the solution nothing is movable. Otherwise, in a highlighted step only the
	 * source deck may drag and only the destination may accept, and in other steps all decks are
	 * locked.
	 */
	private void lockDecks() {
		if (gameStates.isCounterAtEnd()) {
			disableAllDecks();
			return;
		}
		JSONObject tourMove = gameStates.getTourMove();
		boolean highlightMoveDecks = tourMove.optBoolean("highlightMoveDecks", false);
		ArrayList<SolitaireAtomicMove> tourCards = gameStates.getMoveByCounter();
		int srcDeck = -1;
		int destDeck = -1;
		if (tourCards != null) {
			SolitaireAtomicMove move = tourCards.get(0);
			srcDeck = move._sourceDeckIndex;
			destDeck = move._destDeckIndex;
		} else {
			disableAllDecks();
		}
		for (SolitaireDeckRef solitaireDeckRef : _allDecks) {
			solitaireDeckRef._dragEnabled = highlightMoveDecks && solitaireDeckRef.getIndex() == srcDeck;
			solitaireDeckRef._acceptsCards = highlightMoveDecks && solitaireDeckRef.getIndex() == destDeck;
		}
	}

	private void disableAllDecks() {
		for (SolitaireDeckRef solitaireDeckRef : _allDecks) {
			solitaireDeckRef._dragEnabled = false;
			solitaireDeckRef._acceptsCards = false;
		}
	}

	/**
	 * The position string is "left,bottom,right" in grid units. Example: "0.5,1.2,0.5" with HGap
	 * 120 and VGap 160 gives left 60, bottom 192 and right 60 px. It throws on a null step so
	 * updateUI can exit the tour.
	 */
	private void showMoveDescription() throws Throwable {
		CardsParameters cardsParameters = CardsParameters.cardsParameters;
		int HGap = cardsParameters.getCardsWidth(0) + decksGapX;
		int VGap = cardsParameters.getCardsHeight(0) + decksGapY;
		JSONObject tourMove = gameStates.getTourMove();
		if (tourMove == null) {
			throw new InvalidObjectException("Tour move is null");
		}
		String descriptionPos = tourMove.optString(isPortraitMode ? "descriptionPosPort" : "descriptionPos", gameStates.getDefaultDimensions(isPortraitMode));
		String[] coordinates = descriptionPos.split(",");
		int bottomMargin = (int) (VGap * Float.parseFloat(coordinates[1]));
		int leftMargin = (int) (HGap * Float.parseFloat(coordinates[0]));
		int rightMargin = (int) (HGap * Float.parseFloat(coordinates[2]));
		// The panel is inflated once and kept between steps, starting at alpha 0 until
		// changeDescriptionViewVisibility fades it in.
		if (moveDescription == null) {
			moveDescription = LayoutInflater.from(activity).inflate(R.layout.demo_description, demoLayout, false);
			prev = moveDescription.findViewById(R.id.prev);
			next = moveDescription.findViewById(R.id.next);
			exit = moveDescription.findViewById(R.id.exit);
			setButtonDrawable(prev, R.drawable.ic_navigate_prev);
			setButtonDrawable(exit, R.drawable.ic_navigate_close);
			progress = moveDescription.findViewById(R.id.divider);
			defaultButtonsTextScale = getIconsSize() / next.getTextSize();
			prev.setOnClickListener(view -> prevButtonListener());
			next.setOnClickListener(view -> {
				if (!gameStates.isTourCounterAtEnd()) {
					nextButtonListener(true);
				} else {
					exitDemo();
				}
			});
			exit.setOnClickListener(view -> exitDemo());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER);
			moveDescription.setAlpha(0);
			demoLayout.addView(moveDescription, params);
			enableGameLayoutTransition();
		}
		// Progress runs in hundredths of a step: on step 3 of 10 it animates to 400 out of a
		// maximum of 1000 over one second.
		ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progress, "progress", (gameStates.getTourCounter() + 1) * 100);
		progressAnimator.setDuration(1000);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.start();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) moveDescription.getLayoutParams();
		lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		lp.bottomMargin = bottomMargin;
		// For left-handed play the side margins are swapped to mirror the panel.
		if (!isLeftHanded) {
			lp.leftMargin = leftMargin;
			lp.rightMargin = rightMargin;
		} else {
			lp.leftMargin = rightMargin;
			lp.rightMargin = leftMargin;
		}
		if (mViewPager == null) {
			initPager();
		}
		moveDescription.setLayoutParams(lp);
		moveDescription.invalidate();
		moveDescription.requestLayout();
		mViewPager.requestLayout();
		progress.setMax(gameStates.getTourLength() * 100);
		if (newDescriptionReady) {
			changeDescriptionViewVisibility(true);
		}
		overlayToFront();
	}

	/**
	 * Ignored while an automatic move is replaying; otherwise it records the finish and lets the
	 * listener leave replay mode.
	 */
	private void exitDemo() {
		if (autoMoveInprogress) {
			return;
		}
		onDemoFinish();
		mOnExitReplayModeListener.onExitReplayMode();
	}

	/**
	 * The buttons are raised after the panel so they stay above its other children.
	 */
	private void overlayToFront() {
		moveDescription.bringToFront();
		next.bringToFront();
		prev.bringToFront();
	}

	private void removeMoveDescription() {
		if (moveDescription == null) {
			return;
		}
		ViewGroup parent = (ViewGroup) moveDescription.getParent();
		if (parent != null) {
			parent.removeView(moveDescription);
		}
		moveDescription = null;
	}

	/**
	 * Cancels any queued showFinger first, so a pending run cannot recreate the finger after
	 * removal.
	 */
	private void removeFinger() {
		mHandler.removeCallbacks(showFinger);
		if (finger == null) {
			return;
		}
		finger.clearAnimation();
		finger.setImageBitmap(null);
		finger.setAnimation(null);
		finger.invalidate();
		ViewGroup parent = (ViewGroup) finger.getParent();
		if (parent != null) {
			parent.removeView(finger);
			parent.invalidate();
		}
		finger = null;
	}

	private void removePhantoms() {
		removePhantomsViews();
		phantoms.clear();
	}

	/**
	 * Layout transitions are switched off during removal so phantoms vanish at once rather than in
	 * a 200 ms fade, then switched back on. Unlike removePhantoms it keeps the list, so the same
	 * copies can be shown again.
	 */
	private void removePhantomsViews() {
		for (DemoSolitaireImageView phantom : phantoms) {
			ViewGroup parent = (ViewGroup) phantom.getParent();
			if (parent != null) {
				demoLayout.setLayoutTransition(null);
				parent.removeView(phantom);
				parent.invalidate();
				enableGameLayoutTransition();
			}
		}
	}

	/**
	 * Gives additions and removals on demoLayout a 200 ms animation. The null check covers
	 * animation callbacks that arrive after removeDemoViews.
	 */
	private void enableGameLayoutTransition() {
		if (demoLayout == null) {
			return;
		}
		LayoutTransition layoutTransition = new LayoutTransition();
		layoutTransition.setDuration(200);
		demoLayout.setLayoutTransition(layoutTransition);
	}

	/**
	 * Tints every card and deck with translucent black; highlights applied afterwards override it
	 * for the chosen ones.
	 */
	private void darkenTable() {
		if (AdWhirlUtil.NonFatalError.checkAndReportIf(_allDecks == null)) {
			return;
		}
		for (SolitaireDeckRef deck : _allDecks) {
			for (SolitaireCardRef card : deck._cards) {
				card.highlightImageView(0x50000000);
			}
			deck.highlightImageView(0x50000000);
		}
	}

	/**
	 * Clears highlight tints and restores the deck state saved in the constructor, undoing drag
	 * and accept flags set by earlier steps.
	 */
	private void resetDecksViewAndState() {
		if (AdWhirlUtil.NonFatalError.checkAndReportIf(_allDecks == null)) {
			return;
		}
		for (SolitaireDeckRef deck : _allDecks) {
			for (SolitaireCardRef card : deck._cards) {
				card.highlightImageView(Color.TRANSPARENT);
				card.resetViewAppearance();
			}
			deck.restoreDeckState();
			deck.resetViewAppearance();
		}
	}

	/**
	 * Hides every card and makes all decks inert, for steps that describe the table without cards.
	 */
	private void hideCards() {
		if (_allDecks == null) {
			return;
		}
		for (SolitaireDeckRef deck : _allDecks) {
			for (SolitaireCardRef card : deck._cards) {
				card._imageView.setVisibility(View.GONE);
			}
			deck._dragEnabled = false;
			deck._acceptsCards = false;
		}
	}

	private void showCards() {
		if (_allDecks == null) {
			return;
		}
		for (SolitaireDeckRef deck : _allDecks) {
			for (SolitaireCardRef card : deck._cards) {
				card._imageView.setVisibility(View.VISIBLE);
			}
			deck.invalidateDeck();
			deck._dragEnabled = true;
			deck._acceptsCards = true;
		}
	}

	/**
	 * Drops every queued callback, including pending finger, redraw and pager work, before
	 * detaching. demoLayout is null afterwards, so this must be the last call on the instance.
	 */
	public void removeDemoViews() {
		removeMoveDescription();
		removeFinger();
		removePhantoms();
		mHandler.removeCallbacksAndMessages(null);
		((ViewGroup) demoLayout.getParent()).removeView(demoLayout);
		resetDecksViewAndState();
		demoLayout = null;
	}

	/**
	 * Finger and phantoms are cleared even when a replay is running and the call then returns.
	 */
	private void navigate(boolean forward, boolean prepareCards) {
		removeFinger();
		removePhantoms();
		if (autoMoveInprogress) {
			return;
		}
		final JSONObject tourMove = gameStates.getTourMove();
		if (tourMove == null) {
			return;
		}
		// Read before the counter changes, so it describes the step being left.
		final boolean previousMoveAnimated = isTourMoveAnimated();
		gameStates.addToTourCounter(forward ? 1 : -1);
		updateTourCompletePercent();
		// Also read from the step being left, because tourMove was fetched before the counter
		// moved.
		final boolean highlightMoveDecks = tourMove.optBoolean("highlightMoveDecks", false);
		// The panel fades out when the step being left (going back) or the new step (going
		// forward) is animated; otherwise the pager switches to the new page straight away.
		if (!forward && previousMoveAnimated || forward && isTourMoveAnimated()) {
			changeDescriptionViewVisibility(false);
		} else {
			prepareNewPanel();
		}
		// When the last step has been reached, no cards are prepared and the tour settles at once.
		if (!prepareCards && gameStates.isTourCounterAtEnd()) {
			prepareNewPanel();
			onMovesFinished();
			return;
		}
		// Advances the solution by one move when going forward with prepareCards false; no call in
		// this class passes forward true with prepareCards false.
		if (forward && !prepareCards && !gameStates.isCounterAtEnd()) {
			gameStates.addToCounter(1);
		}
		final int futureCounter = prepareToTourMove();
		// Example: solution counter 3 and target 7 is direct, so the replay counter becomes 7 and
		// the table plays forward. Counter 7 and target 3 is a rewind: if the step left was
		// animated, the counter jumps to 3 and the rewind is animated; otherwise the replay
		// counter is set and the table changes at once.
		final boolean direct = gameStates.getCounter() <= futureCounter;
		gameStates.setAnimatedReplay(isTourMoveAnimated());
		if (direct || !previousMoveAnimated) {
			gameStates.setReplayCounter(futureCounter);
		} else {
			gameStates.setCounter(futureCounter);
		}
		gameStates.saveState();
		// With nothing to replay, the step settles at once without calling a listener.
		if (gameStates.isCounterEqualsReplayCounter()) {
			onMovesFinished();
			return;
		}
		// Posted so the state saved above and the panel fade take effect before the listener
		// starts changing the table.
		mHandler.post(() -> {
			if (direct) {
				if (!highlightMoveDecks && !isTourMoveAnimated()) {
					mOnQuickChangeTableListener.quickChangeTable();
				} else {
					mOnAnimatedFFListener.animatedFF();
				}
			} else {
				if (previousMoveAnimated) {
					mOnAnimatedRewindBackListener.animatedRewindBack();
				} else {
					mOnQuickChangeTableListener.quickChangeTable();
				}
			}
		});
	}

	/**
	 * The page switch is posted and not smooth-scrolled. Measuring with UNSPECIFIED sizes the
	 * pager to its new page before newDescriptionReady lets the panel show.
	 */
	private void prepareNewPanel() {
		if (mViewPager == null) {
			return;
		}
		mHandler.post(() -> {
			mViewPager.setCurrentItem(gameStates.getTourCounter(), false);
			mViewPager.measure(MyViewPager.MeasureSpec.UNSPECIFIED, MyViewPager.MeasureSpec.UNSPECIFIED);
			newDescriptionReady = true;
		});
	}

	/**
	 * Layout transitions are turned off while the panel animates, so they do not fight its alpha
	 * or translation.
	 */
	private void changeDescriptionViewVisibility(final boolean visible) {
		demoLayout.setLayoutTransition(null);
		if (!visible) {
			newDescriptionReady = false;
		} else {
			overlayToFront();
		}
		// The slide-in from the right plays only while the demo-state flag is set; when it ends,
		// the flag is cleared and saved, so later steps use the plain fade.
		if (GameStates.demoState.descriptionSlideAnimation && visible) {
			moveDescription.setAlpha(1f);
			TranslateAnimation anim = new TranslateAnimation(moveDescription.getWidth(), 0, 0, 0);
			anim.setDuration(1000);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					GameStates.demoState.descriptionSlideAnimation = false;
					gameStates.saveState();
					enableGameLayoutTransition();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			moveDescription.startAnimation(anim);
		} else {
			moveDescription.animate()
				.alpha(!visible ? 0f : 1f)
				.setDuration(100)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						// After a fade-out the pager switches page while the panel is invisible,
						// and updateUI fades it back in once ready.
						if (!visible) {
							prepareNewPanel();
						}
						enableGameLayoutTransition();
					}

					@Override
					public void onAnimationCancel(Animator animator) {
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}
				})
				.start();
		}
	}

	private void prevButtonListener() {
		navigate(false, false);
	}

	public void nextButtonListener(boolean prepareCards) {
		navigate(true, prepareCards);
	}

	/**
	 * A step is animated unless it sets "fastRewind"; it applies to the current tour step.
	 */
	private boolean isTourMoveAnimated() {
		return !gameStates.getTourMove().optBoolean("fastRewind", false);
	}

	/**
	 * Returns the solution move index of the current step, 1 if absent, and locks touches and
	 * paging until onMovesFinished.
	 */
	private int prepareToTourMove() {
		int solutionMove = gameStates.getTourMove().optInt("solutionMove", 1);
		autoMoveInprogress = true;
		mOnBlockInteractionsListener.blockInteractions(true);
		mViewPager.setPagingEnabled(false);
		resetDecksViewAndState();
		return solutionMove;
	}

	/**
	 * Undoes prepareToTourMove, reapplies deck locks, restores the move duration and rebuilds the
	 * overlay for the current step.
	 */
	public void onMovesFinished() {
		overlayToFront();
		autoMoveInprogress = false;
		mOnBlockInteractionsListener.blockInteractions(false);
		mViewPager.setPagingEnabled(true);
		gameStates.saveState();
		lockDecks();
		D.MOVE_DURATION = animationDuration;
		updateUI();
	}

	/**
	 * Each phantom is drawn at half alpha, 127 of 255; those already attached are skipped. The
	 * listener is set before addView so the animation starts when that phantom is added: slide by
	 * dX, dY over one second, fade out over one second, then reset the translation and detach all
	 * phantoms.
	 */
	private void showPhantoms(final int dX, final int dY) {
		for (final DemoSolitaireImageView phantom : phantoms) {
			phantom.setAlpha(127);
			if (phantom.getParent() != null) {
				continue;
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = phantom._params.x;
			params.topMargin = phantom._params.y;
			demoLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				@Override
				public void onChildViewAdded(View parent, View child) {
					if (child == phantom) {
						phantom.animate()
							.translationX(dX)
							.translationY(dY)
							.setDuration(1000)
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {
								}

								@Override
								public void onAnimationEnd(Animator animator) {
									phantom.animate()
										.alpha(0)
										.setDuration(1000)
										.setListener(new Animator.AnimatorListener() {
											@Override
											public void onAnimationStart(Animator animator) {
											}

											@Override
											public void onAnimationEnd(Animator animator) {
												phantom.setTranslationX(0);
												phantom.setTranslationY(0);
												removePhantomsViews();
											}

											@Override
											public void onAnimationCancel(Animator animator) {
											}

											@Override
											public void onAnimationRepeat(Animator animator) {
											}
										})
										.start();
								}

								@Override
								public void onAnimationCancel(Animator animator) {
								}

								@Override
								public void onAnimationRepeat(Animator animator) {
								}
							})
							.start();
					}
				}

				@Override
				public void onChildViewRemoved(View parent, View child) {
				}
			});
			demoLayout.addView(phantom, params);
		}
	}

	/**
	 * Kept in a field so removeCallbacks can cancel the exact instance that was posted.
	 */
	private final Runnable showFinger = this::showFinger;

	/**
	 * While the user drags a card it retries every second instead of animating.
	 */
	private void showFinger() {
		if (userDragsCard) {
			mHandler.removeCallbacks(showFinger);
			mHandler.postDelayed(showFinger, 1000);
			return;
		}
		removeFinger();
		if (fingerBySolutionDisabled) {
			return;
		}
		finger = new ImageView(activity);
		finger.setScaleType(ImageView.ScaleType.FIT_XY);
		Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_pointing_finger);
		finger.setImageDrawable(drawable);
		CardsParameters cardsParameters = CardsParameters.cardsParameters;
		// The finger is card-sized and placed top-left at fingerStart.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardsParameters.getCardsWidth(0), cardsParameters.getCardsHeight(0));
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = fingerStart.x;
		params.topMargin = fingerStart.y;
		demoLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child == finger) {
					finger.setScaleX(1f);
					finger.setScaleY(1f);
					finger.setTranslationX(0);
					finger.setTranslationY(0);
					// First stage: shrink to half size and shift up-left by a third of a card over
					// one second.
					finger.animate()
						.scaleX(0.5f)
						.scaleY(0.5f)
						.translationY(-CardsParameters.cardsParameters.getCardsHeight(0) / 3f)
						.translationX(-CardsParameters.cardsParameters.getCardsWidth(0) / 3f)
						.setDuration(1000)
						.alpha(1)
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animator) {
							}

							@Override
							public void onAnimationEnd(Animator animator) {
								// Each stage checks userDragsCard and finger, so removing the
								// finger or starting a drag stops the chain.
								if (!userDragsCard && finger != null) {
									final int fingerDeltaX = fingerFinish.x - fingerStart.x;
									int fingerDeltaY = fingerFinish.y - fingerStart.y;
									showPhantoms(fingerDeltaX, fingerDeltaY);
									finger.bringToFront();
									finger.setScaleX(0.5f);
									finger.setScaleY(0.5f);
									// Travels by the start-to-finish delta, keeping the third-card
									// offset. Example: start (100,200), finish (300,200) and card
									// 90x120 give translationX 170 and translationY -40. A zero
									// delta takes 100 ms instead of 1000.
									finger.animate()
										.scaleX(0.5f)
										.scaleY(0.5f)
										.alpha(1f)
										.translationX(fingerDeltaX - CardsParameters.cardsParameters.getCardsWidth(0) / 3f)
										.translationY(fingerDeltaY - CardsParameters.cardsParameters.getCardsHeight(0) / 3f)
										.setDuration(fingerDeltaX == fingerDeltaY && fingerDeltaX == 0 ? 100 : 1000)
										.setListener(new Animator.AnimatorListener() {
											@Override
											public void onAnimationStart(Animator animator) {
											}

											@Override
											public void onAnimationEnd(Animator animator) {
												if (!userDragsCard && finger != null) {
													finger.setScaleX(0.5f);
													finger.setScaleY(0.5f);
													finger.bringToFront();
													// Last stage: grows back while fading and drifting
													// down; after a 1.5 s pause the whole cycle repeats.
													finger.animate().scaleX(1f).scaleY(1f).alpha(0f).translationY(CardsParameters.cardsParameters.getCardsHeight(0) / 3f).setDuration(1000).setListener(new Animator.AnimatorListener() {
														@Override
														public void onAnimationStart(Animator animator) {
														}

														@Override
														public void onAnimationEnd(Animator animator) {
															if (!userDragsCard && finger != null) {
																mHandler.postDelayed(showFinger, 1500);
															}
														}

														@Override
														public void onAnimationCancel(Animator animator) {
														}

														@Override
														public void onAnimationRepeat(Animator animator) {
														}
													}).start();
												}
											}

											@Override
											public void onAnimationCancel(Animator animator) {
											}

											@Override
											public void onAnimationRepeat(Animator animator) {
											}
										}).start();
								}
							}

							@Override
							public void onAnimationCancel(Animator animator) {
							}

							@Override
							public void onAnimationRepeat(Animator animator) {
							}
						}).start();
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		demoLayout.addView(finger, params);
	}

	/**
	 * Must run after the panel is inflated, because the pager lives inside it.
	 */
	private void initPager() {
		mViewPager = moveDescription.findViewById(R.id.viewPager);
		mViewPager.setAdapter(new MyCustomPagerAdapter());
		prepareNewPanel();
		mViewPager.setPagingEnabled(true);
		/*Sets what to do when we change between pages.*/
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
			}

			// Selecting a page that differs from the tour counter moves the tour one step toward
			// it; the setCurrentItem call in prepareNewPanel lands on the counter and returns
			// early.
			@Override
			public void onPageSelected(int position) {
				pagerPosition = position;
				if (pagerPosition == gameStates.getTourCounter()) {
					return;
				}
				final boolean forward = pagerPosition > gameStates.getTourCounter();
				// Posted so the pager finishes its page change before navigate touches it.
				mHandler.post(() -> navigate(forward, true));
			}
		});
	}

	public void setOnBlockInteractionsListener(OnBlockInteractionsListener l) {
		mOnBlockInteractionsListener = l;
	}

	public void setOnAnimatedFFListener(OnAnimatedFFListener l) {
		mOnAnimatedFFListener = l;
	}

	public void setOnAnimatedRewindBackListener(OnAnimatedRewindBackListener l) {
		mOnAnimatedRewindBackListener = l;
	}

	public void setOnExitReplayModeListener(OnExitReplayModeListener l) {
		mOnExitReplayModeListener = l;
	}

	public void setOnQuickChangeTableListener(OnQuickChangeTableListener l) {
		mOnQuickChangeTableListener = l;
	}

	/**
	 * ImageView.setAlpha(int) and the phantom override both use a 0-255 scale: 0 hides while
	 * dragging and 127 is about half. On release the phantoms are detached, and the next
	 * showFinger run rebuilds the demonstration.
	 */
	public void onUserDragsCard(boolean drag) {
		if (finger != null) {
			finger.setAlpha(drag ? 0 : 127);
		}
		for (DemoSolitaireImageView phantom : phantoms) {
			phantom.clearAnimation();
			phantom.setAlpha(drag ? 0 : 127);
		}
		if (!drag) {
			removePhantomsViews();
		}
		userDragsCard = drag;
	}

	public interface OnQuickChangeTableListener {
		void quickChangeTable();
	}

	public interface OnAnimatedRewindBackListener {
		void animatedRewindBack();
	}

	public interface OnExitReplayModeListener {
		void onExitReplayMode();
	}

	/**
	 * Called with true when an automatic move starts and with false when it ends or the tour
	 * begins.
	 */
	public interface OnBlockInteractionsListener {
		void blockInteractions(boolean lock);
	}

	public interface OnAnimatedFFListener {
		void animatedFF();
	}

	/**
	 * Supplies one page per entry in GameStates.tourSteps, each showing that step's localized,
	 * HTML-formatted description.
	 */
	public class MyCustomPagerAdapter extends MyPagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			CardsParameters cardsParameters = CardsParameters.cardsParameters;
			int VGap = cardsParameters.getCardsHeight(0) + decksGapY;
			int HGap = cardsParameters.getCardsWidth(0) + decksGapX;

			LayoutInflater inflater = LayoutInflater.from(activity);
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.demo_description_text, container, false);

			TextView textView = layout.findViewById(R.id.text);
			textView.setMovementMethod(new ScrollingMovementMethod());
			String defaultDimensions = gameStates.getDefaultDimensions(isPortraitMode);
			String dimensions = isPortraitMode ? "descriptionPosPort" : "descriptionPos";
			try {
				JSONObject step = GameStates.tourSteps.getJSONObject(position);
				String pos = step.optString(dimensions, defaultDimensions);
				String[] coordinates = pos.split(",");
				String textSizeStr = isPortraitMode ? "textSizePort" : "textSize";
				String linesStr = isPortraitMode ? "maxLinesCountPort" : "maxLinesCount";
				// Text size is a fraction of VGap, e.g. VGap 160 and factor "0.2" give 32 px; the
				// maximum width is the right coordinate times HGap.
				int lines = Integer.parseInt(step.optString(linesStr, gameStates.getDefaultTextLines(isPortraitMode)));
				int textSize = (int) (VGap * Float.parseFloat(step.optString(textSizeStr, gameStates.getDefaultTextSize(isPortraitMode))));
				int maxWidth = (int) (HGap * Float.parseFloat(coordinates[2]));

				textView.setMaxLines(lines);
				// replace $-prefixed words with localized strings
				String descriptionText = step.optString("moveDescription");
				descriptionText = localizeText(descriptionText);
				textView.setText(Html.fromHtml(descriptionText));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				textView.setTextColor(Color.WHITE);
				textView.setMaxWidth(maxWidth);
				textView.invalidate();
			} catch (Throwable e) {
				// A bad step is reported and its page is still added, empty or partly styled, so
				// the pager's page count stays consistent.
				AdWhirlUtil.NonFatalError.collectReport("Tour item creation failed", e);
			}
			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public int getCount() {
			return GameStates.tourSteps.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Copy of a card view sharing its card, deck, activity and absolute-layout params, whose x and
	 * y give the phantom's start margins.
	 */
	private static class DemoSolitaireImageView extends SolitaireImageView {
		final AbsoluteLayout.LayoutParams _params;

		public DemoSolitaireImageView(SolitaireImageView cardView) {
			super(cardView._cardRef, cardView._deckOnlyRef, cardView._activity);
			_params = cardView._params;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measures one pixel larger than a card in each direction, whatever the layout asks
			// for.
			setMeasuredDimension(_activity.cardWidth + 1, _activity.cardHeight + 1);
		}

		public void setColorFilter(int color) {
			// SRC_ATOP tints only the card's drawn pixels, so the copy keeps the card's shape.
			_paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			invalidate();
		}

		/**
		 * Changes the paint alpha rather than the view alpha, on a 0-255 scale.
		 */
		public void setAlpha(int alpha) {
			_paint.setAlpha(alpha);
			invalidate();
		}
	}
}
