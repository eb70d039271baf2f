/*
 * On-screen keyboard that edits the activity's address field directly. It builds character rows
 * and an action row of buttons, then links every key for D-pad focus moves. Each edit calls
 * refresh to ask for suggestions again. A layout listener resizes the suggestion dropdown to the
 * space the keyboard leaves.
 */
package eu.ya5.browser;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

final class InlineAddressKeyboard extends LinearLayout {
	final MainActivity activity;
	/**
	 * Keys row by row in display order, with the action row last; the focus links are computed
	 * from it.
	 */
	final ArrayList<ArrayList<Button>> grid = new ArrayList<>();
	/**
	 * Buttons whose label is a letter (umlauts and ß-free letters included, not digits or
	 * symbols), relabelled when shift toggles.
	 */
	final ArrayList<Button> letters = new ArrayList<>();
	/**
	 * Shift state, read when a key is clicked rather than when the key is created.
	 */
	boolean upper;

	InlineAddressKeyboard(MainActivity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(VERTICAL);
		setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
		setBackground(UiTheme.glass(activity, false, true));
		setElevation(activity.dp(10));
		String[] rows = {"qwertzuiopü", "asdfghjklöä", "yxcvbnm.,-_", "1234567890@", "/:=?&%+#~"};
		for (String rowText : rows) {
			LinearLayout row = new LinearLayout(activity);
			row.setGravity(android.view.Gravity.CENTER);
			ArrayList<Button> keys = new ArrayList<>();
			for (int i = 0; i < rowText.length(); i++) {
				String key = rowText.substring(i, i + 1);
				// The lambda keeps the lowercase key and checks upper only at click time, using
				// German case mapping.
				Button button = key(key, () -> insert(upper ? key.toUpperCase(Locale.GERMAN) : key));
				if (Character.isLetter(key.charAt(0))) letters.add(button);
				keys.add(button);
				row.addView(button, cell());
			}
			grid.add(keys);
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, activity.dp(34)));
		}
		LinearLayout actions = new LinearLayout(activity);
		ArrayList<Button> actionKeys = new ArrayList<>();
		// Shift flips the state and relabels each letter from its current label.
		actionKeys.add(key("⇧", () -> {
			upper = !upper;
			for (Button button : letters) {
				String text = button.getText().toString();
				button.setText(upper ? text.toUpperCase(Locale.GERMAN) : text.toLowerCase(Locale.GERMAN));
			}
		}));
		actionKeys.add(key("Leer", () -> insert(" ")));
		actionKeys.add(key("←", () -> move(-1)));
		actionKeys.add(key("→", () -> move(1)));
		actionKeys.add(key("⌫", this::erase));
		actionKeys.add(key("Leeren", () -> {
			activity.address.setText("");
			refresh();
		}));
		actionKeys.add(key("Vorschläge", () -> {
			activity.address.requestFocus();
			if (activity.addressSuggestions != null) {
				activity.addressSuggestions.request(activity.address.getText().toString(), false);
				// Posted so the first entry is selected only after the popup has had a chance to
				// appear, and only if it is showing.
				activity.address.post(() -> {
					if (activity.address.isPopupShowing()) activity.address.setListSelection(0);
				});
			}
		}));
		actionKeys.add(key("Los", () -> activity.submitAddress(activity.address.getText().toString())));
		actionKeys.add(key("Schließen", () -> {
			activity.hideInlineKeyboard();
			activity.showControls(true);
		}));
		for (Button button : actionKeys) actions.addView(button, cell());
		grid.add(actionKeys);
		addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, activity.dp(38)));
		// Left and right links clamp at row ends, so edge keys point to themselves. Up from the
		// first row goes to the address field, and down from the last row stays put. Shorter rows
		// clamp the column: from row 3's last key (x=10), down lands on row 4's x=8, "~".
		for (int y = 0; y < grid.size(); y++) {
			for (int x = 0; x < grid.get(y).size(); x++) {
				Button button = grid.get(y).get(x);
				button.setNextFocusLeftId(grid.get(y).get(Math.max(0, x - 1)).getId());
				button.setNextFocusRightId(grid.get(y).get(Math.min(grid.get(y).size() - 1, x + 1)).getId());
				button.setNextFocusUpId(y == 0 ? activity.address.getId() : grid.get(y - 1).get(Math.min(x, grid.get(y - 1).size() - 1)).getId());
				button.setNextFocusDownId(y == grid.size() - 1 ? button.getId() : grid.get(y + 1).get(Math.min(x, grid.get(y + 1).size() - 1)).getId());
			}
		}
		// Dropdown height is root minus chrome minus keyboard minus 16dp, clamped to 54–216dp.
		// Example at density 1: 1000 − 200 − 400 − 16 = 384, which is capped to 216.
		addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			int keyboardHeight = bottom - top;
			if (keyboardHeight > 0) {
				activity.address.setDropDownHeight(Math.max(activity.dp(54),
						Math.min(activity.dp(216), activity.root.getHeight() - activity.chrome.getHeight() - keyboardHeight - activity.dp(16))));
			}
		});
	}

	/**
	 * Zero width with weight 1 makes keys share the row equally, with a 2dp margin on each side.
	 */
	LinearLayout.LayoutParams cell() {
		LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		params.setMargins(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
		return params;
	}

	/**
	 * The generated id lets the focus links refer to the key. Keys take focus only in non-touch
	 * mode, and the background follows focus.
	 */
	Button key(String label, Runnable action) {
		Button button = new CompactToolbarButton(activity);
		button.setId(View.generateViewId());
		button.setText(label);
		button.setContentDescription(label);
		button.setTextColor(activity.WHITE);
		button.setAllCaps(false);
		button.setFocusable(true);
		button.setFocusableInTouchMode(false);
		button.setBackground(activity.toolbarBackground(false));
		button.setOnFocusChangeListener((view, focused) -> view.setBackground(activity.toolbarBackground(focused)));
		button.setOnClickListener(view -> action.run());
		return button;
	}

	void focusFirst() {
		grid.get(0).get(0).requestFocus();
	}

	/**
	 * A reversed or negative selection is normalised first. With selection 5..2 and inserting
	 * "ab", the range 2..5 is replaced and the caret ends at 4.
	 */
	void insert(String value) {
		Editable text = activity.address.getText();
		int start = Math.max(0, activity.address.getSelectionStart());
		int end = Math.max(0, activity.address.getSelectionEnd());
		text.replace(Math.min(start, end), Math.max(start, end), value);
		activity.address.setSelection(Math.min(start, end) + value.length());
		refresh();
	}

	void erase() {
		Editable text = activity.address.getText();
		int start = Math.max(0, activity.address.getSelectionStart());
		int end = Math.max(0, activity.address.getSelectionEnd());
		int a = Math.min(start, end), b = Math.max(start, end);
		// With no selection, the step goes back one code point so a surrogate pair is removed
		// whole; at position 0 nothing is deleted.
		if (a == b && a > 0) a = Character.offsetByCodePoints(text, a, -1);
		if (a != b) {
			text.delete(a, b);
			activity.address.setSelection(a);
		}
		refresh();
	}

	/**
	 * Moves one code point from the selection end, collapsing any selection, and stops at 0 and at
	 * the text length.
	 */
	void move(int direction) {
		int length = activity.address.getText().length();
		int caret = Math.max(0, activity.address.getSelectionEnd());
		if (direction < 0 && caret > 0) caret = Character.offsetByCodePoints(activity.address.getText(), caret, -1);
		else if (direction > 0 && caret < length) caret = Character.offsetByCodePoints(activity.address.getText(), caret, 1);
		activity.address.setSelection(caret);
	}

	void refresh() {
		if (activity.addressSuggestions != null) activity.addressSuggestions.request(activity.address.getText().toString(), false);
	}
}
