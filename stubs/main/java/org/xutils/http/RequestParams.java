/*
 * Stand-in for xUtils3 (org.xutils) RequestParams: the URL of a request and where to save the
 * downloaded file.
 */
package org.xutils.http;

public class RequestParams {

    private final String uri;
    private boolean autoResume;
    private String saveFilePath;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /** true: a partial file already at the save path is continued instead of restarted */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }
}
