// Plugin list read by cordova.js: the pages use no JavaScript plugin modules.
cordova.define('cordova/plugin_list', function (require, exports, module) {
    module.exports = [];
    module.exports.metadata = {};
});
