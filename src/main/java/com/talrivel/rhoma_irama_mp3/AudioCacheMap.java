package com.talrivel.rhoma_irama_mp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: url to CacheItem, holding at most maxSize entries. The least recently used entry
 * goes first, and its file is deleted with it. The saver, loader and updater keep it in the app's
 * private files.
 */
public class AudioCacheMap {
    /** Placeholder for a map that is not there yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface EvictionListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    volatile CacheStatusListener.StatusListener statusListener;
    volatile EvictionListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EvictionListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) return false;
                evict(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void evict(String url, String path) {
        if (path == null || path.length() == 0) return;
        File file = new File(path);
        boolean success = !file.exists() || file.delete();
        EvictionListener listener = deleteListener;
        if (listener != null) listener.onFileDeleted(url, path, success);
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem.State state) {
        CacheStatusListener.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, state);
    }

    public void setState(String url, CacheItem.State state) {
        synchronized (this) {
            item(url).state = state;
        }
        changed(url, state);
    }

    public void setProgressAndState(String url, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            item.state = state;
        }
        changed(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** Whether the url's file was downloaded completely. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /** Whether the map has an entry for the url. */
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized String getFileName(String url) {
        return new File(getPath(url)).getName();
    }

    /** The cache folder: the process's temporary folder, which Android sets to the app's cache. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A path in the cache folder for the url's file, kept apart from other urls of the same name. */
    public String createPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Adds the other map's entries; where both have a url, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /** Reads a map that save wrote; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                map.items.put(url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
        return map;
    }
}
