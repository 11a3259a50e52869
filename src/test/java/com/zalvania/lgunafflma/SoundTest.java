/*
 * Checks that a track's context menu sets it as the ringtone, notification sound or alarm sound.
 * With write-settings denied, group 1 leads through a dialog to the system settings screen; the
 * test then grants the app op, returns RESULT_OK, answers the storage permission request and waits
 * for the services to store the track. assertDefault checks the last MediaStore row that Host
 * recorded and that the default sound points at it.
 */
package com.zalvania.lgunafflma;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track becomes the ringtone, the notification sound or the alarm sound, after the
 * write-settings and storage permission flows.
 */
public class SoundTest extends ScreenTest {

    public SoundTest(String name) {
        super(name);
    }

    private static void assertDefault(int type, String title) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        // The last row added belongs to the track that was just set.
        ContentValues row = Host.mediaStore.rows.get(Host.mediaStore.rows.size() - 1);
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // DATA must name a file that exists on disk, so the track was written out.
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).isFile());
        // The default URI's last segment is the row id, which equals the row count: the third row
        // gives an id of 3.
        assertEquals(Host.mediaStore.rows.size(), Long.parseLong(uri.getLastPathSegment()));
    }

    /**
     * The user's answer on the system's "modify system settings" screen.
     */
    private static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED plays the user refusing; the shadow sets the op for this app's uid.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.zalvania.lgunafflma",
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void aTrackBecomesEachSoundAfterThePermissions() throws Exception {
        allowWriteSettings(false);
        Screen screen = Screen.open(name);
        String[] titles = screen.array("titles");
        screen.contextItem(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runStartedServices();
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        // Accepting the dialog must start ACTION_MANAGE_WRITE_SETTINGS for a result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is granted before the result is delivered, so the screen finds it allowed when
        // the result arrives.
        allowWriteSettings(true);
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the shadow first, then onRequestPermissionsResult is called
        // by hand, since Robolectric shows no permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.awaitServices();
        assertDefault(RingtoneManager.TYPE_RINGTONE, titles[0]);

        // Later sounds skip the permission flow, because both grants stay in place.
        screen.contextItem(1, 2);
        Host.awaitServices();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, titles[1]);
        screen.contextItem(2, 3);
        Host.awaitServices();
        assertDefault(RingtoneManager.TYPE_ALARM, titles[2]);

        screen.contextItem(3, 3);
        // Row 3 ends with a toast instead of a new sound.
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
