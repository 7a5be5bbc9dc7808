package com.welrivex.extern.comm;

import com.welrivex.comm.AsynSend;
import com.welrivex.comm.CommManager;
import com.welrivex.comm.HttpClientComponent;
import com.welrivex.comm.Result;
import com.welrivex.comm.util.DcmMsgUtil;
import com.welrivex.comm.util.LogUtil;
import com.welrivex.extern.comm.iface.IEcmMessageListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;

/**
 * @ClassName: CommMgr
 * @Description: 通信管理组件，提供消息收发能力，配置能力，以及注册能力。
 * 
 */
public class CommMgr {
	/**
	 * <p>操作成功</p>
	 */
    public static final short SUCCESS = 0;
    
    /**
     * <p>参数错误</p>
     */
    public static final short PARA_ERROR = 1;
    
    /**
     * <p>超时错误</p>
     */
    public static final short TIME_OUT = 3;
    
    /**
     * <p>消息内容过长</p>
     */
    public static final short CONTENT_TOO_LONG = 4;

    /**
     * <p>目标不存在</p>
     */
    public static final short TARGET_NOT_EXIST = 5;
    
    /**
     * <p>内部错误</p>
     */
    public static final short INNER_ERROR = 6;

    /**
     * <p>目标繁忙</p>
     */
    public static final short HOSTBUSY_ERROR = 7;

    /**
     * <p>https协议对应的监听端口</p>
     */
    public static final int CLIENT_TYPE = 9443;
    
    /**
     * <p>被访问方处于繁忙状态的返回报文</p>
     */
    public static final String HOSTBUSY_ERROR_RETRUN = "Part of message is lost!";
    
    /**
     * @Fields logger : 内部日志模块
     */
    private static final LogUtil logger = LogUtil.getLog(CommMgr.class);

    /**
     * @Fields instance : 对外提供句柄
     */
    private static CommMgr instance = null;

    /**
     * @Fields SUCCESS_CODE : 成功返回码
     */
    private static final int SUCCESS_CODE = 200;

    /**
     * <p>设置线程池的方式采用异步发送接口</p>
     */
    private ExecutorService threadPool = null;
    
    /**
     * <p>默认构造函数</p>
     */
    private CommMgr() {
    }

