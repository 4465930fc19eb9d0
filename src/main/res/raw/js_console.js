// The native console methods take one argument: each call passes all its arguments as one array.
(function (console) {
	["log", "info", "warn", "error", "trace"].forEach(function (name) {
		var nativeMethod = console[name];
		console[name] = function () {
			nativeMethod(Array.prototype.slice.call(arguments));
		};
	});
})(console);
