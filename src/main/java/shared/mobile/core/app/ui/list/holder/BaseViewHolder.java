/*
 * Wraps a row's root view and its context for subclasses that look up child views by id.
 */
package shared.mobile.core.app.ui.list.holder;

import android.content.Context;
import android.view.View;

/**
 * Holds a list row's root view; subclasses look their child views up once through findView.
 */
public class BaseViewHolder {

    public final View root;
    public final Context context;

    public BaseViewHolder(View root) {
        this.root = root;
        this.context = root.getContext();
    }

    public View findView(int id) {
        return root.findViewById(id);
    }
}
