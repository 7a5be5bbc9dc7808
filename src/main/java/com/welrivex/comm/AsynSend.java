/*
 * Runs one XML POST on a worker thread and turns its outcome into a numeric handle state that
 * callers read back through getHandleState. run fetches the client for CLIENT_TYPE and passes
 * header, request, timeout, listener and url to HttpClientComponent.post. It then classifies the
 * returned body together with the code and description that post wrote into a Result. The fields
 * are set through the constructor or setters before run, and nothing guards them across threads.
 */
package com.welrivex.comm;

import com.welrivex.comm.util.LogUtil;
import com.welrivex.extern.comm.CommMgr;
import com.welrivex.extern.comm.MsgHeader;
import com.welrivex.extern.comm.iface.IEcmMessageListener;

import org.apache.http.client.HttpClient;

public class AsynSend implements Runnable
{
    /**   应用端口类型*/
    public static final int CLIENT_TYPE = 9443;


    /**  日志记录器 */
    private static final LogUtil logger = LogUtil.getLog(AsynSend.class);
    /**
     * 成功,异常,超时
     */
    private static final int SUCCESS = 0;

    private static final int ERROR = 1;

    private static final int TIME_OUT_ERROR = 3;

    private static final int SUCCESS_CODE = 200;
    /**
     * 头节点消息
     */
    private MsgHeader msgHeader;
    
    private String request;

    /**
     * Set by run to SUCCESS, ERROR, TIME_OUT_ERROR or CommMgr.HOSTBUSY_ERROR; starts at 0.
     */
    private int handleState = 0;

    private int timeOut = 0;
    
    private String url;

    /**
     * 业务监听器
     */
    private IEcmMessageListener listener;

    public AsynSend(MsgHeader msgHeader,String request
    		,int timeOut, IEcmMessageListener listener,String url)
    {
        this.msgHeader = msgHeader;
        this.request = request;
        this.timeOut = timeOut;
        this.listener = listener;
        this.url = url;
    }
    

    public MsgHeader getMsgHeader()
    {
        return msgHeader;
    }

    public void setMsgHeader(MsgHeader msgHeader)
    {
        this.msgHeader = msgHeader;
    }
    
    public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	/**
     * 获取消息处理状态
     */
    public int getHandleState()
    {
        return handleState;
    }

    public void setHandleState(int handleState)
    {
        this.handleState = handleState;
    }

    public int getTimeOut()
    {
        return timeOut;
    }

    public void setTimeOut(int timeOut)
    {
        this.timeOut = timeOut;
    }

    @Override
    public void run()
    {
		HttpClient httpClient = HttpClientComponent.getHttpClient(CLIENT_TYPE);

		Result handleStateCode = new Result();
		String body = null;
        try
        {
        	// With no client, post is skipped, body stays null and the state comes from whatever a
        	// fresh Result holds.
        	if (null != httpClient) {
        		// 处理请求
				body = HttpClientComponent.post(msgHeader, httpClient, request,
						listener, timeOut, url, handleStateCode);

			}

            if (logger.isDebugEnabled())
            {
                logger.debug("[websvrdcm]return body : " + body);
            }
            String remark = handleStateCode.getDesc();
			if (handleStateCode.getReturnCode() == SUCCESS_CODE)
			{
			    // A 200 whose body matches the host-busy marker, ignoring case, takes precedence
			    // over the description check.
			    if (CommMgr.HOSTBUSY_ERROR_RETRUN.equalsIgnoreCase(body))
			    {
			    	// 消息丢失
			    	setHandleState(CommMgr.HOSTBUSY_ERROR);
			        logger.error("[websvrdcm] handleState:" + handleState + ",return Body content is " + body);

			    }
			    else
			    {
			        // post sets the description "success" on a 200, which upper-cases to match
			        // here.
			        if (remark!=null&&"SUCCESS".equals(remark.trim().toUpperCase()))
			        {
			        	setHandleState(SUCCESS);
			        }
			        else
			        {
			            setHandleState(ERROR);
			        }
			    }
			}
			else
			{
			    // post's timeout descriptions, "connection timeout" and "soctke timeout", both end
			    // in TIMEOUT once upper-cased, so they map to TIME_OUT_ERROR; a non-200 reply
			    // carries "error" and maps to ERROR.
			    if (remark!=null&&remark.trim().toUpperCase().endsWith("TIMEOUT"))
			    {
			    	setHandleState(TIME_OUT_ERROR);
			    }
			    else
			    {
			        setHandleState(ERROR);
			    }
			}
        }
        catch (Exception e)
        {
            // An exception here is only logged, leaving handleState as it was before run.
            logger.error("[websvrdcm]" + e.getMessage(), e);
        }
    }
}
