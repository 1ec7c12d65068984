/*
 * Checked exception signalling an expired fingerprint; it carries only a message.
 */
package com.velreren.security.fingerprint.exception;

public class FingerPrintExpiredException extends Exception {
    public FingerPrintExpiredException(String message) {
        super(message);
    }
}
