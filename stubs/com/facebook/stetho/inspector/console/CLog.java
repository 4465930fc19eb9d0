// Stand-in for Stetho's CLog (com.facebook.stetho.inspector.console, the modified copy the app was
// built with): with no inspector to send them to, the messages written to a named console are
// kept per console name (getMessages) and written to the log.
package com.facebook.stetho.inspector.console;

import android.util.Log;

import com.facebook.stetho.inspector.protocol.module.Console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CLog {
    private static final Map<String, List<Message>> consoles = new HashMap<>();

    public static void writeToConsoleByName(String consoleName, Console.MessageLevel level,
                                            Console.MessageSource source, String messageText) {
        synchronized (consoles) {
            List<Message> messages = consoles.get(consoleName);
            if (messages == null) {
                messages = new ArrayList<>();
                consoles.put(consoleName, messages);
            }
            messages.add(new Message(level, source, messageText));
        }
        int priority = level == Console.MessageLevel.ERROR ? Log.ERROR
                : level == Console.MessageLevel.WARNING ? Log.WARN : Log.INFO;
        Log.println(priority, "CLog", consoleName + ": " + messageText);
    }

    /** The messages written to the named console so far, oldest first. */
    public static List<Message> getMessages(String consoleName) {
        synchronized (consoles) {
            List<Message> messages = consoles.get(consoleName);
            return messages != null ? new ArrayList<>(messages) : new ArrayList<Message>();
        }
    }

    public static final class Message {
        public final Console.MessageLevel level;
        public final Console.MessageSource source;
        public final String text;

        Message(Console.MessageLevel level, Console.MessageSource source, String text) {
            this.level = level;
            this.source = source;
            this.text = text;
        }

        @Override
        public String toString() {
            return level + ": " + text;
        }
    }
}
