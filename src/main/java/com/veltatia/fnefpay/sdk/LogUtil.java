package com.veltatia.fnefpay.sdk;

/**
 * 
 * 类: LogUtil， 类描述: 日志工具类，输出到控制台
 */
public class LogUtil {

	/**
	 * 记录普通日志
	 * 
	 * @param msg
	 */
	public static void writeLog(String msg) {
		System.out.println(msg);
	}

	/**
	 * 记录错误日志
	 * 
	 * @param msg
	 */
	public static void writeErrorLog(String msg) {
		System.err.println(msg);
	}

	/**
	 * 记录错误日志及异常
	 * 
	 * @param msg
	 * @param e
	 */
	public static void writeErrorLog(String msg, Throwable e) {
		System.err.println(msg);
		e.printStackTrace();
	}
}
