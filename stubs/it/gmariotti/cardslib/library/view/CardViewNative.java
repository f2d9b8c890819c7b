package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import i.a.a.a.f.a_2;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the card library's CardViewNative: shows a card's header and one row per list
 * object; a row click goes to that object's listener.
 */
public class CardViewNative extends FrameLayout {
    public i.a.a.a.e.a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public i.a.a.a.e.a_2 getCard() {
        return card;
    }

    public void setCard(i.a.a.a.e.a_2 card) {
        this.card = card;
        render();
    }

    /** Replaces the card. */
    public void m(i.a.a.a.e.a_2 card) {
        setCard(card);
    }

    private void render() {
        removeAllViews();
        if (!(card instanceof a_2)) return;
        final a_2 listCard = (a_2) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        if (listCard.header != null) {
            View headerView = inflater.inflate(listCard.header.layoutRes, content, false);
            content.addView(headerView);
            listCard.header.m(content, headerView);
        }
        final LinearListView rows = new LinearListView(getContext());
        content.addView(rows);
        for (int i = 0; i < listCard.objects.size(); i++) {
            final int position = i;
            final a_2.d_2 object = listCard.objects.get(i);
            View row = listCard.V(i, object, inflater.inflate(listCard.E(), rows, false), rows);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null)
                        object.getOnItemClickListener().a(rows, v, position, object);
                }
            });
            rows.addView(row);
        }
    }
}
