/*
 * Checks, under Robolectric, what each album screen shows right after it starts: its title, the
 * titles of its playlist rows and the idle player controls. The launcher screen is started through
 * the shared Host. The second screen is reached as a user would reach it, by picking the last
 * options-menu entry on the launcher and building an activity from the intent that choice starts.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Host host = new Host();

    /**
     * Idle player state that both screens show before any track is chosen: play shown, pause
     * removed from the layout, a zero total time and the no-track title.
     */
    private static void assertControls(Activity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void launcherScreenShowsItsTitleTracksAndControls() {
        Activity screen = host.start(Audio618648.class).get();

        assertEquals("Album One", screen.getTitle().toString());
        assertEquals(Arrays.asList("Morning", "River", "Evening", "Night", "Market", "Live radio"), Host.rows(screen));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Reading the first child view's title shows that the RecyclerView has laid out and bound
        // its rows, not only that it holds items.
        assertEquals("Morning", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertControls(screen);
    }

    @Test
    public void secondScreenOpensFromTheMenuWithItsTracks() {
        Activity launcher = host.start(Audio618648.class).get();
        MenuBuilder menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        // The second album is expected as the menu's last entry.
        MenuItem other = menu.getItem(menu.size() - 1);
        assertEquals("Album Two", other.getTitle().toString());
        launcher.onOptionsItemSelected(other);

        // Selecting the entry only records the started intent, so the test builds the target
        // activity from that intent itself.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Audio618649.class, opened).setup().get();
        host.settle();

        assertEquals("Album Two", screen.getTitle().toString());
        assertEquals(Arrays.asList("Drums", "First dance", "Second dance", "Flute", "Choir", "Live radio"), Host.rows(screen));
        assertControls(screen);
    }
}
