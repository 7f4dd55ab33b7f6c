/*
 * Holds the SDK settings from a classpath properties file in one instance shared through
 * getConfig. Call loadPropertiesFromSrc before any getter. Until then, and for any key the file
 * lacks, the getters return null. A failed load is logged, and every field keeps the value it had.
 */
package com.veltatia.fnefpay.sdk;

import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * 类: SDKConfig， 类描述: SDK配置类，读取 fnefpay_sdk.properties
 */
public class SDKConfig {

	/** 配置文件名 */
	public static final String FILE_NAME = "fnefpay_sdk.properties";

	private static final SDKConfig config = new SDKConfig();

	/** 后台请求地址 */
	private String backRequestUrl;
	/** 机构号 */
	private String merInstId;
	/** 商户签名证书(PKCS#12)路径 */
	private String signCertPath;
	/** 商户签名证书密码 */
	private String signCertPwd;
	/** 平台验签证书(X.509)路径 */
	private String verifyCertPath;

	/**
	 * 获取共享的配置实例
	 * 
	 * @return
	 */
	public static SDKConfig getConfig() {
		return config;
	}

	/**
	 * 从classpath加载配置文件
	 */
	public void loadPropertiesFromSrc() {
		Properties properties = new Properties();
		// getResourceAsStream gives null when the file is absent, and Properties.load then throws
		// NullPointerException, which the catch below logs.
		try (InputStream in = SDKConfig.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			properties.load(in);
		} catch (Exception e) {
			LogUtil.writeErrorLog("加载配置文件失败: " + FILE_NAME, e);
			// Returning here keeps a failed load from nulling out values loaded by an earlier
			// call.
			return;
		}
		backRequestUrl = properties.getProperty("fnefpay.backRequestUrl");
		merInstId = properties.getProperty("fnefpay.merInstId");
		signCertPath = properties.getProperty("fnefpay.signCert.path");
		signCertPwd = properties.getProperty("fnefpay.signCert.pwd");
		verifyCertPath = properties.getProperty("fnefpay.verifyCert.path");
	}

	public String getBackRequestUrl() {
		return backRequestUrl;
	}

	public String getMerInstId() {
		return merInstId;
	}

	public String getSignCertPath() {
		return signCertPath;
	}

	public String getSignCertPwd() {
		return signCertPwd;
	}

	public String getVerifyCertPath() {
		return verifyCertPath;
	}
}
