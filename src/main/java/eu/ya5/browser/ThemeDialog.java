/*
 * Extends the platform dialog builder but records every title, message, view, item list and button
 * in its own fields instead of passing them to the base builder. The dialog is only assembled in
 * show(): a glass-backed vertical layout with a title row and close button, a scrolling area
 * holding the message, the custom view and the choice buttons, then a row of action buttons. That
 * layout is placed into a plain AlertDialog from super.create(), so the setters must be called
 * before show(). The window is then styled, and a layout listener keeps the scroll area short
 * enough to fit the visible screen.
 */
package eu.ya5.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.ya5.catalog.Ui;

import java.util.HashMap;
import java.util.LinkedHashMap;

final class ThemeDialog extends AlertDialog.Builder {
    final Context c;
    /**
     * A null message adds no message text, and the heading keeps its default unless setTitle
     * replaces it.
     */
    CharSequence heading = "YA5 WEB", message;
    View custom;
    CharSequence[] choices;
    DialogInterface.OnClickListener action;
    /**
     * With radio set, selected is the index drawn as checked; -1 marks no item.
     */
    boolean radio; int selected = -1;
    /**
     * The insertion order of this map is the left-to-right order of the action buttons, and
     * putting an existing key again replaces the label but keeps its first position.
     */
    final LinkedHashMap<Integer, CharSequence> labels = new LinkedHashMap<>();
    final HashMap<Integer, DialogInterface.OnClickListener> callbacks = new HashMap<>();
    AlertDialog dialog;
    ThemeDialog(Context context) { super(context); this.c = context; }
    /**
     * Rounds dp to pixels, so at density 2.5, dp(3) = round(7.5) = 8 and dp(12) = 30.
     */
    int dp(int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    TextView text(CharSequence value, int sizeSp) { var t = new TextView(c); t.setText(value); t.setTextColor(UiTheme.ink(c, 0xffedf4fc)); t.setTextSize(sizeSp); t.setPadding(dp(8), dp(6), dp(8), dp(6)); return t; }
    /**
     * These overrides never call super, so the base builder keeps no title, message or buttons,
     * and show() draws them itself.
     */
    @Override public ThemeDialog setMessage(CharSequence value) { message = value; return this; }
    @Override public ThemeDialog setTitle(CharSequence value) { heading = value; return this; }
    @Override public ThemeDialog setView(View value) { custom = value; return this; }
    @Override public ThemeDialog setItems(CharSequence[] value, DialogInterface.OnClickListener listener) { choices = value; action = listener; return this; }
    @Override public ThemeDialog setSingleChoiceItems(CharSequence[] value, int checked, DialogInterface.OnClickListener listener) { choices = value; action = listener; selected = checked; radio = true; return this; }
    /**
     * Each button kind is keyed by its DialogInterface constant, so calling the same setter twice
     * keeps one button with the later label and listener.
     */
    ThemeDialog add(int which, CharSequence label, DialogInterface.OnClickListener listener) { labels.put(which, label); callbacks.put(which, listener); return this; }
    @Override public ThemeDialog setNegativeButton(CharSequence value, DialogInterface.OnClickListener listener) { return add(DialogInterface.BUTTON_NEGATIVE, value, listener); }
    @Override public ThemeDialog setNeutralButton(CharSequence value, DialogInterface.OnClickListener listener) { return add(DialogInterface.BUTTON_NEUTRAL, value, listener); }
    @Override public ThemeDialog setPositiveButton(CharSequence value, DialogInterface.OnClickListener listener) { return add(DialogInterface.BUTTON_POSITIVE, value, listener); }
    /**
     * The button can still take focus for key navigation, but not on touch, so a tap fires the
     * action without first taking focus.
     */
    Button button(String label, Runnable action) {
        var b = new Button(c); Ui.decorate(b, label, UiTheme.ink(c, 0xffedf4fc), UiTheme.accent(c, 0xff70b2ff)); b.setTextSize(15); b.setSingleLine(false); b.setMaxLines(3); b.setEllipsize(TextUtils.TruncateAt.END); b.setFocusable(true); b.setFocusableInTouchMode(false); b.setOnClickListener(v -> action.run()); return b;
    }
    @Override public AlertDialog show() {
        var root = new LinearLayout(c); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12), dp(10), dp(12), dp(12));
        root.setBackground(c instanceof MainActivity main ? new GlassBackdrop(main, UiTheme.glass(c, false, true)) : UiTheme.glass(c, false, true));
        var titleRow = new LinearLayout(c); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all the row width left beside the 48dp
        // close button.
        var title = text(heading, 20); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); titleRow.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Closing only dismisses the dialog and calls none of the registered listeners.
        titleRow.addView(button("@close|", () -> dialog.dismiss()), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(titleRow);
        var contentScroll = new ScrollView(c); contentScroll.setFillViewport(false); contentScroll.setClipToPadding(false); contentScroll.setPadding(0, dp(4), 0, dp(4));
        // The scroller spans the width and starts at its content's height until the listener below
        // caps it.
        var content = new LinearLayout(c); content.setOrientation(LinearLayout.VERTICAL); contentScroll.addView(content); root.addView(contentScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (message != null) content.addView(text(message, 16));
        if (custom != null) {
            // A supplied ScrollView is unwrapped so its content scrolls inside the dialog's own scroller
            if (custom instanceof ScrollView scroll) { View child = scroll.getChildCount() > 0 ? scroll.getChildAt(0) : null; if (child != null) { scroll.removeView(child); content.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); } }
            else content.addView(custom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Each choice dismisses the dialog and then reports its own index, so with choices {A, B}
        // and selected 1 the labels read "○ A" and "● B", and tapping A calls action with which 0.
        if (choices != null) for (int i = 0; i < choices.length; i++) { var item = i; var b = button((radio ? (selected == i ? "● " : "○ ") : "") + choices[i], () -> { dialog.dismiss(); if (action != null) action.onClick(dialog, item); }); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); var lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(6); content.addView(b, lp); }
        if (!labels.isEmpty()) {
            var actions = new LinearLayout(c); actions.setOrientation(LinearLayout.HORIZONTAL);
            // The listener is looked up when the button is clicked, so a null one just dismisses;
            // equal weights split the row evenly among the buttons.
            for (var entry : labels.entrySet()) { final int which = entry.getKey(); var b = button(entry.getValue().toString(), () -> { dialog.dismiss(); var listener = callbacks.get(which); if (listener != null) listener.onClick(dialog, which); }); var lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(3), dp(8), dp(3), 0); actions.addView(b, lp); }
            root.addView(actions);
        }
        // The click lambdas read the dialog field when clicked, so it must be set here before the
        // dialog is shown; the zero spacing stops the base dialog from adding padding around root.
        dialog = super.create(); dialog.setView(root, 0, 0, 0, 0); dialog.show();
        // The transparent window lets the root's own backdrop show. Width is min(screen − 24dp,
        // 640dp), so a 1080px screen at density 2.75 gives min(1014, 1760) = 1014px. Adjust-resize
        // lets the keyboard shrink the visible frame the listener measures.
        var w = dialog.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(0.28f); w.setLayout(Math.min(c.getResources().getDisplayMetrics().widthPixels - dp(24), dp(640)), ViewGroup.LayoutParams.WRAP_CONTENT); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Limit the scroll area to what fits in the visible frame beside the title and button rows
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Falls back to the full screen height when the visible frame has no height yet.
            var visible = new Rect(); w.getDecorView().getWindowVisibleDisplayFrame(visible); int viewport = visible.height() > 0 ? visible.height() : c.getResources().getDisplayMetrics().heightPixels;
            int dialogWidth = Math.max(dp(120), w.getDecorView().getWidth() - dp(24));
            int contentWidth = View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY);
            // Fixed height starts with root's vertical padding plus 24dp of window margin, and
            // every row except the scroller is added below.
            int fixed = root.getPaddingTop() + root.getPaddingBottom() + dp(24);
            content.measure(contentWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            for (int index = 0; index < root.getChildCount(); index++) { var child = root.getChildAt(index); if (child != contentScroll) { child.measure(contentWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); fixed += child.getMeasuredHeight(); } }
            // With a 2000px viewport and 400px fixed, available is 1600, so 1000px of content
            // gives natural = 1000 + dp(8), while 3000px of content is capped at 1600. The floor
            // keeps at least 48dp when space is tight.
            int available = Math.max(dp(48), viewport - fixed), natural = Math.min(content.getMeasuredHeight() + dp(8), available);
            // Setting the height and asking for layout only on a change stops each layout pass
            // from starting another one.
            if (contentScroll.getLayoutParams().height != natural) { contentScroll.getLayoutParams().height = natural; contentScroll.requestLayout(); }
        });
        // Blur behind the window and blur of its background are used only on API 31 and later.
        if (Build.VERSION.SDK_INT >= 31) { w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND); var lp = w.getAttributes(); lp.setBlurBehindRadius(dp(12)); w.setAttributes(lp); w.setBackgroundBlurRadius(dp(20)); }
        return dialog;
    }
}
