// Stand-in for Answers (com.crashlytics.android.answers.Answers): keeps the custom events it is
// given and writes them to the log instead of sending them.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers instance = new Answers();

    private final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        synchronized (events) {
            events.add(event);
        }
        Log.i("Answers", "custom event " + event);
    }

    /** The custom events logged so far, oldest first. */
    public List<CustomEvent> getCustomEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
