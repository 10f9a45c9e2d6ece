/*
 * Installed as a crash handler: it keeps the latest trace on disk, then lets the earlier handler
 * finish the crash as usual.
 */
package com.dortatix.vectordrawing;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to the private file vectordrawing_stack.trace,
 * which MainActivity copies to the clipboard at the next start, then hands the exception to the
 * handler that was in place before, so the process still ends.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Activity app;

    public TopExceptionHandler(Activity app) {
        // This is read at construction, so the handler must be created before it is installed as
        // the default, or it would find itself and call itself without end.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // MODE_PRIVATE overwrites the file, so only the most recent crash is kept.
        try (OutputStream out = app.openFileOutput("vectordrawing_stack.trace", Context.MODE_PRIVATE)) {
            out.write(trace.toString().getBytes());
        } catch (IOException ignored) {
        }
        if (defaultHandler != null)
            defaultHandler.uncaughtException(t, e);
    }
}
