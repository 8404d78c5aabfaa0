/*
 * Carries one transfer record as mutable fields: an id, a user id, a sender id, a status string, a
 * string describing the transferred files, a sender phone string and a long date. Each field is
 * read and written through a plain accessor.
 */
package com.norrezo.classes;

public class YSTransferInfo {

    private int id;
    private int userId;
    private String status;
    private String transferFilesInfo;
    private String senderPhone;
    private int realSenderId;
    private long dateLong;

    /**
     * Defaults the three int ids to -1, the three strings to empty and the date to 0, so a record
     * built this way starts with no null strings.
     */
    public YSTransferInfo() {
        this(-1, -1, "", "", "", -1, 0);
    }

    /**
     * The date argument lands in dateLong and is read back through getDateLong.
     */
    public YSTransferInfo(int id, int userId, String status, String transferFilesInfo, String senderPhone, int realSenderId, long date) {
        this.id = id;
        this.userId = userId;
        this.status = status;
        this.transferFilesInfo = transferFilesInfo;
        this.senderPhone = senderPhone;
        this.realSenderId = realSenderId;
        this.dateLong = date;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTransferFilesInfo() {
        return transferFilesInfo;
    }

    public void setTransferFilesInfo(String transferFilesInfo) {
        this.transferFilesInfo = transferFilesInfo;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public int getRealSenderId() {
        return realSenderId;
    }

    public void setRealSenderId(int realSenderId) {
        this.realSenderId = realSenderId;
    }

    public long getDateLong() {
        return dateLong;
    }

    public void setDateLong(long dateLong) {
        this.dateLong = dateLong;
    }
}
