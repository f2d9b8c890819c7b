package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the card library's CardHeader: a header layout and its title (f_4). Subclasses
 * fill the inflated header in m(parent, view).
 */
public class d_2 {
    public Context context;
    public int layoutRes;
    public String f_4;

    public d_2(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void h(String title) {
        f_4 = title;
    }

    /** Fills the inflated header view. */
    public void m(ViewGroup parent, View view) {
    }
}
