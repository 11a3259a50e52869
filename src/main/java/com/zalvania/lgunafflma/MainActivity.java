/*
 * Builds its list from the package's own manifest: every declared activity except this one, shown
 * by its label. Tapping a row starts that activity by its class name.
 */
package com.zalvania.lgunafflma;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: it lists the app's screens by their titles and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<ActivityInfo> screens = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Leaves this activity out, so the list never offers to open itself.
                if (!info.name.equals(getClass().getName())) {
                    // screens and titles are filled together, so a row's position is also its
                    // index in screens.
                    screens.add(info);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should not fail; if it does, onCreate throws
            // instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The explicit class name targets exactly the chosen manifest entry.
                startActivity(new Intent().setClassName(MainActivity.this, screens.get(position).name));
            }
        });
        setContentView(list);
    }
}
