package com.midavel.android.jscore;

/**
 * Widget exposed to scripts; getSettingsModel gives the class its settings are mapped into.
 */
public interface IJsWidget<SETTINGS extends IJsWidget.Settings> {

    Class<SETTINGS> getSettingsModel();
    String getObjectName();
    String getProxyName();

    /**
     * Создание прокси объекта для вызова из js
     * @param context - контекст текущей страницы
     * @return экземпляр результирующего js объекта (может быть js объектом, функцией, и тд)
     */
    Object createJsProxy(JsBaseContext context) throws JanativeException;
    void destroy();
    String getDefaultObjectName();


    static class Settings {

        /**
         * Empty defaults, so fields never sent in the settings stay non-null.
         */
        public String objectName = "";
        public String title = "";

        public Settings() {
        }
    }
}
