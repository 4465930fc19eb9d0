/*
 * Module bound to a JsBaseContext: initialized with it, destroyed with it.
 */
package com.midavel.android.jscore;

public interface IJsModule<A extends JsBaseContext> {

    void initModule(A context);
    void destroyModule();
}
