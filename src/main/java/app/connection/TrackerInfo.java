package app.connection;

import org.json.JSONObject;

/**
 * Plain holder. Fields are package-private, so code in app.connection can read them directly.
 */
public class TrackerInfo {

    String name;
    String action;
    String text;
    /**
     * -1 means unset; count and code start at 0 and object fields at null.
     */
    int priority = -1;
    int count;
    int code;
    JSONObject data;
    String topic;
    String payload;
    String sessionId;
    String reason;
    String subject;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    public String getSessionId() {
        return sessionId;
    }

    /**
     * reason and subject have no getters; they are read through the fields.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getStatusCode() {
        return code;
    }

    public void setStatusCode(int statusCode) {
        this.code = statusCode;
    }

    public void setMessage(String message) {
        this.text = message;
    }

    public void setSubCode(int subCode) {
        this.count = subCode;
    }

    public void setRemainingAttempts(int remainingAttempts) {
        this.priority = remainingAttempts;
    }

    public void setId(String id) {
        this.topic = id;
    }

    public void setUgsToken(String ugsToken) {
        this.name = ugsToken;
    }

    public void setParentId(String parentId) {
        this.sessionId = parentId;
    }

    public void setFileId(String fileId) {
        this.payload = fileId;
    }

    public String getFileId() {
        return payload;
    }

    public void setUrl(String url) {
        this.action = url;
    }

    public String getUrl() {
        return action;
    }

    public void setEmail(String email) {
        this.subject = email;
    }
}
