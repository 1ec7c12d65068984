/*
 * Serializable holder for one payment step's outcome: status and response codes, message, numeric
 * service and function codes and extra reply parameters. toString puts each field on its own line,
 * with the extraParams map at the end.
 */
package com.bramelio.plugin.trans.model;

import java.io.Serializable;
import java.util.HashMap;

public final class TransResult implements Serializable {
	public String status = null;
	public String respCode = null;
	public String errorCode = null;
	public String respMsg = null;
	public int serviceCode;
	public int funcode;
	@SuppressWarnings("all")
	public HashMap extraParams = null;

	@Override
	public final String toString() {
		return "service_code= " + this.serviceCode + "\nfuncode= " + this.funcode + "\nstatus= "
				+ this.status + "\nrespCode= " + this.respCode + "\nerrorCode=" + this.errorCode
				+ "\nrespMsg= " + this.respMsg + "\n" + this.extraParams;
	}
}
