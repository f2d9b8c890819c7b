package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stand-in for the card library's Card (cardslib, not served by any registry): a card that knows
 * its context.
 */
public class Card {
    public Context context;

    public Card(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context getContext() {
        return context;
    }
}
