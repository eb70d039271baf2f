package eu.ya5.browser;

/**
 * Classifies a single-finger touch of 30 to 900 ms as an edge swipe: -1, 1 or 0.
 */
public final class SwipePolicy {
    public static int direction(
            float downX, float downY, float upX, float upY,
            float width, float density, long duration, int pointers) {
        if (pointers != 1 || duration > 900 || duration < 30 || width <= 0)
            return 0;
        float dx = upX - downX;
        float edge = 32f * density;
        // At density 2 the finger must travel at least 144 px sideways and at least 2.2 times its
        // vertical travel; the edge zone is 64 px.
        if (Math.abs(dx) < 72f * density ||
                Math.abs(dx) < Math.abs(upY - downY) * 2.2f) return 0;
        // A rightward swipe from the left edge gives -1, and a leftward swipe from the right edge
        // gives 1.
        if (downX <= edge && dx > 0) return -1;
        if (downX >= width - edge && dx < 0) return 1;
        return 0;
    }

    private SwipePolicy() { }
}
