/*
 * Stand-in for xUtils3 (org.xutils) HttpManager, reached through x.http(): downloads a file.
 */
package org.xutils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.File;

public class HttpManager {

    HttpManager() {
    }

    /**
     * GETs params' URI into its save file path (continued when auto-resume is set); the callback
     * gets the saved File.
     */
    @SuppressWarnings("unchecked")
    public <T> Callback.Cancelable get(final RequestParams params, Callback.CommonCallback<T> callback) {
        return new RequestTask<T>(callback) {
            @Override
            protected T doInBackground() throws Exception {
                return (T) download(params.getUri(), new File(params.getSaveFilePath()), params.isAutoResume());
            }
        }.start();
    }
}
