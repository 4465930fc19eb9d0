// cordova.exec(success, fail, service, action, args) over the native __cordovaBridge.exec, which
// calls back with the plugin result status (1 is OK, 0 no result) and the JSON-encoded message.
var cordova = {
	exec: function (success, fail, service, action, args) {
		__cordovaBridge.exec(service, action, args || [], function (status, message) {
			var result = message;
			try {
				result = JSON.parse(message);
			} catch (e) {
			}
			if (status === 1) {
				if (success) success(result);
			} else if (status !== 0 && fail) {
				fail(result);
			}
		});
	}
};
