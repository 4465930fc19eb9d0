package com.midavel.tools.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tagged printf-style logger. Lines go to logcat and, once a file name is set, are also appended
 * to that file in the external storage directory.
 */
public class Logger {
    public enum Level {
        INFO, WARNING, ERROR
    }

    private final String tag;
    /**
     * Stays null until setFileName is called. Until then, lines go to logcat only.
     */
    private File file;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void setFileName(String fileName) {
        // The path is resolved against the external storage directory at the time of this call.
        file = new File(Environment.getExternalStorageDirectory(), fileName);
    }

    public void log(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void log(Level level, String format, Object... args) {
        // Without arguments the text is taken as is, so a stray '%' in it does not throw.
        String message = args.length > 0 ? String.format(format, args) : format;
        switch (level) {
            case ERROR:
                Log.e(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            // INFO, and any level without its own case, goes to Log.i.
            default:
                Log.i(tag, message);
                break;
        }
        if (file != null) {
            appendToFile(level, message);
        }
    }

    public void logObject(Object object) {
        log("%s", object);
    }

    /**
     * Synchronized so that lines from several threads are appended whole, one after another. The
     * file is opened and closed for each line, so the line is on disk once the call returns.
     */
    private synchronized void appendToFile(Level level, String message) {
        // Locale.US keeps the digits ASCII whatever the device locale is. Each line reads like
        // "<time> ERROR/<tag>: <message>".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(String.format("%s %s/%s: %s\n", time, level, tag, message));
        } catch (IOException e) {
            // The log file is a convenience; logcat already has the line.
            Log.w(tag, "cannot write log file " + file + ": " + e.getMessage());
        }
    }
}
