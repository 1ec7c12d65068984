/*
 * Drives TransFlow end to end against a local PayServer stub. Each test points the static
 * PayConstants.SERVER_URL at the stub, dispatches a service number with a form-encoded request,
 * and checks the funcodes the stub received, the status texts shown and the returned TransResult.
 * Service 1 sends an init (B001) then a scan (B002), service 2 a scan then a query, and service 3
 * a query (B003). The URL is put back after each test because it is shared static state.
 */
package com.bramelio.plugin.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramelio.plugin.config.PayConstants;
import com.bramelio.plugin.trans.model.TransResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.PayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransFlowTest {
	private static final String QUERY = "funcode=B003&appId=app01&mhtOrderNo=M1001";

	/**
	 * Read when JUnit builds the test instance, before setUp replaces it, so tearDown can restore
	 * the real URL.
	 */
	private final String savedUrl = PayConstants.SERVER_URL;
	private final List<String> shown = new ArrayList<String>();
	private PayServer server;

	@Before
	public void setUp() throws Exception {
		server = new PayServer().start();
		PayConstants.SERVER_URL = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
		PayConstants.SERVER_URL = savedUrl;
	}

	/**
	 * Each call makes a new flow, and all of them report into the same shown list.
	 */
	private TransFlow flow() {
		return new TransFlow(new StatusReporter() {
			@Override
			public void showStatus(String status) {
				shown.add(status);
			}
		});
	}

	/**
	 * An empty amount makes the stub refuse the init, which refusedRequestsGiveFailResult relies
	 * on.
	 */
	private static String order(String channel, String amount) {
		return "funcode=B001&appId=app01&mhtOrderNo=M1001&mhtOrderName=coins&mhtOrderType=01"
				+ "&mhtCurrencyType=156&mhtOrderAmt=" + amount + "&mhtOrderStartTime=20261217120000"
				+ "&mhtCharset=UTF-8&deviceType=01&payChannelType=" + channel
				+ "&mhtSignType=MD5&mhtSignature=abc";
	}

	@Test
	public void initThenSecurityScan() {
		TransResult result = flow().dispatch(1, order("12", "100"));

		assertEquals(Arrays.asList("B001", "B002"), server.getFuncodes());
		assertEquals(Arrays.asList("订单初始化中...", "支付安全扫描"), shown);
		assertEquals("A001", result.status);
		assertEquals("A001", result.respCode);
		assertEquals(1, result.serviceCode);
		// funcode 2 shows that the result comes from the scan, the last step.
		assertEquals(2, result.funcode);
		assertEquals("12", result.extraParams.get("payChannelType"));
		assertTrue(((String) result.extraParams.get("nowPayOrderNo")).startsWith("NP"));
		assertFalse(result.extraParams.containsKey("responseMsg"));
	}

	@Test
	public void queryLeavesOrderUnpaidAfterOneRequery() {
		// Creates order M1001 on the stub so that the query below finds it.
		flow().dispatch(1, order("13", "600"));

		TransResult result = flow().dispatch(3, QUERY);
		// B001, B002, then the query and its one re-query for a pending status
		assertEquals(Arrays.asList("B003", "B003"), server.getFuncodes().subList(2, 4));
		assertEquals(PayServer.UNPAID, result.status);
		assertEquals("A001", result.respCode);
		// The extras carry the stub's order number but not the signature or the amount.
		assertEquals("NP", ((String) result.extraParams.get("nowPayOrderNo")).substring(0, 2));
		assertFalse(result.extraParams.containsKey("signature"));
		assertFalse(result.extraParams.containsKey("mhtOrderAmt"));

		// step 2 posts the same body for the scan, then queries once more and re-queries
		result = flow().dispatch(2, QUERY, "13");
		// Seven requests: the first four above, plus the scan, the query and its re-query.
		assertEquals(7, server.getFuncodes().size());
		assertEquals(PayServer.UNPAID, result.status);
		assertEquals(1, result.serviceCode);
	}

	@Test
	public void unsupportedChannelFailsWithoutRequest() {
		// Channel "99" is turned down locally with PE001, before any request is sent.
		TransResult result = flow().dispatch(1, order("99", "100"));

		assertEquals("PE001", result.errorCode);
		assertEquals("插件不支持该渠道交易", result.respMsg);
		assertEquals(Collections.<String>emptyList(), server.getFuncodes());
	}

	@Test
	public void noServerGivesConnectFailed() {
		// The server is stopped before dispatch, so the connection itself fails and both the init
		// and the query give PE002.
		server.stop();

		TransResult init = flow().dispatch(1, order("12", "100"));
		assertEquals("PE002", init.errorCode);
		assertEquals("ERROR", init.status);

		TransResult query = flow().dispatch(3, QUERY);
		assertEquals("PE002", query.errorCode);
	}

	@Test
	public void refusedRequestsGiveFailResult() {
		// init without an amount is refused, so no scan follows
		TransResult result = flow().dispatch(1, order("12", ""));
		assertEquals("FAIL", result.status);
		assertEquals("A002", result.respCode);
		assertEquals("EB001", result.errorCode);
		assertEquals("missing mhtOrderAmt", result.respMsg);
		assertEquals(Arrays.asList("B001"), server.getFuncodes());

		// a query for an order the server does not know
		result = flow().dispatch(3, QUERY);
		assertEquals("A002", result.respCode);
		assertEquals("unknown order", result.respMsg);
	}

	@Test
	public void httpErrorIsRetriedTwiceThenConnectFailed() {
		// An empty body carries no funcode, so the stub records "" and answers with an HTTP error.
		// The three requests are one try plus two retries.
		TransResult result = flow().dispatch(3, "");

		assertEquals(Arrays.asList("", "", ""), server.getFuncodes());
		assertEquals("PE002", result.errorCode);
	}
}
