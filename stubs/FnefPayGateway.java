/*
 * Stand-in for the payment platform's gateway, for the example and the tests only. Start it from
 * the project root: java stubs/FnefPayGateway.java. It listens on loopback at fnefpay.backRequestUrl,
 * keeps what it is sent in memory, and uses the test keys in stubs/keys/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Serves one loopback HTTP path that checks a SHA256withRSA signature over the Plain form field
 * against the merchant certificate, then parses Plain as XML into nested maps. It acts on the
 * request by TransId, recording payments, refunds and terminal positions in static maps shared by
 * every request. It always answers HTTP 200 with a Message element signed by the platform key,
 * where a RespCode other than 000000 marks a rejected request.
 */
public class FnefPayGateway {

	static final char[] PASSWORD = "123456".toCharArray();
	/** 支付、退款按 OutTransRefNo 记录，终端经纬度按 TerminalId 记录 */
	static final Map<String, Map<String, String>> payments = new HashMap<>(), refunds = new HashMap<>(),
			terminals = new HashMap<>();
	static PrivateKey platformKey;
	static PublicKey merchantKey;
	static int seq;

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/fnefpay_sdk.properties")) {
			properties.load(in);
		}
		URL url = new URL(properties.getProperty("fnefpay.backRequestUrl"));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/keys/platform.p12")) {
			keyStore.load(in, PASSWORD);
		}
		platformKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), PASSWORD);
		try (InputStream in = new FileInputStream("stubs/keys/merchant.cer")) {
			merchantKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext(url.getPath(), FnefPayGateway::handle);
		server.start();
		System.out.println("FnefPayGateway stand-in listening on " + url);
	}

	/** 验签、处理请求，回复平台签名的应答报文 */
	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("RespCode", "000000");
		reply.put("RespMsg", "成功");
		try {
			Map<String, String> form = new HashMap<>();
			Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			for (String pair : (in.hasNext() ? in.next() : "").split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String plain = form.get("Plain");
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(merchantKey);
			verifier.update(plain.getBytes("UTF-8"));
			if (!verifier.verify(Base64.getDecoder().decode(form.get("Signature")))) {
				throw new Refused("100002", "验签失败");
			}
			reply.putAll(process(toMap(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(plain))).getDocumentElement())));
		} catch (Refused e) {
			reply.put("RespCode", e.code);
			reply.put("RespMsg", e.getMessage());
		} catch (Exception e) {
			reply.put("RespCode", "100002");
			reply.put("RespMsg", "报文或签名无效: " + e);
		}
		StringBuilder message = new StringBuilder("<Message>");
		for (Map.Entry<String, String> en : reply.entrySet()) {
			message.append('<').append(en.getKey()).append('>')
					.append(en.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(en.getKey()).append('>');
		}
		message.append("</Message>");
		byte[] body;
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(platformKey);
			signer.update(message.toString().getBytes("UTF-8"));
			body = ("<Response>" + message + "<Signature>" + Base64.getEncoder().encodeToString(signer.sign())
					+ "</Signature></Response>").getBytes("UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** 按 TransId 处理，返回应答字段 */
	@SuppressWarnings("unchecked")
	static Map<String, String> process(Map<String, Object> req) throws Refused {
		String transId = need(req, "TransId");
		Map<String, String> record = new LinkedHashMap<>();
		switch (transId) {
		case "MPQR":
		case "MPBS":
			record.put("OutTransRefNo", need(req, "OutTransRefNo"));
			record.put("TxnAmt", new BigDecimal(need(req, "TxnAmt")).toPlainString());
			record.put("PltfmSeqNo", newSeqNo());
			if ("MPQR".equals(transId)) {
				record.put("TxnSta", "00");
				record.put("QrCode", "https://localhost/fnefpay/qr?PltfmSeqNo=" + record.get("PltfmSeqNo")
						+ "&TxnAmt=" + record.get("TxnAmt"));
			} else {
				need(req, "UserAhrCd");
				record.put("TxnSta", "01");
			}
			payments.put(record.get("OutTransRefNo"), record);
			return record;
		case "MPCX":
		case "MPRX":
			Map<String, String> found = ("MPCX".equals(transId) ? payments : refunds).get(need(req, "OrgOutTransRefNo"));
			if (found == null) {
				throw new Refused("100004", "原交易不存在");
			}
			return found;
		case "MPOR":
			String orgSeqNo = need(req, "OrgPltfmSeqNo");
			record.put("OutTransRefNo", need(req, "OutTransRefNo"));
			BigDecimal txnAmt = new BigDecimal(need(req, "TxnAmt")), refundAmt = txnAmt;
			Map<String, String> paid = null;
			for (Map<String, String> payment : payments.values()) {
				if (payment.get("PltfmSeqNo").equals(orgSeqNo)) {
					paid = payment;
				}
			}
			if (paid == null) {
				throw new Refused("100004", "原交易不存在");
			}
			if (!"01".equals(paid.get("TxnSta"))) {
				throw new Refused("100005", "原交易未支付成功");
			}
			for (Map<String, String> refund : refunds.values()) {
				if (refund.get("OrgPltfmSeqNo").equals(orgSeqNo)) {
					refundAmt = refundAmt.add(new BigDecimal(refund.get("TxnAmt")));
				}
			}
			if (refundAmt.compareTo(new BigDecimal(paid.get("TxnAmt"))) > 0) {
				throw new Refused("100006", "退款总额超过原交易金额");
			}
			record.put("OrgPltfmSeqNo", orgSeqNo);
			record.put("TxnAmt", txnAmt.toPlainString());
			record.put("PltfmSeqNo", newSeqNo());
			record.put("TxnSta", "01");
			refunds.put(record.get("OutTransRefNo"), record);
			return record;
		case "MPSY":
			if (!(req.get("TermInfo") instanceof Map)) {
				throw new Refused("100001", "缺少必填字段 TermInfo");
			}
			Map<String, Object> termInfo = (Map<String, Object>) req.get("TermInfo");
			record.put("TerminalId", need(req, "TerminalId"));
			record.put("Longitude", need(termInfo, "Longitude"));
			record.put("Latitude", need(termInfo, "Latitude"));
			terminals.put(record.get("TerminalId"), record);
			return record;
		default:
			throw new Refused("100003", "不支持的交易类型 " + transId);
		}
	}

	static String need(Map<String, Object> req, String key) throws Refused {
		Object value = req.get(key);
		if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
			throw new Refused("100001", "缺少必填字段 " + key);
		}
		return (String) value;
	}

	static String newSeqNo() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ++seq);
	}

	static Map<String, Object> toMap(Element element) {
		Map<String, Object> result = new HashMap<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element child = (Element) node;
				result.put(child.getTagName(), child.getElementsByTagName("*").getLength() > 0 ? toMap(child)
						: child.getTextContent());
			}
		}
		return result;
	}

	/** 拒绝交易，带应答码 */
	static class Refused extends Exception {
		final String code;

		Refused(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
