package app.feed.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the sync's broadcast to the list that registered it.
 */
public class FeedUpdateReceiver extends BroadcastReceiver {
    private final RefreshListener listener;

    public FeedUpdateReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onIntentReceived(intent);
    }
}
