/*
 * Builds request maps for six payment operations and sends each one through
 * FnefPayService.requestFnefPay, logging success or failure from the returned RespCode. Each JUnit
 * test loads the SDK properties and fills a field map with an operation code, merchant
 * identifiers, a fresh timestamp and a reference from getOrderId. It then adds the fields that
 * operation needs, such as an amount, an original reference or a nested map. A reply counts as
 * successful only when RespCode is 000000, and the two query tests also read TxnSta to tell
 * pending, succeeded and failed originals apart. Any exception ends in an error log rather than a
 * failed test.
 */
package com.veltatia.fnefpay.demo;

import com.veltatia.fnefpay.sdk.FnefPayService;
import com.veltatia.fnefpay.sdk.LogUtil;
import com.veltatia.fnefpay.sdk.SDKConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FnefPayDemo {

	/**
	 * Character set passed to every requestFnefPay call in this class, so it governs signing,
	 * posting and response handling alike.
	 */
	public static String encoding = "UTF-8";

	/**
	 * Returns the local time as 14 digits (year, month, day, hour, minute, second), used for
	 * OutTransDate and TimeStart.
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Appends a 17-digit timestamp that includes milliseconds to the configured MerInstId, so
	 * calls made at least one millisecond apart give different references; the properties must
	 * already be loaded.
	 */
	public static String getOrderId() {
		return SDKConfig.getConfig().getMerInstId()
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
	
	/**
	 * 获取动态二维码
	 */
	@Test
	public void getDynQrCode() {
		// Loads the SDK properties before any field is built, because MerInstId here and the
		// request URL inside requestFnefPay are both read from SDKConfig.
		SDKConfig.getConfig().loadPropertiesFromSrc();

		Map<String, Object> contentData = new HashMap<String, Object>();
		contentData.put("TransId", "MPQR");
		contentData.put("MerchantId", "YOUR_MERCHANT_ID");
		contentData.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		contentData.put("ChannelId", "02");
		contentData.put("OutTransDate", getCurrentTime());
		contentData.put("OutTransRefNo", getOrderId());
		contentData.put("TerminalId", "20000307");
		contentData.put("TerminalIp", "192.168.0.1");
		contentData.put("TxnAmt", "0.03");
		contentData.put("MerchantOrderInfo", "示例商店");
		contentData.put("OpUserId", "YOUR_MERCHANT_ID");
		contentData.put("TimeStart", getCurrentTime());
		//商品清单
		Map<String, Object> merchantOrderInfoDtlData = new HashMap<String, Object>();
		merchantOrderInfoDtlData.put("GoodsId", "0001");
		merchantOrderInfoDtlData.put("GoodsName", "示例商店");
		merchantOrderInfoDtlData.put("GoodsNum", 1);
		merchantOrderInfoDtlData.put("GoodsPrice", "0.03");
		// The goods detail goes in as a nested map rather than a string, holding one item whose
		// price matches TxnAmt.
		contentData.put("MerchantOrderInfoDtl", merchantOrderInfoDtlData);

		try {
			// Signs, posts and parses in one call, and throws when no reply arrives, RespCode is
			// missing or the signature does not verify; each of these ends in the catch block.
			Map<String, Object> respData = FnefPayService.requestFnefPay(contentData, FnefPayDemo.encoding);
			// Only 000000 counts as success; any other code is logged as a failure with no further
			// detail.
			String respCode = (String) respData.get("RespCode");
			if (respCode.equals("000000")) {
				// 成功
				LogUtil.writeLog("交易成功");
			} else {
				// 失败
				LogUtil.writeErrorLog("交易失败");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("交易失败", e);
		}
	}
	
	/**
	 * 付款码支付
	 */
	@Test
	public void c2bSale() {
		SDKConfig.getConfig().loadPropertiesFromSrc();

		Map<String, Object> contentData = new HashMap<String, Object>();
		contentData.put("TransId", "MPBS");
		contentData.put("MerchantId", "YOUR_MERCHANT_ID");
		contentData.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		contentData.put("ChannelId", "02");
		contentData.put("OutTransDate", getCurrentTime());
		contentData.put("OutTransRefNo", getOrderId());
		contentData.put("TerminalId", "20000307");
		contentData.put("TerminalIp", "192.168.0.1");
		// This sale sends the user auth code in place of the QR request's TimeStart and goods
		// detail.
		contentData.put("UserAhrCd", "YOUR_USER_AUTH_CODE");
		contentData.put("TxnAmt", "0.03");
		contentData.put("MerchantOrderInfo", "示例商店");
		contentData.put("OpUserId", "YOUR_MERCHANT_ID");

		try {
			Map<String, Object> respData = FnefPayService.requestFnefPay(contentData, FnefPayDemo.encoding);
			String respCode = (String) respData.get("RespCode");
			if (respCode.equals("000000")) {
				// 成功
				LogUtil.writeLog("交易成功");
			} else {
				// 失败
				LogUtil.writeErrorLog("交易失败");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("交易失败", e);
		}
	}
	
	/**
	 * 查询交易
	 */
	@Test
	public void qryTxnStatus() {
		SDKConfig.getConfig().loadPropertiesFromSrc();

		Map<String, Object> contentData = new HashMap<String, Object>();
		contentData.put("TransId", "MPCX");
		contentData.put("MerchantId", "YOUR_MERCHANT_ID");
		contentData.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		contentData.put("ChannelId", "02");
		contentData.put("OutTransDate", getCurrentTime());
		contentData.put("OutTransRefNo", getOrderId());
		contentData.put("TerminalId", "20000307");
		// OrgOutTransRefNo names the earlier transaction by its OutTransRefNo, while this query
		// still gets a fresh OutTransRefNo of its own.
		contentData.put("OrgOutTransRefNo", "20191122151238566");

		try {
			Map<String, Object> respData = FnefPayService.requestFnefPay(contentData, FnefPayDemo.encoding);
			String respCode = (String) respData.get("RespCode");
			if (respCode.equals("000000")) {
				// 成功
				LogUtil.writeLog("查询交易成功");
				// TxnSta is read only after a 000000 reply: 00, 03 and 99 mean the original is
				// unresolved and should be queried again, 01 means it succeeded, and any other
				// value is treated as failed.
				String txnSta = (String) respData.get("TxnSta");
				if (txnSta.equals("00") || txnSta.equals("03")
						|| txnSta.equals("99")) {
					LogUtil.writeLog("原始交易初始状态/交易超时/正在支付中，需继续查询！！！");
				} else if (txnSta.equals("01")) {
					LogUtil.writeLog("原始交易成功！！！");
				} else {
					LogUtil.writeLog("原始交易失败！！！");
				}
			} else {
				// 失败
				LogUtil.writeErrorLog("查询交易失败");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("查询交易失败", e);
		}
	}
	
	/**
	 * 退款
	 */
	@Test
	public void refund() {
		SDKConfig.getConfig().loadPropertiesFromSrc();

		Map<String, Object> contentData = new HashMap<String, Object>();
		contentData.put("TransId", "MPOR");
		contentData.put("MerchantId", "YOUR_MERCHANT_ID");
		contentData.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		contentData.put("ChannelId", "02");
		contentData.put("OutTransDate", getCurrentTime());
		contentData.put("OutTransRefNo", getOrderId());
		// The refund points at the original by its platform sequence number, and OutTransRefNo and
		// OutRefundNo come from separate getOrderId calls.
		contentData.put("OrgPltfmSeqNo", "3031020191122151118112955");
		contentData.put("OutRefundNo", getOrderId());
		contentData.put("TerminalId", "20000307");
		contentData.put("TerminalIp", "192.168.0.1");
		// In this example TxnAmt equals the original sale amount.
		contentData.put("TxnAmt", "0.03");
		contentData.put("MerchantOrderInfo", "示例商店");
		contentData.put("OpUserId", "YOUR_MERCHANT_ID");

		try {
			Map<String, Object> respData = FnefPayService.requestFnefPay(contentData, FnefPayDemo.encoding);
			String respCode = (String) respData.get("RespCode");
			if (respCode.equals("000000")) {
				// 交易成功
				LogUtil.writeLog("交易成功");
			} else {
				// 交易失败
				LogUtil.writeErrorLog("交易失败");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("交易失败", e);
		}
	}
	
	/**
	 * 查询退款交易
	 */
	@Test
	public void qryRefundStatus() {
		SDKConfig.getConfig().loadPropertiesFromSrc();

		Map<String, Object> contentData = new HashMap<String, Object>();
		contentData.put("TransId", "MPRX");
		contentData.put("MerchantId", "YOUR_MERCHANT_ID");
		contentData.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		contentData.put("ChannelId", "02");
		contentData.put("OutTransDate", getCurrentTime());
		contentData.put("OutTransRefNo", getOrderId());
		contentData.put("TerminalId", "20000307");
		// Reference of the refund request to look up; the status branching below is the same as in
		// qryTxnStatus.
		contentData.put("OrgOutTransRefNo", "20191122151753540");

		try {
			Map<String, Object> respData = FnefPayService.requestFnefPay(contentData, FnefPayDemo.encoding);
			String respCode = (String) respData.get("RespCode");
			if (respCode.equals("000000")) {
				// 查询交易成功
				LogUtil.writeLog("查询交易成功");
				String txnSta = (String) respData.get("TxnSta");
				if (txnSta.equals("00") || txnSta.equals("03")
						|| txnSta.equals("99")) {
					LogUtil.writeLog("原始交易初始状态/交易超时/正在支付中，需继续查询！！！");
				} else if (txnSta.equals("01")) {
					LogUtil.writeLog("原始交易成功！！！");
				} else {
					LogUtil.writeLog("原始交易失败！！！");
				}
			} else {
				// 失败
				LogUtil.writeErrorLog("查询交易失败");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("查询交易失败", e);
		}
	}
	
	/**
	 * 同步经纬度
	 */
	@Test
	public void syncLongitudeLatitude() {
		SDKConfig.getConfig().loadPropertiesFromSrc();

		Map<String, Object> contentData = new HashMap<String, Object>();
		contentData.put("TransId", "MPSY");
		contentData.put("MerchantId", "YOUR_MERCHANT_ID");
		contentData.put("MerInstId", SDKConfig.getConfig().getMerInstId());
		contentData.put("ChannelId", "02");
		contentData.put("OutTransDate", getCurrentTime());
		contentData.put("OutTransRefNo", getOrderId());
		contentData.put("TerminalId", "20000307");
		//经纬度
		Map<String, Object> termInfo = new HashMap<String, Object>();
		// Coordinates are sent as decimal strings inside a nested TermInfo map.
		termInfo.put("Longitude", "119.30254");
		termInfo.put("Latitude", "26.11728");
		contentData.put("TermInfo", termInfo);

		try {
			Map<String, Object> respData = FnefPayService.requestFnefPay(contentData, FnefPayDemo.encoding);
			String respCode = (String) respData.get("RespCode");
			if (respCode.equals("000000")) {
				// 成功
				LogUtil.writeLog("交易成功");
			} else {
				// 失败
				LogUtil.writeErrorLog("交易失败");
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("交易失败", e);
		}

	}
}
