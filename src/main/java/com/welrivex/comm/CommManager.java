/*
 * Provides process-wide lookups of host IPs, ports and module ids from a CommDAO through one
 * lazily created singleton. The DAO arrives through the @Autowired setter, which stores it on the
 * getInstance() object rather than on the receiving instance, so lookups must go through
 * getInstance(). Each lookup delegates to the DAO when one is present. Without a DAO it logs and
 * returns a default: an empty string for IPs, 0 for ports and null for the module-id array.
 */
package com.welrivex.comm;

import com.welrivex.comm.dao.CommDAO;
import com.welrivex.comm.util.LogUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * 应用网络相关信息管理类
 */
public class CommManager
{
    /**
     * 日志记录器
     */
    private static final LogUtil logger = LogUtil.getLog(
            CommManager.class.getName());

    /**
     * 应用网络信息管理类
     */
    private static CommManager commMgr;
    
    /** 应用通讯DAO */
    private CommDAO commDao;
    
    /**
     * 默认构造方法，私有，避免直接实例化
     */
    private CommManager()
    {
    	super();
    }
    
    /**
     * 单例方法获取实例
     * 
     * @return  应用网络相关信息处理类
     */
    public synchronized static CommManager getInstance()
    {
        // getInstance is synchronized, so concurrent first calls create a single instance.
        if (commMgr == null)
        {
            commMgr = new CommManager();
        }

        return commMgr;
    }

    /**
     * 设置Dao
     * @param   comDao 对象
     */
    private void setDao(CommDAO comDao)
    {
    	this.commDao=comDao;
    }
    
    /**
     * 注入CommDAO对象
     * @param   commDao 对象
     */
    @Autowired
    public void setCommDao(CommDAO commDao)
    {
    	// Redirects the DAO to the singleton: whichever CommManager Spring calls this on, it is
    	// the singleton's commDao that gets set.
    	getInstance().setDao(commDao);
    }
    
    /**
     * 根据主机名取主机IP
     * 
     * @param hostName  主机名
     * @return 主机IP
     */
    public String getHostIpByName(String hostName)
    {
        String ip = "";

        // A null host name returns "" without touching the DAO and without logging, unlike the
        // missing-DAO case.
        if (null != hostName)
        {
            if (commDao != null)
            {
                ip = commDao.findHostIpByName(hostName);
            }
            else
            {
                logger.error("[websvrdcm]commDao is null");
            }
        }

        return ip;
    }

    /**
     * 根据主机名称返回对应的端口
     * 
     * @param hostName  主机名
     * @return  端口号
     */
    public int getHostPortByName(String hostName)
    {
        int port = 0;

        // Same as the IP lookup: a null name gives 0 silently, and a missing DAO gives 0 with a
        // log entry.
        if (null != hostName)
        {
            if (commDao != null)
            {
                port = commDao.findHostPortByName(hostName);
            }
            else
            {
                logger.error("[websvrdcm]commDao is null");
            }
        }

        return port;
    }

    /**
     * 根据appId和module查询对应的HostIp
     * @param appId  应用ID
     * @param moduleId  模块ID
     * @return  主机IP
     */
    public String getHostIpByApp(int appId, int moduleId)
    {
        String ip = "";
        // No argument checks here; any appId and moduleId pair goes straight to the DAO.
        if (commDao != null)
        {
            ip = commDao.findHostIpByApp(appId, moduleId);
        }
        else
        {
            logger.error("[websvrdcm]commDao is null");
        }
        return ip;
    }
    
    /**
     * 根据appId和module查询对应的HostIp
     * @param appId  应用ID
     * @param moduleId  模块ID
     * @return  主机IP
     */
    public String getHostIpByAppCrnt(int appId, int moduleId)
    {
        String ip = "";
        if (commDao != null)
        {
            // Same shape as getHostIpByApp but backed by the DAO's findHostIpByAppCrnt query, and
            // its log line names the method.
            ip = commDao.findHostIpByAppCrnt(appId, moduleId);
        }
        else
        {
            logger.error("[websvrdcm]getHostIpByAppCrnt:commDao is null");
        }
        return ip;
    }

    /**
     * 根据appId和module查询对应的Port
     * @param appId  应用ID
     * @param moduleId  模块ID
     * @return  端口号
     */
    public int getHostPortByApp(int appId, int moduleId)
    {
        int port = 0;
        if (commDao != null)
        {
            port = commDao.findHostPortByApp(appId, moduleId);
        }
        else
        {
            logger.error("[websvrdcm]commDao is null");
        }
        return port;
    }
    
    /**
     * 
     * 根据应用ID， 获取模块编码数组
     * 
     * @param appId  应用ID
     * @return int[] 模块编码数组
     */
    public int[] findModuleIdsByAppId(int appId)
    {
    	// Callers must handle null, which is returned when the DAO is absent.
    	int[] moduleIds =null;
    	if (commDao != null)
        {
    		moduleIds = commDao.findModuleIdsByAppId(appId);
        }
        else
        {
            logger.error("[websvrdcm]commDao is null");
        }
    	return moduleIds;
    }

}