    /**
     * 
     * @Title: getInstance
     * @Description: 获取CommMgr对象，该对象主要提供同步发消息，异步发消息，以及组件信息接口，该类是单例类，获取对象时使用该方法获取 
     * @return CommMgr  CommMgr对象
     * @throws
     */
    public synchronized static CommMgr getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (null == instance) {
            instance = new CommMgr();
        }
        return instance;
    }
    
    /**
     * 
     * @Title: sendMessage
     * @Description: 同步发消息接口
     * @param header 消息头
     * @param request 消息体
     * @param response 反馈消息体
     * @param timeOut 超时
     * @return int 错误码
     * @throws
     */
    public int sendMessage(MsgHeader header, String request,
            ResponseMessage response, int timeOut) {
        HttpClient httpClient;
        int port;
        String ip;
        // INNER_ERROR is the fallback. It is returned when httpClient is null, when an exception
        // is thrown, and when no status rule matches.
        short returnCode = INNER_ERROR;

        // With no response there is nowhere to record a result, so only the return code reports
        // it.
        if (null == response) {
            logger.error("[websvrdcm] response is null! returncode is PARA_ERROR:" + PARA_ERROR);
            return PARA_ERROR;
        }

        // 加入消息异常判断
        if (null == header) {
        	// A fresh header is created so the caller can still read PARA_ERROR from
        	// response.getHeader().
        	returnCode = PARA_ERROR;
	        MsgHeader msgHeader = new MsgHeader();
	        msgHeader.setResult(returnCode);
	        response.setHeader(msgHeader);
	        logger.error("[websvrdcm] header is null! returncode is PARA_ERROR:" + PARA_ERROR);
	        return returnCode;
        }
        // The caller's header object itself is attached before any later check. Results set
        // afterwards on header, or through response.getHeader(), reach the caller through
        // response.
        response.setHeader(header);

        // checkMsg 返回 1 表示消息内容过长
        if (DcmMsgUtil.ERROR == DcmMsgUtil.checkMsg(request)) {
            returnCode = CONTENT_TOO_LONG;
            header.setResult(returnCode);
            logger.error("[websvrdcm] returncode is CONTENT_TOO_LONG:" + CONTENT_TOO_LONG);
            return returnCode;
        }
        port = getHostPort(header.getAppid(), header.getModuleId());
        ip = getHostIp(header.getAppid(), header.getModuleId());
        // When no per-app address is configured, the current configuration is tried instead. The
        // port is then forced to CLIENT_TYPE (9443), overriding whatever getHostPort returned.
        if (null == ip || "".equals(ip.trim())){
            ip = getHostIpCrnt(header.getAppid(), header.getModuleId());
            port = CLIENT_TYPE;
        }
        if (null == ip || "".equals(ip.trim())){
            returnCode = TARGET_NOT_EXIST;
            MsgHeader msgHeader = response.getHeader();
            msgHeader.setResult(returnCode);
            logger.error("[websvrdcm] returnCode is TARGET_NOT_EXIST:" + returnCode);
            return returnCode;
        }
        
        // The client is always looked up by CLIENT_TYPE, whatever port goes into the URL.
        httpClient = HttpClientComponent.getHttpClient(CLIENT_TYPE);
        Result handleStateCode = new Result();
        try{
        	String body = null;
        	// With no client, neither the header result nor the response body is written, and
        	// INNER_ERROR is returned.
        	if(null != httpClient){
	            body = HttpClientComponent.post(header, httpClient, request, null, timeOut, 
	            		requestURL(header, ip, port), handleStateCode);
	            if (logger.isInfoEnabled()) {
	                logger.info("[websvrdcm]" + "return Body content is " + body);
	            }
	            if (null == body){
	                logger.error("[websvrdcm]" + "post return body = null." + 
	                		"requestURL = " + requestURL(header, ip, port));
	            }
	            
	            String remark = handleStateCode.getDesc();
	            // Success needs both HTTP status 200 and a trimmed remark equal to "SUCCESS",
	            // compared without regard to case. A non-200 status with a remark ending in "TIMEOUT"
	            // ("connection timeout", "soctke timeout") maps to TIME_OUT. Every other outcome
	            // keeps INNER_ERROR.
	            if (handleStateCode.getReturnCode()== SUCCESS_CODE){
	            	// The busy-body check runs before the remark check. A 200 whose body matches
	            	// HOSTBUSY_ERROR_RETRUN, in any case, yields HOSTBUSY_ERROR even when the
	            	// remark reads SUCCESS.
	            	if(HOSTBUSY_ERROR_RETRUN.equalsIgnoreCase(body)){
	            		returnCode = HOSTBUSY_ERROR;
	                    logger.error("[websvrdcm]" + "returnCode:" + returnCode
	                    		+ ",return Body content is " + body);
	            	}else if (null != remark && remark.trim().toUpperCase().equals("SUCCESS")) {
	                    returnCode = SUCCESS;
	                }
	            }else if (null != remark && remark.trim().toUpperCase().endsWith("TIMEOUT")) {
	                logger.error("[websvrdcm] returnCode is TIME_OUT:" + TIME_OUT);
	                returnCode = TIME_OUT;
	            }
	            header.setResult(returnCode);
	            response.setXmlMessage(body);
	            
        	}
        }catch (Exception e){
        	// Exceptions are only logged. The method returns whatever returnCode held at that
        	// moment.
        	logger.error("[websvrdcm]" + e.getMessage());
        }

        return returnCode;
    }

    /**
     * 
     * @Title: sendMessage
     * @Description: 同步发消息接口
     * @param header 消息头
     * @param request 消息体
     * @param response  反馈消息体
     * @return int 错误码
     * @throws
     */
    public int sendMessage(MsgHeader header, String request,
            ResponseMessage response) {
        // Delegates with timeOut 0, which is passed unchanged to the HTTP post.
        return sendMessage(header, request, response, 0);
    }

    /**
     * 
     * @Title: sendAsynMessage
     * @Description: 异步发消息接口
     * @param header 消息头
     * @param request 消息体
     * @param listener  反馈回调接口，在这里就是业务方提供接口的实例
     * @return int 错误码
     * @throws
     */
    public int sendAsynMessage(MsgHeader header, String request,
            IEcmMessageListener listener) {
        // Delegates with timeOut 0, which is passed unchanged to AsynSend.
        return sendAsynMessage(header, request, listener, 0);
    }

    /**
     * 
     * @Title: sendAsynMessage
     * @Description: 异步发消息接口
     * @param header 消息头
     * @param request 消息体
     * @param listener  反馈回调接口，在这里就是业务方提供接口的实例
     * @param timeOut 超时时间
     * @return int 错误码
     * @throws
     */
    public int sendAsynMessage(MsgHeader header, String request,
            IEcmMessageListener listener, int timeOut) {
        String ip;
        int port;
        // These early failures are returned to the caller only; the listener is never invoked for
        // them.
        if (null == header) {
            return PARA_ERROR;
        }
        ip = getHostIp(header.getAppid(), header.getModuleId());
        port = getHostPort(header.getAppid(), header.getModuleId());
        // Unlike sendMessage, there is no fallback to getHostIpCrnt here, and a port of zero or
        // below is refused.
        if (null == ip || "".equals(ip.trim()) || port <= 0)
        {
            return PARA_ERROR;
        }

        // checkMsg 返回 1 表示消息内容过长
        if (DcmMsgUtil.ERROR == DcmMsgUtil.checkMsg(request)) {
            return CONTENT_TOO_LONG;
        }
        String url = requestURL(header, ip, port);

        AsynSend asynSend = new AsynSend(header, request, timeOut, listener, url);

        synchronized (this) {
            if (null == threadPool || threadPool.isShutdown()) {
                // ThreadPoolExecutor keeps 5 core threads and queues tasks up to 25000. It adds
                // threads, up to 50, only once the queue is full, and idle extra threads end after
                // 60 seconds. With the queue full and 50 threads busy, execute throws
                // RejectedExecutionException.
                threadPool = new ThreadPoolExecutor(DcmMsgUtil.CORE_POOL_SIZE, DcmMsgUtil.MAX_POOLSIZE,
                        DcmMsgUtil.KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(DcmMsgUtil.MAX_QUEUE_SIZE));
            }
            // After closeThreadPool a new pool is built here.
            threadPool.execute(asynSend);
        }

        // SUCCESS only means the task was handed to the pool. The outcome of the send is not known
        // at this point.
        return SUCCESS;
    }

    /**
     * 
     * @Title: getMsgHeader
     * @Description: 获取MsgHeader对象，消息头，构造消息时用到
     * @param iAppid     appid
     * @param iModuleId  模块id
     * @return MsgHeader  消息头
     * @throws
     */
    @Deprecated
    public MsgHeader getMsgHeader(int iAppid, int iModuleId) {
        MsgHeader msgHeader = new MsgHeader(iAppid, iModuleId);
        return msgHeader;
    }
    
    /**
     * 
     * @Title: getMsgHeader
     * @Description: 获取MsgHeader对象，消息头，构造消息时用到
     * @param iAppid     appid
     * @param iModuleId  模块id
     * @param iPid		        保留字段
     * @return MsgHeader  消息头
     * @throws
     */
    public MsgHeader getMsgHeader(int iAppid, int iModuleId, int iPid) {
        MsgHeader msgHeader = new MsgHeader(iAppid, iModuleId, iPid);
        return msgHeader;
    }

    /**
     * 
     * @Title: getHostIp
     * @Description: 获取访问地址HostIp
     * @param appId        appid
     * @param moduleId     模块id
     * @return String value
     * @throws
     */
    public String getHostIp(int appId, int moduleId) {
        return CommManager.getInstance().getHostIpByApp(appId, moduleId);
    }
    
    /**
     * 
     * @Title: getHostIpCrnt
     * @Description: 从当前配置文件中获取目标信息
     * @param appId    appid
     * @param moduleId 模块id
     * @return String value
     * @throws
     */
    public String getHostIpCrnt(int appId, int moduleId) {
        return CommManager.getInstance().getHostIpByAppCrnt(appId, moduleId);
    }

    /**
     * 
     * @Title: getHostPort
     * @Description: 获取访问地址的Port
     * @param appId      appid
     * @param moduleId      模块id
     * @return int value
     * @throws
     */
    public int getHostPort(int appId, int moduleId) {
        return CommManager.getInstance().getHostPortByApp(appId, moduleId);
    }
    
    /**
     * 
     * @Title: findModuleIdsByAppId
     * @Description: 注册接口，根据APPID，返回这个appid下面的所有moduleid
     * @param appId  appid
     * @return int[]  返回appid对应的所有moduleId
     * @throws
     */
    public int[] findModuleIdsByAppId(int appId) {
        return CommManager.getInstance().findModuleIdsByAppId(appId);
    }

    /**
     * 
     * @Title: requestURL
     * @Description: 处理Request请求URL
     * @param header MsgHeader
     * @param ip 访问ip
     * @param port 访问Port
     * @return String
     * @throws
     */
    private String requestURL(MsgHeader header, String ip, int port) {
        return DcmMsgUtil.getInstance().encapsulationURL(header, ip, port);
    }

    /**
     * 
     * @Title: setMaxMsgLength
     * @Description: 调整一发送最大消息长度
     * @param msgMaxLength  消息长度，最大不能超过1M
     * @return boolean true 设置成功  false设置失败
     * @throws
     */
    public boolean setMaxMsgLength(int msgMaxLength) {
        // msgMaxLength is in KB and is multiplied by 1024, so 512 becomes 524288 bytes. Only the
        // upper bound of 1024 (1 MB) is checked.
        if (DcmMsgUtil.MSG_UP_LIMIT_LENGTH < msgMaxLength) {
            logger.error("[websvrdcm]" + "msgMaxLength is invalid: " + msgMaxLength);
            return false;
        }
        DcmMsgUtil.setMaxMsgLength(msgMaxLength * 1024);
        logger.info("[websvrdcm]" + "setMaxMsgLength sucess: " + DcmMsgUtil.getMaxMsgLength());
        return true;
    }

    /**
     * 
     * @Title: closeThreadPool
     * @Description: 关闭线程池，只针对异步发送消息，并且只在发送异步消息时使用。
     * @throws
     */
    public synchronized void closeThreadPool(){
        // shutdown lets queued tasks finish and returns without waiting. Nothing happens if no
        // asynchronous message was ever sent.
        if (null != threadPool) {
            threadPool.shutdown();
        }
    }
    
}
