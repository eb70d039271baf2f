/*
 * Shows a modal menu dialog: a title row with a close button above a scrolling list with one
 * full-width button per name. Choosing an entry dismisses the dialog before running the action at
 * the same index. After show(), the window is given a transparent background and a width capped at
 * 520dp.
 */
package eu.ya5.catalog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class UiMenu {
    public static void show(Activity activity, String title, String[] names, Runnable[] actions, boolean dark) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        // The accent is used for the title and all button text, and decorate() derives each
        // button's surface from it.
        int accent = dark ? 0xff182d47 : 0xffedf4fc;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // The transparent window background set after show() lets this rounded surface be the
        // visible panel edge.
        root.setBackground(new Ui.Surface(density, dark ? 0xf0eaf2fb : 0xf01c3046,
                dark ? 0x40718ba6 : 0x40ffffff, 22));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextSize(19);
        text.setTextColor(accent);
        head.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = Ui.button(activity, "close", "", dialog::dismiss);
        // Decorated again so the close icon uses the menu accent and border instead of button()'s
        // defaults.
        Ui.decorate(close, "@close|", accent, 0xff70b2ff);
        head.addView(close, new LinearLayout.LayoutParams(Math.round(Ui.CONTROL * density),
                Math.round(Ui.CONTROL * density)));
        root.addView(head);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll);

        for (int index = 0; index < names.length; index++) {
            // A per-iteration copy lets each lambda keep its own index; names and actions must be
            // the same length or a click fails on the index.
            int choice = index;
            Button button = Ui.button(activity, "", names[index], () -> {
                dialog.dismiss();
                actions[choice].run();
            });
            Ui.decorate(button, names[index], accent, 0xff70b2ff);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = pad;
            list.addView(button, params);
        }

        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the screen width minus 12dp on each side, capped at 520dp; layout is
            // applied only after show() creates the window.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - pad * 2,
            Math.round(520 * density)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
