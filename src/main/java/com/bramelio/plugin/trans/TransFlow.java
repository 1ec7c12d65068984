/*
 * Runs a payment transaction as numbered steps against one server URL: order initialisation, a
 * security scan and a query of the transaction status. dispatch selects the step, and each step
 * posts form-style parameters through postRequest, parses the reply with PluginTools.parseParams
 * and turns it into a TransResult through TransResultFactory. The factory is built around the same
 * TransResult this class holds, so serviceCode and funcode set here land in that shared object.
 * Progress text goes to the StatusReporter before each request, and retryCount carries state
 * across the recursive retries of the status query.
 */
package com.bramelio.plugin.trans;

import com.bramelio.plugin.config.PayConstants;
import com.bramelio.plugin.core.PayValidator;
import com.bramelio.plugin.core.trans.factory.TransResultFactory;
import com.bramelio.plugin.trans.model.TransResult;
import com.bramelio.plugin.core.trans.step.TransStepHandler;
import com.bramelio.plugin.utils.LogUtils;
import com.bramelio.plugin.utils.NetUtils;
import com.bramelio.plugin.utils.PluginTools;

import java.util.Date;
import java.util.HashMap;

public final class TransFlow implements TransStepHandler {
	/**
	 * Shared with resultFactory, which the constructor builds around this same object.
	 */
	private TransResult transResult = null;
	private StatusReporter statusReporter = null;
	private TransResultFactory resultFactory = null;
	/**
	 * Only set to zero in the constructor, so retries spent by one query reduce those left for
	 * later queries on the same flow.
	 */
	private int retryCount;

	public TransFlow(StatusReporter statusReporter) {
		this.transResult = new TransResult();
		this.resultFactory = new TransResultFactory(this.transResult);
		this.statusReporter = statusReporter;
		this.retryCount = 0;
	}

	/**
	 * params[0] is the already encoded request and params[1] the pay channel type; the channel
	 * type is added to the parsed reply so that it reaches the result.
	 */
	private TransResult runSecurityScan(String... params) {
		String signParams = params[0];
		String payChannelType = params[1];

		this.statusReporter.showStatus("支付安全扫描");
		String resp = postRequest(PayConstants.SERVER_URL, signParams);
		if (resp == null) {
			return this.resultFactory.connectFailed();
		}
		@SuppressWarnings("all")
		HashMap resp2Map = PluginTools.parseParams(resp, true);
		resp2Map.put("payChannelType", payChannelType);

		@SuppressWarnings("all")
		String responseCode = (String) resp2Map.get("responseCode");
		// Any code other than A001 counts as failure, and the whole parsed reply, including
		// funcode and message, goes to failResult.
		if (!responseCode.equals("A001")) {
			return this.resultFactory.failResult(responseCode, resp2Map);
		}
		@SuppressWarnings("all")
		HashMap params0 = new HashMap();

		// On success, funcode, responseTime and responseMsg are dropped before the remaining reply
		// fields become the result parameters.
		resp2Map.remove("funcode");
		resp2Map.remove("responseTime");
		resp2Map.remove("responseMsg");
		params0.putAll(resp2Map);
		this.transResult.serviceCode = 1;
		this.transResult.funcode = 2;
		return this.resultFactory.statusResult(responseCode, params0);
	}

	private static String postRequest(String url, String params) {
		Date start_date = new Date(System.currentTimeMillis());
		String responseString = NetUtils.httpsPost(url, params);
		Date result_date = new Date(System.currentTimeMillis());
		LogUtils.debug("通讯消耗时长:" + String.valueOf(result_date.getTime() - start_date.getTime()) + "ms");
		// Both a null reply and the transport's failure text become null, which each caller turns
		// into connectFailed or a retry.
		if ((responseString == null) || (responseString.equals("中小开发者HTTPS服务通讯失败"))) {
			return null;
		}
		return responseString.trim();
	}

