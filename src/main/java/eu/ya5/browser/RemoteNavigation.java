/*
 * Maps remote-control key codes to a small key set and decides what each key press should do.
 * action depends only on its arguments: outside the page, only DOWN can enter it, while inside the
 * page BACK, MENU and an UP at the top bring up the controls. In pointer mode, arrows move the
 * pointer and OK clicks.
 */
package eu.ya5.browser;

import android.view.KeyEvent;

public final class RemoteNavigation {
    public enum Key { UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, OTHER }
    public enum Action { PASS, SHOW_CONTROLS, ENTER_PAGE, MOVE_POINTER, CLICK }

    public static Key fromAndroidKey(final int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP: return Key.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return Key.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return Key.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return Key.RIGHT;
            // Both the D-pad center and the Enter key count as OK.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return Key.OK;
            case KeyEvent.KEYCODE_BACK: return Key.BACK;
            case KeyEvent.KEYCODE_MENU: return Key.MENU;
            default: return Key.OTHER;
        }
    }

    public static boolean isDirection(final Key key) {
        return key == Key.UP || key == Key.DOWN || key == Key.LEFT || key == Key.RIGHT;
    }

    public static Action action(final Key key, final boolean pageFocused, final boolean canEnterPage, final boolean pointerMode,
                                final boolean atPageTop, final float pointerY, final float topEdge,
                                final float edgeThreshold) {
        // The focus check comes first, so BACK and MENU pass through while the page is not
        // focused.
        if (!pageFocused) return canEnterPage && key == Key.DOWN ? Action.ENTER_PAGE : Action.PASS;
        if (key == Key.BACK || key == Key.MENU) return Action.SHOW_CONTROLS;
        // In pointer mode, "top" means the pointer is near the top edge; otherwise it means the
        // page is scrolled to the top. With topEdge 0 and threshold 48, UP at pointerY 40 shows
        // the controls, while at pointerY 100 it falls through to move the pointer.
        if (key == Key.UP && (pointerMode ? pointerY - topEdge <= edgeThreshold : atPageTop)) return Action.SHOW_CONTROLS;
        if (pointerMode && isDirection(key)) return Action.MOVE_POINTER;
        if (pointerMode && key == Key.OK) return Action.CLICK;
        // Outside pointer mode, arrows and OK that reach this point are passed on.
        return Action.PASS;
    }

    private RemoteNavigation() {}
}
