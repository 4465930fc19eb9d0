/*
 * Keeps a per-group history of push notifications in SharedPreferences and exposes it to
 * JavaScript as an object with get, getLast, clear and setOnChangeListener. The static set, called
 * from Java with an account and a push JSON, stamps the push with the current time and writes it
 * into the file named server_login_group. It trims entries sharing that push's id to the ten
 * newest, then emits the file name on a shared static subject. Instances whose JS code set a
 * change listener watch that subject and call the listener on the runtime's thread when their file
 * name is emitted. History is stored as an unordered string set of JSON texts, so order comes only
 * from the timestamp field.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class V8PushNotificationHistory extends V8Object {
    /**
     * Upper bound on stored entries sharing one id; once set reaches it, the oldest by timestamp
     * are dropped.
     */
    private static final int GROUP_ONE_ID_LIMIT = 10;
    private static final String HISTORY_KEY = "history";
    private static final String TIMESTAMP_KEY = "timestamp_for_sort";
    /**
     * Static, so a set call reaches every live instance; the emitted value is the storage file
     * name, which each instance compares with its own.
     */
    private static PublishSubject<String> onPushAdded = PublishSubject.create();

    private J2V8BaseContext jsBaseContext;
    private final String storageName;
    private V8Function listener;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public V8PushNotificationHistory(J2V8BaseContext jsContext, String server, String login, String group) {
        super(jsContext.getJsContext().getV8());
        this.jsBaseContext = jsContext;
        storageName = createFileName(server, login, group);

        // Exposes the Java methods to JS under the same names; the empty class arrays mean no
        // arguments, and setOnChangeListener takes one V8Value.
        registerJavaMethod(this, "get", "get", new Class<?>[]{});
        registerJavaMethod(this, "getLast", "getLast", new Class<?>[]{});
        registerJavaMethod(this, "clear", "clear", new Class<?>[]{});
        registerJavaMethod(this, "setOnChangeListener", "setOnChangeListener", new Class<?>[]{V8Value.class});

        // Matches on the underlying J2V8Context rather than the wrapper, and runs destroy inside
        // the runtime because releasing this V8Object and the listener twin touches V8.
        jsContext.onDestroy()
                .filter(context -> context.getJsContext() == jsContext.getJsContext())
                .take(1)
                .subscribe(context -> jsContext.getJsContext().run(v -> destroy()));
    }


    private void destroy() {
        unsubscribeListeners();
        jsBaseContext = null;
        release();
    }

    public void setOnChangeListener(V8Value listener) {
        // Only the first function subscribes to onPushAdded; later ones just replace
        // this.listener, which the subscription reads when an emission arrives. Anything that is
        // not a function, such as null, drops the subscription and releases the listener.
        if (listener instanceof V8Function) {
            if (this.listener == null) {
                // The file name match ignores case, the second filter skips emissions after the
                // listener was cleared, and the call goes through run so it reaches V8 on its
                // thread with no arguments.
                subscriptions.add(onPushAdded.filter(s -> s.equalsIgnoreCase(storageName))
                        .filter(s -> this.listener != null)
                        .subscribe(s -> jsBaseContext.getJsContext().run(v -> this.listener.call(v, null))));
            }
            // twin() keeps a handle of its own, independent of the caller's argument, which
            // unsubscribeListeners later releases.
            this.listener = ((V8Function) listener).twin();
        } else {
            unsubscribeListeners();
        }
    }

    private void unsubscribeListeners() {
        // clear() unsubscribes the current members but leaves the composite usable, so a later
        // setOnChangeListener can add a new subscription.
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        }
        if (listener != null) {
            listener.release();
            listener = null;
        }
    }

    public static void set(Context context, UserAccount account, JSONObject push) {
        String group = push.optString("group", "");
        // Pushes without a group, or arriving with no account, are not stored.
        if (account == null || group.isEmpty()) {
            return;
        }
        try {
            // This millisecond stamp is what every sort in this class orders by; entries without
            // it count as 0 and sort first.
            push.put(TIMESTAMP_KEY, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String fileName = createFileName(account.serverUrl.getHost(), account.login, group);
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Stored entries are split by id: those matching the new push's id go to filterHistory for
        // trimming, all others are kept unchanged, and text that fails to parse is kept too.
        Set<String> savedEvents = prefs.getStringSet(HISTORY_KEY, new HashSet<>());
        String id = push.optString("id", "");

        Set<String> sets = new HashSet<>();
        Set<JSONObject> filterHistory = new HashSet<>();
        for (String s : savedEvents) {
            try {
                JSONObject obj = new JSONObject(s);
                String idInner = obj.optString("id", null);
                if (id.equalsIgnoreCase(idInner)) {
                    filterHistory.add(obj);
                } else {
                    sets.add(s);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sets.add(s);
            }
        }

        List<JSONObject> objectsToHistory = new ArrayList<JSONObject>() {
            {
                addAll(filterHistory);
                add(push);
            }
        };

        // Example: nine stored entries for id A plus the new push make ten, so the list is sorted
        // oldest first and all ten are kept; with ten stored, the eleven become ten by dropping
        // the oldest.
        if (objectsToHistory.size() >= GROUP_ONE_ID_LIMIT) {
            sortCollectionInASC(objectsToHistory);
            objectsToHistory = objectsToHistory.subList(objectsToHistory.size() - GROUP_ONE_ID_LIMIT, objectsToHistory.size());
        }

        Set<String> finalEventsList = new HashSet<>();
        for (JSONObject object : objectsToHistory) {
            finalEventsList.add(object.toString());
        }

        sets.addAll(finalEventsList);
        // A new set is written rather than the one from getStringSet, and apply() updates the
        // in-memory preferences at once, so listeners notified next read the new entry.
        prefs.edit().putStringSet(HISTORY_KEY, sets).apply();
        onPushAdded.onNext(fileName);
    }

    /**
     * Takes each id's newest entry by timestamp, then orders these oldest first into a JS array;
     * for example ids A with stamps 5 and 9 and B with 7 give [B7, A9].
     */
    public V8Array getLast() {
        Map<String, Set<JSONObject>> events = transformToHistoryById();
        List<JSONObject> lastPushed = new ArrayList<>();
        for (String idInner : events.keySet()) {
            List<JSONObject> finalLastPushed = new ArrayList<JSONObject>() {{
                addAll(events.get(idInner));
            }};
            sortCollectionInASC(finalLastPushed);
            lastPushed.add(finalLastPushed.get(finalLastPushed.size() - 1));
        }
        sortCollectionInASC(lastPushed);
        return J2V8Utils.toV8Array(jsBaseContext.getJsContext().getV8(), lastPushed);
    }

    public V8Value get() {
        V8Object object = J2V8Utils.toV8Object(jsBaseContext.getJsContext().getV8(), transformToHistoryById());
        // An empty history yields JS undefined instead of an empty object.
        if (object.getKeys().length <= 0) {
            return V8.getUndefined();
        }
        return object;
    }

    public void clear() {
        // Wipes the whole preferences file for this server, login and group, and emits nothing, so
        // change listeners are not called.
        SharedPreferences prefs = jsBaseContext.getContext().getSharedPreferences(storageName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    private static String createFileName(String server, String login, String group) {
        return server + "_" + login + "_" + group;
    }

    /**
     * Parses every stored JSON string, skipping ones that fail, and groups them into sets keyed by
     * id, with entries lacking an id sharing the null key. The per-id sets carry no order, so
     * getLast sorts again by timestamp.
     */
    private Map<String, Set<JSONObject>> transformToHistoryById() {
        SharedPreferences prefs = jsBaseContext.getContext().getSharedPreferences(storageName, Context.MODE_PRIVATE);
        Set<String> savedEventsString = prefs.getStringSet(HISTORY_KEY, new HashSet<>());
        Set<JSONObject> savedEvents = new HashSet<>();
        for (String s : savedEventsString) {
            try {
                JSONObject obj = new JSONObject(s);
                savedEvents.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, Set<JSONObject>> events = new HashMap<>();
        for (JSONObject temp : savedEvents) {
            String idInner = temp.optString("id", null);
            if (events.containsKey(idInner)) {
                events.get(idInner).add(temp);
            } else {
                events.put(idInner, new HashSet<JSONObject>() {{
                    add(temp);
                }});
            }
        }
        Map<String, Set<JSONObject>> functionLocalEvent = new HashMap<>();
        for (String idInner : events.keySet()) {
            List<JSONObject> finalEventsList = new ArrayList<JSONObject>() {{
                addAll(events.get(idInner));
            }};
            sortCollectionInASC(finalEventsList);
            functionLocalEvent.put(idInner, new HashSet<JSONObject>() {{
                addAll(finalEventsList);
            }});
        }
        return functionLocalEvent;
    }

    private static void sortCollectionInASC(List<JSONObject> list) {
        Collections.sort(list, (o1, o2) -> {
            long firstTemp = o1.optLong(TIMESTAMP_KEY, 0L);
            long secondTemp = o2.optLong(TIMESTAMP_KEY, 0L);
            // Compares the longs directly instead of subtracting them, which avoids overflow on
            // large differences.
            return firstTemp < secondTemp ? -1 : (firstTemp == secondTemp ? 0 : 1);
        });
    }
}
