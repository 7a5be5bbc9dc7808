/*
 * Sends an XML payload as an HTTP POST and reports the outcome three ways: the returned body, a
 * caller-supplied Result holding a status code and description, and callbacks on an optional
 * IEcmMessageListener. getHttpClient only delegates to HttpClientFactory. post appends the timeout
 * to the url, applies it as connect and read timeout through setTimeOut, executes, and on a 200
 * reads the body and calls receiveMessage. Any other status writes that code with "error". Any
 * thrown exception aborts the request, writes 505 or 506 and calls timeOutHandle.
 */
package com.welrivex.comm;

import com.welrivex.comm.util.LogUtil;
import com.welrivex.extern.comm.MsgHeader;
import com.welrivex.extern.comm.iface.IEcmMessageListener;
import com.welrivex.frm.util.HttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 基于dcm公共依赖包，http传输公共组件
 */
public final class HttpClientComponent
{
    /**
     * 日志记录器
     */
    private static final LogUtil logger = LogUtil.getLog(HttpClientComponent.class);

    /**
     * 请求返回内容状态码，成功
     */
    private static final int SUCCESS_CODE = 200;

    /**
     * 请求返回内容状态码，对方系统内部异常
     */
    private static final int SERVER_ERROR = 500;

    /**
     * 请求返回内容状态码，连接超时
     */
    private static final int CON_TIME_OUT = 505;

    /**
     * 请求返回内容状态码，SOC连接超时
     */
    private static final int SOCKET_TIME_OUT = 506;

    /**
     * 默认超时时间
     */
    private static final int DEFAULT_TIME_OUT = 60000;

    /**
     * Private constructor; the class exposes only static methods.
     */
    private HttpClientComponent()
    {
    	
    }

	/**
	 * @param clientType  客户端类型，用于区分哪个客户端端口
	 */
	public static HttpClient getHttpClient(int clientType) {
		return HttpClientFactory.getHttpClient(clientType);
	}

	/**
	 * 实现http的url请求
	 * 
	 * @param httpClient
	 *            　被使用的HttpClient
	 * @param xmlData
	 *            　请求xml数据
	 * @param timeOut
	 *            　超时长短，0或负值为默认超时（６０s）
	 * @param url
	 *            　url地址
	 * @return String body
	 */
	public static String post(MsgHeader msgHeader, HttpClient httpClient,
			String xmlData, IEcmMessageListener iEcmMessageListener,
			int timeOut, String url, Result result) {
		String body = null;
		HttpPost httpPost = null;
		HttpEntity entity = null;
		// 设置超时时间
		if (url.contains("?")) {
			url += "&timeout=" + timeOut;
		} else {
			url += "?timeout=" + timeOut;
		}

		try {
			// 创建http请求的消息主体
			httpPost = new HttpPost(url);
			HttpParams httpParams = null;
			if (httpPost != null) {
				httpParams = httpPost.getParams();
			}

			// A null xmlData sends the POST with no body and no Content-Type header.
			if (xmlData != null) {
				// 封装实体参数
				StringEntity xmlEntity = new StringEntity(xmlData,
						"UTF-8");
				if (xmlEntity != null && httpPost != null) {
					httpPost.setEntity(xmlEntity);
					httpPost.setHeader("Content-Type",
							"text/xml;charset=UTF-8");
				}

			}
			// 设置超时时间
			setTimeOut(httpParams, timeOut);
			// 该方法是请求一个绝对路径的URI。HttpResponse返回请求的响应。
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// A null response returns null without touching result, so the caller sees whatever
			// Result held before the call.
			if (httpResponse == null) {
				logger.error("[websvrdcm]httpResponse = null. url = " + url);
				return null;
			}

			// httpResponse.getStatusLine()返回回复消息StatusLine
			int retCode = httpResponse.getStatusLine().getStatusCode();

			// 正常返回
			// 处理请求返回中的消息实体内容
			if (retCode == SUCCESS_CODE) {
				// 获取请求返回的内容
				entity = httpResponse.getEntity();

				if (entity != null) {
					// The body is decoded using the charset from the response content type or
					// HttpClient's default, then the content stream is closed; the finally block
					// consumes the entity again.
					body = EntityUtils.toString(entity);
					entity.getContent().close();
				} else {
					// 返回状态为200,却无返回消息
					logger.error("[websvrdcm]retCode = " + SUCCESS_CODE
							+ ", but getEntity = null.");
				}

				if (iEcmMessageListener != null) {
					// Called on every 200, even with a null body; an exception thrown here is
					// logged and the 200 stays a success.
					try {
						iEcmMessageListener.receiveMessage(msgHeader, body);
					} catch (RuntimeException e) {
						logger.error("[websvrdcm]receiveMessage failed, " + e.toString());
					}
				}

				setResult(SUCCESS_CODE, "success", result);
			} else // 异常返回
			{
				if (null != httpPost) {
					// Aborting releases the connection without reading the error body; result gets
					// the server's own status code, for example 500.
					httpPost.abort();
				}
				setResult(retCode, "error", result);
				logger.error("[websvrdcm] request failed, return code:"
						+ retCode + "," + getParamDesc(url, xmlData));
			}

		} catch (ConnectTimeoutException e) {
			if (null != httpPost) {
				httpPost.abort();
			}
			logger.error("[websvrdcm]###ConnectTimeoutException, "
					+ getParamDesc(url, xmlData) + e.toString());
			// Connect timeouts report 505 with "connection timeout" and pass the effective timeout
			// to the listener.
			setResult(CON_TIME_OUT, "connection timeout", result);
			timeOutHandle(iEcmMessageListener, timeOut);
		} catch (SocketTimeoutException e) {
			if (null != httpPost) {
				httpPost.abort();
			}
			logger.error("[websvrdcm]###SocketTimeoutException, "
					+ getParamDesc(url, xmlData) + e.toString());
			// Read timeouts report 506; AsynSend matches this description on its TIMEOUT ending,
			// so that ending must stay.
			setResult(SOCKET_TIME_OUT, "soctke timeout", result);
			// 处理超时
			timeOutHandle(iEcmMessageListener, timeOut);
		} catch (UnsupportedEncodingException e) {
			if (null != httpPost) {
				httpPost.abort();
			}
			logger.error("[websvrdcm]###UnsupportedEncodingException, "
					+ getParamDesc(url, xmlData) + e.toString());
			// An encoding failure is reported exactly like a connect timeout: 505 plus the
			// listener's timeout callback.
			setResult(CON_TIME_OUT, "connection timeout", result);
			timeOutHandle(iEcmMessageListener, timeOut);
		} catch (Exception e) {
			if (null != httpPost) {
				httpPost.abort();
			}
			// 异常处理
			logger.error("[websvrdcm]###Exception, " + getParamDesc(url, xmlData)
					+ e.toString());
			// Every other exception, including one thrown from execute, also lands as 505
			// "connection timeout".
			setResult(CON_TIME_OUT, "connection timeout", result);
			timeOutHandle(iEcmMessageListener, timeOut);
		} finally {
			try {
				// entity is assigned only on the 200 path, so elsewhere this consumes null, which
				// EntityUtils ignores.
				EntityUtils.consume(entity);
			} catch (IOException e) {
				if (null != httpPost) {
					httpPost.abort();
				}
				logger.error("[websvrdcm]close httpclient inputstream error, "
						+ getParamDesc(url, xmlData) + e.toString());
			}
		}
		// Null unless a 200 carried an entity.
		return body;
	}

