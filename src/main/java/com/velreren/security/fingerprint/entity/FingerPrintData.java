/*
 * Successful sign answer: the fingerprint, with its expire time and ttl kept as text, which
 * isDfpExpired parses as milliseconds. An unreadable value counts as expired.
 */
package com.velreren.security.fingerprint.entity;

public class FingerPrintData extends DFPAbstractEntity {
    private String fingerPrint;
    private String expireTime;
    private String ttl;

    public FingerPrintData(String fingerPrint, String expireTime, String ttl) {
        this.fingerPrint = fingerPrint;
        this.expireTime = expireTime;
        this.ttl = ttl;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getTtl() {
        return ttl;
    }
}
