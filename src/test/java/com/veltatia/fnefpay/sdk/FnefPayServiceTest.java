/*
 * Tests FnefPayService's signing, reply checks and posting, then runs each transaction type
 * against a local HTTP gateway. The helper reply builds signed replies, and request fills the
 * common fields and sends them through requestFnefPay. The transaction tests read back what
 * earlier calls stored on the gateway, so each call needs a fresh OutTransRefNo.
 */
package com.veltatia.fnefpay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SDK's rules, then each job through requestFnefPay against the gateway stand-in in stubs/.
 */
public class FnefPayServiceTest {

	private static final String ENCODING = "UTF-8";

	@BeforeClass
	public static void startGateway() throws Exception {
		// Must come first: request reads MerInstId, and the post test reads the gateway URL, from
		// this configuration.
		SDKConfig.getConfig().loadPropertiesFromSrc();
		try {
			// Exceptions thrown inside main arrive wrapped in InvocationTargetException. If
			// FnefPayGateway is not on the classpath, ClassNotFoundException escapes instead and
			// every test in the class fails.
			Class.forName("FnefPayGateway").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} catch (InvocationTargetException alreadyRunning) {
			// the port is taken: the stand-in started by hand answers instead
		}
	}

	/** A reply to the SDK, signed with the platform's test key. */
	private static String reply(String body) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/keys/platform.p12"), "123456".toCharArray());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) keyStore.getKey("platform", "123456".toCharArray()));
		// The signature covers the whole <Message>…</Message> text, tags included, which is why
		// the first test rebuilds Plain with the same wrapper.
		String message = "<Message>" + body + "</Message>";
		signer.update(message.getBytes(ENCODING));
		return "<Response>" + message + "<Signature>" + Base64.getEncoder().encodeToString(signer.sign())
				+ "</Signature></Response>";
	}

	private static Map<String, Object> request(String transId, Object... fields) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("TransId", transId);
		data.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		// nanoTime gives each call its own reference, so later lookups by OutTransRefNo find this
		// call's record.
		data.put("OutTransRefNo", "T" + System.nanoTime());
		data.put("TerminalId", "20000307");
		// fields alternate key and value, and these pairs override the defaults above; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			data.put((String) fields[i], fields[i + 1]);
		}
		return FnefPayService.requestFnefPay(data, ENCODING);
	}

	@Test
	public void signedMessageVerifiesAndChangedPlainDoesNot() throws Exception {
		String xml = reply("<RespCode>000000</RespCode>");
		Map<String, Object> signed = new HashMap<String, Object>();
		signed.put("Plain", "<Message>" + SDKUtil.getMessage(xml) + "</Message>");
		signed.put("Signature", SDKUtil.getSignature(xml));
		assertTrue(FnefPayService.validate(signed, ENCODING));
		signed.put("Plain", "<Message><RespCode>000001</RespCode></Message>");
		assertFalse(FnefPayService.validate(signed, ENCODING));
	}

	@Test
	public void processResponseXmlRejectsEmptyUnsignedAndCodelessReplies() throws Exception {
		// The three cases are an empty reply, a signed reply without RespCode, and a reply changed
		// after signing, whose signature no longer matches.
		String[] bad = { "", reply("<RespMsg>x</RespMsg>"),
				reply("<RespCode>000000</RespCode>").replace("000000", "100000") };
		for (String xml : bad) {
			try {
				FnefPayService.processResponseXml(xml, ENCODING);
				// fail throws AssertionError, which is not an Exception, so the empty catch cannot
				// hide an accepted reply.
				fail("accepted: " + xml);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void processResponseXmlReturnsNestedFields() throws Exception {
		Map<String, Object> resp = FnefPayService.processResponseXml(
				reply("<RespCode>000000</RespCode><TermInfo><Latitude>26.1 &amp; N</Latitude></TermInfo>"), ENCODING);
		assertEquals("000000", resp.get("RespCode"));
		assertEquals("26.1 & N", ((Map<?, ?>) resp.get("TermInfo")).get("Latitude"));
	}

	@Test
	public void blankValuesAreDroppedBeforeSigning() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("TxnAmt", "0.03");
		data.put("UserAhrCd", " ");
		data.put("OpUserId", null);
		// The whitespace value and the null are expected to be gone; with a single field left, the
		// element order cannot vary.
		assertEquals("<Message><TxnAmt>0.03</TxnAmt></Message>", FnefPayService.sign(data, ENCODING).get("Plain"));
	}

	@Test
	public void postGivesEmptyOnNon200AndUnreachable() {
		Map<String, String> form = FnefPayService.sign(new HashMap<String, Object>(), ENCODING);
		// Swapping gateway in the URL targets a path the server is expected not to serve, and port
		// 1 on localhost is expected to refuse the connection.
		assertEquals("", FnefPayService.post(form, SDKConfig.getConfig().getBackRequestUrl().replace("gateway", "none"), ENCODING));
		assertEquals("", FnefPayService.post(form, "http://localhost:1/", ENCODING));
	}

	@Test
	public void dynamicQrCodeAwaitsPayment() throws Exception {
		Map<String, Object> qr = request("MPQR", "TxnAmt", "0.03");
		assertTrue(((String) qr.get("QrCode")).contains((String) qr.get("PltfmSeqNo")));
		assertEquals("00", request("MPCX", "OrgOutTransRefNo", qr.get("OutTransRefNo")).get("TxnSta"));
	}

	@Test
	public void saleByPaymentCodeIsPaid() throws Exception {
		Map<String, Object> sale = request("MPBS", "TxnAmt", "0.03", "UserAhrCd", "283456789012345678");
		assertEquals("01", sale.get("TxnSta"));
		assertEquals("01", request("MPCX", "OrgOutTransRefNo", sale.get("OutTransRefNo")).get("TxnSta"));
	}

	@Test
	public void refundUpToThePaidAmount() throws Exception {
		Map<String, Object> sale = request("MPBS", "TxnAmt", "0.03", "UserAhrCd", "283456789012345678");
		// Refunds 0.02 of a 0.03 sale; a second 0.02 would bring the total to 0.04, above 0.03, so
		// it is refused with 100006.
		Map<String, Object> refund = request("MPOR", "OrgPltfmSeqNo", sale.get("PltfmSeqNo"), "TxnAmt", "0.02");
		assertEquals("000000", refund.get("RespCode"));
		assertEquals("01", request("MPRX", "OrgOutTransRefNo", refund.get("OutTransRefNo")).get("TxnSta"));
		Map<String, Object> refused = request("MPOR", "OrgPltfmSeqNo", sale.get("PltfmSeqNo"), "TxnAmt", "0.02");
		assertEquals("100006", refused.get("RespCode"));
		assertEquals("退款总额超过原交易金额", refused.get("RespMsg"));
	}

	@Test
	public void syncLongitudeLatitude() throws Exception {
		Map<String, Object> termInfo = new HashMap<String, Object>();
		termInfo.put("Longitude", "119.30254");
		termInfo.put("Latitude", "26.11728");
		assertEquals("000000", request("MPSY", "TermInfo", termInfo).get("RespCode"));
	}
}
