// Stand-in for J2V8's V8Runnable (com.eclipsesource.v8.utils): a task run with a locked runtime.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;

public interface V8Runnable {

	void run(V8 runtime);
}
