/*
 * Drives one player screen under Robolectric: it builds the activity named by the screen, then
 * taps rows, buttons and menu options, and after each action runs the services that action started
 * through Host. Expected rows come from the screen's own track resources, with each feed entry
 * replaced by two fixed episode titles, so tests can compare them with the adapter's titles. The
 * lists at the top name the screens and the subsets that behave differently.
 */
package com.zalvania.lgunafflma;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * One player screen under test, used the way a user uses it.
 */
final class Screen {
    /**
     * The player screens of the app, which every per-job test runs on.
     */
    static final List<Object[]> ALL = Arrays.asList(new Object[][]{
            {"Audio271155"},
            {"Audio271159"},
            {"Audio271160"},
            {"Audio271170"},
            {"Audio271172"},
            {"Audio271176"},
            {"Audio271177"},
            {"Audio271178"},
            {"Audio271179"},
            {"Audio271182"},
            {"Audio271183"},
            {"Audio271184"},
            {"Audio271186"},
            {"Audio271187"},
            {"Audio271189"},
            {"Audio271190"},
            {"Audio271191"},
            {"Audio271193"},
            {"Audio271194"},
            {"Audio271197"},
            {"Audio271198"},
            {"Audio271199"},
            {"Audio271200"},
            {"Audio271202"},
            {"Audio271206"},
            {"Audio271207"},
            {"Audio271208"},
            {"Audio271210"},
            {"Audio271213"},
            {"Audio271218"},
            {"Audio271222"},
            {"Audio271225"},
    });

    /**
     * The screens whose code titles a file's info with the item's title, above the file's tags.
     */
    static final List<String> ITEM_TITLED = Arrays.asList(new String[]{
            "Audio271160",
            "Audio271170",
            "Audio271172",
            "Audio271176",
            "Audio271177",
            "Audio271178",
            "Audio271182",
            "Audio271184",
            "Audio271186",
            "Audio271189",
            "Audio271191",
            "Audio271194",
            "Audio271198",
            "Audio271199",
            "Audio271200",
            "Audio271202",
            "Audio271206",
            "Audio271213",
            "Audio271218",
            "Audio271222",
            "Audio271225",
    });

    /**
     * The screens whose code shows no year among a file's tags.
     */
    static final List<String> YEARLESS = Arrays.asList(new String[]{
            "Audio271207",
    });

    final String name;
    final ActivityController<? extends AndromoActivity> controller;
    final AndromoActivity activity;

    Screen(String name, Intent intent) throws ClassNotFoundException {
        this.name = name;
        // The screen name is also the activity's simple class name; asSubclass throws
        // ClassCastException if that class isn't an AndromoActivity.
        Class<? extends AndromoActivity> type = Class.forName("com.zalvania.lgunafflma." + name).asSubclass(AndromoActivity.class);
        // setup takes the activity through create, start and resume, so its views exist before any
        // test step.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // Waits on Host for the services the opening started, so rows read next reflect their
        // work.
        Host.awaitServices();
    }

    static Screen open(String name) throws ClassNotFoundException {
        return new Screen(name, null);
    }

    String[] array(String kind) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Resources are named "<screen>_track_<kind>", such as Audio271155_track_types; a missing
        // one has identifier 0, for which getStringArray throws Resources.NotFoundException.
        return res.getStringArray(res.getIdentifier(name + "_track_" + kind, "array", "com.zalvania.lgunafflma"));
    }

    String title() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getString(res.getIdentifier(name + "_activity_title", "string", "com.zalvania.lgunafflma"));
    }

    /**
     * The titles of the screen's tracks, with the feed's episodes in place of the feed.
     */
    List<String> expectedRows() {
        List<String> titles = new ArrayList<>();
        String[] types = array("types");
        for (int i = 0; i < types.length; i++) {
            // Matched ignoring case but not trimmed: types [file, feed] with titles [A, B] expect
            // [A, "Episode 1: Hello", "Episode 2: Goodbye"].
            if (types[i].equalsIgnoreCase("feed")) {
                titles.addAll(Arrays.asList("Episode 1: Hello", "Episode 2: Goodbye"));
            } else {
                titles.add(array("titles")[i]);
            }
        }
        return titles;
    }

    List<String> rowTitles() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        List<String> titles = new ArrayList<>();
        // No adapter yet means no rows and an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView recycler = recycler();
        // An exact 480 by 4000 layout creates view holders far down the list; without it
        // findViewHolderForAdapterPosition returns null and reading itemView fails.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        // Runs what the tap started, so the player has acted before the test looks.
        Host.runStartedServices();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    /**
     * Long-presses a row and picks the context menu item of the group.
     */
    void contextItem(int position, int group) {
        pickContextItem(position, group);
        Host.runStartedServices();
    }

    /**
     * Picks the row's context menu item of the group, running nothing that it starts.
     */
    void pickContextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Picks the first item of the group; a menu without one fails the test.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No context menu item of group " + group);
    }

    void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.runStartedServices();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static AudioService player() {
        return Host.service(AudioService.class);
    }

    /**
     * Lets the player play on for a while.
     */
    static void playFor(long millis) {
        // Advances the main looper's clock by millis, running the tasks due in that time, then the
        // services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.runStartedServices();
    }
}
