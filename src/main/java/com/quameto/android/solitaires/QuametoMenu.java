package com.quameto.android.solitaires;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.quameto.android.solitaire.queenie.R;

/**
 * The in-game slide menu. Its button bar (menu_main) sits above the top edge and slides down on
 * demand, pushing the status panel (upper_panel) down with it. The grip button hanging under the
 * bar opens and closes it by tap or swipe; in full-screen slide mode a swipe anywhere on the table
 * does too, unless the MenuTouchEventFilter leaves the touch to the cards. The buttons call the
 * activity through android:onClick.
 */
public class QuametoMenu {
	private static final long SLIDE_DURATION = 250;
	private static final float ENLARGED_GRIP_SCALE = 1.5f;

	final Context context;
	final ViewGroup parentView;
	private final MenuTouchEventFilter touchEventFilter;
	private final int touchSlop;
	/** Both null until inflateMenu. */
	View upperPanel;
	View menu;
	private View gripButton;
	private ViewGroup buttonsFlex;

	private boolean active;
	private boolean enabled = true;
	private boolean gripButtonEnabled = true;
	private boolean gripButtonEnlarged;
	private boolean leftHanded;
	private boolean fullScreenSlide;
	private final SlideListener tableSlideListener = new SlideListener(this::hide);

	QuametoMenu(Context context, ViewGroup parent, MenuTouchEventFilter touchEventFilter) {
		this.context = context;
		this.parentView = parent;
		this.touchEventFilter = touchEventFilter;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void inflateMenu(ViewStub panelViewStub, ViewStub menuViewStub) {
		upperPanel = panelViewStub.inflate();
		menu = menuViewStub.inflate();
		gripButton = menu.findViewById(R.id.gripButton);
		buttonsFlex = menu.findViewById(R.id.buttonsFlex);
		gripButton.setOnClickListener(v -> toggle());
		gripButton.setOnTouchListener(new SlideListener(gripButton::performClick));
		// The bar's height is known only after layout, and changes with the screen.
		menu.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> place());
		applyAppearance();
	}

	/** Called when the menu starts to open. */
	public void onActivated() {
	}

	/** Called once the menu is closed. */
	public void onCollapsed() {
	}

	void setGripButtonEnlarged(boolean enlarged) {
		gripButtonEnlarged = enlarged;
		if (menu != null) applyAppearance();
	}

	void setGripButtonEnabled(boolean gripEnabled) {
		gripButtonEnabled = gripEnabled;
		if (menu != null) applyAppearance();
	}

	void setLeftHandled(boolean isLeftHand) {
		leftHanded = isLeftHand;
		if (menu != null) applyAppearance();
	}

	void setFullScreenSlide(boolean fullScreen) {
		fullScreenSlide = fullScreen;
		if (menu != null) applyAppearance();
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isNotInflated() {
		return menu == null;
	}

	/** A disabled menu (replay and demo modes) is closed at once and hidden with its grip. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (menu == null) return;
		if (!enabled && active) {
			menu.animate().cancel();
			upperPanel.animate().cancel();
			active = false;
			place();
			onCollapsed();
		}
		menu.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void toggle() {
		if (active) {
			hide();
		} else {
			show();
		}
	}

	public void hide() {
		hideAndThen(null);
	}

	/** Closes the menu and then runs the action; runs it at once when the menu is closed. */
	public void hideAndThen(Runnable action) {
		if (!active) {
			if (action != null) action.run();
			return;
		}
		slide(false, action);
	}

	private void show() {
		if (menu == null || active || !enabled) return;
		slide(true, null);
	}

	private void slide(boolean open, Runnable then) {
		active = open;
		if (open) onActivated();
		float distance = buttonsFlex.getHeight();
		upperPanel.animate().translationY(open ? distance : 0).setDuration(SLIDE_DURATION);
		menu.animate().translationY(open ? 0 : -distance).setDuration(SLIDE_DURATION)
				.withEndAction(() -> {
					if (!open) onCollapsed();
					if (then != null) then.run();
				});
	}

	/** Puts the bar and the panel where the current state wants them, without animation. */
	private void place() {
		float distance = buttonsFlex.getHeight();
		menu.setTranslationY(active ? 0 : -distance);
		upperPanel.setTranslationY(active ? distance : 0);
		// An enlarged grip grows downwards from its top edge.
		gripButton.setPivotX(gripButton.getWidth() / 2f);
		gripButton.setPivotY(0);
	}

	private void applyAppearance() {
		menu.setVisibility(enabled ? View.VISIBLE : View.GONE);
		gripButton.setVisibility(gripButtonEnabled ? View.VISIBLE : View.INVISIBLE);
		float scale = gripButtonEnlarged ? ENLARGED_GRIP_SCALE : 1f;
		gripButton.setScaleX(scale);
		gripButton.setScaleY(scale);

		// Mirrored as a whole; the buttons and labels are turned back, so only their places
		// change.
		float rotate = leftHanded ? 180 : 0;
		upperPanel.setRotationY(rotate);
		menu.setRotationY(rotate);
		gripButton.setRotationY(rotate);
		for (int i = 0; i < buttonsFlex.getChildCount(); i++) {
			buttonsFlex.getChildAt(i).setRotationY(rotate);
		}
		for (int id : new int[] {R.id.timeLabelView, R.id.scoresLabelView}) {
			View label = parentView.findViewById(id);
			if (label != null) label.setRotationY(rotate);
		}

		parentView.setOnTouchListener(fullScreenSlide ? tableSlideListener : null);
	}

	/**
	 * Opens the menu on a downward swipe and closes it on an upward one; a tap runs tapAction. On
	 * the table it takes only the touches the filter does not leave to the cards.
	 */
	private class SlideListener implements View.OnTouchListener {
		private final Runnable tapAction;
		private float downY;
		private boolean slid;

		SlideListener(Runnable tapAction) {
			this.tapAction = tapAction;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if (!enabled || (v == parentView && touchEventFilter.mustIgnoreMenuTouchEvent(event)))
						return false;
					downY = event.getRawY();
					slid = false;
					setPressed(v, true);
					return true;
				case MotionEvent.ACTION_MOVE:
					float dy = event.getRawY() - downY;
					if (!slid && Math.abs(dy) > touchSlop) {
						slid = true;
						setPressed(v, false);
						if (dy > 0) {
							show();
						} else {
							hide();
						}
					}
					return true;
				case MotionEvent.ACTION_UP:
					setPressed(v, false);
					if (!slid) tapAction.run();
					return true;
				case MotionEvent.ACTION_CANCEL:
					setPressed(v, false);
					return true;
				default:
					return true;
			}
		}

		/** Only the grip shows a pressed state; pressing the table would press all its cards. */
		private void setPressed(View v, boolean pressed) {
			if (v != parentView) v.setPressed(pressed);
		}
	}
}
