/*
 * Mutable holder for a token, URL, message, codes, JSON data and ids, with plain getters and
 * setters and no validation. getCode/setCode and getStatusCode/setStatusCode read and write the
 * same code field.
 */
package app.connection;

import org.json.JSONObject;

public class TrackerInfo {

    /**
     * The fields are package-private, so classes in app.connection may read and write them without
     * the accessors.
     */
    String ugsToken;
    String url;
    String message;
    /**
     * -1 means unset; subCode and code start at 0 and object fields at null.
     */
    int remainingAttempts = -1;
    /**
     * Left at 0 until set, and an unset 0 cannot be told apart from an explicit zero.
     */
    int subCode;
    int code;
    JSONObject data;
    String id;
    String fileId;
    String parentId;
    String reason;
    String email;

    public JSONObject getData() {
        return data;
    }

    /**
     * Stores the reference as given, so later changes to the JSONObject show through getData.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getRemainingAttempts() {
        return remainingAttempts;
    }

    public void setRemainingAttempts(int remainingAttempts) {
        this.remainingAttempts = remainingAttempts;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getUgsToken() {
        return ugsToken;
    }

    public void setUgsToken(String ugsToken) {
        this.ugsToken = ugsToken;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    public String getParentId() {
        return parentId;
    }

    /**
     * reason and email have no getters; they are read through the fields.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the same field as getCode, so after setCode(404) this also returns 404.
     */
    public int getStatusCode() {
        return code;
    }

    /**
     * Overwrites any value set by setCode.
     */
    public void setStatusCode(int statusCode) {
        this.code = statusCode;
    }
}
