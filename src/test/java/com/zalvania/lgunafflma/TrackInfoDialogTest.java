package com.zalvania.lgunafflma;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/**
 * Track info shows the tags of an asset and of a URL's file, and a live stream's status.
 */
public class TrackInfoDialogTest extends ScreenTest {
    private Screen screen;

    public TrackInfoDialogTest(String name) {
        super(name);
    }

    @Before
    public void setUp() throws Exception {
        screen = Screen.open(name);
    }

    /**
     * Asks for the info of a row and returns the texts of the info dialog, "-" for a hidden one.
     */
    private String info(int row) {
        screen.contextItem(row, 6);
        Host.await(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // it: removed, the dialog is created and prepared again next time.
        screen.activity.removeDialog(2);
        return texts.toString();
    }

    @Test
    public void tagsOfAnAssetAndOfAUrlFile() {
        String[] titles = screen.array("titles");
        String[] descriptions = screen.array("descriptions");
        boolean itemTitle = Screen.ITEM_TITLED.contains(name);
        boolean year = !Screen.YEARLESS.contains(name);
        assertEquals((itemTitle ? titles[0] : "Morning Tone") + "|Studio Sine|Test Tones|" + (year ? "2019" : "-") + "|-|" + descriptions[0] + "|", info(0));
        assertEquals((itemTitle ? titles[2] : "Remote Tone") + "|Web Artist|Web Album|" + (year ? "2018" : "-") + "|-|" + descriptions[2] + "|", info(2));
    }

    @Test
    public void statusOfALiveStream() {
        String title = screen.array("titles")[3];
        String description = screen.array("descriptions")[3];
        String n = System.getProperty("line.separator");
        assertEquals(title + n + n + "Artist, The - Song, Part 2|-|-|-|Stream is online" + n + "Listeners: 12 (9 unique)" + n
                + "Peak listeners: 40" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps|" + description + "|", info(3));

        ExampleWeb.offline.add("example.org");
        assertEquals(title + "|-|-|-|-|" + description + "|", info(3));
    }

    /**
     * Turned while an asset's info is read, the screen restores the wait before its expandable
     * playlist has loaded again, and it goes on without a crash.
     */
    @Test
    public void turnedWhileReadingAnAssetsInfo() {
        // The item is picked without running the looper, so the info is still being read.
        screen.pickContextItem(0, 6);
        screen.controller.recreate();
        // Android restores the showing wait dialog 3 of the new screen, creating and preparing
        // it; Robolectric keeps its own dialogs and doesn't, so the test shows it.
        screen.controller.get().showDialog(3);
        Host.awaitServices();
    }
}
