/*
 * Holds an ordered list of audio tracks, a current track and a play order, and moves through them
 * according to the shuffle and repeat modes. PlaylistExpander fills a track list on a worker
 * thread from parallel arrays of files, titles, descriptions and types, fetching and parsing each
 * FEED entry into its episodes; build then copies its settings into a new Playlist. PlaylistLoader
 * writes a playlist as JSON through a temporary file and reads it back, moving a shared state from
 * PENDING to RUNNING to DONE or FAILED by compare-and-set. Both helpers reshuffle a SHUFFLE
 * playlist after setting its current track, so that track leads the new order.
 */
package com.zalvania.lgunafflma;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.zalvania.lgunafflma.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's tracks with the current track, a play order and the shuffle and repeat modes.
 * PlaylistExpander builds one from the screen's string-arrays; PlaylistLoader keeps one in a file.
 */
public class Playlist {

    /**
     * Only positionOf and trackAt read this: with SHUFFLE, advance and previous step through the
     * order array instead of item indices.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String folder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Of these descriptive fields PlaylistLoader keeps only author, description, artwork and info;
     * after a load the rest hold their Java defaults.
     */
    public String author;
    public String description;
    public String artwork;
    public String info;
    public String extras;
    public String subtitle;
    public String source;
    public String url;
    public String path;
    public int count;
    public String genre;
    public String options;
    public String category;
    public String copyright;
    public String basePath;
    public String sourceDir;
    public String baseUrl;
    public String sourceUrl;
    public String directory;
    public String suffix;
    public String prefix;
    public String date;
    public String location;
    public int position;
    public String created;
    public String language;
    public String license;
    public int startTrack;
    public String flags;
    public String settings;
    public String website;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public String baseUri;
    public String type;
    public String album;
    public int trackPosition;
    public String[] trackIds;
    public long startTime;
    public long stopTime;
    public String version;
    public String ownerId;
    public String sortOrder;
    public String attributes;
    public boolean autoAdvance;
    public long createdAt;
    public String debugUrl;
    public String expandedVersion;
    public boolean shoutcastAvailable;

    private final List<AudioItem> items;
    /**
     * Play order, where order[position] is an item index; it has one slot per item and starts as
     * the identity, so a SHUFFLE playlist walks in file order until shuffle runs.
     */
    private final int[] order;
    /**
     * An item index, not a position in order; it is -1 only for an empty playlist, since
     * setCurrentIndex refuses indexes out of range.
     */
    private int currentIndex;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        // folder is the id up to its last slash: "music/jazz/night" gives "music/jazz"; an id
        // without a slash, or a null id, gives an empty folder.
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? "" : id.substring(0, slash);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public static void checkState() {
        // The playlist keeps no global state, so there is nothing to check.
    }

