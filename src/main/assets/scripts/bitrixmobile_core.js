/*
 * Page side of the BitrixMobile plugin. app.exec(action, params) runs a plugin action; functions
 * among the params become callback ids, and the app answers through
 * window.app.CallBackExecute(id, data).
 */
(function (window) {
    if (window.app && window.app.exec) {
        return;
    }

    var callbacks = {};
    var lastCallbackId = 0;

    function registerCallback(callback) {
        lastCallbackId++;
        callbacks[lastCallbackId] = callback;
        return lastCallbackId;
    }

    function prepareParams(value) {
        if (typeof value === "function") {
            return registerCallback(value);
        }
        if (value !== null && typeof value === "object") {
            var result = Array.isArray(value) ? [] : {};
            for (var key in value) {
                if (value.hasOwnProperty(key)) {
                    result[key] = prepareParams(value[key]);
                }
            }
            return result;
        }
        return value;
    }

    // "a.b.c" is read from window.a.b.c
    function readVariable(path) {
        var value = window;
        var names = String(path).split(".");
        for (var i = 0; i < names.length && value !== undefined && value !== null; i++) {
            value = value[names[i]];
        }
        return value;
    }

    window.app = {
        RegisterCallBack: registerCallback,

        CallBackExecute: function (id, data) {
            var callback = callbacks[id];
            if (typeof callback === "function") {
                callback.apply(window, Array.prototype.slice.call(arguments, 1));
            }
        },

        exec: function (action, params) {
            var args = params === undefined ? [] : [prepareParams(params)];
            window.cordova.exec(null, null, "BitrixMobile", action, args);
        },

        // Asked by the app (getVar) for a variable of this page; the value goes back by its key.
        passVar: function (variable, key) {
            var value = readVariable(variable);
            window.Bitrix24Android.receiveStringValue(JSON.stringify({
                key: key,
                variable: value === undefined ? "" : value
            }));
        },

        onCustomEvent: function (eventName, params) {
            this.exec("onCustomEvent", {eventName: eventName, params: params});
        }
    };
})(window);
