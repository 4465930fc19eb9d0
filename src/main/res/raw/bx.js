// BX: the event bus of a component. Handlers are added by event name; Java fires component events
// with BX.onCustomEvent(name, [params]), and the natives bitrix_sessid, postComponentEvent and
// postWebEvent are attached to BX afterwards.
var BX = {
	handlers: {},

	addCustomEvent: function (name, handler) {
		(this.handlers[name] = this.handlers[name] || []).push(handler);
	},

	removeCustomEvent: function (name, handler) {
		var list = this.handlers[name] || [];
		var index = list.indexOf(handler);
		if (index >= 0) list.splice(index, 1);
	},

	onCustomEvent: function (name, args) {
		var list = (this.handlers[name] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args || []);
		}
	}
};
