/*
 * Plain data holder describing a component to load: name, code, script path, parameters and root
 * widget settings, with fields defaulting to empty values except WidgetParams.settings.
 */
package com.midavel.android.jscore.component;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentModel {
    @Deprecated
    public String title = "";
    public String name = "";
    public String componentCode = "";
    public String scriptPath = "";
    public Map params = new LinkedHashMap();

    @Deprecated
    public Map settings = new HashMap();
    public WidgetParams rootWidget = new WidgetParams();

    public static final class WidgetParams {
        public String name = "";
        public Map settings;
    }
}
