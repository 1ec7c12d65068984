package com.bramelio.plugin.core.trans.factory;

import com.bramelio.plugin.trans.model.TransResult;

import java.util.HashMap;

/**
 * Fills the one TransResult of a flow and returns it. serviceCode and funcode are left as the
 * flow set them.
 */
public final class TransResultFactory {
	private static final String STATUS_FAIL = "FAIL";
	private static final String STATUS_ERROR = "ERROR";

	private final TransResult transResult;

	public TransResultFactory(TransResult transResult) {
		this.transResult = transResult;
	}

	/** The server could not be reached or gave no usable answer. */
	public TransResult connectFailed() {
		return pluginError("PE002", "网络通讯失败");
	}

	/** The plug-in itself stopped the transaction. */
	public TransResult pluginError(String code, String msg) {
		return fill(STATUS_ERROR, null, code, msg, null);
	}

	/** The server answered with a failure responseCode. */
	@SuppressWarnings("all")
	public TransResult failResult(String code, HashMap params) {
		return fill(STATUS_FAIL, code, (String) params.get("errorCode"),
				(String) params.get("responseMsg"), params);
	}

	/** The server answered; code is the step's status (responseCode or transStatus). */
	@SuppressWarnings("all")
	public TransResult statusResult(String code, HashMap params) {
		return fill(code, (String) params.get("responseCode"), null,
				(String) params.get("responseMsg"), params);
	}

	@SuppressWarnings("all")
	private TransResult fill(String status, String respCode, String errorCode, String respMsg,
			HashMap extraParams) {
		this.transResult.status = status;
		this.transResult.respCode = respCode;
		this.transResult.errorCode = errorCode;
		this.transResult.respMsg = respMsg;
		this.transResult.extraParams = extraParams;
		return this.transResult;
	}
}
