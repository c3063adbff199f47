/*
 * Holds one server response describing a downloadable file: a status, a base64-encoded content
 * string, a file name, a version string and a message. Each value is read once from JSON and then
 * only exposed through getters.
 */
package com.obtetec.gettaxi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleFile {
    private String status;
    private String content;
    private String fileName;
    private String versionTime;
    private String msg;

    /**
     * Every key is optional: a missing key yields an empty string rather than an exception, so
     * callers cannot tell an absent field from an empty one.
     */
    public LocaleFile(JSONObject json) throws JSONException {
        this.status = json.optString("status", "");
        // The content is stored still encoded; nothing here decodes it.
        this.content = json.optString("base64_content", "");
        this.fileName = json.optString("file_name", "");
        this.versionTime = json.optString("version", "");
        this.msg = json.optString("msg", "");
    }

    public String getStatus() {
        return this.status;
    }
    public String getContent() {
        return this.content;
    }
    public String getFileName() {
        return this.fileName;
    }
    public String getVersionTime() {
        return this.versionTime;
    }
    public String getMsg() {
        return this.msg;
    }
}
