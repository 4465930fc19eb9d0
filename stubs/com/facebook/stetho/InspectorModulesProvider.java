// Stand-in for Stetho's InspectorModulesProvider (com.facebook.stetho): gives the inspector its
// modules when a session needs them.
package com.facebook.stetho;

public interface InspectorModulesProvider {
    Stetho.InspectorModules get();
}
