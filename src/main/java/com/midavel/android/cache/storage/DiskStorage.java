/*
 * Persists cached objects as files, converting them through the StreamIO that StreamingStorage
 * picks for each type. The storage directory is set only when SliderContext's onCreate emits a
 * context, and file operations dereference it, so that must happen before the first call. Every
 * per-key read, write, existence check and delete goes through withFile. It hands out one lock
 * object per key from a static map and runs the action while holding it, so concurrent calls for
 * the same key take turns while different keys proceed in parallel.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.context.SliderContext;
import com.midavel.tools.cache.stream.StreamIO;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callers;
import com.googlecode.totallylazy.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Stores each object as one file under the app's external files directory, named by the MD5 of
 * the key.
 */
public class DiskStorage extends StreamingStorage {

    private File storageDirectory;


    public DiskStorage(IoMapping classIoMapping) {
        super(classIoMapping);
        // The directory comes from the emitted context, not from the constructor; mkdirs creates
        // it if it is missing.
        SliderContext.onCreate().subscribe(context -> {
            storageDirectory = new File(context.getExternalFilesDir(null), "bitrixcache");
            storageDirectory.mkdirs();
        });
    }


    @Override
    public boolean contains(Object key) {
        return withFile(key, File::exists);
    }

    @Override
    protected Object get(Object key, StreamIO sio) {
        // A missing file or any read failure yields null, which StreamingStorage.get passes on as
        // a miss.
        return withFile(key, file -> {
            Object object = null;
            if (file.exists()) {
                try (InputStream is = new FileInputStream(file)) {
                    object = sio.read(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return object;
        });
    }

    @Override
    protected boolean put(Object key, Object object, StreamIO sio) {
        return withFile(key, file -> {
            // FileOutputStream truncates an existing file, so a put replaces the previous value
            // for the key; any failure is printed and returns false.
            try (OutputStream os = new FileOutputStream(file)) {
                sio.write(object, os);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    @Override
    public boolean remove(Object key) {
        if (key == null)
            return false;
        return withFile(key, file -> {
            boolean result = file.delete();
            logger.log("%s file '%s' for key '%s'", result ? "removed" : "failed to remove", file.getPath(), key.toString());
            return result;
        });
    }

    @Override
    public void clear() {
        // Holding the map lock keeps withFile from registering new keys while the directory is
        // deleted and recreated.
        synchronized (FILE_LOCKS) {
            try {
                FileUtils.deleteDirectory(storageDirectory);
                storageDirectory.mkdirs();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public File getFile(String name) {
        return getCacheFile(name);
    }

    /**
     * Copies the given file to image.png in the storage directory, replacing any earlier copy, and
     * returns the new file.
     */
    public File cloneFile(File file) throws IOException {
        FileChannel inputChannel = new FileInputStream(file).getChannel();
        File imageFile = new File(storageDirectory, "image.png");
        if (!imageFile.createNewFile()) {
            imageFile.delete();
            imageFile.createNewFile();
        }
        FileChannel ouputChannel = new FileOutputStream(imageFile).getChannel();
        try {
            inputChannel.transferTo(0, inputChannel.size(), ouputChannel);
        }
        finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            ouputChannel.close();
        }
        return imageFile;
    }


    // Serializes access to the file of one key; the lock is dropped once no caller holds it
    private <T> T withFile(Object key, Callable1<File, T> callable) {
        FileLock fileLock;
        synchronized (FILE_LOCKS) {
            // Reuses the lock already registered for this key, so callers for the same key
            // synchronize on the same object.
            fileLock = Maps.get(FILE_LOCKS, key).getOrElse(() -> new FileLock(getCacheFile(key)));
            FILE_LOCKS.put(key, fileLock);
            fileLock.counter++;
        }
        // The counter drops after the callable runs, under the map lock that also raises it, so
        // the entry is removed only when no other caller has registered for this key.
        synchronized (fileLock) {
            T result = Callers.call(callable, fileLock.file);
            synchronized (FILE_LOCKS) {
                if (--fileLock.counter <= 0) {
                    FILE_LOCKS.remove(key);
                }
            }
            return result;
        }
    }

    /**
     * Recreates the directory if it has been removed, then maps the key's toString to a file name.
     */
    private File getCacheFile(Object key) {
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
        }
        return new File(storageDirectory, DigestUtils.md5Hex(key.toString()));
    }

    /**
     * Static, so per-key locks are shared by every DiskStorage instance; all access is guarded by
     * synchronizing on the map itself.
     */
    private static final Map<Object, FileLock> FILE_LOCKS = new HashMap<>();

    private static class FileLock {
        /**
         * Number of callers registered for this key; the entry leaves FILE_LOCKS when it reaches
         * zero.
         */
        int counter = 0;
        final File file;
        public FileLock(File file) {
            this.file = file;
        }
    }

}
