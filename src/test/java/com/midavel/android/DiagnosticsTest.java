/*
 * One test checks three diagnostics hooks of the running app. First, a custom event sent through
 * the activity becomes the latest event recorded by the analytics library, with the same name and
 * attributes. Second, the application has a leak watcher. Third, a JS context opened under the
 * name "diagnostics" can be inspected through Stetho: an expression evaluated there reads the
 * context's userId and logs to its console, and destroying the context stops its debugger.
 */
package com.midavel.android;

import org.robolectric.RuntimeEnvironment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.console.CLog;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * An event of the running app reaching the analytics stand-in, the leak watcher App
 * installs, and a JS context's debugger: its console and an expression evaluated in its REPL.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void anEventIsLoggedAndAComponentsDebuggerEvaluatesAnExpression() throws Throwable {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("multiUpload", "false");
        run.activity.sendEventToFabric("shareToDisk", attributes);
        List<CustomEvent> events = Answers.getInstance().getCustomEvents();
        // The last recorded event is the one just sent.
        CustomEvent event = events.get(events.size() - 1);
        assertEquals("shareToDisk", event.getName());
        assertEquals(attributes, event.getCustomAttributes());
        assertNotNull(App.getRefWatcher(RuntimeEnvironment.getApplication()));

        J2V8BaseContext component = run.openJsContext(7, "diagnostics");
        // The context was opened with userId 7, so the expression returns 8 and logs "user 7"; the
        // console keeps the message JSON-quoted, hence the quotes in the expected text.
        assertEquals(8, ((Number) Stetho.evaluate("diagnostics", "console.log('user ' + userId); userId + 1")).intValue());
        assertEquals("\"user 7\"", CLog.getMessages("diagnostics").get(0).text.trim());

        // Destroying the context must also shut its debugger under the same name.
        component.destroy();
        assertFalse(Stetho.isDebuggerRunning("diagnostics"));
    }
}
