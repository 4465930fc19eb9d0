/*
 * Event core for pages the app holds itself (offline copies and bundles), which load no portal
 * scripts: the app sends events to pages as BX.onCustomEvent(name, [params]).
 */
(function (window) {
    var BX = window.BX = window.BX || {};
    if (BX.onCustomEvent) {
        return;
    }

    var handlers = {};

    BX.addCustomEvent = function (eventName, handler) {
        (handlers[eventName] = handlers[eventName] || []).push(handler);
    };

    BX.removeCustomEvent = function (eventName, handler) {
        var list = handlers[eventName] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (list[i] === handler) {
                list.splice(i, 1);
            }
        }
    };

    BX.onCustomEvent = function (eventName, params) {
        var list = (handlers[eventName] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(window, params || []);
        }
    };
})(window);
