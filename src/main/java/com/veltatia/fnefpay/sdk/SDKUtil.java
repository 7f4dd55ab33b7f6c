/*
 * Builds and checks the SDK's signed XML messages. sign writes a map as a <Message> string and
 * signs it with SHA256withRSA using the PKCS#12 key named in SDKConfig. validate checks a Base64
 * signature over Plain against the configured X.509 certificate. getMessage, getSignature and
 * createMapByXml take a reply apart. sign and validate read their key files on every call, so
 * SDKConfig must be loaded first.
 */
package com.veltatia.fnefpay.sdk;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 
 * 类: SDKUtil， 类描述: 报文签名、验签与解析工具类
 */
public class SDKUtil {

	private static final String ALGORITHM = "SHA256withRSA";

	/**
	 * 过滤空值
	 * 
	 * @param data
	 * @return 不含空值的新Map
	 */
	public static Map<String, Object> filterBlank(Map<String, Object> data) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> en : data.entrySet()) {
			// Drops nulls and values whose toString is empty or whitespace, so " " is removed,
			// while a nested map is kept because its toString is at least {}.
			if (null != en.getValue() && !isEmpty(en.getValue().toString())) {
				result.put(en.getKey(), en.getValue());
			}
		}
		return result;
	}

	/**
	 * 用商户私钥签名，返回 Plain 与 Signature
	 * 
	 * @param data
	 * @param encoding
	 * @return
	 */
	public static Map<String, String> sign(Map<String, Object> data, String encoding) {
		// No filtering happens here, and a null value is written as the text null. The element
		// order follows the map's iteration, so the receiver must verify Plain exactly as sent.
		String plain = "<Message>" + toXml(data) + "</Message>";
		SDKConfig config = SDKConfig.getConfig();
		// With an unloaded config this throws NullPointerException outside the try, so it is not
		// wrapped in IllegalStateException.
		char[] pwd = config.getSignCertPwd().toCharArray();
		Map<String, String> result = new HashMap<String, String>();
		try (InputStream in = new FileInputStream(config.getSignCertPath())) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, pwd);
			Signature signer = Signature.getInstance(ALGORITHM);
			// Only the first alias in the store is used.
			signer.initSign((PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), pwd));
			signer.update(plain.getBytes(encoding));
			result.put("Plain", plain);
			result.put("Signature", Base64.getEncoder().encodeToString(signer.sign()));
		} catch (Exception e) {
			throw new IllegalStateException("签名失败", e);
		}
		return result;
	}

	/**
	 * 用平台证书验证 Plain 的 Signature
	 * 
	 * @param data
	 * @param encoding
	 * @return
	 */
	public static boolean validate(Map<String, Object> data, String encoding) {
		try (InputStream in = new FileInputStream(SDKConfig.getConfig().getVerifyCertPath())) {
			Signature verifier = Signature.getInstance(ALGORITHM);
			verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
			verifier.update(((String) data.get("Plain")).getBytes(encoding));
			// A missing Plain or Signature, bad Base64 or an unreadable certificate all end in the
			// catch, which logs the error and returns false instead of throwing.
			return verifier.verify(Base64.getDecoder().decode((String) data.get("Signature")));
		} catch (Exception e) {
			LogUtil.writeErrorLog("验证签名异常", e);
			return false;
		}
	}

	public static boolean isEmpty(String s) {
		return null == s || s.trim().isEmpty();
	}

	/**
	 * 取应答报文中 Message 标签之间的内容
	 */
	public static String getMessage(String xml) {
		return between(xml, "Message");
	}

	/**
	 * 取应答报文中 Signature 标签之间的内容
	 */
	public static String getSignature(String xml) {
		return between(xml, "Signature");
	}

	/**
	 * XML转Map，以根元素名为键，嵌套元素转为嵌套Map
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> createMapByXml(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Map<String, Object> result = new HashMap<String, Object>();
		// The root tag is the only key, so <Response><Message>…</Message></Response> gives
		// {Response={Message={…}}}.
		result.put(root.getTagName(), toMap(root));
		return result;
	}

	/**
	 * 打印Map
	 * 
	 * @param data
	 */
	public static void printMap(Map<String, Object> data) {
		for (Map.Entry<String, Object> en : data.entrySet()) {
			LogUtil.writeLog("[" + en.getKey() + "]=[" + en.getValue() + "]");
		}
	}

	private static String between(String text, String tag) {
		int start = text.indexOf("<" + tag + ">");
		int end = text.lastIndexOf("</" + tag + ">");
		// Example: between("<Message>ab</Message>", "Message") finds start 0 and end 11, then
		// skips tag.length() + 2 = 9 characters and gives "ab". A missing or misordered tag gives
		// "".
		return start < 0 || end < start ? "" : text.substring(start + tag.length() + 2, end);
	}

	@SuppressWarnings("unchecked")
	private static String toXml(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> en : data.entrySet()) {
			Object value = en.getValue();
			sb.append('<').append(en.getKey()).append('>');
			// Values are escaped for &, < and >, but keys are not, so each key must be a valid tag
			// name.
			sb.append(value instanceof Map ? toXml((Map<String, Object>) value)
					: String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			sb.append("</").append(en.getKey()).append('>');
		}
		return sb.toString();
	}

	private static Map<String, Object> toMap(Element element) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element child = (Element) node;
				// An element with any child element becomes a nested map, and other elements give
				// their text. A repeated sibling tag keeps only its last value, and attributes are
				// dropped.
				result.put(child.getTagName(), child.getElementsByTagName("*").getLength() > 0 ? toMap(child)
						: child.getTextContent());
			}
		}
		return result;
	}
}
