package com.fenbelia.sth;

/**
 * The status of a live stream, as its server's status page gives it: listener counts, whether
 * the stream is online, its bitrate and the title of the song now playing.
 */
final class PlaylistInfo {
    private static final PlaylistInfo EMPTY = new PlaylistInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    PlaylistInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The one "no status" instance; the screens compare against it by reference. */
    static PlaylistInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the page names none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
