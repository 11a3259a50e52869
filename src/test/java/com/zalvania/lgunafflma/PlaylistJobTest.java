/*
 * Runs one player screen through its playlist's life: the first open shows the expanded rows and
 * saves the playlist file, a reopen loads it, and a refresh expands it again. Checks read the
 * services started through Host.
 */
package com.zalvania.lgunafflma;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screen shows its playlist, expanded through its PlaylistManager, saved, loaded again
 * and expanded again on refresh.
 */
public class PlaylistJobTest extends ScreenTest {

    public PlaylistJobTest(String name) {
        super(name);
    }

    /**
     * Keeps the actions sent to this screen's PlaylistManager, cut after their last dot
     * ("a.b.LOAD" gives "LOAD"), and clears the record so the next call sees only new starts.
     */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : Host.started) {
            if (intent.getComponent().getClassName().endsWith(name + "_PlaylistManager")) {
                actions.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }
        Host.started.clear();
        return actions;
    }

    @Test
    public void thePlaylistIsExpandedSavedLoadedAndRefreshed() throws Exception {
        Screen screen = Screen.open(name);
        assertEquals(screen.expectedRows(), screen.rowTitles());
        assertEquals(6, screen.recycler().getAdapter().getItemCount());
        assertEquals("[LOAD, EXPAND]", managerActions().toString());
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(name + "_playlist.json").exists());

        screen.controller.pause().stop().destroy();
        Screen again = Screen.open(name);
        assertEquals(screen.expectedRows(), again.rowTitles());
        assertEquals("LOAD", managerActions().get(1));

        again.option(R.id.refresh);
        Host.awaitServices();
        assertEquals("[EXPAND]", managerActions().toString());
        assertEquals(screen.expectedRows(), again.rowTitles());
    }

    @Test
    public void aRefreshWhilePlayingKeepsThePlayingTrack() throws Exception {
        Screen screen = Screen.open(name);
        List<String> rows = screen.rowTitles();
        // Row 3 plays; after the refresh re-expands the playlist, next must land on row 4, so the
        // playing track survives the refresh.
        screen.tapRow(3);
        screen.option(R.id.refresh);
        Host.awaitServices();
        screen.click(R.id.next);
        assertEquals(rows.get(4), Screen.player().getCurrentItem().title);
    }
}
