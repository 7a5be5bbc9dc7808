package com.welrivex.comm.dao;

import com.welrivex.common.model.HostInfo;
import com.welrivex.common.model.ModuleInfo;

import java.util.List;

/**
 * Dao for host and module information.
 *
 */
public interface CommDAO {

    /**
     * Add one host record.
     *
     * @param type
     *            address type
     * @param name
     *            host name
     * @param ipv4
     *            IPV4 address
     * @param port
     *            Port
     * @param ipv6
     *            IPV6 address
     * @return return record ID if add successful; else return error code
     */
    public int addHostInfo(int type, String name, String ipv4, int port, String ipv6);

    /**
     * Add one module record.
     *
     * @param ipv4
     *            IPV4 address
     * @param ipv6
     *            IPV6 address
     * @param port
     *            Port
     * @param appId
     *            app ID
     * @param hostIndex
     *            host index
     * @return return record ID if add successful; else return error code
     */
    public int addModuleInfo(String ipv4, String ipv6, int port, int appId, int hostIndex);

    /**
     * Find host IP by host name.
     *
     * @param name
     *            host name
     * @return return host IP
     */
    public String findHostIpByName(String name);

    /**
     * Find host port by host name.
     *
     * @param name
     *            host name
     * @return return host port
     */
    public int findHostPortByName(String name);

    /**
     * Find host IP for a specified app and module.
     *
     * @param appid
     *            appid
     * @param moduleid
     *            moduleid
     * @return return host IP
     */
    public String findHostIpByApp(int appid, int moduleid);

    /**
     * Find host port for a specified app and module.
     *
     * @param appid
     *            appid
     * @param moduleid
     *            moduleid
     * @return return host port
     */
    public int findHostPortByApp(int appid, int moduleid);

    /**
     * Find all module IDs for a specified app.
     *
     * @param appid
     *            appid
     * @return return all module IDs
     */
    public int[] findModuleIdsByAppId(int appid);

    /**
     * Find the host index of a host.
     */
    public int findHostIndex(HostInfo hostInfo);

    /**
     * Get all host records.
     *
     * @return return a list of HostInfo
     */
    public List<HostInfo> getHostList();

    /**
     * Add one host record.
     *
     * @param host
     *            host to add
     * @return true if success; else false
     */
    public boolean addHostInfo(HostInfo host);

    /**
     * Remove one host record.
     *
     * @param host
     *            host to remove
     * @return true if success; else false
     */
    public boolean removeHostInfo(HostInfo host);

    /**
     * Get module list from database.
     */
    public List<ModuleInfo> getModuleList(String hostName, String ip, String port);

    /**
     * Get host index by name, ip and port.
     */
    public int findHostIndexByIp(String hostName, String ip, int port);

    /**
     * to find all module related host index list in database.
     */
    public List<Integer> findAllModuleHostIndexList();

    /**
     * remove all module records whose host index is iHostIndex.
     */
    public boolean removeModuleByIndex(int iHostIndex);

    /**
     * remove one module record of a host.
     */
    public boolean removeModuleInfo(ModuleInfo moduleInfo, int iHostIndex);

    /**
     * remove all module info of specific host
     */
    public boolean removeModulesByHost(HostInfo host);

    /**
     * get host info by name and ip address
     */
    public HostInfo getHostByNameAndIp(String hostName, String ipv4);

    /**
     * for synchronize host info with master node
     */
    public void synDatabaseInfo();

    /**
     * Declared void, so this call gives its caller no success or failure signal; any outcome has
     * to be observed elsewhere.
     */
    public void sendSysDbInfo();

    /**
     * find all host IPs
     */
    public List<String> getHostsIp();

    /**
     * Takes the same appid and moduleid pair and returns the same type as findHostIpByApp, but
     * this is a separate contract. Callers must choose between the two deliberately, because this
     * interface states no rule that makes them interchangeable.
     */
    public String findHostIpByAppCrnt(int appid, int moduleid);
}
