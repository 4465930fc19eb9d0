package com.midavel.android.jscore.component.stack_js_component.list.chat;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsProxy;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.list.ListWidget;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.IJsWelcomeScreenProxy;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.WelcomeScreenParams;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.JsonException;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;

/**
 * Widget "chat": the list widget on a chat list, whose script object also carries the welcome
 * screen's object as its property welcomeScreen (show({upperText, lowerText, iconName,
 * startChatButton: {text, params}, listener}), hide()). The welcome screen waits for the page's
 * view when it is not there yet.
 */
public class ChatListWidget extends ListWidget<JsChatListItem, JsChatFragment> implements IJsWelcomeScreenProxy.Listener {

    public ChatListWidget(AppActivity activity, String basePath, Map settings) throws JanativeException {
        super(activity, basePath, settings);
    }

    @Override
    protected JsChatFragment createRootFragment() {
        return new JsChatFragment();
    }

    @Override
    protected Class<JsChatListItem> getItemModel() {
        return JsChatListItem.class;
    }

    @Override
    public Object createJsProxy(JsBaseContext context) throws JanativeException {
        // The welcome screen's object is attached as a property of the list's script object, so
        // the script reaches it as welcomeScreen on the list.
        Object list = super.createJsProxy(context);
        IJsProxy welcomeScreen = App.jsEngineFactory.createProxy(activity, context, "welcomeScreen");
        // With this as its listener, the script's show and hide calls arrive at the methods below.
        welcomeScreen.setListener(this);
        context.addProperty("welcomeScreen", list, context.createJsObject(welcomeScreen));
        return list;
    }

    /**
     * Emits once the page's view is there: at once when it has loaded, else when it loads.
     */
    private Observable<?> viewReady() {
        // take(1) ends the subscription after the first emission, so each call acts once and not
        // on every later view load.
        return getFragment().onViewLoaded().take(1);
    }

    @Override
    public void showWelcomeScreen(JSONObject params) {
        WelcomeScreenParams welcomeScreen;
        try {
            // Params that cannot be read are logged and nothing is shown.
            welcomeScreen = JsonIterator.deserialize(params.toString(), WelcomeScreenParams.class);
        } catch (JsonException e) {
            e.printStackTrace();
            return;
        }
        viewReady().subscribe(ready -> getFragment().showWelcomeScreen(welcomeScreen));
    }

    @Override
    public void hideWelcomeScreen() {
        viewReady().subscribe(ready -> getFragment().hideWelcomeScreen());
    }

    @Override
    public Observable<Object> observableWelcomeScreen() {
        // The welcome screen's events are followed only once the view exists.
        return viewReady().flatMap(ready -> getFragment().observableWelcomeScreen());
    }
}
