package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the card library's CardWithList: a header and one row per list object. L() builds
 * them from N() and O(); CardViewNative inflates E() for each row and binds it with V(...).
 */
public abstract class a_2 extends i.a.a.a.e.a_2 {
    public i.a.a.a.e.d_2 header;
    public List<d_2> objects = new ArrayList<>();

    public a_2(Context context) {
        super(context);
    }

    /** Builds header and rows. */
    public void L() {
        header = N();
        List<d_2> list = O();
        objects = list != null ? list : new ArrayList<d_2>();
        M();
    }

    /** The row layout. */
    public abstract int E();

    public abstract i.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    /** Called once the rows are built. */
    public abstract void M();

    /** Binds one inflated row. */
    public abstract View V(int position, d_2 object, View convertView, ViewGroup parent);

    /** A row of the list. */
    public interface d_2 {
        e getOnItemClickListener();
    }

    /** Row click listener. */
    public interface e {
        void a(LinearListView listView, View view, int position, d_2 object);
    }

    /** A plain row that belongs to a card and may carry a click listener. */
    public static class b_2 implements d_2 {
        public i.a.a.a.e.a_2 card;
        public e listener;

        public b_2(i.a.a.a.e.a_2 card) {
            this.card = card;
        }

        public void b(e listener) {
            this.listener = listener;
        }

        @Override
        public e getOnItemClickListener() {
            return listener;
        }
    }
}
