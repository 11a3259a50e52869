/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * m_status and in shared preferences, so the static status helpers can report progress from any
 * context. A playlist that loads or expands successfully is kept in a static field that
 * getCurrentPlaylist returns and that EXPAND and SAVE take as input, so a playlist must be loaded
 * or set before either can succeed. A CANCEL intent is acted on in onStartCommand on the main
 * thread, flagging the running loader or expander and stopping the service.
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

public class Audio271179_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names, like the preferences name, start with the string getPrefix()
     * returns; broadcasts go out only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private static final String ACTION_LOAD = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalvania.lgunafflma.Audio271179.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys use a shorter prefix than getPrefix(), without the Audio271179 segment, so
     * they cannot be built from it.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.zalvania.lgunafflma.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns off the freshness check
     * in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvania.lgunafflma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvania.lgunafflma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvania.lgunafflma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.zalvania.lgunafflma.PlaylistManager.extra.STATUS";
    /**
     * Shared by every instance and caller; set after a successful load or expansion or through
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist s_playlist = null;
    private static final String SHARED_PREFERENCES_NAME = "com.zalvania.lgunafflma.Audio271179.PlaylistManager";
    private static final String STATUS = "STATUS";
    private LocalBroadcastManager m_broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander m_expander;
    private volatile Playlist.PlaylistLoader m_loader;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this instance.
     */
    private volatile boolean m_cancelled = false;

    /**
     * Mirrors the persisted status; error broadcasts report its name, and onDestroy uses it to
     * spare a save in progress.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;


    public Audio271179_PlaylistManager() {
        super("Audio271179_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271179_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero makes loadPlaylist accept the saved playlist at any age; without this extra,
        // onHandleIntent falls back to 86400000 ms, one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * data is fresh enough; otherwise it returns null and leaves the reason in m_status: STALE,
     * NOT_FOUND, ERROR_LOADING, or unchanged when the loader was cancelled or reported failure
     * without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedplaylist = null;

        // Stored in the field before loading so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled mid-load.
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null) {
            try {
                // Taken before load starts, so age is measured from the start of the request.
                long now = System.currentTimeMillis();
                m_loader.load(this, fileName);
                if (!this.m_loader.isCancelled()) {
                    if (!m_loader.hasFailed()) {
                        long age = now - m_loader.timestamp;
                        // Example: now 10000 and loader timestamp 4000 give age 6000; maxAge 5000
                        // makes it STALE, while maxAge 0 accepts it. A negative age counts as
                        // stale unless maxAge is zero or less.
                        if ((maxAge <= 0) || ((age >= 0L) && (age <= maxAge))) {
                            loadedplaylist = m_loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the playlist in
                            // s_playlist and broadcasts it.
                            AudioService.onPlaylistLoaded(loadedplaylist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedplaylist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus from any instance, even after
     * the service has stopped; UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if ((prefs != null) && (prefs.contains(STATUS)))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return "com.zalvania.lgunafflma.Audio271179.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        s_playlist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
     * null or empty name, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        Intent broadcast;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            m_loader = new Playlist.PlaylistLoader(playlist);
            if (m_loader == null) return;
            try {

                m_loader.save(this, fileName);
                // SAVED is written before the broadcast so receivers that call getStatus already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                this.m_broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the shared preference; commit() writes synchronously, so the static
     * helpers on other threads see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.m_status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell why a request failed; the file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.m_status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.m_broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return s_playlist;
    }

    /**
     * Like getStatus, these checks read only the persisted value, not the state of a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        this.m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is cancelled by setting
        // the loader state directly, and the expander is cancelled in every status.
        if (this.m_status != PlaylistStatus.SAVING) {
            if ((this.m_loader != null) && ((this.m_loader.isRunning()) || (this.m_loader.isPending())))
                this.m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.m_expander != null) && ((this.m_expander.isRunning()) || (this.m_expander.isPending())))
            this.m_expander.cancel();
        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after a
     * LOAD sees the playlist that load stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        long maxAgeMillis;
        String fileName;


        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding is true for the whole request,
                // including the early error return.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked before the null result so a cancelled load reports
                // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED; m_cancelled also catches a
                // CANCEL that came while m_loader was still null.
                if ((this.m_cancelled) || ((this.m_loader != null) && (this.m_loader.isCancelled())) || ((this.m_expander != null) && (this.m_expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                if (playlist == null) {
                    // m_status here holds why loadPlaylist returned null, such as STALE or
                    // NOT_FOUND.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.m_status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    this.m_broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist get this
                    // playlist.
                    s_playlist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.m_broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = s_playlist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                String currentPlaylistId = currentPlaylist.id;
                boolean saveAfterExpanding = false;
                // The four resource ids default to 0 when absent, and each is passed straight to
                // getStringArray.
                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, so the flag then depends only on the extra;
                // savePlaylist later rejects the null name with ERROR_SAVING.
                if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }

                Playlist expanded = null;
                // A CANCEL that arrived before expansion began ends the request here, before any
                // expander is built.
                if (this.m_cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expand runs so a CANCEL or onDestroy can
                        // cancel it midway.
                        this.m_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.m_expander != null) {

                            String[] stringArray = resources.getStringArray(files);
                            String[] titleStringArray = resources.getStringArray(titles);
                            String[] descriptionsStringArray = resources.getStringArray(descriptions);
                            String[] trackTypeStringArray = resources.getStringArray(trackTypes);

                            // The playlist metadata is copied so the expanded playlist keeps the
                            // author, artwork, category and language.
                            this.m_expander.author = currentPlaylist.author;
                            this.m_expander.artwork = currentPlaylist.artwork;
                            this.m_expander.category = currentPlaylist.category;
                            this.m_expander.language = currentPlaylist.language;

                            expanded = this.m_expander.expand(stringArray, titleStringArray, descriptionsStringArray, trackTypeStringArray).build();
                        }
                    }
                }

                // Checked even when expand returned a playlist, so a cancel during expansion
                // discards the result and s_playlist keeps the unexpanded playlist.
                if ((this.m_expander != null) && (this.m_expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, currentPlaylistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // s_playlist is replaced before the broadcast so receivers get the
                        // expanded playlist.
                        s_playlist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.m_broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs in the same request after the EXPANDED broadcast, so the
                    // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever s_playlist holds when this intent reaches the worker thread.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(s_playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ("com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * running LOAD or EXPAND instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zalvania.lgunafflma.Audio271179.PlaylistManager.action.CANCEL".equals(action)) {
                this.m_cancelled = true;
                if (this.m_loader != null)
                    this.m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.m_expander != null)
                    this.m_expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
