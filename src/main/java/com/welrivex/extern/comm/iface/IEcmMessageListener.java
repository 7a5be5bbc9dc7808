package com.welrivex.extern.comm.iface;

import com.welrivex.extern.comm.MsgHeader;

/**
 * 
 * @ClassName: IEcmMessageListener
 * @Description: 业务消息监听。
 * 
 */
public interface IEcmMessageListener {
    /**
     * 
     * @Title: receiveMessage
     * @Description:  异步返回接口
     * @param msgHeader 消息头
     * @param xmlMessage 业务返回的Xml
     */
    public void receiveMessage(MsgHeader msgHeader, String xmlMessage);
    
    /**
     * 
     * @Title: timeout
     * @Description: 超时
     * @param iRequestId  消息ID
     */
    public void timeout(long iRequestId);
}
