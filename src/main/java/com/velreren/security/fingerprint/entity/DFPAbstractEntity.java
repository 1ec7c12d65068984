package com.velreren.security.fingerprint.entity;

/**
 * What the sign server's answer parses to: FingerPrintData or DFPErrorData.
 */
public abstract class DFPAbstractEntity {
}
