/*
 * Turns a field map into a signed request, posts it to the configured back-end URL and parses the
 * XML reply into a verified map. requestFnefPay chains sign, post and processResponseXml in that
 * order. post logs its errors and returns an empty string instead of throwing, so a transport
 * problem surfaces only as processResponseXml's exception for an empty reply.
 */
package com.veltatia.fnefpay.sdk;

import java.util.Map;

/**
 * 
 * 类: FnefPayService， 类描述: 交易请求类
 */
public class FnefPayService {
	
	/**
	 * 
	 * 方法: requestFnefPay 描述: 签名、发送请求并处理返回报文
	 *
	 * @param data
	 * 参数：contentData
	 * @throws Exception 
	 * @see FnefPayService
	 */
	public static Map<String, Object> requestFnefPay(Map<String, Object> data, String encoding) throws Exception {
		Map<String, String> reqData = sign(data,encoding);
		String requestBackUrl = SDKConfig.getConfig().getBackRequestUrl();
		String rspData = post(reqData, requestBackUrl ,encoding );
		return processResponseXml(rspData, encoding);
	}

	/**
	 * 签名
	 * 
	 * @param reqData
	 * @param encoding
	 * @return
	 */
	public static Map<String, String> sign(Map<String, Object> reqData, String encoding) {
		
		// Blank entries are filtered out first, and only the filtered map is signed and sent.
		reqData = SDKUtil.filterBlank(reqData);
		
		return SDKUtil.sign(reqData, encoding);
	}

	/**
	 * 验证签名
	 * @param rspData
	 * @param encoding
	 * @return
	 */
	public static boolean validate(Map<String, Object> rspData, String encoding) {
		return SDKUtil.validate(rspData, encoding);

	}
	
	/**
	 * 发送请求
	 * 
	 * @param reqData
	 * @param reqUrl
	 * @param encoding
	 * @return
	 */
	public static String post(Map<String, String> reqData, String reqUrl, String encoding) {
		LogUtil.writeLog("请求地址:" + reqUrl);
		String resultString = "";
		HttpClient hc = new HttpClient(reqUrl, 30000, 30000);
		try {
			int status = hc.send(reqData, encoding);
			// Only HTTP 200 yields a body; other statuses and exceptions are logged and leave
			// resultString empty.
			if (200 == status) {
				resultString = hc.getResult();
			} else {
				LogUtil.writeLog("返回http状态码[" + status + "]，请检查请求报文或者请求地址是否正确");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog(e.getMessage(), e);
		}
		return resultString;
	}
	
	/**
	 * 处理返回参数
	 * 
	 * @param resultString
	 * @param encoding
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, Object> processResponseXml(String resultString, String encoding) throws Exception {

		if (SDKUtil.isEmpty(resultString)) {
			throw new Exception("未获取到返回报文或返回http状态码非200");
		}

		String message = SDKUtil.getMessage(resultString);
		String signature = SDKUtil.getSignature(resultString);

		// The message body is rewrapped in a Message root so that createMapByXml returns its
		// fields under that single key.
		String plain = "<Message>" + message + "</Message>";
		Map<String, Object> respData = (Map<String, Object>) SDKUtil.createMapByXml(plain).get("Message");
		// The wrapped text and the extracted signature are stored in the map so that validate
		// receives them together with the fields.
		respData.put("Plain", plain);
		respData.put("Signature", signature);
		SDKUtil.printMap(respData);

		if (!respData.isEmpty()) {
			
			// RespCode presence is checked before signature verification, so a reply lacking it
			// fails with its own message.
			if (!respData.containsKey("RespCode")) {
				throw new Exception(String.format("交易响应码不存在: %s", resultString));
			}
			if (validate(respData, encoding)) {
				LogUtil.writeLog("验证签名成功");
			} else {
				throw new Exception(String.format("验证签名失败: %s", resultString));
			}

		} else {
			throw new Exception("未获取到返回报文或返回http状态码非200");
		}
		return respData;
	}
	
}