    /**
     * 设置超时时间
     * @param httpParams httpParams
     * @param timeOut  超时时间
     */
    private static void setTimeOut(HttpParams httpParams,int timeOut)
    {
    	//设置连接超时
        if (timeOut == 0 || timeOut < 0)
        {
            // Connect and socket read timeouts always get the same value in milliseconds: timeOut
            // -1 yields 60000 for each, and timeOut 3000 yields 3000.
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
            		DEFAULT_TIME_OUT);
            //设置Socket读数据超时
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
            		DEFAULT_TIME_OUT);
        }
        else
        {
            //设置连接超时
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                timeOut);
            //设置Socket读数据超时
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
                timeOut);
        }
    }

	/**
	 * 超时处理
	 * 
	 * @param iEcmMessageListener
	 *            监听器
	 * @param timeOut
	 *            超时时间
	 */
	private static void timeOutHandle(IEcmMessageListener iEcmMessageListener,
			int timeOut) {
		// A null listener makes timeout handling a no-op.
		if (iEcmMessageListener != null) {
			// 0 or below becomes 60000, the value setTimeOut used for it.
			if (timeOut <= 0) {
				iEcmMessageListener.timeout(DEFAULT_TIME_OUT);
			} else {
				iEcmMessageListener.timeout(timeOut);
			}
		}

	}

	/**
	 * 设置失败返回结果
	 * 
	 * @param code
	 *            返回状态码
	 * @param desc
	 *            描述
	 * @param result
	 *            返回结果
	 */
	private static void setResult(int code, String desc, Result result) {
		// A null Result is allowed and simply receives nothing.
		if (result != null) {
			result.setReturnCode(code);
			result.setDesc(desc);
		}
	}

	/**
	 * 异常处理
	 * 
	 * @param listener
	 *            　监听器
	 * @param msgHeader
	 *            　消息头对象
	 */
	private static void exceptionHandle(IEcmMessageListener listener,
			MsgHeader msgHeader) {
		if (listener != null && msgHeader != null) {
			msgHeader.setResult((short) 1);
			listener.receiveMessage(msgHeader, null);
		}
	}

	/**
	 * http请求中的基本参数入log日志
	 * 
	 * @param url
	 *            请求url
	 * @param xmlData
	 *            请求消息　
	 * @return String
	 */
	private static String getParamDesc(String url, String xmlData) {
		// Log helper that writes the full payload; a null xmlData appears as the text "null".
		StringBuffer sb = new StringBuffer();
		sb.append("url:").append(url);
		sb.append(",xmlData:").append(xmlData);
		return sb.toString();
	}

}
