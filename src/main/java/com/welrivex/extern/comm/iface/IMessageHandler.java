package com.welrivex.extern.comm.iface;

/**
 * <p>业务对外接口 - 消息处理</p>
 */
public interface IMessageHandler {

	/**
	 * 业务消息接收
	 * 
	 * @param xmlMessage
	 * @return 返回码
	 */
	public int receiveMessage(String xmlMessage);

	/**
	 * 消息超时
	 * 
	 * @param requestId 消息ID
	 * @return 返回码
	 */
	public int timeout(long requestId);
	
}
