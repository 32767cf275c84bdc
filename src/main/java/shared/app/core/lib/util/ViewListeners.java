/*
 * Uses reflection to reach a view's internal listener holder and read its click listener.
 */
package shared.app.core.lib.util;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads listeners that View keeps but does not expose.
 */
public final class ViewListeners {

    /**
     * The click listener set on the view, or null when it has none or it cannot be read.
     */
    public static View.OnClickListener getOnClickListener(View view) {
        if (view == null) {
            return null;
        }
        try {
            Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
            getListenerInfo.setAccessible(true);
            Object info = getListenerInfo.invoke(view);
            Field field = info.getClass().getDeclaredField("mOnClickListener");
            field.setAccessible(true);
            return (View.OnClickListener) field.get(info);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
