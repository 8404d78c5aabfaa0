/*
 * Holds one ranged piece of a download as plain mutable state: a string key, a start and stop
 * position as longs, and an int part number, each read and written through a getter and setter.
 */
package com.norrezo.classes;

public class DownloadInfo {
    private String key;
    private long startRange;
    private long stopRange;
    private int partNumber;

    /**
     * Defaults to an empty key, with both range ends and the part number at 0.
     */
    public DownloadInfo() {
        this("", 0, 0, 0);
    }

    public DownloadInfo(String key, long startRange, long stopRange, int partNumber) {
        this.key = key;
        this.startRange = startRange;
        this.stopRange = stopRange;
        this.partNumber = partNumber;
    }

    public long getStartRange() {
        return startRange;
    }

    public void setStartRange(long startRange) {
        this.startRange = startRange;
    }

    public long getStopRange() {
        return stopRange;
    }

    public void setStopRange(long stopRange) {
        this.stopRange = stopRange;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
