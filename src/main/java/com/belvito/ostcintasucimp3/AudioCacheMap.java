package com.belvito.ostcintasucimp3;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

// The cache entries of one cache file, keyed by uri. Used from the main thread and from the
// loader, saver and updater threads, so every access holds the map's lock.
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String uri, String filepath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem put(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The other map's entries replace those of the same uri here.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        synchronized (other)
        {
            entries = new HashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(entries);
        }
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * True when the uri has a file that was downloaded whole.
     */
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.saved && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            put(uri).state = state;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.setStatus(uri, state);
    }

    public synchronized void setSaved(String uri, boolean saved)
    {
        put(uri).saved = saved;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        put(uri).progress = progress;
    }

    /**
     * A uri gives the full path of its entry's file ("" when it has none); anything else is taken
     * as a file name in the cache folder, as screens pass CacheItem.fileName.
     */
    public String getPath(String key)
    {
        String name = contains(key) ? getItem(key).fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * The app's own folder on external storage.
     */
    public String getCacheDir()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belvito.ostcintasucimp3/cache/audio").getPath();
    }

    /**
     * The uri's hash with its extension, numbered while a file of that name exists.
     */
    public String createFileName(String uri)
    {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null ? segment.lastIndexOf('.') : -1);
        String extension = (dot >= 0 ? segment.substring(dot) : "");
        String base = Integer.toHexString(uri.hashCode());
        String name = base + extension;
        for (int i = 1; new File(getCacheDir(), name).exists(); i++)
            name = base + "-" + i + extension;
        return name;
    }

    /**
     * A file that the new name replaces is deleted, and the entry is no longer saved.
     */
    public void setFileName(String uri, String fileName)
    {
        String oldName;
        synchronized (this)
        {
            CacheItem item = put(uri);
            oldName = item.fileName;
            item.fileName = fileName;
            if (oldName == null || oldName.length() == 0 || oldName.equals(fileName))
                return;
            item.saved = false;
        }
        File oldFile = new File(getCacheDir(), oldName);
        if (oldFile.exists())
        {
            boolean success = oldFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(uri, oldFile.getPath(), success);
        }
    }

    /**
     * Writes one line per entry: uri, file name, saved, state and progress, separated by tabs.
     */
    public void save(OutputStream out) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + (item.fileName != null ? item.fileName : "") + "\t"
                    + item.saved + "\t" + item.state.name() + "\t" + item.progress + "\n");
            }
        }
        writer.flush();
    }

    /**
     * Reads what save wrote. Entries already in the map are newer than the file and are kept.
     */
    public void load(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
        {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5)
                throw new IOException("Bad cache entry: " + line);
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            item.saved = Boolean.parseBoolean(fields[2]);
            try
            {
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Bad cache entry: " + line, e);
            }
            synchronized (this)
            {
                if (!items.containsKey(fields[0]))
                    items.put(fields[0], item);
            }
        }
    }
}
