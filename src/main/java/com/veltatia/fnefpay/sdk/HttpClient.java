/*
 * Posts a map as a URL-encoded form over HttpURLConnection and keeps the reply text. Construct it
 * with the URL and the timeouts in milliseconds, call send, then call getResult. The result field
 * is written only on status 200, so after any other status getResult still gives the previous
 * body, or null if there is none.
 */
package com.veltatia.fnefpay.sdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * 
 * 类: HttpClient， 类描述: 以表单方式POST请求报文
 */
public class HttpClient {

	private String url;
	private int connectTimeout;
	private int readTimeout;
	/** 应答报文 */
	private String result;

	public HttpClient(String url, int connectTimeout, int readTimeout) {
		this.url = url;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * 发送请求，状态码为200时保存应答报文
	 * 
	 * @param data
	 * @param encoding
	 * @return http状态码
	 * @throws Exception
	 */
	public int send(Map<String, String> data, String encoding) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> en : data.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Each key and value is percent-encoded in the given charset, so {a=1 2} gives a=1+2,
			// and the pairs follow the map's iteration order; a null value makes URLEncoder throw
			// NullPointerException.
			form.append(URLEncoder.encode(en.getKey(), encoding)).append('=')
					.append(URLEncoder.encode(en.getValue(), encoding));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(encoding));
		}
		int status = conn.getResponseCode();
		if (200 == status) {
			// The \A delimiter makes the whole stream one token, so the full body is read at once,
			// and an empty body gives "".
			try (Scanner in = new Scanner(conn.getInputStream(), encoding).useDelimiter("\\A")) {
				result = in.hasNext() ? in.next() : "";
			}
		}
		return status;
	}

	public String getResult() {
		return result;
	}
}
