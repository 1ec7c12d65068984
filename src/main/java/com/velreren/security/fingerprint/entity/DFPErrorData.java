/*
 * Error outcome of the sign server's answer, holding a single message. Its toString text is what
 * the error record stores.
 */
package com.velreren.security.fingerprint.entity;

public class DFPErrorData extends DFPAbstractEntity {
    private String errorMsg;

    public DFPErrorData(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The error record keeps String.valueOf of this object.
     */
    @Override
    public String toString() {
        return "DFPErrorData{errorMsg=" + errorMsg + "}";
    }
}