	private static void sleepMs(int delayMs) {
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			LogUtils.error("延时超时异常");
		}
	}

	private TransResult queryTransResult(String... params) {
		this.statusReporter.showStatus("查询交易结果...");

		String queryParams = params[0];
		String resp = postRequest(PayConstants.SERVER_URL, queryParams);
		if (resp == null) {
			// A failed connection is retried at most twice, waiting 100 ms and then 200 ms as
			// retryCount goes from 0 to 1 to 2; the recursive call's return value is discarded and
			// the shared transResult is returned.
			if (this.retryCount < 2) {
				sleepMs(100 * ++this.retryCount);
				queryTransResult(queryParams);
				return this.transResult;
			}
			return this.resultFactory.connectFailed();
		}
		@SuppressWarnings("all")
		HashMap resp2Map = PluginTools.parseParams(resp, true);

		@SuppressWarnings("all")
		String responseCode = (String) resp2Map.get("responseCode");
		// Only A002 ends the query as a failure here; other codes go on to the transStatus check.
		if (responseCode.equals("A002")) {
			return this.resultFactory.failResult(responseCode, resp2Map);
		}
		@SuppressWarnings("all")
		HashMap publicResult = new HashMap();

		// Order and signing fields echoed by the server are removed, so the result parameters keep
		// only the other reply fields.
		resp2Map.remove("appId");
		resp2Map.remove("mhtOrderNo");
		resp2Map.remove("mhtOrderName");
		resp2Map.remove("mhtOrderType");
		resp2Map.remove("mhtCurrencyType");
		resp2Map.remove("mhtOrderAmt");
		resp2Map.remove("mhtOrderTimeOut");
		resp2Map.remove("mhtOrderStartTime");
		resp2Map.remove("mhtCharset");
		resp2Map.remove("deviceType");
		resp2Map.remove("payChannelType");
		resp2Map.remove("settleAmt");
		resp2Map.remove("responseTime");
		resp2Map.remove("signType");
		resp2Map.remove("signature");

		publicResult.putAll(resp2Map);
		@SuppressWarnings("all")
		String transStatus = (String) resp2Map.get("transStatus");
		// A003 or A004 triggers one more query after 200 ms, and only while no retry has been
		// used. For example, a first reply of A003 with retryCount 0 sets retryCount to 1 and
		// queries again, discards that outcome, and then returns statusResult for the first
		// reply's A003.
		if ((transStatus.equals("A003")) || (transStatus.equals("A004"))) {
			if (this.retryCount > 0) {
				return this.resultFactory.statusResult(transStatus, publicResult);
			}
			sleepMs(200);
			this.retryCount += 1;

			queryTransResult(queryParams);
		}
		return this.resultFactory.statusResult(transStatus, publicResult);
	}

	@Override
	public final TransResult dispatch(int step, String... params) {
		switch (step) {
		case 1:
			this.statusReporter.showStatus("订单初始化中...");
			String params1 = params[0];
			@SuppressWarnings("all")
			HashMap params2Map = PluginTools.parseParams(params1, false);
			// A channel the validator rejects ends with plugin error PE001 before any request is
			// sent.
			if (!PayValidator.isChannelSupported(params2Map)) {
				return this.resultFactory.pluginError("PE001", "插件不支持该渠道交易");
			}
			String req1 = postRequest(PayConstants.SERVER_URL, params1);
			if (req1 == null) {
				return this.resultFactory.connectFailed();
			}
			@SuppressWarnings("all")
			HashMap resp1Map = PluginTools.parseParams(req1, true);

			@SuppressWarnings("all")
			String code = (String) resp1Map.get("responseCode");
			if (!code.equals("A001")) {
				return this.resultFactory.failResult(code, resp1Map);
			}
			@SuppressWarnings("all")
			HashMap params3 = new HashMap();

			// Merchant request fields not needed later are removed. The reply and the remaining
			// request fields are then merged, with a request value overriding a reply value under
			// the same key.
			params2Map.remove("mhtOrderType");
			params2Map.remove("mhtCurrencyType");
			params2Map.remove("mhtOrderDetail");
			params2Map.remove("mhtOrderTimeOut");
			params2Map.remove("mhtOrderStartTime");
			params2Map.remove("notifyUrl");
			params2Map.remove("mhtCharset");
			params2Map.remove("mhtReserved");
			params2Map.remove("mhtSignType");
			params2Map.remove("mhtSignature");

			resp1Map.remove("funcode");
			resp1Map.remove("responseMsg");
			resp1Map.remove("responseTime");

			params3.putAll(resp1Map);
			params3.putAll(params2Map);
			@SuppressWarnings("all")
			String payChannelType = (String) params3.get("payChannelType");
			@SuppressWarnings("all")
			String appId = (String) params3.get("appId");
			@SuppressWarnings("all")
			String nowPayOrderNo = (String) params3.get("nowPayOrderNo");
			@SuppressWarnings("all")
			String orderSysReserveSign = (String) params3.get("orderSysReserveSign");

			@SuppressWarnings("all")
			HashMap params4 = new HashMap();
			// The scan request is built from funcode B002 plus four values picked from the merged
			// map.
			params4.put("funcode", "B002");
			params4.put("appId", appId);
			params4.put("nowPayOrderNo", nowPayOrderNo);
			params4.put("orderSysReserveSign", orderSysReserveSign);
			params4.put("payChannelType", payChannelType);
			String req2 = PluginTools.buildParams(params4, false, false);
			return runSecurityScan(req2, payChannelType);
		case 2:
			// The scan's own result is discarded: step 2 returns the query result, and params[0]
			// is posted again as the query request.
			runSecurityScan(params);
			// falls through to query the transaction result
		case 3:
			return queryTransResult(params);
		}
		return null;
	}
}
