// Requests of component scripts go through the native XMLHTTPRequest, also under its usual name.
var XMLHttpRequest = XMLHTTPRequest;
