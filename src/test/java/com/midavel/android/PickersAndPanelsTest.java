/*
 * Opens the native dialogs and panels that a WebViewFragment asks for through WebRun.exec. Each
 * check compares the JavaScript the page is sent back, read with WebRun.sentJs. The first test
 * uses a plain WebRun with the bridge opened; the second builds one with the "drawers" sitemap.
 * stop tears down whichever run the test made, so each test must assign run first. withText and
 * findList search a view tree depth first, since the tests find views by their text or by having
 * an adapter.
 */
package com.midavel.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The native pickers and panels a page opens, and their answers back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersAndPanelsTest {
    private WebRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Checks the view itself before its children and returns the first match, or null when none
     * matches. contentEquals also compares styled text.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void actionSheetSelectAndDatePickersAnswerThePage() throws Exception {
        run = new WebRun();
        WebViewFragment page = run.fragment();
        // The bridge is opened before any exec, so the page's calls reach the native side.
        WebRun.openBridge(page);

        // Each button carries its own callback id, and the sheet answers through the chosen
        // button's callback.
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("title", "Mail").put("id", "mail").put("callback", 12))
                .put(new JSONObject().put("title", "Link").put("id", "link").put("callback", 13));
        // Callback 11 is the answer to the sheet's creation itself.
        WebRun.exec(page, "createActionSheet", new JSONObject().put("id", "share").put("title", "Share")
                .put("buttons", buttons).put("onCreate", 11));
        // String.valueOf turns a null value (nothing sent yet) into text, so startsWith does not
        // throw while waiting.
        WebRun.runUntil("the sheet's creation", () -> String.valueOf(WebRun.sentJs(page)).startsWith("window.app.CallBackExecute('11'"));
        assertTrue(WebRun.sentJs(page).contains("\"id\":\"share\""));
        WebRun.exec(page, "showActionSheet", new JSONObject().put("id", "share"));
        WebRun.runUntil("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Clicking the "Link" text picks the second button, so callback 13 is expected with the
        // button's id as index.
        withText(sheet.getWindow().getDecorView(), "Link").performClick();
        WebRun.idle();
        assertFalse(sheet.isShowing());
        assertEquals("window.app.CallBackExecute('13', {\"index\":\"link\",\"id\":\"share\"});", WebRun.sentJs(page));

        WebRun.exec(page, "showSelectPicker", new JSONObject().put("values", new JSONArray().put("low").put("high"))
                .put("default_value", "low").put("callback", "14"));
        WebRun.runUntil("the select picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = select.getListView();
        // Item 1 is "high". The positive button confirms it, and the answer lists the chosen
        // values under callback "14" in double quotes.
        list.performItemClick(list.getChildAt(1), 1, 1);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebRun.runUntil("the choice", () -> "window.app.CallBackExecute(\"14\",{\"values\":[\"high\"]});".equals(WebRun.sentJs(page)));

        WebRun.exec(page, "showDatePicker", new JSONObject().put("type", "date").put("format", "dd.MM.yyyy")
                .put("start_date", "01.03.2024").put("callback", "15"));
        WebRun.runUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month passed to updateDate counts from zero, so 4 is May. Formatted as dd.MM.yyyy,
        // that gives '17.05.2024'.
        date.updateDate(2024, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback comes back unquoted as 15, although it was given as the string "15".
        WebRun.runUntil("the date", () -> String.valueOf(WebRun.sentJs(page)).contains("window.app.CallBackExecute(15,'17.05.2024');"));

        // with no format given, an afternoon time comes back as picked
        WebRun.exec(page, "showDatePicker", new JSONObject().put("start_date", "01.03.2024 09:00").put("callback", "16"));
        // The check against the earlier dialog keeps the wait from ending on the date picker still
        // held as the latest dialog.
        WebRun.runUntil("the date and time picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog() != date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebRun.runUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 is sent back as '01.03.2024 14:30': the date from start_date and the time as
        // picked, in 24-hour form.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebRun.runUntil("the time", () -> String.valueOf(WebRun.sentJs(page)).contains("window.app.CallBackExecute(16,'01.03.2024 14:30');"));
    }

    @Test
    public void notificationsSlidingPanelPageMenuAndDrawersFollowThePage() throws Exception {
        run = new WebRun("drawers");
        WebViewFragment page = run.fragment();

        // The notice is added to group "sync" as "n1", then shown by the same group and id.
        JSONObject notice = new JSONObject().put("groupId", "sync").put("id", "n1").put("message", "Synced")
                .put("color", "#333333").put("textColor", "#ffffff");
        WebRun.exec(page, "notificationBar", new JSONObject().put("action", "add").put("params", notice));
        WebRun.exec(page, "notificationBar", new JSONObject().put("action", "show")
                .put("params", new JSONObject().put("groupId", "sync").put("id", "n1")));
        WebRun.runUntil("the notification", () -> withText(page.getNotificationContainer(), "Synced") != null);

        JSONObject panelButtons = new JSONObject()
                .put("like", new JSONObject().put("name", "Like").put("callback", "21"))
                .put("share", new JSONObject().put("name", "Share").put("callback", "22"));
        // "NO" for hidden_sliding_panel shows the panel at once; the next assertions expect it
        // shown and sticky.
        WebRun.exec(page, "showSlidingPanel", new JSONObject().put("buttons", panelButtons).put("hidden_sliding_panel", "NO"));
        SlidingPanel panel = page.getSlidingPanel();
        WebRun.runUntil("the panel", () -> withText(panel.getSlidingPanelView(), "Share") != null);
        assertTrue(panel.isPanelShown() && panel.isSticky());
        assertEquals(View.VISIBLE, panel.getSlidingPanelView().getVisibility());
        ((View) withText(panel.getSlidingPanelView(), "Share").getParent()).performClick();
        WebRun.runUntil("the panel button's callback", () -> "window.app.CallBackExecute(\"22\",{});".equals(WebRun.sentJs(page)));
        WebRun.exec(page, "hideSlidingPanel", new JSONObject());
        // Visibility is checked right after exec with no wait, so hiding must take effect within
        // the call.
        assertEquals(View.GONE, panel.getSlidingPanelView().getVisibility());

        JSONArray items = new JSONArray().put(new JSONObject().put("name", "Edit").put("action", "31"));
        WebRun.exec(page, "menuCreate", new JSONObject().put("items", items));
        WebRun.exec(page, "menuShow", new JSONObject());
        View pageView = run.currentPage().pageFragment().getView();
        // The wait ends only on a list whose adapter holds exactly the one item created above.
        WebRun.runUntil("the menu", () -> {
            ListView menu = findList(pageView);
            return menu != null && menu.getAdapter() != null && menu.getAdapter().getCount() == 1;
        });
        ListView menu = findList(pageView);
        // getView builds a fresh row for item 0, and clicking it must send the item's action 31.
        menu.getAdapter().getView(0, null, menu).performClick();
        WebRun.runUntil("the menu item's callback", () -> String.valueOf(WebRun.sentJs(page)).startsWith("window.app.CallBackExecute('31', {"));

        // Robolectric draws nothing, so the drawer's slide is driven here as drawing would.
        DrawerLayout drawers = run.activity.getDrawerLayout();
        // The left drawer is enabled with the string "YES" before it can be opened.
        WebRun.exec(page, "enableLeft", "YES");
        WebRun.exec(page, "openLeft", new JSONObject());
        WebRun.runUntil("the left drawer", () -> { drawers.computeScroll(); return run.activity.drawerController.isOpenLeft(); });
        // closeMenu is expected to close the open drawer.
        WebRun.exec(page, "closeMenu", new JSONObject());
        WebRun.runUntil("the drawer closed", () -> { drawers.computeScroll(); return !run.activity.drawerController.isOpenLeft(); });
        WebRun.exec(page, "openRight", new JSONObject());
        WebRun.runUntil("the right drawer", () -> { drawers.computeScroll(); return run.activity.drawerController.isOpenRight(); });
    }

    /**
     * Returns the first ListView that already has an adapter, searched depth first, so lists not
     * yet filled are skipped.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
