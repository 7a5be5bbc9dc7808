/*
 * Keeps three static, synchronized caches of database rows: hosts by hostindex, module placements
 * by hostindex and "appId_moduleId" key, and servers by name. It answers host index, IP and port
 * lookups from these caches. Writes go to the portal tables first and change a cache only when the
 * JDBC update reports changed rows. Lookups reload a cache only when it is empty. Two
 * single-thread schedulers started by init regularly compare each cache with its table and rebuild
 * any cache that differs, and they also refresh a fourth map of module IPs read from a database
 * function. sendSysDbInfo posts a sync request to other webapps on background threads.
 */
package com.welrivex.comm.dao;

import com.welrivex.comm.util.HostInfoCheck;
import com.welrivex.comm.util.LogUtil;
import com.welrivex.common.model.HostInfo;
import com.welrivex.common.model.ModuleInfo;
import com.welrivex.common.model.ServerInfo;
import com.welrivex.extern.frm.WebappManager;
import com.welrivex.extern.frm.model.BasicRequest;
import com.welrivex.extern.frm.model.BasicResponse;
import com.welrivex.extern.log.EcmLogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * common dao implementation
 * 
 */
public class CommDAOImpl extends SimpleJdbcDaoSupport implements CommDAO {

    /*
     * Logger
     */
    private static final LogUtil LOGGER = LogUtil.getLog(CommDAOImpl.class.getName());

    /** server type:10 for ocsc */
    private static final String SERVERTYPE_OSCA_SERVER2 = "10";

    /** offset added to the mapped port, also the om type of the cluster's om server */
    private static final int MAP_9443 = 1;

    /**
     * 60000 is the base port for sc node
     * map port is 60000+slot*100+1
     */
    private static final int MAP_START = 60000;

    /**
     * 100 is int for counting value
     */
    private static final int HUNDRED = 100;

    /** for ipv4 type(0) */
    private static final int IPV4 = 0;

    /** for ipv6 type(1) */
    private static final int IPV6 = 1;

    /** schema name */
    private static final String SCHEMA = "portal";

    /** table name for host info */
    private static final String TBL_HOSTINFO = SCHEMA + ".tbl_south_serverinfo";

    /** table name for process info */
    private static final String TBL_PROCESSINFO = SCHEMA + ".tbl_south_processinfo";

    /**
     * sql of get server info from tbl_hwmserverconfig
     */
    private static final String SERVER_SQL =
            "select name,clusterID,serverType,serverOmType,slot,tbl_d.sv_srveromip as omip from "
                    + "(select tbl_a.sv_severidentifiers as name, tbl_a.i_reserved7 as clusterID, tbl_a.i_severtype "
                    + "as serverType, tbl_a.i_reserved6 as serverOmType, tbl_b.i_severslotnun as slot "
                    + "from hardware.tbl_hwmserverconfig tbl_a, hardware.tbl_hwmserveridmap tbl_b "
                    + "where tbl_a.sv_severidentifiers=tbl_b.sv_severidentifiers ) tbl_c left join "
                    + "hardware.tbl_hwmserverconfig tbl_d on tbl_c.clusterID=tbl_d.i_reserved7 and tbl_d.i_reserved6="
                    + MAP_9443 + ";";

    /** scheduled time is 2 minutes for task delay */
    private static final int TASK_DELAY = 2;

    /** scheduled time is 5 minutes for task period */
    private static final int TASK_PERIOD = 5;

    /** identify the host information */
    private static Map<Integer, HostInfo> hostMap =
            Collections.synchronizedMap(new HashMap<Integer, HostInfo>());

    /** identify the module information */
    private static Map<Integer, Map<String, ModuleInfo>> moduleMap =
            Collections.synchronizedMap(new HashMap<Integer, Map<String, ModuleInfo>>());

    /** store server info */
    private static Map<String, ServerInfo> serverMap =
            Collections.synchronizedMap(new HashMap<String, ServerInfo>());

    /** identify the module information from db */
    private static Map<String, String> dbModuleMap =
            Collections.synchronizedMap(new HashMap<String, String>());

    /** scheduledPool */
    private ScheduledExecutorService scheduledPool = null;

    /** scheduledDbAppModule */
    private ScheduledExecutorService scheduledDbAppModule = null;

    /**
     * Injected by Spring. Only sendMsg's background threads use it, to post sync requests to other
     * webapps.
     */
    @Autowired
    private RestTemplate restTemplate = null;

    /**
     * init DataBaseInfo
     * 
     */
    @PostConstruct
    public void init() {
        // clear data when start up
        hostMap.clear();
        // The maps are static, so they belong to the class rather than to this bean and could
        // still hold entries from an earlier instance. Clearing them first means every syn method
        // below sees a size mismatch whenever its table has rows, so the first load is a full
        // rebuild. dbModuleMap is not cleared here.
        moduleMap.clear();
        serverMap.clear();

        // at first time, data synchronize immediately
        synDatabaseInfo();

        // scheduled task to check database
        scheduledPool = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the first sync runs two minutes after init and each later one runs
        // five minutes after the previous run finishes. A slow database read therefore never
        // overlaps the next run on this single thread. ScheduleCheckRunnable catches every
        // Exception because an exception escaping a scheduled task cancels all of its later runs.
        scheduledPool.scheduleWithFixedDelay(new ScheduleCheckRunnable(), TASK_DELAY, TASK_PERIOD,
                TimeUnit.MINUTES);

        // scheduled task to check database for app module
        scheduledDbAppModule = Executors.newSingleThreadScheduledExecutor();
        // A separate thread refreshes dbModuleMap through synAllModuleInfo on the same
        // two-then-five-minute schedule. init does not call synAllModuleInfo itself. For about the
        // first two minutes, findHostIpByAppCrnt can return only what the static map already held,
        // which after a fresh class load is nothing.
        scheduledDbAppModule.scheduleWithFixedDelay(new ScheduleCheckModuleRunnable(), TASK_DELAY,
                TASK_PERIOD, TimeUnit.MINUTES);
    }

