// Component-side Cordova helpers: cordova.exec (js_cordova) is all the engine provides.
