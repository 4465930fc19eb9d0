// A component script with a fault: it calls a function that no script defines.
var ready = true;
notDefinedAnywhere();
