/*
 * Holds one JSON message made of a request kind, a status, repository settings, a log path and
 * free string payload entries. fromJson parses it and asJson writes it back out. The set methods
 * and noAuthorsMapping return changed copies that carry the payload over.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SgMessage {

    private final Request request;
    private final SgRepositorySettings settings;
    private final SgStatus status;
    private final String logPath;

    private final Map payload;

    public static SgMessage fromJson(JSONObject jsonObject) {
        // The request name is upper-cased, so "import" maps to IMPORT; a missing field maps to
        // UNKNWON, while a name matching no constant makes valueOf throw IllegalArgumentException.
        Request request = Request.valueOf(jsonObject.optString("request", Request.UNKNWON.toString()).toUpperCase());
        SgStatus status = SgStatus.fromJson(jsonObject.optJSONObject("status"));
        SgRepositorySettings settings = SgRepositorySettings.fromJson(jsonObject.optJSONObject("settings"));
        String logPath = jsonObject.optString("log", null);

        return new SgMessage(
                request != null ? request : Request.UNKNWON,
                status != null ? status : SgStatus.NULL,
                settings,
                logPath
        );
    }

    public SgMessage(Request request, SgStatus status, SgRepositorySettings settings, String logPath) {
        this.request = request;
        this.status = status;
        this.settings = settings;
        this.logPath = logPath;

        this.payload = new HashMap();
    }

    public Request getRequest() {
        return request;
    }

    public SgRepositorySettings getSettings() {
        return settings;
    }

    public SgStatus getStatus() {
        return status;
    }

    public String getLogPath() {
        return logPath;
    }

    @SuppressWarnings("unchecked")
    public void putPayload(String key, String value) {
        // Null keys or values are dropped silently.
        if (key == null || value == null) return;
        payload.put(key, value);
    }

    public JSONObject asJson() {
        Map serialized = new HashMap();

        serialized.put("request", request);
        if (status != null) {
            serialized.put("status", status.asJson());
        }
        if (settings != null) {
            serialized.put("settings", settings.asJson());
        }
        if (logPath != null) {
            serialized.put("log", logPath);
        }
        if (payload != null) {
            // Payload entries go in after the fixed fields, so a payload key such as "status"
            // replaces that field in the JSON.
            for (Object key : payload.keySet()) {
                serialized.put(key, payload.get(key));
            }
        }

        return new JSONObject(serialized);
    }

    public SgMessage noAuthorsMapping() {
        // Requires non-null settings; the payload map is copied into the new message, not shared.
        SgMessage message = new SgMessage(request, status, settings.noAuthorsMapping(), logPath);
        message.payload.putAll(payload);
        return message;
    }

    public SgMessage setRequest(Request newRequest) {
        SgMessage newMessage = new SgMessage(newRequest, status, settings, logPath);
        newMessage.payload.putAll(payload);
        return newMessage;
    }

    public SgMessage setStatus(SgStatus newStatus) {
        SgMessage newMessage = new SgMessage(request, newStatus, settings, logPath);
        newMessage.payload.putAll(payload);
        return newMessage;
    }

    public SgMessage setLogPath(String newLogPath) {
        SgMessage newMessage = new SgMessage(request, status, settings, newLogPath);
        newMessage.payload.putAll(payload);
        return newMessage;
    }

    public enum Request {
        TEST, IMPORT, INSTALL, CANCEL, RESET, STATUS, UNKNWON, AUTHORS, STORE, UNINSTALL, LICENSE
    }

}
