/*
 * Checks that MainActivity completes setup under Robolectric, runs in ApplicationContext, and
 * shows its coordinator layout and content frame.
 */
package com.appyet.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsWithMainLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ApplicationContext);
        assertNotNull(activity.findViewById(R.id.main_coordinator_layout));
        // The content frame is where the other tests look up the shown fragment.
        assertNotNull(activity.findViewById(R.id.main_content_frame));
    }
}
