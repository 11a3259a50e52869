/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one and four string-array
 * resources, and SAVE writes the current playlist. CANCEL is handled in onStartCommand on the main
 * thread, so it can stop work that is already running. Each step records a PlaylistStatus through
 * setStatus, which also commits it to SharedPreferences; other components read it back through the
 * static readStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts, and
 * the static currentPlaylist holds the last loaded or expanded playlist for every caller.
 */
package com.zalvania.lgunafflma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271155_PlaylistManager
    extends IntentService
{

    public Audio271155_PlaylistManager()
    {
        // The name is used for the service's worker thread.
        super("Audio271155_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.LOAD", null, context, Audio271155_PlaylistManager.class);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled from the main
        // thread while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistLoader;
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // A playlist older than maxAgeMillisecs (when positive) is treated as stale.
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAgeMillisecs 1000 and a timestamp 1500 before now give an age of
                    // 1500, so the result is STALE. A timestamp in the future gives a negative age
                    // and also counts as stale.
                    if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // On cancel or failure this returns null without setting a status, so the caller's
                // LOADING stays in place.
                return playlist;
            }
            catch(FileNotFoundException e1)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e0)
            {
                e0.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zalvania.lgunafflma.Audio271155.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.zalvania.lgunafflma.Audio271155.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast.
     * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED is sent on
     * success.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, where onDestroy leaves it uncancelled while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            } else
            {
                return;
            }
        }
    }

    /**
     * Updates the in-memory status and commits it synchronously, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.zalvania.lgunafflma.Audio271155.PlaylistManager", 0);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the error status first and then
     * call this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending save is left to finish. Loads are cancelled by setting their state
        // directly, and an active expander is cancelled as well.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = com.zalvania.lgunafflma.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Resources res;
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is missing; createLoadIntent always sets 0.
            long max_age_ms = intent.getLongExtra("com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, max_age_ms);
                // A result is reported only if nothing cancelled the load: not the service flag,
                // not the loader, not the expander. Otherwise the status becomes
                // CANCELLED_LOADING.
                if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent response = new Intent();
                            response.setAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            response.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            response.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                            response.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(response);
                        }
                    } else
                    {
                        Intent response = new Intent();
                        response.setAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory("android.intent.category.DEFAULT");
                        // Carries the status that loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed load.
                        response.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.STATUS", status.name());
                        response.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(response);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else
        if("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist that is current when the intent is handled; with none,
            // the status is ERROR_EXPANDING and the broadcast has no id.
            Playlist collectionPlaylist = currentPlaylist;
            if(collectionPlaylist != null)
            {
                String oldPlaylistId = collectionPlaylist.id;
                int filesResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
                // A null filename passes this check and is then rejected by savePlaylist with
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collectionPlaylist.id);
                    return;
                } else
                if(collectionPlaylist != null && (res = getResources()) != null)
                {
                    // The expanded playlist keeps the id and name of the collection, and its
                    // author, info, description and artwork are copied from it just below.
                    this.playlistExpander = new Playlist.PlaylistExpander(collectionPlaylist.id, collectionPlaylist.name);
                    if(this.playlistExpander != null)
                    {
                        // All four array ids must be supplied; a missing extra gives 0, and
                        // getStringArray throws Resources.NotFoundException for an id that names
                        // no resource.
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res.getStringArray(descriptionsResId);
                        String trackTypes[] = res.getStringArray(trackTypesResId);
                        playlistExpander.author = collectionPlaylist.author;
                        playlistExpander.info = collectionPlaylist.info;
                        playlistExpander.description = collectionPlaylist.description;
                        playlistExpander.artwork = collectionPlaylist.artwork;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel that arrives during expand wins over any playlist it returned.
                if(playlistExpander != null && this.playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else
                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the collection playlist before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(collectionPlaylist);
                    if(playlist != null)
                    {
                        Intent response = new Intent();
                        response.setAction("com.zalvania.lgunafflma.Audio271155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        response.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        response.putExtra("com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(response);
                    }
                    // The save happens after the EXPANDED broadcast, so the status then moves on
                    // to SAVING and SAVED or ERROR_SAVING.
                    if(save)
                        savePlaylist(playlist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Audio271155_PlaylistManager.currentPlaylist, filename);
        } else
        {
            "com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread. The cancelled flag is never cleared, so any LOAD
        // or EXPAND still handled by this instance reports cancellation. The CANCEL intent is
        // still passed to super and then does nothing in onHandleIntent.
        if(intent != null && "com.zalvania.lgunafflma.Audio271155.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = com.zalvania.lgunafflma.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because the main thread writes these in onStartCommand and onDestroy while the
     * worker thread reads them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; setCurrentPlaylist and getCurrentPlaylist
     * share it with other classes.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
}
