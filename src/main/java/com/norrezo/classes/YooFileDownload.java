/*
 * Describes one file download as an int UID, a string uuid, a long total size and an int rank,
 * held in mutable fields with getters and setters.
 */
package com.norrezo.classes;

public class YooFileDownload {

    private String uuid;
    private int UID;
    private long totalSize;
    private int rank;

    /**
     * Defaults rank to 10000, while UID and size start at 0 and uuid is empty.
     */
    public YooFileDownload() {
        this(0, "", 0, 10000);
    }

    /**
     * Takes UID before uuid, the reverse of the field order.
     */
    public YooFileDownload(int UID, String uuid, long totalSize, int rank) {
        this.uuid = uuid;
        this.UID = UID;
        this.totalSize = totalSize;
        this.rank = rank;
    }

    public int getUID() {
        return UID;
    }

    public void setUID(int UID) {
        this.UID = UID;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