    /**
     * Whether the track types hold a feed, which the PlaylistManager has to expand over the network.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Types are trimmed and compared without case, so " Feed " counts; a resource id of 0
        // gives no types and so false.
        for (String type : stringArray(context, typesResId)) {
            if (type != null && TrackType.FEED.name().equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String[] stringArray(Context context, int resId) {
        return resId == 0 ? new String[0] : context.getResources().getStringArray(resId);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including the -1 of an empty playlist, give null rather than an
        // exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, so a stored index that no longer fits the tracks
        // leaves the current track where it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A finished track (AUTOMATIC) repeats with
     * ONE_TRACK and ends playback at the end of the order with OFF: then it returns false and the
     * current track stays. The user's "next" (MANUAL) always moves, wrapping at the end.
     */
    public boolean advance(AdvanceReason reason) {
        // With no tracks there is nothing to move to, whatever the reason.
        if (items.isEmpty()) {
            return false;
        }
        // A finished track under ONE_TRACK stays current, and true tells the caller that playback
        // goes on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Steps in play order, not item order: with SHUFFLE and order [2, 0, 1], current item 1
        // sits at position 2, so the next position is 3.
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            // Past the last position an AUTOMATIC move under OFF stops with the current track
            // unchanged; ALL_TRACKS and any MANUAL move wrap to position 0, item 2 in the example.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // From position 0 the step gives -1, which wraps to the last position of the order.
            int position = positionOf(currentIndex) - 1;
            currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each slot from the end is swapped with a random slot at or before it,
        // giving every permutation an equal chance.
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, RANDOM.nextInt(i + 1));
        }
        // Moves the current track to position 0 so playback continues from it; an empty playlist's
        // -1 matches no slot.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                swap(0, i);
            }
        }
    }

    private void swap(int i, int j) {
        int track = order[i];
        order[i] = order[j];
        order[j] = track;
    }

    private int positionOf(int index) {
        // In SEQUENTIAL mode position and index are the same; in SHUFFLE a linear search finds the
        // index, and an index absent from order comes back unchanged.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int trackAt(int position) {
        // The inverse of positionOf; position must lie between 0 and size - 1, as advance and
        // previous ensure before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * The same logical playlist: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even this playlist with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same play order, at the same track.
     */
    public boolean matches(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // The stored order arrays are compared in either shuffle mode; equal arrays also mean
        // equal track counts, so the loop below can't run past the other list.
        if (!isSameAs(other) || currentIndex != other.currentIndex || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String entry(String[] array, int index) {
        // Missing arrays, short arrays and null entries all read as an empty string, so titles,
        // descriptions and types may be shorter than files.
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Builds a playlist from a screen's string-arrays, reading the feeds among them.
     */
    public static class PlaylistExpander {
        /**
         * Applies to connecting and to reading separately, so a stalled feed ends in an
         * IOException instead of holding the worker.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * The iTunes podcast namespace, matched ignoring case, which marks itunes:author elements.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * The first run of exactly four digits between word boundaries in an episode's pubDate is
         * taken as its year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String key;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        /**
         * Each field from here down to shoutcastAvailable is copied into the playlist by build; a
         * field added here is lost unless build copies it too.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String description;
        public String artwork;
        public String info;
        public String extras;
        public String subtitle;
        public String source;
        public String url;
        public String path;
        public int count;
        public String genre;
        public String options;
        public String category;
        public String copyright;
        public String basePath;
        public String sourceDir;
        public String baseUrl;
        public String sourceUrl;
        public String directory;
        public String suffix;
        public String prefix;
        public String date;
        public String location;
        public int position;
        /**
         * Passed to setCurrentIndex, so a value outside the expanded tracks leaves the playlist at
         * its starting track, the first or none when empty.
         */
        public int currentIndex;
        public String created;
        public String language;
        public String license;
        public int startTrack;
        public String flags;
        public String settings;
        public String website;
        public String version;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String baseUri;
        public String type;
        public String album;
        public int trackPosition;
        public String[] trackIds;
        public long startTime;
        public long stopTime;
        public String ownerId;
        public String sortOrder;
        public String attributes;
        public boolean autoAdvance;
        public long createdAt;
        public String debugUrl;
        public String expandedVersion;
        public boolean shoutcastAvailable;

        public String name;
        /**
         * Collects tracks across every expand call, so a second expand appends its tracks after
         * the first set.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because the worker running expand writes these flags while other threads call
         * cancel and the is-methods.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Gives a null key and name, so the built playlist has an empty folder and isSameAs is
         * false for it.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            key = id;
            name = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return expand(stringArray(context, filesResId), stringArray(context, titlesResId),
                    stringArray(context, descriptionsResId), stringArray(context, typesResId));
        }

        /**
         * Adds a track for each file, and the episodes of each feed. Reads feeds over the network,
         * so it runs on a worker thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation and failure are checked only between entries, so a feed being read
                // finishes first; one failed feed stops every later entry.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String typeName = entry(types, i).trim();
                    // A blank type means a plain file; other names are uppercased with US rules so
                    // the result doesn't depend on the device locale, and a name that isn't a
                    // TrackType throws IllegalArgumentException out of expand.
                    TrackType type = typeName.isEmpty() ? TrackType.FILE : TrackType.valueOf(typeName.toUpperCase(Locale.US));
                    if (type == TrackType.FEED) {
                        // A feed entry adds only its episodes; its own title and description are
                        // not used.
                        expandFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared in finally, so isRunning turns false even when a bad type name throws.
                running = false;
            }
            return this;
        }

        private void expandFeed(String address) {
            try {
                URL url = new URL(address);
                URLConnection connection = url.openConnection();
                // Only HTTP and HTTPS addresses get an HttpURLConnection; any other scheme fails
                // like a network error.
                if (!(connection instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP URL");
                }
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    // Any status outside 200 to 299 fails: 404 / 100 is 4.
                    if (http.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + http.getResponseCode());
                    }
                    InputStream in = http.getInputStream();
                    try {
                        // Episodes are added only once the whole feed has parsed, so a feed that
                        // fails midway adds none.
                        items.addAll(parseFeed(url, in));
                    } finally {
                        in.close();
                    }
                } finally {
                    http.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Unable to expand the feed " + address, e);
                // Marks the whole expansion failed, which ends the loop in expand and makes build
                // return null.
                failed = true;
            }
        }

        private static List<AudioItem> parseFeed(URL base, InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getNamespace gives an empty string for elements in no namespace
            // and the namespace URI otherwise, which the plain and itunes tests below depend on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            // channel records that an RSS channel element was seen; album and channelAuthor come
            // from the channel's own title and itunes:author.
            boolean channel = false;
            String album = "";
            String channelAuthor = "";
            // The depth tests below assume RSS nesting: rss at 1, channel at 2, channel children
            // at 3 and item children at 4.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                boolean plain = "".equals(parser.getNamespace());
                boolean itunes = ITUNES.equalsIgnoreCase(parser.getNamespace());
                String tag = parser.getName();
                // At an item's end tag the episode is kept only if an enclosure gave it a uri,
                // then cleared so the channel-level branches apply again.
                if (event == XmlPullParser.END_TAG && plain && "item".equals(tag) && episode != null) {
                    if (!episode.uri.isEmpty()) {
                        episodes.add(episode);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (plain && "channel".equals(tag) && parser.getDepth() == 2) {
                    channel = true;
                } else if (plain && "item".equals(tag)) {
                    // Each item opens a fresh episode with empty texts and type FILE.
                    episode = new AudioItem("", "", "", TrackType.FILE);
                } else if (episode == null && parser.getDepth() == 3 && plain && "title".equals(tag)) {
                    album = parser.nextText().trim();
                } else if (episode == null && parser.getDepth() == 3 && itunes && "author".equals(tag)) {
                    channelAuthor = parser.nextText().trim();
                } else if (episode != null && parser.getDepth() == 4) {
                    readEpisodeElement(parser, base, episode, plain, itunes, tag);
                }
            }
            // A document without a depth-2 channel element is refused, so the wrong kind of XML
            // fails the expansion instead of silently adding nothing.
            if (!channel) {
                throw new XmlPullParserException("Not an RSS feed");
            }
            // Applied after the whole feed, so the channel's title and author reach every episode
            // even when they appear after the items; an episode's own author wins over the
            // channel's.
            for (AudioItem item : episodes) {
                item.album = album;
                item.artist = item.artist.isEmpty() ? channelAuthor : item.artist;
            }
            return episodes;
        }

        private static void readEpisodeElement(XmlPullParser parser, URL base, AudioItem episode, boolean plain, boolean itunes, String tag)
                throws IOException, XmlPullParserException {
            // The url is resolved against the feed's address, so a relative value such as
            // "ep1.mp3" becomes absolute within the feed's directory; an enclosure without url is
            // skipped.
            if (plain && "enclosure".equals(tag) && parser.getAttributeValue(null, "url") != null) {
                episode.uri = new URL(base, parser.getAttributeValue(null, "url").trim()).toString();
            } else if (plain && "title".equals(tag)) {
                episode.title = parser.nextText().trim();
            } else if (plain && "description".equals(tag)) {
                episode.description = parser.nextText().trim();
            } else if (itunes && "author".equals(tag)) {
                episode.artist = parser.nextText().trim();
            } else if (plain && "author".equals(tag) && episode.artist.isEmpty()) {
                episode.artist = parser.nextText().trim();
            } else if (plain && "pubDate".equals(tag)) {
                // A date with no four-digit run leaves the year empty.
                Matcher year = YEAR.matcher(parser.nextText());
                episode.year = year.find() ? year.group(1) : "";
            }
        }

        /**
         * The playlist, or null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            // Either flag gives null, even if some tracks were collected before the failure.
            if (cancelled || failed) {
                return null;
            }
            // The constructor copies items, so the expander's list can keep changing without
            // touching this playlist.
            Playlist playlist = new Playlist(key, name, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.info = info;
            playlist.extras = extras;
            playlist.subtitle = subtitle;
            playlist.source = source;
            playlist.url = url;
            playlist.path = path;
            playlist.count = count;
            playlist.genre = genre;
            playlist.options = options;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.basePath = basePath;
            playlist.sourceDir = sourceDir;
            playlist.baseUrl = baseUrl;
            playlist.sourceUrl = sourceUrl;
            playlist.directory = directory;
            playlist.suffix = suffix;
            playlist.prefix = prefix;
            playlist.date = date;
            playlist.location = location;
            playlist.position = position;
            playlist.setCurrentIndex(currentIndex);
            playlist.created = created;
            playlist.language = language;
            playlist.license = license;
            playlist.startTrack = startTrack;
            playlist.flags = flags;
            playlist.settings = settings;
            playlist.website = website;
            playlist.version = version;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.baseUri = baseUri;
            playlist.type = type;
            playlist.album = album;
            playlist.trackPosition = trackPosition;
            playlist.trackIds = trackIds;
            playlist.startTime = startTime;
            playlist.stopTime = stopTime;
            playlist.ownerId = ownerId;
            playlist.sortOrder = sortOrder;
            playlist.attributes = attributes;
            playlist.autoAdvance = autoAdvance;
            playlist.createdAt = createdAt;
            playlist.debugUrl = debugUrl;
            playlist.expandedVersion = expandedVersion;
            playlist.shoutcastAvailable = shoutcastAvailable;
            // Shuffling after setCurrentIndex puts the chosen track at the head of the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before expand starts and while not cancelled; once expand has begun it
            // stays false, even after it ends.
            return !started && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file.
     */
    public static class PlaylistLoader {

        /**
         * start moves any state but CANCELLED to RUNNING; load and save then end in DONE or FAILED
         * unless the state was changed meanwhile.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * newUpdater needs a volatile LoaderState field named "state" in this class; renaming it
         * or dropping volatile makes class initialization fail.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file doesn't exist. Does nothing more once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader, or one whose state changed during start, returns without
            // touching the file or throwing.
            if (!start()) {
                return;
            }
            try {
                // openFileInput reads from the app's private files directory and throws
                // FileNotFoundException when the file is absent; that reaches the IOException
                // catch and sets FAILED.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads 8 KB at a time and stops early once cancelled; read returns -1 at the
                    // end of the file, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns with the state left CANCELLED and the previous playlist
                // untouched.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // playlist and timestamp change only after both parsing and the timestamp succeed,
                // so a bad file keeps the old playlist.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // compareAndSet from RUNNING leaves a state another thread has changed, such as
                // CANCELLED, as it is.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist through a temporary file, so that a reader never sees half of it.
         */
        public void save(Context context, String filename) throws IOException {
            // Checked before start, so a loader without a playlist throws without changing its
            // state.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            if (!start()) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                // now is both written into the file and kept as timestamp, so a later load reads
                // back the same value.
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                // The temporary file sits beside the target in the app's files directory, named
                // after it with ".tmp" added.
                File temp = context.getFileStreamPath(filename + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                    // sync forces the bytes to storage before the rename, so the renamed file is
                    // complete.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // Readers see either the old file or the new one; a failed rename throws and sets
                // FAILED.
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to write " + filename);
                }
                timestamp = now;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Reads the state, then swaps it for RUNNING only if no other thread changed it in
         * between; CANCELLED always refuses, while DONE and FAILED pass, so a loader can run
         * again.
         */
        private boolean start() {
            LoaderState current = state;
            return current != LoaderState.CANCELLED && STATE.compareAndSet(this, current, LoaderState.RUNNING);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * The play order is not written; fromJson rebuilds it by reshuffling, so a reloaded
         * SHUFFLE playlist gets a fresh order led by the saved track.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            // JSONObject.put with a null value removes the key, and text reads a missing key as
            // its fallback, so a null author or description comes back as null.
            JSONObject metadata = new JSONObject().put("author", playlist.author).put("description", playlist.description)
                    .put("artwork", playlist.artwork).put("info", playlist.info);
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("metadata", metadata).put("items", items);
        }

        /**
         * items, each uri and type, shuffleMode and repeatMode are required and throw
         * JSONException when missing; the other keys fall back to defaults.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(object.getString("uri"), text(object, "title", ""),
                        text(object, "description", ""), TrackType.valueOf(object.getString("type")));
                item.artist = text(object, "artist", "");
                item.album = text(object, "album", "");
                item.year = text(object, "year", "");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id", null), text(json, "name", null), items);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONObject metadata = json.optJSONObject("metadata");
            if (metadata != null) {
                playlist.author = text(metadata, "author", null);
                playlist.description = text(metadata, "description", null);
                playlist.artwork = text(metadata, "artwork", null);
                playlist.info = text(metadata, "info", null);
            }
            // A missing index means 0, and one that no longer fits the loaded tracks is ignored by
            // setCurrentIndex.
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String text(JSONObject object, String key, String fallback) throws JSONException {
            // isNull is true both for a missing key and for JSON null; getString turns any other
            // value, such as a number, into text.
            return object.isNull(key) ? fallback : object.getString(key);
        }
    }
}
