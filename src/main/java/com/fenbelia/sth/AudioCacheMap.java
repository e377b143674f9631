package com.fenbelia.sth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache key, by url. It holds at most maxSize items: the item used longest ago
 * makes room for a new one, and its file is deleted with it. Its methods may be called from any
 * thread.
 */
public class AudioCacheMap {

    /**
     * Told when an item's file was deleted to make room.
     */
    interface OnDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    // a shared map that stands for "no cache"; it is never given listeners
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // the version written first in a .dat file
    private static final int FILE_VERSION = 1;

    AudioCacheApi.CacheStatusListener statusListener;
    OnDeleteListener deleteListener;

    private final int maxSize;
    // in access order, so the first entry is the one used longest ago
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, OnDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    // is there a record for key with its file saved?
    synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // the folder of the cached files
    String getDirectory() {
        return CacheSettings.getDirectory().getPath();
    }

    synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.fileName : "";
    }

    // the path of key's file, or "" while it has no file name
    synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    // a file name for the url: its last path segment, after a hash that keeps urls apart
    String createFileName(String url) {
        String name = url;
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int index = name.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        if (name.indexOf('.') < 0) {
            name = name + ".mp3";
        }
        return String.format("%08x_%s", url.hashCode(), name);
    }

    void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
            item.progress = progress;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    // copy other's items into this map; other's records win
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    // the records as a .dat file holds them
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    // the records of a .dat file, added to this map
    synchronized void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            put(key, item);
        }
    }

    // key's record, made when there is none yet
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    // add a record, making room as maxSize asks
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getKey().equals(key)) {
                continue;
            }
            eldest.remove();
            CacheItem evicted = entry.getValue();
            if (evicted.cached && evicted.fileName.length() > 0) {
                File file = new File(getDirectory(), evicted.fileName);
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
