package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the card library's CardHeader: a header layout and its title (mTitle). Subclasses
 * fill the inflated header in setupInnerViewElements(parent, view).
 */
public class CardHeader {
    public Context context;
    public int layoutRes;
    public String mTitle;

    public CardHeader(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the inflated header view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
