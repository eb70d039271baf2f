/*
 * The home-screen widget in its six sizes, in the order of WidgetRenderer.TYPES: this class is the
 * mini action, the nested classes are the larger variants. Each draws through WidgetRenderer on
 * update and on resize and forgets its options when removed.
 */
package eu.ya5.quick;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class ActionWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager manager, int[] ids) { for (int id : ids) WidgetRenderer.update(c, id); }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager manager, int id, Bundle options) { WidgetRenderer.update(c, id); }
    @Override public void onDeleted(Context c, int[] ids) { WidgetOptions.delete(c, ids); }

    public static final class Duo extends ActionWidget { }
    public static final class Bar extends ActionWidget { }
    public static final class Grid extends ActionWidget { }
    public static final class Panel extends ActionWidget { }
    public static final class Detail extends ActionWidget { }
}
