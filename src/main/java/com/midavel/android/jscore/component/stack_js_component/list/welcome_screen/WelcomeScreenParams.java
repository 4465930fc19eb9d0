/*
 * Mutable holder for welcome screen content; every field starts non-null, strings empty, and the
 * button params map keeps insertion order because it is a LinkedHashMap.
 */
package com.midavel.android.jscore.component.stack_js_component.list.welcome_screen;

import java.util.LinkedHashMap;
import java.util.Map;

public class WelcomeScreenParams {

    public static class Button {
        public String text = "";
        public Map<String, Object> params = new LinkedHashMap<>();
    }

    public String upperText = "";
    public String lowerText = "";
    public String iconName = "";
    public Button startChatButton = new Button();
}
