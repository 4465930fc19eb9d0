/*
 * Runs a background action, with optional steps before and after it on a Handler's thread, by
 * default the main thread. A Task is configured with chained setters. execute then posts the
 * before step to the handler, which in turn submits the action to an executor. When the action
 * ends, the after step and any exception callback are posted back to the handler.
 */
package com.midavel.tools.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.midavel.tools.functional.Fn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Async {

    /**
     * Shared by every Task built without an executor: one thread per available processor, so with
     * four cores at most four actions run at once.
     */
    private static final ExecutorService DEFAULT_EXECUTOR_SERVICE = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static class Task {
        private final Handler handler;
        private final ExecutorService executorService;

        private Runnable beforeAction = null;
        private Runnable action = null;
        private Runnable afterAction = null;

        private Fn.VoidUnary<Throwable> onException = null;

        public Task(Handler handler, ExecutorService executorService) {
            this.handler = handler;
            this.executorService = executorService;
        }

        public Task() {
            this(new Handler(Looper.getMainLooper()));
        }

        public Task(Handler handler) {
            this(handler, DEFAULT_EXECUTOR_SERVICE);
        }

        public Task(ExecutorService executorService) {
            this(new Handler(Looper.getMainLooper()), executorService);
        }

        public Task before(Runnable action) {
            this.beforeAction = action;
            return this;
        }

        public Task action(Runnable action) {
            this.action = action;
            return this;
        }

        public Task after(Runnable action) {
            this.afterAction = action;
            return this;
        }

        public Task onException(Fn.VoidUnary<Throwable> onException) {
            this.onException = onException;
            return this;
        }

        protected void postWithErrorHandling(Runnable r) {
            synchronized (handler) {
                handler.post(() -> {
                    try {
                        r.run();
                    } catch (Throwable e) {
                        // onException is posted as a new message, so it runs after the failing
                        // step has returned; with no callback set, the error is dropped.
                        if (onException != null)
                            handler.post(() -> onException.apply(e));
                    }
                });
            }
        }

        public void execute() {
            if (action == null) {
                throw new IllegalStateException("action is not set");
            }

            if (beforeAction != null) {
                postWithErrorHandling(() -> {
                    beforeAction.run();
                    // The action is submitted only after the before step returns normally; if that
                    // step throws, the action never runs and only onException is posted.
                    doAction();
                });
            } else {
                doAction();
            }
        }

        private void doAction() {
            synchronized (executorService) {
                executorService.submit(() -> {
                    try {
                        action.run();

                        if (afterAction != null) {
                            postWithErrorHandling(afterAction);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // The after step is posted even when the action fails, and before
                        // onException, so on the same handler it runs first.
                        if (afterAction != null) {
                            postWithErrorHandling(afterAction);
                        }
                        if (onException != null)
                            handler.post(() -> onException.apply(e));
                    }
                });
            }
        }
    }
}
