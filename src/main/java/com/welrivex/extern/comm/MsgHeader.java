package com.welrivex.extern.comm;

import com.welrivex.comm.util.GenerateRequestId;

/**
 * 
 * @ClassName: MsgHeader
 * @Description: 消息头
 * 
 */
public class MsgHeader {

    /**
     * @Fields iAppid : appid
     */
    private int iAppid = 0;

    /**
     * @Fields iModuleId : 模块ID
     */
    private int iModuleId = 0;
    
    /**
     * @Fields iPid : 保留字段
     */
    private int iPid = 0;

    /**
     * @Fields iRequestId : 消息ID
     */
    private long iRequestId = GenerateRequestId.getRequestId();

    /**
     * @Fields iPlaneId : 回调地址标识信息
     */
    private short iPlaneId = 0;

    /**
     * @Fields iResult : 错误码
     */
    private short iResult = 0;

    /**
     * 默认构造函数
     */
    public MsgHeader() {
    }

    /**
     * @param iAppid      appid
     * @param iModuleId   模块id
     */
    public MsgHeader(int iAppid, int iModuleId) {
         // iRequestId has already been given a generated value by its field initializer, so every
         // constructor produces a new id. iPid, iPlaneId and iResult stay 0 unless set.
         this.iAppid = iAppid;
         this.iModuleId = iModuleId;
    }
    
    /**
     * @param iAppid      appid
     * @param iModuleId   模块id
     * @param iPid                  保留字段
     */
    public MsgHeader(int iAppid, int iModuleId, int iPid) {
         // This is the constructor behind the non-deprecated CommMgr.getMsgHeader.
         this.iAppid = iAppid;
         this.iModuleId = iModuleId;
         this.iPid = iPid;
    }

    /**
     * 
     * @Title: getModuleId
     * @Description: 获取模块id
     * @return int
     * @throws
     */
    public int getModuleId() {
         return iModuleId;
    }

    /**
     * 
     * @Title: setModuleId
     * @Description: 设置模块id
     * @param moduleId
     * @throws
     */
    public void setModuleId(int moduleId) {
         this.iModuleId = moduleId;
    }
    
    /**
     * 
     * @Title: getPid
     * @Description: 获取pid
     * @return int
     * @throws
     */
    public int getPid() {
         return iPid;
    }
    
    /**
     * 
     * @Title: setPid
     * @Description: 设置pid
     * @param pid
     * @throws
     */
    public void setPid(int pid) {
        this.iPid = pid;
    }

    /**
     * 
     * @Title: getRequestId
     * @Description: 获取消息id
     * @return long
     * @throws
     */
    public long getRequestId() {
         return iRequestId;
    }

    /**
     * 
     * @Title: setRequestId
     * @Description: 设置消息id
     * @param requestId
     * @throws
     */
    public void setRequestId(long requestId) {
         // This replaces the id generated when the header was created.
         this.iRequestId = requestId;
    }

    /**
     * 
     * @Title: getPlaneId
     * @Description: 获取PlaneId
     * @return short
     * @throws
     */
    public short getPlaneId() {
         return iPlaneId;
    }

    /**
     * 
     * @Title: setPlaneId
     * @Description: 设置PlaneId
     * @param planeId
     * @throws
     */
    public void setPlaneId(short planeId) {
         this.iPlaneId = planeId;
    }

    /**
     * 
     * @Title: getResult
     * @Description: 获取错误码
     * @return short
     * @throws
     */
    public short getResult() {
         // Until a send writes it, this returns 0, the same value as CommMgr.SUCCESS. A header
         // that was never sent therefore reads as successful.
         return iResult;
    }

    /**
     * 
     * @Title: setResult
     * @Description: 设置错误码
     * @param result
     * @throws
     */
    public void setResult(short result) {
         // CommMgr.sendMessage writes its short return code here, on the same object the caller
         // passed in.
         this.iResult = result;
    }

    /**
     * 
     * @Title: setAppid
     * @Description: 设置appid
     * @param appid
     * @throws
     */
    public void setAppid(int appid) {
         this.iAppid = appid;
    }

    /**
     * 
     * @Title: getAppid
     * @Description: 获取appid
     * @return int
     * @throws
     */
    public int getAppid() {
        return iAppid;
    }
}
