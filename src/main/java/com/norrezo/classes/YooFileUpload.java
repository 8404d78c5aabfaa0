/*
 * Tracks the state of one file upload: its UID, path, uuid, upload id and last-modified time, plus
 * five int flags for init, complete and abort status and for a pending abort or complete. Every
 * field is mutable through a matching getter and setter. Nothing here checks the flags against
 * each other, so any consistency between them is up to callers.
 */
package com.norrezo.classes;

public class YooFileUpload {

    private String path;
    private String uuid;
    private String uploadId;
    private long lastModifiedDate;
    /**
     * The status and intent fields are plain ints, not booleans, so any value can be stored; the
     * no-argument constructor supplies 0 for each.
     */
    private int initStatus;
    private int completeStatus;
    private int abortStatus;
    private int willAbort;
    private int willComplete;
    private int UID;

    /**
     * Starts every int and the date at 0 and every string empty.
     */
    public YooFileUpload() {
        this(0, "", "", "", 0, 0, 0, 0, 0, 0);
    }

    /**
     * UID comes first here although its field is declared last; the remaining arguments follow
     * field order.
     */
    public YooFileUpload(int UID, String path, String uuid, String uploadId, long lastModifiedDate, int initStatus, int completeStatus, int abortStatus, int willAbort, int willComplete) {
        this.path = path;
        this.uuid = uuid;
        this.uploadId = uploadId;
        this.lastModifiedDate = lastModifiedDate;
        this.initStatus = initStatus;
        this.completeStatus = completeStatus;
        this.abortStatus = abortStatus;
        this.willAbort = willAbort;
        this.willComplete = willComplete;
        this.UID = UID;
    }

    public int getUID() {
        return UID;
    }

    public void setUID(int UID) {
        this.UID = UID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public int getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(int initStatus) {
        this.initStatus = initStatus;
    }

    public int getCompleteStatus() {
        return completeStatus;
    }

    public void setCompleteStatus(int completeStatus) {
        this.completeStatus = completeStatus;
    }

    public int getAbortStatus() {
        return abortStatus;
    }

    public void setAbortStatus(int abortStatus) {
        this.abortStatus = abortStatus;
    }

    public int getWillAbort() {
        return willAbort;
    }

    public void setWillAbort(int willAbort) {
        this.willAbort = willAbort;
    }

    public int getWillComplete() {
        return willComplete;
    }

    public void setWillComplete(int willComplete) {
        this.willComplete = willComplete;
    }
}
