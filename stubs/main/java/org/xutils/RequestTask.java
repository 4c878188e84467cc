/*
 * Stand-in for xUtils3 (org.xutils): the background task behind x.http() and x.image(). The work
 * runs on a worker thread; its outcome goes to the callback on the main thread.
 */
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class RequestTask<T> implements Callback.Cancelable, Runnable {

    /** daemon workers: a pending load never keeps a (test) JVM alive */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "xutils-task");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Callback.CommonCallback<T> callback;
    /** set once the outcome (success, error or cancel) has been delivered */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private volatile boolean cancelled = false;

    RequestTask(Callback.CommonCallback<T> callback) {
        this.callback = callback;
    }

    RequestTask<T> start() {
        EXECUTOR.execute(this);
        return this;
    }

    /** the work, on a worker thread */
    protected abstract T doInBackground() throws Exception;

    /** on the main thread, before the callback hears of the result */
    protected void onResult(T result) {
    }

    /** on the main thread, before the callback hears of the error */
    protected void onFailed(Throwable ex) {
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        T result = null;
        Throwable error = null;
        try {
            result = doInBackground();
        } catch (Throwable ex) {
            error = ex;
        }
        final T finalResult = result;
        final Throwable finalError = error;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                deliver(finalResult, finalError);
            }
        });
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverCancel();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    deliverCancel();
                }
            });
        }
    }

    private void deliverCancel() {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        if (callback != null) {
            callback.onCancelled(new Callback.CancelledException("cancelled by user"));
            callback.onFinished();
        }
    }

    private void deliver(T result, Throwable error) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        if (error == null) {
            onResult(result);
            if (callback != null) {
                try {
                    callback.onSuccess(result);
                } catch (Throwable ex) {
                    callback.onError(ex, true);
                }
            }
        } else {
            onFailed(error);
            if (callback != null) {
                callback.onError(error, false);
            }
        }
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Saves the body of url to file. With resume, a partial file is continued from its length
     * (Range header); a server that ignores the range sends the whole body, which replaces it.
     */
    File download(String url, File file, boolean resume) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long existing = resume && file.exists() ? file.length() : 0;
        HttpURLConnection conn = open(url);
        if (existing > 0) {
            conn.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        try {
            int code = conn.getResponseCode();
            if (code == 416 && existing > 0) {
                // the range starts at the end: the file is already complete
                return file;
            }
            if (code >= 300) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, existing > 0 && code == 206);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        return file;
    }

    /** Reads the whole body of url. */
    byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (cancelled) {
                throw new Callback.CancelledException("cancelled by user");
            }
            out.write(buffer, 0, n);
        }
    }
}
