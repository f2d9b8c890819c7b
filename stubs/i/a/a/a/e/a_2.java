package i.a.a.a.e;

import android.content.Context;

/**
 * Stand-in for the card library's Card (cardslib, not served by any registry): a card that knows
 * its context. Names are the ones ForumAccountFragment uses.
 */
public class a_2 {
    public Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context q() {
        return context;
    }
}
