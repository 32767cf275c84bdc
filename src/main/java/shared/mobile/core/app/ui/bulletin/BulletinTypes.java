/*
 * A fixed, ordered table of bulletin types, each with a code, icon, title and annotation string.
 */
package shared.mobile.core.app.ui.bulletin;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.edit.BulletinTypeFragment.BulletinType;

/**
 * The kinds of bulletin a user can place, in the order the type list shows them. The code is the
 * type the add form is opened with.
 */
public final class BulletinTypes {

    /**
     * The order of this array is the display order. "services" uses the empty string as its
     * annotation.
     */
    public static final BulletinType[] TYPES = {
            new BulletinType("goods", R.drawable.btype_goods, R.string.btype_goods, R.string.btype_goods_annotation),
            new BulletinType("services", R.drawable.btype_services, R.string.btype_services, R.string.empty),
            new BulletinType("vacancy", R.drawable.btype_vacancy, R.string.btype_vacancy, R.string.btype_vacancy_annotation),
            new BulletinType("resume", R.drawable.btype_resume, R.string.btype_resume, R.string.btype_resume_annotation),
    };
}
