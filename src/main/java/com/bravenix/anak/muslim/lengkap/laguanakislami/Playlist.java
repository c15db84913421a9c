package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks: whose it is (id), its asset folder, the current track and the play
 * order under the shuffle mode. Built by {@link PlaylistBuilder}, kept in a file by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    /** Play order: the row order, or the random order made by shuffle(). Stored by name(). */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What follows the end of a track. Stored by name(). */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** "playlist" entries of the arrays are expanded into their tracks by addTracks. */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the current track moves on. MANUAL always moves one step, wrapping at the end.
     * END_OF_TRACK (a track finished playing) follows the repeat mode: ONE_TRACK stays, ALL_TRACKS
     * wraps, OFF moves past the last track to no current track (-1).
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** Application context that reads bundled .m3u lists for builders made without a Context. */
    private static Context appContext;

    public String id;
    public String name;
    public String folder;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    // Row indices in play order while shuffleMode is SHUFFLE.
    private final List<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist() {
    }

    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves the list without a current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** Row of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** First row with that url, -1 when absent. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id and name), possibly another instance of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean matches(Object other) {
        return other == this;
    }

    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /** Makes a new random play order; the rows keep their order. */
    public void shuffle() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** Moves the current track one step back in play order, wrapping. */
    public void moveToPrevious() {
        int n = items.size();
        if (n > 0) {
            int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
            currentIndex = indexAt((position - 1 + n) % n);
        }
    }

    /** Moves the current track one step on in play order (see {@link AdvanceReason}). */
    public void advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return;
        }
        boolean ended = reason == AdvanceReason.END_OF_TRACK;
        if (ended && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int position = positionOf(currentIndex) + 1;
        if (ended && position == n && repeatMode == RepeatMode.OFF) {
            currentIndex = -1;
        } else {
            currentIndex = indexAt(position % n);
        }
    }

    /** True when the row is the list's current track. */
    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUrlAt(int index) {
        AudioItem item = get(index);
        return item == null ? null : item.url;
    }

    /** Kept for its callers; a list needs no checking. */
    public static void validate() {
    }

    /** True when a track type of the arrays is "playlist": such lists are built by their manager. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        keepContext(c);
        for (String type : c.getResources().getStringArray(typesArrayRes)) {
            if ("playlist".equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isUrl(String s) {
        String lower = s.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("title", title);
        o.put("author", author);
        o.put("description", description);
        o.put("imageUrl", imageUrl);
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        o.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject t = new JSONObject();
            t.put("source", item.source.name());
            t.put("url", item.url);
            t.put("title", item.title);
            t.put("description", item.description);
            t.put("artist", item.artist);
            t.put("album", item.album);
            t.put("year", item.year);
            t.put("genre", item.genre);
            tracks.put(t);
        }
        o.put("tracks", tracks);
        return o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = text(o, "id");
        p.name = text(o, "name");
        p.folder = p.name;
        p.title = text(o, "title");
        p.author = text(o, "author");
        p.description = text(o, "description");
        p.imageUrl = text(o, "imageUrl");
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        JSONArray tracks = o.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(AudioItem.Source.valueOf(t.getString("source")), t.getString("url"),
                    text(t, "title"), text(t, "description"));
            item.artist = t.optString("artist");
            item.album = t.optString("album");
            item.year = t.optString("year");
            item.genre = t.optString("genre");
            p.items.add(item);
        }
        p.setCurrentIndex(o.getInt("currentIndex"));
        p.shuffle();
        return p;
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /**
     * Makes a playlist from a screen's four arrays, or from the same arrays as strings with their
     * "playlist" entries expanded. Screens use it on the main thread, managers on their worker;
     * cancel() may come from the main thread at any time.
     */
    public static class PlaylistBuilder {
        public String name;
        public String playlistId;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String title;
        public String author;
        public String description;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            keepContext(context);
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** Adds the arrays' tracks; "playlist" entries are left to a manager's addTracks (no network here). */
        public PlaylistBuilder withResources(Context c, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            keepContext(c);
            Resources r = c.getResources();
            add(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes),
                    r.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds the tracks and expands each "playlist" entry (a bundled .m3u in the list's folder or
         * one at an http(s) URL) into its entries. Blocks on the network: worker thread only.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        /** The list; null when an .m3u could not be read. */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = playlistId;
            p.name = name;
            p.folder = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.imageUrl = imageUrl;
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            p.items.addAll(items);
            p.shuffle();
            setState(PlaylistLoader.LoadState.DONE);
            return failed ? null : p;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private void setState(PlaylistLoader.LoadState newState) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            setState(PlaylistLoader.LoadState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = types[i].trim().toLowerCase(Locale.US);
                if (type.equals("playlist")) {
                    if (expand) {
                        expand(files[i]);
                    }
                } else {
                    items.add(new AudioItem(sourceOf(type, files[i]), files[i], titles[i], descriptions[i]));
                }
            }
        }

        private static AudioItem.Source sourceOf(String type, String file) {
            switch (type) {
                case "asset":
                    return AudioItem.Source.ASSET;
                case "file":
                    return AudioItem.Source.FILE;
                case "stream":
                    return AudioItem.Source.STREAM;
                default:
                    return isUrl(file) ? AudioItem.Source.FILE : AudioItem.Source.ASSET;
            }
        }

        private static AudioItem.Source entrySourceOf(String entry) {
            if (!isUrl(entry)) {
                return AudioItem.Source.ASSET;
            }
            String path = entry.toLowerCase(Locale.US).split("[?#]")[0];
            return path.matches(".*\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|wma)") ? AudioItem.Source.FILE
                    : AudioItem.Source.STREAM;
        }

        // One track per non-# line: a bare name is an asset of the list's folder, a URL a stream
        // unless it names an audio file. #EXTINF gives the next entry's title.
        private void expand(String m3u) {
            try (InputStream in = isUrl(m3u) ? new URL(m3u).openStream()
                    : appContext.getAssets().open(name + "/" + m3u)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(entrySourceOf(line), line, entryTitle != null ? entryTitle : line,
                                ""));
                        entryTitle = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
    }

    /**
     * Writes a playlist to a file of the app's files folder as two JSON lines, a header with the
     * creation time and the list, and reads it back: open reads the header, read the list. state
     * may be set to CANCELLED from the main thread; a cancelled load stops at its next step.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long createTime;

        private Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads the file's header line (createTime); FileNotFoundException when there is no file. */
        public void open(Context c, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            this.fileName = fileName;
            try (BufferedReader in = reader(c, fileName)) {
                if (!isCancelled()) {
                    createTime = nextLine(in).getLong("createTime");
                }
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** The list of the opened file (its second line); null when cancelled. */
        public Playlist read(Context c) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try (BufferedReader in = reader(c, fileName)) {
                in.readLine();
                Playlist p = fromJson(nextLine(in));
                setState(LoadState.DONE);
                return p;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** Writes the header line (createTime = now) and the list's line, replacing the file. */
        public void save(Context c, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                createTime = System.currentTimeMillis();
                String text = new JSONObject().put("createTime", createTime) + "\n" + playlist.toJson() + "\n";
                out.write(text.getBytes(StandardCharsets.UTF_8));
                setState(LoadState.DONE);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        private IOException failed(Exception e) {
            setState(LoadState.FAILED);
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private static BufferedReader reader(Context c, String fileName) throws IOException {
            return new BufferedReader(new InputStreamReader(c.openFileInput(fileName), StandardCharsets.UTF_8));
        }

        private static JSONObject nextLine(BufferedReader in) throws IOException, JSONException {
            String line = in.readLine();
            if (line == null) {
                throw new EOFException("playlist file ends early");
            }
            return new JSONObject(line);
        }
    }
}