    /**
     * destroy when comp destory
     * 
     */
    @PreDestroy
    public void destroy() {
        // Each shutdown and clear sits in its own try, so a failure in one still lets the rest
        // run. shutdownNow interrupts a sync in progress and drops queued runs, but it does not
        // wait for the thread to end.
        try {
            if (null != scheduledPool) {
                scheduledPool.shutdownNow();
            }
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]scheduledPool shut down error." + e.toString());
        }
        try {
            if (null != scheduledDbAppModule) {
                scheduledDbAppModule.shutdownNow();
            }
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]scheduledDbAppModule shut down error." + e.toString());
        }
        try {
            hostMap.clear();
            LOGGER.info("[websvrdcm]hostmap clear success..");
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]hostmap clear error when destroyed." + e.toString());
        }
        try {
            moduleMap.clear();
            LOGGER.info("[websvrdcm]modulemap clear success..");
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]modulemap clear error when destroyed." + e.toString());
        }
        try {
            serverMap.clear();
            LOGGER.info("[websvrdcm]servermap clear success..");
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]servermap clear error when destroyed." + e.toString());
        }
    }

    /**
     * Inserts a host row, or rewrites the existing row whose type, IP, port and name all match a
     * cached host, then mirrors the change into hostMap. The return value is the number of table
     * rows changed, not the host index. It is 0 when type is neither IPV4 (0) nor IPV6 (1),
     * because no SQL runs for other types.
     */
    @Override
    public int addHostInfo(int type, String ipv4, String ipv6, int port, String name) {
        int upNum = 0;
        int hostIndex = 0;
        String sql = "";

        // build HostInfo
        hostIndex = findHostIndexBeforeAdd(type, ipv4, ipv6, port, name);
        HostInfo hostInfo = new HostInfo(Integer.toString(type), ipv4, ipv6, Integer.toString(port), name);
        LOGGER.info("[websvrdcm]add hostinfo: " + hostInfo.toString());

        // An index of 0 means no cached host matched, or findHostIndexBeforeAdd returned early for
        // a missing IP or name. The insert writes only the IP column of the given type and leaves
        // the other one unset.
        if (hostIndex == 0) {
            if (type == IPV4) {
                sql = "insert into " + TBL_HOSTINFO + "(type,ipv4,port,name) values(?,?,?,?)";
                upNum = getSimpleJdbcTemplate().update(sql, type, ipv4, port, name);
            } else if (type == IPV6) {
                sql = "insert into " + TBL_HOSTINFO + "(type,ipv6,port,name) values(?,?,?,?)";
                upNum = getSimpleJdbcTemplate().update(sql, type, ipv6, port, name);
            }

            // The insert does not hand back the generated hostindex, so the row is read back by
            // type, IP, port and name, and the first match becomes the cache key. If nothing is
            // found, the row is in the table but not in hostMap until a later sync rebuilds the
            // cache.
            if (upNum != 0) {
                // get hostindex
                StringBuilder sb = new StringBuilder();
                sb.append("select hostindex from ").append(TBL_HOSTINFO).append(" where type=?");
                if (type == IPV4) {
                    sb.append(" and ipv4=? and port=? and name=?");
                } else if (type == IPV6) {
                    sb.append(" and ipv6=? and port=? and name=?");
                }

                // select hostindex from TBL_HOSTINFO
                String ip = hostInfo.getCurrentIp();
                // Bound in the order of the placeholders above: type, the IP from getCurrentIp,
                // port and name.
                Object[] params = {type, ip, port, name};
                List<Map<String, Object>> list =
                        getSimpleJdbcTemplate().queryForList(sb.toString(), params);

                if (!list.isEmpty()) {
                    Map<String, Object> map = list.get(0);
                    // String.valueOf accepts whatever numeric type the driver returns for the
                    // column, and the text is then parsed. A null hostindex would become the
                    // string "null" and throw NumberFormatException.
                    hostIndex = Integer.parseInt(String.valueOf(map.get("hostindex")));
                    hostMap.put(hostIndex, hostInfo);
                    LOGGER.info("[websvrdcm]insert host: " + hostInfo.toString());
                }
            }
        } else {
            // Updating by hostindex keeps the cache key unchanged, and so do the process rows that
            // refer to it. The cached HostInfo is replaced only when the update hit a row.
            if (type == IPV4) {
                sql =
                        "update " + TBL_HOSTINFO
                                + " set type=?,ipv4=?,port=?,name=? where hostindex=? ";
                upNum = getSimpleJdbcTemplate().update(sql, type, ipv4, port, name, hostIndex);
            } else if (type == IPV6) {
                sql =
                        "update " + TBL_HOSTINFO
                                + " set type=?,ipv6=?,port=?,name=? where hostindex=? ";
                upNum = getSimpleJdbcTemplate().update(sql, type, ipv6, port, name, hostIndex);
            }

            if (upNum != 0) {
                hostMap.put(hostIndex, hostInfo);
                LOGGER.info("[websvrdcm]update host: " + hostInfo.toString());
            }
        }

        return upNum;
    }

    /**
     * Validates the object with HostInfoCheck, then parses its type and port strings to int and
     * delegates to the int overload.
     */
    @Override
    public boolean addHostInfo(HostInfo host) {
        if (null == host) {
            LOGGER.error("[websvrdcm]hostinfo is null!");
            return false;
        }

        if (!HostInfoCheck.checkHostInfo(host)) {
            LOGGER.error("[websvrdcm]hostinfo is invalid! host:" + host);
            return false;
        }

        int index = addHostInfo(Integer.parseInt(host.getType()), host.getIpv4(), host.getIpv6(),
                Integer.parseInt(host.getPort()), host.getName());
        // The delegate returns a changed-row count, so this is true for any insert or update that
        // hit a row, whatever hostindex the row got.
        return index > 0;
    }

    /**
     * Returns the cached host whose name and current IP both equal the arguments, or null. The
     * port is not compared. When one name and IP are cached with several ports, the result is
     * whichever entry HashMap iteration reaches first.
     */
    @Override
    public HostInfo getHostByNameAndIp(String name, String ip) {
        if (name == null || name.isEmpty()) {
            LOGGER.error("[websvrdcm]name is null");
            return null;
        }

        if (ip == null || ip.isEmpty()) {
            LOGGER.error("[websvrdcm]ip is null");
            return null;
        }

        HostInfo targetInfo = null;

        // A lookup can block here on a database read, because checkHostInfo queries the host table
        // whenever the cache is empty. If the cache is still empty afterwards, the table has no
        // rows or the query failed.
        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return null;
        }

        Entry<Integer, HostInfo> entry = null;
        Iterator<Entry<Integer, HostInfo>> itr = null;
        HostInfo hostInfo = null;
        StringBuilder strInfo = new StringBuilder();
        // A Collections.synchronizedMap must be iterated while holding the map's own monitor.
        // Without it, a rebuild by the scheduler thread could throw
        // ConcurrentModificationException mid-loop. The verify methods take the same lock, so a
        // scan sees either the old or the new contents, not a mix.
        synchronized (hostMap) {
            itr = hostMap.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                hostInfo = entry.getValue();
                if (null != hostInfo && hostInfo.getName().equals(name)
                        && hostInfo.getCurrentIp().equals(ip)) {
                    // The message is built only when info logging is on. strInfo is reused for the
                    // not-found message after the loop.
                    if (LOGGER.isInfoEnabled()) {
                        strInfo.setLength(0);
                        strInfo.append("[websvrdcm]");
                        strInfo.append("get hostinfo:");
                        strInfo.append(hostInfo).append(" by name:").append(name);
                        strInfo.append(" and ip:").append(ip);
                        LOGGER.info(strInfo);
                    }

                    return hostInfo;
                }
            }
        }
        strInfo.setLength(0);
        strInfo.append("[websvrdcm]");
        strInfo.append("get hostinfo is null by name:").append(name);
        strInfo.append(" and ip:").append(ip);
        LOGGER.error(strInfo);
        // targetInfo stays null on this path, so callers get null both for invalid arguments and
        // for a host that is not cached.
        return targetInfo;
    }

    /**
     * find hostindex before add and exclude null if host exist
     * 
     * @param type int
     * @param ipv4 String
     * @param ipv6 String
     * @param port int
     * @param name String
     * @return hostindex int
     */
    private int findHostIndexBeforeAdd(int type, String ipv4, String ipv6, int port, String name) {
        // Returns the hostMap key of the cached host with the same type, IP of that type, port and
        // name, or 0. It looks only at the cache, which checkHostInfo reloads from the table when
        // empty. Its null checks return 0 for a missing IP or name before any lookup.
        int hostIndex = 0;
        if (null == ipv4 && null == ipv6) {
            LOGGER.error("[websvrdcm]ip is null!");
            return hostIndex;
        }

        if (StringUtils.isEmpty(name)) {
            LOGGER.error("[websvrdcm]hostname is null!");
            return hostIndex;
        }

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostIndex;
        }

        Entry<Integer, HostInfo> entry = null;
        Iterator<Entry<Integer, HostInfo>> itr = null;
        HostInfo hostInfo = null;
        synchronized (hostMap) {
            itr = hostMap.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                hostInfo = entry.getValue();
                if (null != hostInfo) {
                    // Any type other than IPV4 or IPV6 never matches and yields 0.
                    if (type == IPV4) {
                        // The cached type and port are strings, so each entry is parsed before the
                        // integer compare. A cached value that is not numeric would throw
                        // NumberFormatException out of the scan.
                        if (Integer.parseInt(hostInfo.getType()) == type
                                && hostInfo.getIpv4().equals(ipv4)
                                && Integer.parseInt(hostInfo.getPort()) == port
                                && hostInfo.getName().equals(name)) {
                            return entry.getKey();
                        }
                    } else if (type == IPV6) {
                        if (Integer.parseInt(hostInfo.getType()) == type
                                && hostInfo.getIpv6().equals(ipv6)
                                && Integer.parseInt(hostInfo.getPort()) == port
                                && hostInfo.getName().equals(name)) {
                            return entry.getKey();
                        }
                    }
                }
            }
        }

        return hostIndex;
    }

    /**
     * Places module (appId, moduleId) on the host found by name, IP and port. If the cache shows
     * the module on any host, an update moves it; otherwise a row is inserted. The result is then
     * mirrored into moduleMap. Returns the changed-row count, which is 0 when the host is not
     * cached.
     */
    @Override
    public int addModuleInfo(String hostname, String ip, int port, int appId, int moduleId) {
        int upNum = 0;
        int hostIndex = 0;

        if (null == hostname) {
            LOGGER.error("[websvrdcm]hostname is null!");
            return upNum;
        }

        if (null == ip) {
            LOGGER.error("[websvrdcm]ip is null!");
            return upNum;
        }

        if (LOGGER.isInfoEnabled()) {
            StringBuilder msg = new StringBuilder();
            msg.append("add moduleinfo: (hostname=");
            msg.append(hostname).append(",hostname=");
            msg.append(ip).append(",port=");
            msg.append(port).append(",appId=");
            msg.append(appId).append(",moduleId=");
            msg.append(moduleId).append(")");
            LOGGER.info("[websvrdcm]" + msg.toString());
        }

        StringBuilder sql = new StringBuilder();
        // Module keys join the ids with an underscore: appId 12 and moduleId 3 give "12_3". The
        // same key identifies the module in every host's inner map and in dbModuleMap.
        String moduleKey = formModuleKey(appId, moduleId);
        Map<String, ModuleInfo> map = null;

        // get hostindex from tbl_south_serverinfo by ip
        hostIndex = findHostIndexByIp(hostname, ip, port);

        // build ModuleInfo
        ModuleInfo moduleInfo = null;

        // The host's inner map is fetched or created inside the moduleMap lock. This stops two
        // concurrent callers from each creating and putting their own map for the same host, which
        // would lose the other's modules.
        if (0 != hostIndex) {
            // modulemap put
            synchronized (moduleMap) {
                if (moduleMap.containsKey(hostIndex)) {
                    map = moduleMap.get(hostIndex);
                } else {
                    map = Collections.synchronizedMap(new HashMap<String, ModuleInfo>());
                    moduleMap.put(hostIndex, map);
                }
            }

            // The choice between update and insert is made from the cache, not the table. A module
            // cached on any host counts as existing, and the update below moves it by rewriting
            // hostindex for its appid and moduleid.
            if (isExistApp(appId, moduleId)) {
                // update
                sql.append("update ").append(TBL_PROCESSINFO);
                sql.append(" set hostindex=? ");
                sql.append("where appid=? and moduleid=? ");
                LOGGER.info("[websvrdcm]sql:=" + sql.toString());
                upNum =
                        getSimpleJdbcTemplate().update(sql.toString(), hostIndex, appId, moduleId);
                if (upNum != 0) {
                    // put data into modulemap
                    int index = findHostIndexByApp(appId, moduleId);
                    if (index != hostIndex) {
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                                "[websvrdcm]synchronize webapp database info..");
                    }
                    // remove last info, unless the module already was on this host
                    if (index != hostIndex && null != moduleMap.get(index)) {
                        moduleMap.get(index).remove(moduleKey);
                        if (moduleMap.get(index).isEmpty()) {
                            moduleMap.remove(index);
                        }
                    }

                    // ModuleInfo holds the ids as strings. findModuleIdsByAppId and
                    // removeModuleInfo parse them back to int.
                    moduleInfo = new ModuleInfo(Integer.toString(appId), Integer.toString(moduleId));
                    map.put(moduleKey, moduleInfo);
                    LOGGER.info("[websvrdcm]update module: " + moduleInfo.toString());
                }
            } else {
                // insert
                sql.append("insert into ").append(TBL_PROCESSINFO);
                sql.append("(appid,moduleid,hostindex) values(?,?,?)");
                LOGGER.info("[websvrdcm]sql:=" + sql.toString());
                // The parameters are ordered appid, moduleid, hostindex to match this insert's
                // column list. The update above uses hostindex first.
                upNum =
                        getSimpleJdbcTemplate().update(sql.toString(), appId, moduleId, hostIndex);
                if (upNum != 0) {
                    moduleInfo = new ModuleInfo(Integer.toString(appId), Integer.toString(moduleId));
                    map.put(moduleKey, moduleInfo);
                    LOGGER.info("[websvrdcm]insert module: " + moduleInfo.toString());
                }
            }
        } else {
            LOGGER.info("[websvrdcm]the record is not exist in host info table (ip=" + ip
                    + " and port=" + port + ")");
        }

        return upNum;
    }

    /**
     * if app is exist in module map
     * 
     * @param appId int
     * @param moduleId int
     * @return true if exist, false if not exist
     */
    private boolean isExistApp(int appId, int moduleId) {
        // True when the key appears in any host's inner map. An empty cache first triggers a
        // reload through checkModuleInfo.
        boolean result = false;
        String key = formModuleKey(appId, moduleId);

        // find value from moduleMap
        Iterator<Entry<Integer, Map<String, ModuleInfo>>> itr = null;

        checkModuleInfo();
        if (moduleMap == null || moduleMap.isEmpty()) {
            return result;
        }

        synchronized (moduleMap) {
            itr = moduleMap.entrySet().iterator();
            while (itr.hasNext()) {
                if (itr.next().getValue().containsKey(key)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns the cached host index whose name, current IP and port match, or 0. Unlike
     * findHostIndexBeforeAdd, it ignores the type. It returns 0 for a null name or IP before
     * touching the cache.
     */
    @Override
    public int findHostIndexByIp(String hostname, String hostIp, int hostPort) {
        int hostIndex = 0;

        LOGGER.info("[websvrdcm]find Host Index By hostIp(" + hostIp + ") hostPort(" + hostPort
                + "):");

        if (null == hostname) {
            LOGGER.error("[websvrdcm]hostname is null!");
            return hostIndex;
        }

        if (null == hostIp) {
            LOGGER.error("[websvrdcm]hostip is null!");
            return hostIndex;
        }

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostIndex;
        }

        HostInfo hostInfo = null;
        Entry<Integer, HostInfo> entry = null;
        Iterator<Entry<Integer, HostInfo>> itr = null;
        synchronized (hostMap) {
            itr = hostMap.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                hostInfo = entry.getValue();
                if (null != hostInfo && hostname.equals(hostInfo.getName())
                        && hostIp.equals(hostInfo.getCurrentIp())
                        && Integer.parseInt(hostInfo.getPort()) == hostPort) {

                    return entry.getKey();
                }
            }
        }

        return hostIndex;
    }

    @Override
    public String findHostIpByName(String hostName) {
        // Every miss returns the empty string rather than null. This covers a null name, an empty
        // host cache, and a name absent from serverMap.
        String hostIp = "";
        if (hostName == null) {
            LOGGER.error("[websvrdcm]hostname is null!");
            return hostIp;
        }

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostIp;
        }

        checkServerInfo();
        // serverMap is reloaded only when empty. A server added to the hardware tables after the
        // last sync stays unknown here until the scheduled sync picks it up.
        if (serverMap == null || null == serverMap.get(hostName)) {
            return hostIp;
        }

        HostInfo hostInfo = null;

        LOGGER.info("[websvrdcm]find hostip by name: " + hostName);

        // Servers of type "10" take their IP from cluster data in serverMap instead of the host
        // table. A hostName that is no key of serverMap gets an empty IP.
        if (!serverMap.get(hostName).getServerType().equals(SERVERTYPE_OSCA_SERVER2)) {
            Iterator<Entry<Integer, HostInfo>> itr = null;
            synchronized (hostMap) {
                itr = hostMap.entrySet().iterator();
                while (itr.hasNext()) {
                    hostInfo = itr.next().getValue();
                    // Hosts with this name but a null current IP are skipped and the scan
                    // continues. If every match has a null IP, the null is turned into an empty
                    // string below.
                    if (null != hostInfo && hostName.equals(hostInfo.getName())) {
                        hostIp = hostInfo.getCurrentIp();
                        if (null != hostIp) {
                            break;
                        }
                    }
                }
            }
        } else {
            // The OM IP is sv_srveromip of the server in the same cluster whose i_reserved6 equals
            // MAP_9443, per the left join in SERVER_SQL. With no such server the column is null
            // and the IP is empty.
            hostIp = serverMap.get(hostName).getOmIp();
        }
        if (null == hostIp) {
            hostIp = "";
        }

        return hostIp;
    }

    @Override
    public int findHostPortByName(String hostName) {
        // The result stays 0 in several cases: a null name, an empty host cache, a name absent
        // from serverMap, a name with no cached host, or an empty slot.
        int hostPort = 0;
        if (hostName == null) {
            LOGGER.error("[websvrdcm]hostname is null!");
            return hostPort;
        }

        LOGGER.info("[websvrdcm]findHostPortByName: " + hostName);

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostPort;
        }

        checkServerInfo();
        if (serverMap == null || null == serverMap.get(hostName)) {
            return hostPort;
        }

        StringBuilder infoLog = new StringBuilder();
        // Type "10" servers get a port derived from their slot. All others take the port of the
        // first cached host with this name. A hostName that is no key of serverMap gets 0.
        if (!serverMap.get(hostName).getServerType().equals(SERVERTYPE_OSCA_SERVER2)) {
            HostInfo hostInfo = null;
            Iterator<Entry<Integer, HostInfo>> itr = null;
            synchronized (hostMap) {
                itr = hostMap.entrySet().iterator();
                while (itr.hasNext()) {
                    hostInfo = itr.next().getValue();
                    if (null != hostInfo && hostName.equals(hostInfo.getName())) {
                        hostPort = Integer.parseInt(hostInfo.getPort());
                        infoLog.setLength(0);
                        infoLog.append("[websvrdcm]findHostPortByName: ").append(hostName);
                        LOGGER.info(infoLog);
                        return hostPort;
                    }
                }
            }
        } else {
            String slot = serverMap.get(hostName).getSlot();
            if (StringUtils.isEmpty(slot)) {
                return hostPort;
            }
            // Example: slot "3" gives 60000 + (3 * 100 + 1) = 60301, and slot " 12 " is trimmed to
            // 12 and gives 61201. A slot that is not numeric after trimming throws
            // NumberFormatException.
            int iSlot = Integer.parseInt(slot.trim());
            hostPort = MAP_START + (iSlot * HUNDRED + MAP_9443);
        }

        return hostPort;
    }

    /**
     * Follows a chain of lookups: appId and moduleId to hostindex through moduleMap, hostindex to
     * HostInfo through hostMap, and the host's name to its ServerInfo. The server type then picks
     * the cluster OM IP for type "10" and the host's current IP otherwise. Any broken link returns
     * the empty string.
     */
    @Override
    public String findHostIpByApp(int appId, int moduleId) {
        String hostIp = "";

        LOGGER.info("[websvrdcm]find Host IP By appid(" + appId + ") moduleid(" + moduleId + ")");

        // if hostmap or modulemap or servermap is null, synchronize it
        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostIp;
        }

        checkModuleInfo();
        if (moduleMap == null || moduleMap.isEmpty()) {
            return hostIp;
        }

        checkServerInfo();
        // An empty serverMap does not end the call here. The later serverMap.get returns null for
        // the host's name, which still yields the empty string.
        if (serverMap == null) {
            return hostIp;
        }

        HostInfo hostInfo = null;
        StringBuilder infoLog = new StringBuilder();

        int hostIndex = 0;
        hostIndex = findHostIndexByApp(appId, moduleId);
        if (0 == hostIndex) {
            return hostIp;
        }

        hostInfo = hostMap.get(hostIndex);
        if (null == hostInfo) {
            return hostIp;
        }

        String serverName = hostInfo.getName();
        // A name from the host table that is no key of serverMap gets an empty IP.
        if (null == serverName || "".equals(serverName.trim()) || null == serverMap.get(serverName)) {
            return hostIp;
        }

        // Type "10" servers resolve to the OM IP of their cluster, the same rule findHostIpByName
        // applies.
        if (serverMap.get(serverName).getServerType().equals(SERVERTYPE_OSCA_SERVER2)) {
            hostIp = serverMap.get(serverName).getOmIp();
        } else {
            hostIp = hostInfo.getCurrentIp();
        }

        if (null == hostIp) {
            hostIp = "";
        }

        infoLog.setLength(0);
        infoLog.append("[websvrdcm]find Host IP By appid(").append(appId).append(")");
        infoLog.append(" moduleid(").append(moduleId).append("):").append(hostIp);
        LOGGER.info(infoLog);

        return hostIp;
    }

    /**
     * Reads only dbModuleMap, which synAllModuleInfo fills on its own schedule. It neither queries
     * the database nor reloads any cache. It returns null, not an empty string, for a module with
     * no entry or with a null tmpip.
     */
    @Override
    public String findHostIpByAppCrnt(int appId, int moduleId) {
        String strAppMdl = formModuleKey(appId, moduleId);
        String targetIp = dbModuleMap.get(strAppMdl);

        LOGGER.error("[websvrdcm]starting findHostIpByAppCrnt:" + "appId = " + appId
                + ", moduleId = " + moduleId + ", targetIp = " + targetIp);

        return targetIp;

    }

    /**
     * Copies each row returned by portal.fun_view_south_serverinfo() into dbModuleMap under its
     * "appId_moduleId" key. Entries are only added or overwritten, never removed, so a module
     * missing from a later result keeps its last IP.
     */
    public void synAllModuleInfo() {

        LOGGER.info("[websvrdcm]: enter synAllModuleInfo...");

        try {
            List<Map<String, Object>> moduleInfoList = null;

            moduleInfoList = getSimpleJdbcTemplate().queryForList("select * from portal.fun_view_south_serverinfo()");

            // An empty result only logs and leaves the existing map as it is.
            if (moduleInfoList.size() <= 0) {
                LOGGER.error("[websvrdcm]moduleInfoList.size() <= 0");
                return;
            }

            for (Map<String, Object> map : moduleInfoList) {
                // The function names the module column moduleno, where the process table uses
                // moduleid. A value that is not an integer throws NumberFormatException, which the
                // DataAccessException catch does not handle. That ends the loop with the earlier
                // rows already stored, and the scheduled runnable logs it.
                int appId = Integer.valueOf(String.valueOf(map.get("appid")));
                int moduleId = Integer.valueOf(String.valueOf(map.get("moduleno")));
                // A null tmpip column is stored as null, which findHostIpByAppCrnt returns as no
                // address.
                String tmpIp = null == map.get("tmpip") ? null : String.valueOf(map.get("tmpip"));

                LOGGER.info("[websvrdcm]: appid = " + appId + ", moduleid = " + moduleId + ", targetIp = " + tmpIp);

                String key = formModuleKey(appId, moduleId);
                dbModuleMap.put(key, tmpIp);
            }
        } catch (DataAccessException e) {
            LOGGER.error("[websvrdcm]: DataAccessException" + e.toString());
        }
    }

    /**
     * Uses the same lookup chain as findHostIpByApp and returns 0 on any broken link. Type "10"
     * servers get a slot-derived port; all others get the host's own port.
     */
    @Override
    public int findHostPortByApp(int appId, int moduleId) {
        int hostPort = 0;

        LOGGER.info("[websvrdcm]find Host Port By appid(" + appId + ") moduleid(" + moduleId + ")");

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostPort;
        }

        checkModuleInfo();
        if (moduleMap == null || moduleMap.isEmpty()) {
            return hostPort;
        }

        checkServerInfo();
        if (serverMap == null) {
            return hostPort;
        }

        HostInfo hostInfo = null;
        StringBuilder infoLog = new StringBuilder();

        int hostIndex = 0;

        hostIndex = findHostIndexByApp(appId, moduleId);
        if (0 == hostIndex) {
            return hostPort;
        }

        String strPort = null;
        hostInfo = hostMap.get(hostIndex);
        if (null == hostInfo) {
            return hostPort;
        }

        String serverName = hostInfo.getName();
        if (null == serverName || "".equals(serverName.trim()) || null == serverMap.get(serverName)) {
            return hostPort;
        }

        if (serverMap.get(serverName).getServerType().equals(SERVERTYPE_OSCA_SERVER2)) {
            String slot = serverMap.get(serverName).getSlot();
            if (StringUtils.isEmpty(slot)) {
                return hostPort;
            }
            int iSlot = Integer.parseInt(slot.trim());
            // Example: slot "7" gives 60000 + (7 * 100 + 1) = 60701. The added 1 is MAP_9443, the
            // same constant SERVER_SQL uses to pick the cluster's OM server.
            hostPort = MAP_START + (iSlot * HUNDRED + MAP_9443);
        } else {
            strPort = hostInfo.getPort();
            if (strPort != null) {
                // The stored port string is trimmed before parsing, and a non-numeric value throws
                // NumberFormatException. Only this branch logs the result.
                hostPort = Integer.parseInt(strPort.trim());
            }

            infoLog.setLength(0);
            infoLog.append("[websvrdcm]find Host Port By appid(").append(appId).append(")");
            infoLog.append(" moduleid(").append(moduleId).append("):").append(hostPort);
            LOGGER.info(infoLog);
        }

        return hostPort;
    }

    /**
     * Collects the module ids of every cached module with this appId, across all hosts, in HashMap
     * iteration order, which is unspecified. Returns null, not an empty array, when none is found
     * or the module cache stays empty.
     */
    @Override
    public int[] findModuleIdsByAppId(int appId) {
        int[] moduleIds = null;
        ModuleInfo moduleInfo = null;
        Map<String, ModuleInfo> map = null;
        List<Integer> moduleIdList = new ArrayList<Integer>();

        // find value from moduleMap
        Iterator<Entry<Integer, Map<String, ModuleInfo>>> itr = null;

        checkModuleInfo();
        if (moduleMap == null || moduleMap.isEmpty()) {
            return moduleIds;
        }

        synchronized (moduleMap) {
            itr = moduleMap.entrySet().iterator();
            while (itr.hasNext()) {
                map = itr.next().getValue();
                Iterator<Map.Entry<String, ModuleInfo>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    moduleInfo = it.next().getValue();
                    // Ids are stored as strings and parsed per entry. A module cached under two
                    // hosts would contribute its id twice.
                    if (Integer.parseInt(moduleInfo.getAppID()) == appId) {
                        moduleIdList.add(Integer.parseInt(moduleInfo.getModuleID()));
                    }
                }
            }
        }

        if (!moduleIdList.isEmpty()) {
            int size = moduleIdList.size();
            moduleIds = new int[size];

            for (int i = 0; i < size; ++i) {
                moduleIds[i] = moduleIdList.get(i);
            }
        }

        if (moduleIds == null) {
            LOGGER.info("[websvrdcm]not find moduleid by appid: " + appId);
        }

        return moduleIds;

    }

    /**
     * Exact-match lookup through findHostIndexBeforeAdd, so type, IP of that type, port and name
     * must all equal a cached host. The type and port strings must be numeric, or parsing throws.
     */
    @Override
    public int findHostIndex(HostInfo host) {
        int hostIndex = 0;

        if (null == host) {
            LOGGER.info("[websvrdcm]host is null!");
            return hostIndex;
        }

        hostIndex =
                findHostIndexBeforeAdd(Integer.parseInt(host.getType()), host.getIpv4(),
                        host.getIpv6(), Integer.parseInt(host.getPort()), host.getName());
        return hostIndex;
    }

    /**
     * Returns the distinct cached hosts as a new list. Distinctness comes from HostInfo.equals
     * through List.contains, so two indexes holding equal HostInfo values appear once.
     */
    @Override
    public List<HostInfo> getHostList() {
        List<HostInfo> hostList = new ArrayList<HostInfo>();
        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostList;
        }

        HostInfo hostInfo = null;
        Iterator<Entry<Integer, HostInfo>> itr = null;
        synchronized (hostMap) {
            itr = hostMap.entrySet().iterator();
            while (itr.hasNext()) {
                hostInfo = itr.next().getValue();
                if (null != hostInfo && !hostList.contains(hostInfo)) {
                    hostList.add(hostInfo);
                }
            }

        }

        return hostList;
    }

    @Override
    public boolean removeHostInfo(HostInfo host) {
        // delete host info when db host info is valid
        if (null == host) {
            LOGGER.error("[websvrdcm]hostinfo is null!");
            return false;
        }

        LOGGER.info("[websvrdcm]remove host: " + host.toString());

        int type = Integer.parseInt(host.getType());
        int iUpNum = 0;
        String sql = null;
        // The delete matches only IP and name, so every port for that pair goes, and the cache
        // is then synchronized with the table. Process rows of the host are not touched here.
        if (type == IPV4) {
            sql = "delete from " + TBL_HOSTINFO + " where ipv4 = ? and name = ?";
            iUpNum = getSimpleJdbcTemplate().update(sql, host.getIpv4(), host.getName());
        } else if (type == IPV6) {
            sql = "delete from " + TBL_HOSTINFO + " where ipv6 = ? and name = ?";
            iUpNum = getSimpleJdbcTemplate().update(sql, host.getIpv6(), host.getName());
        }

        if (iUpNum != 0) {
            // remove from hostmap
            int hostIndex = findHostIndex(host);
            if (0 != hostIndex) {
                hostMap.remove(hostIndex);
            }
            synHostInfo();
            LOGGER.info("[websvrdcm]delete host: " + host.toString());
        }

        return iUpNum > 0;
    }

    /**
     * Returns the modules of the host matched by name, IP and port, as a new list holding the
     * cached ModuleInfo objects themselves. A null IP or port returns an empty list, and a
     * non-numeric port string makes Integer.parseInt throw.
     */
    @Override
    public List<ModuleInfo> getModuleList(String servername, String strHostIp, String strHostPort) {
        if (null == strHostIp || null == strHostPort) {
            LOGGER.error("[websvrdcm]param invalid! HostIp:" + strHostIp + ",HostPort:"
                    + strHostPort);
            return new ArrayList<ModuleInfo>();
        }

        List<ModuleInfo> moduleList = new ArrayList<ModuleInfo>();

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return moduleList;
        }

        checkModuleInfo();
        if (moduleMap == null || moduleMap.isEmpty()) {
            return moduleList;
        }

        int hostIndex = 0;

        hostIndex = findHostIndexByIp(servername, strHostIp, Integer.parseInt(strHostPort));
        if (0 == hostIndex) {
            LOGGER.info("[websvrdcm]host is not exist! ip:" + strHostIp + ",port:" + strHostPort);
            return moduleList;
        }

        if (moduleMap.containsKey(hostIndex)) {
            moduleList.addAll(moduleMap.get(hostIndex).values());
        }
        return moduleList;
    }

    /**
     * Deletes the module row only where it sits on the given host, so a module placed on another
     * host is left alone and false is returned. The cache entry is removed only after the delete
     * hit a row, and the host's inner map is dropped when it becomes empty.
     */
    @Override
    public boolean removeModuleInfo(ModuleInfo module, int hostIndex) {
        if (0 == hostIndex) {
            LOGGER.error("[websvrdcm]param hostindex is null!");
            return false;
        }

        if (null == module) {
            LOGGER.error("[websvrdcm]param moduleinfo is null!");
            return false;
        }

        if (LOGGER.isInfoEnabled()) {
            StringBuilder msg = new StringBuilder();
            msg.append("[websvrdcm]");
            msg.append("remove module: ");
            msg.append(module.toString());
            msg.append("by host: hostindex=");
            msg.append(",moduleId=").append(hostIndex);
            LOGGER.info(msg);
        }

        String sql = "delete from " + TBL_PROCESSINFO + " where appid=? and moduleid=? "
                + "and hostindex=?";

        // db delete
        int appId = Integer.parseInt(module.getAppID());
        int moduleId = Integer.parseInt(module.getModuleID());
        int iUpNum = getSimpleJdbcTemplate().update(sql, appId, moduleId, hostIndex);

        // delete from modulemap
        Map<String, ModuleInfo> map = null;
        if (iUpNum != 0) {
            String key = formModuleKey(appId, moduleId);

            // A host missing from the cache is skipped here, and the table delete still counts as
            // success.
            map = moduleMap.get(hostIndex);
            if (null != map) {
                map.remove(key);
                if (map.isEmpty()) {
                    moduleMap.remove(hostIndex);
                }
            }

            LOGGER.info("[websvrdcm]moduleMap delete module: " + module.toString());
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]synchronize webapp database info..");
        }

        return iUpNum != 0;
    }

    /**
     * Resolves the host by name, current IP and port through the cache, deletes every process row
     * on that hostindex, and drops the host's whole inner map. Returns false when the host is not
     * cached or had no module rows.
     */
    @Override
    public boolean removeModulesByHost(HostInfo hostInfo) {
        if (null == hostInfo) {
            LOGGER.error("[websvrdcm]param hostInfo is null!");
            return false;
        }

        LOGGER.info("[websvrdcm]remove module by host: " + hostInfo.toString());

        // get hostindex from TBL_HOSTINFO
        int iHostIndex =
                findHostIndexByIp(hostInfo.getName(), hostInfo.getCurrentIp(),
                        Integer.parseInt(hostInfo.getPort()));

        if (0 == iHostIndex) {
            LOGGER.info("[websvrdcm]Host is not exist in TBL_HOSTINFO: " + hostInfo);
            return false;
        }

        // delete from TBL_PROCESSINFO
        String sql = "delete from " + TBL_PROCESSINFO + " where hostindex=?";
        int iUpNum = getSimpleJdbcTemplate().update(sql, iHostIndex);
        if (iUpNum != 0) {
            // delete from modulemap
            moduleMap.remove(iHostIndex);

            LOGGER.info("[websvrdcm]moduleMap delete module by host: " + hostInfo.toString());
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]synchronize webapp database info..");
        }

        return iUpNum > 0;
    }

    /**
     * find hostindex by getting appid and moduleid from moduleMap
     * 
     * @param appId int
     * @param moduleId int
     * @return hostindex int
     */
    private int findHostIndexByApp(int appId, int moduleId) {
        // Returns the first host whose inner map holds the module key, or 0. If the same key were
        // cached under several hosts, HashMap iteration order would decide which one is returned.
        int hostIndex = 0;

        checkHostInfo();
        if (hostMap == null || hostMap.isEmpty()) {
            return hostIndex;
        }

        checkModuleInfo();
        if (moduleMap == null || moduleMap.isEmpty()) {
            return hostIndex;
        }

        String key = formModuleKey(appId, moduleId);

        // find value from modulemap
        Map<String, ModuleInfo> map = null;

        Entry<Integer, Map<String, ModuleInfo>> entry = null;
        Iterator<Entry<Integer, Map<String, ModuleInfo>>> itr = null;

        synchronized (moduleMap) {
            itr = moduleMap.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                map = entry.getValue();
                if (map.containsKey(key)) {
                    hostIndex = entry.getKey();
                    break;
                }
            }
        }

        LOGGER.info("[websvrdcm]find Host Index By appId(" + appId + ") moduleId(" + moduleId
                + "): " + hostIndex);

        return hostIndex;
    }

    /**
     * check host info map if exist, if not exist, then synchronize
     * 
     */
    private void checkHostInfo() {
        // if hostmap is null, synchronize it
        if (hostMap == null || hostMap.isEmpty()) {
            // Only an empty cache triggers a query, so a lookup does not notice table changes
            // while the cache has entries; those wait for the scheduled sync. When the table
            // itself is empty, the query repeats on every call.
            synHostInfo();
        }
    }

    /**
     * check module info map if exist, if not exist, then synchronize
     * 
     */
    private void checkModuleInfo() {
        // if modulemap is null, synchronize it
        if (moduleMap == null || moduleMap.isEmpty()) {
            // Same lazy rule as checkHostInfo, applied to the module cache and the process table.
            synModuleInfo();
        }
    }

    /**
     * check check server info map if exist, if not exist, then synchronize
     * 
     */
    private void checkServerInfo() {
        // if servermap is null, synchronize it
        if (serverMap == null || serverMap.isEmpty()) {
            // Same lazy rule for the server cache, which SERVER_SQL fills from the hardware
            // tables.
            synServerInfo();
        }
    }

    /**
     * Reconciles the three caches in order: host, module, server. Each syn method already catches
     * DataAccessException. The extra try here stops other runtime exceptions, such as a
     * NumberFormatException from a bad row, from skipping the remaining caches.
     */
    @Override
    public void synDatabaseInfo() {
        // synchronize host information
        try {
            synHostInfo();
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]synHostInfo error");
        }
        LOGGER.info("[websvrdcm]hostmap is: " + hostMap.toString());

        // synchronize module information
        try {
            synModuleInfo();
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]synModuleInfo error");
        }
        LOGGER.info("[websvrdcm]modulemap is: " + moduleMap.toString());

        // synchronize server information
        try {
            synServerInfo();
        } catch (Exception e) {
            LOGGER.error("[websvrdcm]synServerInfo error");
        }
        LOGGER.info("[websvrdcm]servermap is: " + serverMap.toString());
    }

    /**
     * synchronize host info, if inconsistent, maps will be cleared and verified
     * 
     */
    private void synHostInfo() {
        // Leaves hostMap unchanged when it already equals the table, and rebuilds it completely
        // otherwise. A failed query returns early and leaves the cache as it was, so lookups keep
        // serving the last loaded data.
        boolean result = true;

        // get hostinfo from TBL_HOSTINFO
        String sql = "select * from " + TBL_HOSTINFO;
        List<Map<String, Object>> list = null;

        try {
            list = getSimpleJdbcTemplate().queryForList(sql);
        } catch (DataAccessException e) {
            LOGGER.error("[websvrdcm]not connect to database.." + e.toString());
            return;
        }

        // An empty table clears a non-empty cache. An empty table with an empty cache leaves
        // result true and does nothing.
        if (list.isEmpty()) {
            // clear hostmap and synchronize
            if (!hostMap.isEmpty()) {
                hostMap.clear();
                LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                        "[websvrdcm]verify hostinfo synchronize to clear..");
                return;
            }
        } else {
            // A size difference alone forces a rebuild. With equal sizes, each row's hostindex
            // must be a cache key whose HostInfo equals one built from that row, and the first
            // mismatch stops the loop. Example: three rows and three cached hosts, one with a
            // different port, give result false and a rebuild.
            if (list.size() == hostMap.size()) {
                // compare host information
                int hostIndex = 0;
                HostInfo hostInfo = null;

                for (Map<String, Object> map : list) {
                    hostIndex = Integer.parseInt(String.valueOf(map.get("hostindex")));
                    if (!hostMap.containsKey(hostIndex)) {
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                                "[websvrdcm]hostmap not cantains host: hostindex=" + hostIndex);

                        result = false;
                        break;
                    }

                    // formHostInfo applies the same conversion verifyHostInfo uses to fill the
                    // cache, so entries loaded by a rebuild compare equal on the next run.
                    hostInfo = formHostInfo(map);

                    if (!hostMap.get(hostIndex).equals(hostInfo)) {
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                                "[websvrdcm]hostmap not match host: " + hostInfo.toString());
                        result = false;
                        break;
                    }

                }
            } else {
                result = false;
            }
        }

        if (!result) {
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                    "[websvrdcm]verify hostinfo synchronize start..");
            verifyHostInfo(list);
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                    "[websvrdcm]verify hostinfo synchronize finish..");
        }
    }

    /**
     * synchronize module info, if inconsistent, maps will be cleared and verified
     * 
     */
    private void synModuleInfo() {
        // Follows the same reconcile pattern as synHostInfo, but the cache is nested. The number
        // compared with the row count is therefore the total of module entries across all hosts.
        boolean result = true;

        // get moduleinfo from TBL_PROCESSINFO
        String sql = "select * from " + TBL_PROCESSINFO;
        List<Map<String, Object>> list = null;

        try {
            list = getSimpleJdbcTemplate().queryForList(sql);
        } catch (DataAccessException e) {
            LOGGER.error("[websvrdcm]not connect to database.." + e.toString());
            return;
        }

        if (list.isEmpty()) {
            // clear modulemap and synchronize
            if (!moduleMap.isEmpty()) {
                moduleMap.clear();
                LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                        "[websvrdcm]verify moduleinfo synchronize to clear..");
                return;
            }
        } else {
            // get modulemap size
            Iterator<Entry<Integer, Map<String, ModuleInfo>>> itr = null;
            int length = 0;

            synchronized (moduleMap) {
                itr = moduleMap.entrySet().iterator();
                while (itr.hasNext()) {
                    length += itr.next().getValue().size();
                }
            }

            // Example: rows (hostindex 5, app 12, module 3), (5, 12, 4) and (7, 20, 1) need a
            // length of 3, with keys "12_3" and "12_4" under host 5 and "20_1" under host 7. Only
            // the presence of each key is checked, not the cached ModuleInfo value.
            if (list.size() == length) {
                // compare module information
                int hostIndex = 0;
                String key = null;
                String appId = null;
                String moduleId = null;

                for (Map<String, Object> map : list) {
                    hostIndex = Integer.parseInt(String.valueOf(map.get("hostindex")));
                    if (!moduleMap.containsKey(hostIndex)) {
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                                "[websvrdcm]modulemap not cantains host: hostindex=" + hostIndex);

                        result = false;
                        break;
                    }

                    appId = String.valueOf(map.get("appid"));
                    moduleId = String.valueOf(map.get("moduleid"));
                    key = formModuleKey(Integer.parseInt(appId), Integer.parseInt(moduleId));

                    if (!moduleMap.get(hostIndex).containsKey(key)) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("[websvrdcm]");
                        msg.append("modulemap not match module: appid=");
                        msg.append(appId).append(",moduleId=").append(moduleId);
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL, msg.toString());

                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }

        if (!result) {
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                    "[websvrdcm]verify moduleinfo synchronize start..");
            verifyModuleInfo(list);
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                    "[websvrdcm]verify moduleinfo synchronize end..");
        }
    }

    /**
     * synchronize server info, if inconsistent, maps will be cleared and verified
     * 
     */
    private void synServerInfo() {
        // Same reconcile pattern, keyed by the server name column of SERVER_SQL and comparing
        // whole ServerInfo values.
        boolean result = true;

        // get serverinfo from hardware.tbl_hwmserverconfig
        List<Map<String, Object>> list = null;
        try {
            // SERVER_SQL pairs each server with its slot. Through the left join, it also adds the
            // sv_srveromip of a server in the same cluster whose i_reserved6 equals MAP_9443. A
            // server without such a partner still appears, with a null omip.
            list = getSimpleJdbcTemplate().queryForList(SERVER_SQL);
        } catch (DataAccessException e) {
            LOGGER.error("[websvrdcm]not connect to database.." + e.toString());
            return;
        }

        if (list.isEmpty()) {
            // clear servermap and synchronize
            if (!serverMap.isEmpty()) {
                serverMap.clear();
                LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                        "[websvrdcm]verify ServerInfo synchronize to clear..");
                return;
            }
        } else {
            if (list.size() == serverMap.size()) {
                // compare server information
                String serverName = "";
                ServerInfo serverInfo = null;

                for (Map<String, Object> map : list) {
                    serverName = String.valueOf(map.get("name"));
                    if (!serverMap.containsKey(serverName)) {
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                                "[websvrdcm]servermap not cantains server: servername="
                                        + serverName);

                        result = false;
                        break;
                    }

                    serverInfo = formServerInfo(map);

                    if (!serverMap.get(serverName).equals(serverInfo)) {
                        LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                                "[websvrdcm]servermap not match server: " + serverInfo.toString());
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }

        if (!result) {
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                    "[websvrdcm]verify serverinfo synchronize start..");
            verifyServerInfo(list);
            LOGGER.log(EcmLogLevel.NOTICE_LEVEL,
                    "[websvrdcm]verify serverinfo synchronize finish..");
        }
    }

    /**
     * verify host information
     * 
     * @param list List<Map<String, Object>>
     */
    private void verifyHostInfo(List<Map<String, Object>> list) {
        // map synchronize
        Map<Integer, HostInfo> tempHostMap =
                Collections.synchronizedMap(new HashMap<Integer, HostInfo>());

        // The replacement map is built completely before the lock is taken, so parsing happens
        // outside it and the cached map is locked only for the clear and putAll. If a hostindex
        // repeats in the rows, the last one is kept.
        int hostIndex = 0;
        HostInfo hostInfo = null;

        for (Map<String, Object> map : list) {
            hostIndex = Integer.parseInt(String.valueOf(map.get("hostindex")));
            hostInfo = formHostInfo(map);

            tempHostMap.put(hostIndex, hostInfo);
        }

        synchronized (hostMap) {
            hostMap.clear();
            // Refilled in place under its own lock, so readers that hold the lock never see it
            // empty.
            hostMap.putAll(tempHostMap);
        }
    }

    /**
     * verify module information
     * 
     * @param list List<Map<String, Object>>
     */
    private void verifyModuleInfo(List<Map<String, Object>> list) {
        // map synchronize
        Map<Integer, Map<String, ModuleInfo>> tempModuleMap =
                Collections.synchronizedMap(new HashMap<Integer, Map<String, ModuleInfo>>());

        Map<String, ModuleInfo> moduleOfHostMap = null;

        int hostIndex = 0;
        ModuleInfo moduleInfo = null;
        String key = null;
        String appId = null;
        String moduleId = null;

        // Rows are grouped by hostindex into per-host maps keyed like formModuleKey. If the same
        // appid and moduleid repeat under one host, the last row is kept.
        for (Map<String, Object> map : list) {
            hostIndex = Integer.parseInt(String.valueOf(map.get("hostindex")));
            moduleInfo = formModuleInfo(map);
            appId = String.valueOf(map.get("appid"));
            moduleId = String.valueOf(map.get("moduleid"));
            key = formModuleKey(Integer.parseInt(appId), Integer.parseInt(moduleId));

            // These inner maps are synchronized like the ones addModuleInfo creates, so code that
            // locks or iterates them behaves the same whichever path created them.
            if (!tempModuleMap.containsKey(hostIndex)) {
                moduleOfHostMap = Collections.synchronizedMap(new HashMap<String, ModuleInfo>());
                moduleOfHostMap.put(key, moduleInfo);
                tempModuleMap.put(hostIndex, moduleOfHostMap);

            } else {
                tempModuleMap.get(hostIndex).put(key, moduleInfo);
            }
        }

        synchronized (moduleMap) {
            moduleMap.clear();
            // As in verifyHostInfo, refilled in place under its own lock.
            moduleMap.putAll(tempModuleMap);
        }
    }

    /**
     * verify server information
     * 
     * @param list List<Map<String, Object>>
     */
    private void verifyServerInfo(List<Map<String, Object>> list) {

        // temp map
        Map<String, ServerInfo> tempServerMap =
                Collections.synchronizedMap(new HashMap<String, ServerInfo>());

        String serverName = "";
        ServerInfo serverInfo = null;

        // Server names become keys, so if SERVER_SQL returns several rows for one name, the last
        // row wins.
        for (Map<String, Object> map : list) {
            serverName = String.valueOf(map.get("name"));
            serverInfo = formServerInfo(map);
            tempServerMap.put(serverName, serverInfo);
        }

        synchronized (serverMap) {
            serverMap.clear();
            // As in verifyHostInfo, refilled in place under its own lock.
            serverMap.putAll(tempServerMap);
        }
    }

    /**
     * get module key
     * 
     * @param appId int
     * @param moduleId int
     * @return module key String
     */
    private String formModuleKey(int appId, int moduleId) {
        // The underscore keeps different pairs apart: appId 1 with moduleId 23 gives "1_23", while
        // appId 12 with moduleId 3 gives "12_3".
        StringBuilder key = new StringBuilder();
        key.append(appId);
        key.append('_');
        key.append(moduleId);
        return key.toString();
    }

    /**
     * form host info
     * 
     * @param map Map<String, Object>
     * @return server HostInfo
     */
    private HostInfo formHostInfo(Map<String, Object> map) {
        // String.valueOf turns a null column into the text "null" rather than null, so an IP
        // column left unset is stored as "null". A null row map yields an empty HostInfo.
        HostInfo hostInfo = new HostInfo();
        if (null == map) {
            return hostInfo;
        }

        hostInfo.setType(String.valueOf(map.get("type")));
        hostInfo.setIpv4(String.valueOf(map.get("ipv4")));
        hostInfo.setIpv6(String.valueOf(map.get("ipv6")));
        hostInfo.setPort(String.valueOf(map.get("port")));
        hostInfo.setName(String.valueOf(map.get("name")));

        return hostInfo;
    }

    /**
     * form module info
     * 
     * @param map Map<String, Object>
     * @return moduleInfo ModuleInfo
     */
    private ModuleInfo formModuleInfo(Map<String, Object> map) {
        // Only appid and moduleid are copied. The host a module belongs to is kept as its
        // moduleMap key.
        ModuleInfo moduleInfo = new ModuleInfo();
        if (null == map) {
            return moduleInfo;
        }

        moduleInfo.setAppID(String.valueOf(map.get("appid")));
        moduleInfo.setModuleID(String.valueOf(map.get("moduleid")));

        return moduleInfo;
    }

    /**
     * form server info
     * 
     * @param map Map<String, Object>
     * @return serverInfo ServerInfo
     */
    private ServerInfo formServerInfo(Map<String, Object> map) {
        ServerInfo serverInfo = new ServerInfo();

        // if map is null, return default data
        if (null == map) {
            return serverInfo;
        }

        serverInfo.setName(String.valueOf(map.get("name")));
        serverInfo.setClusterID(String.valueOf(map.get("clusterID")));
        // omIp is the only field here that keeps a real null instead of the text "null". This lets
        // the lookups turn a missing OM IP into an empty string.
        serverInfo.setOmIp(null == map.get("omIp") ? null : String.valueOf(map.get("omIp")));
        serverInfo.setSlot(String.valueOf(map.get("slot")));
        serverInfo.setServerType(String.valueOf(map.get("serverType")));
        serverInfo.setServerOmType(String.valueOf(map.get("serverOmType")));

        return serverInfo;
    }

    /**
     * scheduled task for check database
     * 
     */
    private final class ScheduleCheckRunnable implements Runnable {

        /**
         * Catching Exception keeps the fixed-delay schedule alive, because an exception thrown out
         * of run would cancel all later runs.
         */
        @Override
        public void run() {
            try {
                synDatabaseInfo();
            } catch (Exception e) {
                LOGGER.error("[websvrdcm]synDatabaseInfo error!" + e.toString());
            }
        }
    }

    /**
     * scheduled task for check database of module tabel
     * 
     */
    private final class ScheduleCheckModuleRunnable implements Runnable {

        /**
         * Same guard for the dbModuleMap refresh.
         */
        @Override
        public void run() {
            try {
                synAllModuleInfo();
            } catch (Exception e) {
                LOGGER.error("[websvrdcm]synAllModuleInfo error!" + e.toString());
            }
        }
    }

    /**
     * Unlike the other lookups, it does not call checkHostInfo, so an empty cache returns an empty
     * list without querying the database. Every cached host adds its current IP, duplicates
     * included, in unspecified order.
     */
    @Override
    public List<String> getHostsIp() {
        LOGGER.debug("[websvrdcm] getHostsIp() enter.");
        List<String> hostIpList = new ArrayList<String>();
        // judge the hostMap whether there is content and whether the length is zero
        if (null == hostMap || 0 == hostMap.size()) {
            // there is no host
            LOGGER.info("[websvrdcm] hostMap is null.");
            return hostIpList;
        }
        // get java Host List
        HostInfo hostInfo = null;
        synchronized (hostMap) {
            Iterator<Entry<Integer, HostInfo>> iter = hostMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<Integer, HostInfo> entry = iter.next();
                hostInfo = entry.getValue();
                hostIpList.add(hostInfo.getCurrentIp());
            }
        }

        if (LOGGER.isInfoEnabled()) {
            StringBuilder logHostIp = new StringBuilder("[websvrdcm]").append("Host ip: ");
            for (String hostIp : hostIpList) {
                logHostIp.append(hostIp).append(", ");
            }
            LOGGER.info(logHostIp.toString());
        }

        // if hostMap is not null, then return the host list.
        LOGGER.debug("[websvrdcm] getHostsIp() leave.");
        return hostIpList;
    }

    /**
     * Gathers the distinct webapp ids of every app known to WebappManager and posts a sync request
     * to each webapp's /comm/syndb.do, skipping "omecm". It returns once the threads are started,
     * without waiting for any reply.
     */
    @Override
    public void sendSysDbInfo() {
        WebappManager webappManager = WebappManager.getInstance();
        String[] appids = webappManager.getApps();

        if (null == appids || 0 == appids.length) {
            LOGGER.error("[websvrdcm]app is null..");
            return;
        }

        List<String> webappids = new ArrayList<String>();

        for (int i = 0; i < appids.length; ++i) {
            String[] webappidsApp = webappManager.getWebApp(appids[i]);
            if (null == webappidsApp) {
                LOGGER.error("[websvrdcm]webapp of app is null..");
                continue;
            }

            for (int j = 0; j < webappidsApp.length; ++j) {
                // List.contains keeps each webapp id once even when several apps list it, so each
                // webapp gets one request.
                if (!webappids.contains(webappidsApp[j])) {
                    webappids.add(webappidsApp[j]);
                }
            }
        }

        String url = null;

        for (String webappid : webappids) {
            if ("omecm".equals(webappid)) {
                continue;
            }
            url = webappManager.getUrl(webappid, "/comm/syndb.do");
            sendMsg(url);
        }
    }

    /**
     * send synchronize message to webapp actively
     * 
     * @param url String
     */
    private void sendMsg(String url) {
        // The URL is copied into a final local because the anonymous Thread below captures it.
        final String strUrl = url;
        // Each URL gets a new thread of its own, not a pooled one. A RestClientException is only
        // logged; response then stays null and the result is left out of the log line.
        Thread thread = new Thread() {
            public void run() {
                BasicRequest request = new BasicRequest();
                BasicResponse response = null;

                try {
                    response =
                            restTemplate.postForObject(strUrl, request, BasicResponse.class);
                } catch (RestClientException e) {
                    LOGGER.error("[websvrdcm]visit url error, url: " + strUrl + e.toString());
                }

                if (LOGGER.isInfoEnabled()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("[websvrdcm]");
                    msg.append("send synchronize message to url: ").append(strUrl);
                    msg.append(", result is: ");
                    if (null != response) {
                        msg.append(response.getResult());
                    }

                    LOGGER.info("[websvrdcm]" + msg.toString());
                }
            }
        };
        thread.start();
    }

    /**
     * Reads the distinct hostindex values straight from the process table, bypassing moduleMap.
     * Rows whose value does not parse are logged and skipped. A failing query throws Spring's
     * unchecked DataAccessException to the caller.
     */
    @Override
    public List<Integer> findAllModuleHostIndexList() {
        String sql = "select distinct hostindex from " + TBL_PROCESSINFO + ";";
        List<Map<String, Object>> hostIndexMapList =
                getSimpleJdbcTemplate().queryForList(sql);
        List<Integer> hostList = new ArrayList<Integer>();

        for (Map<String, Object> map : hostIndexMapList) {
            try {
                int tmpIndex = Integer.parseInt(String.valueOf(map.get("hostindex")));
                hostList.add(tmpIndex);
            } catch (NumberFormatException e) {
                LOGGER.error(e.toString());
            }
        }

        LOGGER.error("[websvrdcm]findAllModuleHostIndexList, hostList.size = " + hostList.size());
        return hostList;
    }

    /**
     * Deletes every process row on the given hostindex and drops that host's inner map, but only
     * when the delete hit a row. Unlike removeModulesByHost, it takes the index directly, with no
     * cache lookup.
     */
    @Override
    public boolean removeModuleByIndex(int hostIndex) {
        LOGGER.error("[websvrdcm]removeModuleByIndex enter.");
        // delete from TBL_PROCESSINFO
        String sql = "delete from " + TBL_PROCESSINFO + " where hostindex=?";
        int pNum = getSimpleJdbcTemplate().update(sql, hostIndex);

        if (pNum != 0) {
            LOGGER.error("[websvrdcm]removeModuleByIndex: pNum = " + pNum);
            moduleMap.remove(hostIndex);
        }

        return pNum > 0;
    }
}
