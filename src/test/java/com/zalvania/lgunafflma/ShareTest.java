/*
 * Opens each screen, shares tracks through the row context menu's group 4 and through the share
 * option, and reads the text of the ACTION_SEND intent the activity started.
 */
package com.zalvania.lgunafflma;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share a track from its row and the playing track from the menu; go to the current track.
 */
public class ShareTest extends ScreenTest {

    public ShareTest(String name) {
        super(name);
    }

    private static String shared(Screen screen) {
        // Takes, and so consumes, the next started activity: each share must be read before the
        // next one, and a started activity that isn't ACTION_SEND fails the test.
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tracksAreSharedAsText() throws Exception {
        Screen screen = Screen.open(name);
        String[] titles = screen.array("titles");
        screen.contextItem(0, 4);
        assertEquals("Listening to " + titles[0], shared(screen));
        screen.contextItem(2, 4);
        // The expected text for row 0 ends with its title, while for row 2 the file follows the
        // title.
        assertEquals("Listening to " + titles[2] + " " + screen.array("files")[2], shared(screen));

        screen.option(R.id.share);
        // Before any tap the share option shares track 0; after row 2 is tapped it shares track 2.
        assertEquals("Listening to " + titles[0], shared(screen));
        screen.tapRow(2);
        screen.option(R.id.share);
        assertEquals("Listening to " + titles[2] + " " + screen.array("files")[2], shared(screen));

        screen.option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
