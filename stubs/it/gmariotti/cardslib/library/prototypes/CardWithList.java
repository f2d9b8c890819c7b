package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the card library's CardWithList: a header and one row per list object. init() builds
 * them from initCardHeader() and initChildren(); CardViewNative inflates getChildLayoutId() for each
 * row and binds it with setupChildView(...).
 */
public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> objects = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds header and rows. */
    public void init() {
        header = initCardHeader();
        List<ListObject> list = initChildren();
        objects = list != null ? list : new ArrayList<ListObject>();
        initCard();
    }

    /** The row layout. */
    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    /** Called once the rows are built. */
    public abstract void initCard();

    /** Binds one inflated row. */
    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** A row of the list. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /** Row click listener. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView listView, View view, int position, ListObject object);
    }

    /** A plain row that belongs to a card and may carry a click listener. */
    public static class DefaultListObject implements ListObject {
        public Card card;
        public OnItemClickListener listener;

        public DefaultListObject(Card card) {
            this.card = card;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
