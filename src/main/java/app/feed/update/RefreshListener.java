package app.feed.update;

import android.content.Intent;

/**
 * Told when a sync has ended (the feedUpdateAction broadcast).
 */
public interface RefreshListener {
    void onIntentReceived(Intent intent);
}
