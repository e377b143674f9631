package com.fenbelia.sth;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with its identity (id), metadata, the current index (-1 = none) and
 * the repeat and shuffle modes that pick the next and previous track. The screens, AudioService and
 * the PlaylistManagers share one instance by reference, so the modes, the player state and the
 * index are plain fields or setters that any of them changes.
 *
 * <p>How a playlist is built and expanded, as the callers use it: a screen's four resource arrays
 * (files, titles, descriptions, types) name one track each. An entry of type
 * {@link AudioItem.Type#PLAYLIST} is not a track but a listing on a server (M3U or PLS) whose
 * entries are the tracks; a list with such an entry is expandable ({@link #isExpandable}). A
 * screen builds a list without one at once with {@link PlaylistExpander#fromResources}; an
 * expandable list goes to its PlaylistManager, which expands it on its worker thread (fetching the
 * listings, cancellably), saves the result with {@link PlaylistStorage} and reuses the saved copy
 * while it is young enough (24 hours by default). A screen's Refresh item, shown only for
 * expandable lists, expands it again. A listing's entry with a negative length (PLS LengthN=-1,
 * M3U #EXTINF:-1) is a live stream; any other entry is a remote file.
 */
public class Playlist
{
    /** What happens when a track ends or next is pressed at the end of the list. */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** The play order: the list's own, or a shuffled one. */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Who moves to the next track: the user (MANUAL) or the end of the track (AUTOMATIC). */
    public enum TrackAdvanceType
    {
        MANUAL,
        AUTOMATIC
    }

    /** How the screen's list was started; recorded by the screens' builders. */
    public enum PlaylistLoadMode
    {
        AUTOMATIC
    }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** The assets folder that asset tracks' uris are relative to; null for none. */
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String version;
    public String coverImage;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The shuffled play order: order[position] = index; null until shuffled. */
    private int[] order;

    /**
     * A check point the screens call before comparing playlists. The model keeps no state across
     * playlists, so there is nothing to check and it does nothing.
     */
    public static void verify()
    {
    }

    /** True when an entry of the types array names a listing to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesResId);
        String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null. */
    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range makes it -1. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** The index of an item equal in every field, or -1. */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    /** The index of the first item at that uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if ((uri != null) && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same playlist is the same id (a null argument is no playlist). */
    public boolean isSamePlaylist(Playlist other)
    {
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /** The same playlist holding the same items in the same order. */
    public boolean sameContent(Object other)
    {
        return (other instanceof Playlist) && isSamePlaylist((Playlist) other)
            && items.equals(((Playlist) other).items);
    }

    /** The very same instance (shuffling it once shuffles it for every holder). */
    public boolean isSameObject(Playlist other)
    {
        return other == this;
    }

    /**
     * A new shuffled play order that starts with the current track, so it keeps playing and the
     * others follow in random order.
     */
    public void shuffle()
    {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                rest.add(i);
        }
        Collections.shuffle(rest, RANDOM);
        if (isValidIndex(currentIndex))
            rest.add(0, currentIndex);
        order = new int[rest.size()];
        for (int p = 0; p < order.length; p++)
            order[p] = rest.get(p);
    }

    /**
     * Moves to the next track in play order. Under ONE_TRACK a track that ends (AUTOMATIC) plays
     * again. At the end of the list ALL_TRACKS starts over; otherwise a MANUAL next stays on the
     * last track and an AUTOMATIC one ends the list (index -1). From no track it goes to the first.
     */
    public void next(TrackAdvanceType type)
    {
        if (startFromNoTrack())
            return;
        if ((repeatMode == RepeatMode.ONE_TRACK) && (type == TrackAdvanceType.AUTOMATIC))
            return;
        int position = positionOf(currentIndex) + 1;
        if (position < items.size())
            currentIndex = indexAt(position);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = indexAt(0);
        else if (type == TrackAdvanceType.AUTOMATIC)
            currentIndex = -1;
    }

    /**
     * Moves to the previous track in play order. At the start of the list ALL_TRACKS goes to the
     * last track; otherwise it stays on the first. From no track it goes to the first.
     */
    public void previous()
    {
        if (startFromNoTrack())
            return;
        int position = positionOf(currentIndex) - 1;
        if (position >= 0)
            currentIndex = indexAt(position);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = indexAt(items.size() - 1);
    }

    /** With no current track, next and previous go to the first (or to none in an empty list). */
    private boolean startFromNoTrack()
    {
        if (isValidIndex(currentIndex))
            return false;
        currentIndex = items.isEmpty() ? -1 : indexAt(0);
        return true;
    }

    /** The shuffled order, made when first needed or after the items changed. */
    private int[] shuffledOrder()
    {
        if ((order == null) || (order.length != items.size()))
            shuffle();
        return order;
    }

    private int indexAt(int position)
    {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledOrder()[position] : position;
    }

    private int positionOf(int index)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        int[] o = shuffledOrder();
        for (int p = 0; p < o.length; p++)
        {
            if (o[p] == index)
                return p;
        }
        return -1;
    }

    /**
     * Builds a Playlist. A screen makes one from a Context, sets id and modes and fills it with
     * {@link #fromResources}; a PlaylistManager makes one from the id and title of the playlist it
     * expands, copies its metadata and fills it with {@link #addTracks}. {@link #build} turns each
     * entry into a track, expanding the listings (see Playlist); it can be cancelled from another
     * thread.
     */
    public static class PlaylistExpander
    {
        private static final int TIMEOUT_MILLISECS = 15000;
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        public String id;
        public String title;
        public String description;
        public String author;
        public String genre;
        public String version;
        public String coverImage;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owner screen's class name; recorded, not read. */
        public String className;

        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the four resource arrays; returns this builder. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId)
        {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
        }

        /**
         * Adds one entry per file: file, title, description and type at the same index (a missing
         * title or description is null). Returns this builder.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types)
        {
            for (int i = 0; i < files.length; i++)
            {
                entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), types[i] });
            }
            return this;
        }

        /**
         * The playlist of every entry, each listing replaced by its tracks. Null when a listing
         * cannot be read or the build is cancelled.
         */
        public Playlist build()
        {
            running = true;
            try
            {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.genre = genre;
                playlist.version = version;
                playlist.coverImage = coverImage;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] entry : entries)
                {
                    if (cancelled)
                        return null;
                    AudioItem.Type type = AudioItem.Type.parse(entry[3]);
                    if (type == AudioItem.Type.PLAYLIST)
                        playlist.items.addAll(expand(entry[0], entry[1], entry[2]));
                    else
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                }
                return cancelled ? null : playlist;
            }
            catch (IOException e)
            {
                if (!cancelled)
                    e.printStackTrace();
                return null;
            }
            finally
            {
                running = false;
                finished = true;
            }
        }

        /** Stops a build in progress at its next entry or line (a server is waited on). */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Not built yet. */
        public boolean isPending()
        {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        private static String at(String[] array, int i)
        {
            return (array != null) && (i < array.length) ? array[i] : null;
        }

        /**
         * The tracks of the listing at uri, M3U or PLS. A track without its own title takes the
         * listing's; every track takes the listing's description.
         */
        private List<AudioItem> expand(String uri, String listTitle, String listDescription)
            throws IOException
        {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            URL base = new URL(uri);
            URLConnection connection = base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                List<String[]> pls = new ArrayList<String[]>();
                String length = null;
                String entryTitle = null;
                for (String line; !cancelled && ((line = in.readLine()) != null); )
                {
                    line = line.trim();
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches())
                    {
                        int n = Integer.parseInt(m.group(2));
                        while (pls.size() < n)
                            pls.add(new String[3]);
                        String key = m.group(1).toLowerCase(Locale.ROOT);
                        int field = key.equals("file") ? 0 : key.equals("title") ? 1 : 2;
                        pls.get(n - 1)[field] = m.group(3).trim();
                    }
                    else if (line.toUpperCase(Locale.ROOT).startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
                        entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                    }
                    else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                        && (line.indexOf('=') < 0 || line.contains("://")))
                    {
                        tracks.add(track(base, line, entryTitle, length, listTitle, listDescription));
                        length = null;
                        entryTitle = null;
                    }
                }
                for (String[] entry : pls)
                {
                    if (entry[0] != null)
                        tracks.add(track(base, entry[0], entry[1], entry[2], listTitle, listDescription));
                }
            }
            return tracks;
        }

        private static AudioItem track(URL base, String location, String entryTitle, String length,
                                       String listTitle, String listDescription) throws IOException
        {
            boolean live = false;
            try
            {
                live = (length != null) && (Long.parseLong(length) < 0);
            }
            catch (NumberFormatException e)
            {
                // No length: a file.
            }
            String title = ((entryTitle != null) && !entryTitle.isEmpty()) ? entryTitle : listTitle;
            return new AudioItem(new URL(base, location).toString(), title, listDescription,
                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files area. The file is
     * one object: "timestamp" (when it was saved, ms since the epoch) ahead of "playlist" (id,
     * title, metadata, modes, current index, shuffled order and items). load reads the file and its
     * timestamp, so the managers can judge its age before toPlaylist makes the Playlist of the
     * body. The state field is set to CANCELLED from another thread to cancel a load.
     */
    public static class PlaylistStorage
    {
        public enum State
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the loaded file was saved, ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject body;

        /** A storage that loads. */
        public PlaylistStorage()
        {
            this(null);
        }

        /** A storage that saves playlist. */
        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException and an
         * unreadable one IOException; a file without a playlist ends FAILED, without throwing.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (state == State.CANCELLED)
                return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (state != State.CANCELLED) && ((n = in.read(buffer)) > 0); )
                    bytes.write(buffer, 0, n);
                if (state == State.CANCELLED)
                    return;
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.optLong("timestamp");
                body = file.optJSONObject("playlist");
                finish(body != null ? State.DONE : State.FAILED);
            }
            catch (FileNotFoundException e)
            {
                finish(State.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                finish(State.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist of the loaded file; null before a load that succeeded. */
        public Playlist toPlaylist(Context context) throws IOException
        {
            if (body == null)
                return null;
            try
            {
                Playlist playlist = new Playlist();
                playlist.id = body.optString("id", null);
                playlist.title = body.optString("title", null);
                playlist.folder = body.optString("folder", null);
                playlist.description = body.optString("description", null);
                playlist.author = body.optString("author", null);
                playlist.genre = body.optString("genre", null);
                playlist.version = body.optString("version", null);
                playlist.coverImage = body.optString("coverImage", null);
                playlist.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                JSONArray items = body.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    playlist.items.add(item);
                }
                playlist.setCurrentIndex(body.optInt("currentIndex", -1));
                JSONArray order = body.optJSONArray("order");
                if ((order != null) && (order.length() == playlist.items.size()))
                {
                    playlist.order = new int[order.length()];
                    for (int i = 0; i < playlist.order.length; i++)
                        playlist.order[i] = order.getInt(i);
                }
                return playlist;
            }
            catch (IllegalArgumentException | JSONException e)
            {
                throw new IOException("bad playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist, stamped now, to the file. A save once begun runs to its end. */
        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("version", playlist.version);
                json.put("coverImage", playlist.coverImage);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.order != null)
                {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order)
                        order.put(index);
                    json.put("order", order);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", json);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            }
            catch (JSONException | IOException e)
            {
                state = State.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /** Sets the end state unless a cancel came first. */
        private void finish(State end)
        {
            if (state != State.CANCELLED)
                state = end;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** Ended without a playlist and without an exception, e.g. a file with no body. */
        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }
}
