/*
 * Holds the element names that XmlParseUtil reads and writes for a message: the SouthMessage root,
 * four numeric header elements, the body, and the appid/moduleid pair, plus a version string and
 * an encoding string.
 */
package com.welrivex.common.util.xmlparse;

/**************************************************************************
 * 解析xml时用到的常量 
 *******************************************************************************/
public class XmlConstents {
	
	public final static String VERSION = "1.0";
	public final static String ENCODING = "UTF-8";
	
	// 服务名
	public final static String SOUTHMESSAGE = "SouthMessage";
		
	// topic标签名
	public final static String APPID = "appid";
	public final static String MODULEID = "moduleid";
	
	// 消息头标签名	
	public final static String PID = "pid";
	public final static String REQUESTID = "requestid";
	public final static String PLANEID = "planeid";
	public final static String RESULT = "result";
	
	// 消息正文标签名
	public final static String BODY = "body";
	
}
