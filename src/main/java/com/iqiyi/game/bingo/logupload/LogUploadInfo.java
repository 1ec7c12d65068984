/*
 * Collects one crash log's fields through chained setters. Each setter stores its argument and
 * returns this, so the whole record can be filled in one expression before it is serialised.
 */
package com.iqiyi.game.bingo.logupload;

/**
 * One crash log as posted to the log server; gson writes the fields as the JSON body.
 */
public class LogUploadInfo {
    /**
     * No field has a naming annotation, so gson uses the field names as the JSON keys; renaming a
     * field changes what the server receives.
     */
    private String bugType;
    private String productType;
    private String productVersion;
    private String sn;
    private String sdkVersion;
    private String sdkMVersion;
    private String romVersion;
    private String macAddress;
    private String timeStamp;
    private String productName;
    private String productId;
    private String logName;
    /**
     * Fields never set stay null, and gson by default leaves null fields out of the JSON.
     */
    private String logContent;

    public LogUploadInfo setBugType(String bugType) {
        this.bugType = bugType;
        return this;
    }

    public LogUploadInfo setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public LogUploadInfo setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    /**
     * The method is setSN, but the key written is the field name, sn.
     */
    public LogUploadInfo setSN(String sn) {
        this.sn = sn;
        return this;
    }

    public LogUploadInfo setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public LogUploadInfo setSdkMVersion(String sdkMVersion) {
        this.sdkMVersion = sdkMVersion;
        return this;
    }

    public LogUploadInfo setRomVersion(String romVersion) {
        this.romVersion = romVersion;
        return this;
    }

    public LogUploadInfo setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public LogUploadInfo setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public LogUploadInfo setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public LogUploadInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public LogUploadInfo setLogName(String logName) {
        this.logName = logName;
        return this;
    }

    public LogUploadInfo setLogContent(String logContent) {
        this.logContent = logContent;
        return this;
    }
}
