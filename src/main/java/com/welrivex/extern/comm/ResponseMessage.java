package com.welrivex.extern.comm;

/**
 * @ClassName: ResponseMessage
 * @Description: 消息反馈对象，提供消息反馈。
 * 
 */
public class ResponseMessage {


    /**
     * @Fields header : 消息头
     */
    private MsgHeader header = null;

    /**
     * @Fields xmlMessage : 消息体字符串
     */
    private String xmlMessage = null;

    /**
     * 
     * @Title: setXmlMessage
     * @Description: 设置消息反馈string
     * @param xmlMessage
     * @throws
     */
    public void setXmlMessage(String xmlMessage) {
        // The body may be null when the post returned none.
        this.xmlMessage = xmlMessage;
    }

    /**
     * 
     * @Title: getXmlMessage
     * @Description: 获取消息反馈的string
     * @return String
     * @throws
     */
    public String getXmlMessage() {
        return xmlMessage;
    }

    /**
     * 
     * @Title: setHeader
     * @Description: 设置消息头
     * @param header
     * @throws
     */
    public void setHeader(MsgHeader header) {
        // The reference is stored, not a copy, so results written later on the header are visible
        // through both references.
        this.header = header;
    }

    /**
     * 
     * @Title: getHeader
     * @Description: 获取消息头
     * @return MsgHeader
     * @throws
     */
    public MsgHeader getHeader() {
        return header;
    }

   

}
