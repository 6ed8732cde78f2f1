/*
 * Wraps a Runnable so execute() is skipped once the token reports cancellation, and any throwable
 * is first passed to the default uncaught-exception handler, if set, then rethrown.
 */
package com.fenreria.sdk;

abstract class CancellableTask implements Runnable {
    final CallbackDrawable token;

    CancellableTask(CallbackDrawable token) {
        this.token = token;
    }

    @Override
    public final void run() {
        try {
            if (token.isCancelled()) return;
            execute();
        } catch (Throwable t) {
            Thread.UncaughtExceptionHandler handler =
                    Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), t);
            }
            throw(t);
        }
    }

    abstract void execute();
}
