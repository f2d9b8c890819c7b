package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the card library's CardViewNative: shows a card's header and one row per list
 * object; a row click goes to that object's listener.
 */
public class CardViewNative extends FrameLayout {
    public Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        render();
    }

    /** Replaces the card. */
    public void replaceCard(Card card) {
        setCard(card);
    }

    private void render() {
        removeAllViews();
        // In this stub any card that is not a CardWithList leaves the view empty, unlike the card
        // library's CardViewNative, which draws every card's layout.
        if (!(card instanceof CardWithList)) return;
        final CardWithList listCard = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        if (listCard.header != null) {
            View headerView = inflater.inflate(listCard.header.layoutRes, content, false);
            content.addView(headerView);
            listCard.header.setupInnerViewElements(content, headerView);
        }
        final LinearListView rows = new LinearListView(getContext());
        content.addView(rows);
        for (int i = 0; i < listCard.objects.size(); i++) {
            final int position = i;
            final CardWithList.ListObject object = listCard.objects.get(i);
            View row = listCard.setupChildView(i, object, inflater.inflate(listCard.getChildLayoutId(), rows, false), rows);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null)
                        object.getOnItemClickListener().onItemClick(rows, v, position, object);
                }
            });
            rows.addView(row);
        }
    }
}
