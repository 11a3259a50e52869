/*
 * Checks that the launcher opens the screen under test from its list and that the screen's Up
 * leads back to it. The launcher is started from the package's launch intent. The row whose text
 * equals the screen's title is clicked, and the activity it starts is compared with the screen's
 * own activity. The screen's home option must then start MainActivity and finish the screen.
 */
package com.zalvania.lgunafflma;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher lists the screen by its title, opens it, and is the screen's Up.
 */
public class StartTest extends ScreenTest {

    /**
     * The name is passed on to ScreenTest, and Screen.open uses it to pick the screen that this
     * test checks.
     */
    public StartTest(String name) {
        super(name);
    }

    @Test
    public void theLauncherOpensTheScreenAndIsItsParent() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalvania.lgunafflma");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launcher's list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Screen screen = Screen.open(name);
        // Stays -1 until a row's text matches the title. The assertion in the loop fails if a
        // second row carries the same title.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(screen.title())) {
                assertEquals("one row a title", -1, position);
                position = i;
            }
        }
        list.performItemClick(null, position, 0);
        // The launcher's next started activity must be of the same class as the activity that
        // Screen.open returned.
        assertEquals(screen.activity.getClass().getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        assertEquals(screen.title(), screen.activity.getTitle().toString());
        // Choosing home must both start MainActivity and finish the screen.
        screen.option(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }
}
