/*
 * Registers hosts and their application modules over HTTP and keeps the database view of them in
 * line with what hosts report on a timer. Direct calls to /host/add and /module/add validate the
 * parameters and write through CommDAO. /host/schedule/add only caches the reported host in
 * hostList, and the periodic scheduleCheck then compares that cache with the stored hosts, adding
 * and removing rows before it empties the cache. /module/schedule/add does the same comparison for
 * one host's modules within a single request. hostList is the only state shared between request
 * threads and the check thread, and every access to it holds this controller's monitor.
 */
package com.welrivex.comm.controller;

import com.welrivex.comm.dao.CommDAO;
import com.welrivex.comm.util.DcmMsgUtil;
import com.welrivex.comm.util.HostInfoCheck;
import com.welrivex.comm.util.LogUtil;
import com.welrivex.common.model.HostInfo;
import com.welrivex.common.model.ModuleInfo;
import com.welrivex.extern.comm.CommMgr;
import com.welrivex.extern.frm.WebappManager;
import com.welrivex.extern.frm.model.BasicRequest;
import com.welrivex.extern.frm.model.BasicResponse;
import com.welrivex.extern.frm.model.Item;
import com.welrivex.extern.frm.model.MapListRequest;
import com.welrivex.extern.frm.model.StringListResponse;
import com.welrivex.extern.log.EcmLogLevel;
import com.welrivex.frm.util.CommonModelUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

@Controller
@RequestMapping("/comm")
public class CommController {

    /**
     * Value the DAO add methods return on failure; any other value counts as success.
     */
    private static final int EXE_ERROR = 0;
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAILED = "error";
    private static final LogUtil logger = LogUtil.getLog(CommController.class.getName());
    private CommDAO commDao;
    private ScheduledExecutorService scheduledPool = null;
    private ScheduledExecutorService scheduledRegHwmPool = null;
    /**
     * Hosts reported since the last scheduleCheck, compared against the database and then cleared.
     * It is guarded by synchronized(this) in the request handlers, which is the same monitor that
     * the synchronized scheduleCheck holds.
     */
    private List<HostInfo> hostList = null;

    @PostConstruct
    public void init() {
        logger.info("[websvrdcm] init() enter");
        // Created before the schedulers start, so a scheduled run never sees it null.
        hostList = new ArrayList<HostInfo>();
        // The host check timer starts only when the current webapp is "omecm", so in any other
        // webapp the cached hosts are never reconciled or cleared.
        if ("omecm".equalsIgnoreCase(WebappManager.getInstance().getCurrentWebapp())) {
            logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]start scheduled thread!");
            this.scheduledPool = Executors.newSingleThreadScheduledExecutor();
            this.scheduledPool.scheduleWithFixedDelay(new ScheduleCheckRunnable(), DcmMsgUtil.CHECK_PERIOD,
                DcmMsgUtil.CHECK_PERIOD, TimeUnit.MINUTES);
            logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]start scheduled synValidHost service thread!");
        }
        // Runs in every webapp. The task shuts its own executor down after the first successful
        // registration, so it retries every REG_HWM_PERIOD seconds only until that succeeds.
        this.scheduledRegHwmPool = Executors.newSingleThreadScheduledExecutor();
        this.scheduledRegHwmPool.scheduleWithFixedDelay(new ScheduleRegHwmMsgRunnable(), DcmMsgUtil.REG_HWM_PERIOD,
            DcmMsgUtil.REG_HWM_PERIOD, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        logger.info("[websvrdcm] stop() enter");
        // The executor references may be null: scheduledPool is null outside "omecm", and init may
        // not have run. shutdownNow also interrupts a check that is still running.
        if (null != this.scheduledPool) {
            this.scheduledPool.shutdownNow();
            logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]stop scheduled thread success");
        }
        if (null != this.scheduledRegHwmPool) {
            this.scheduledRegHwmPool.shutdownNow();
            logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]stop scheduled regHwmMsg service thread success");
        }
        CommMgr.getInstance().closeThreadPool();
    }

    @Autowired
    public void setCommDao(CommDAO commDao) {
        this.commDao = commDao;
    }

    @RequestMapping("/host/getHostsIp")
    @ResponseBody
    public StringListResponse getHostsIp() {
        logger.debug("[websvrdcm] getHostsIp() enter");
        StringListResponse response = new StringListResponse();
        // Result is always 0 here. Any exception from the DAO propagates instead of being turned
        // into an error code.
        List<String> hostsList = this.commDao.getHostsIp();
        response.setResult(0);
        response.setItems(hostsList);

        logger.debug("[websvrdcm] getHostsIp() leave");
        return response;
    }
    /********************************************************************************
             *  函数名称: addHost                                                 *
             *  功能描述: 注册主机信息                                               *
        *  参数说明:request, response                                                  *
        *****************************************************************************/
    @RequestMapping("/host/add")
    public void addHost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // 返回值标识
        int exeResult = EXE_ERROR;
        // 返回内容
        String result = "";
        // 类型
        String type = request.getParameter("type");
        // ipv4
        String ipv4 = request.getParameter("ipv4");
        // ipv6
        String ipv6 = request.getParameter("ipv6");
        // 端口
        String port = request.getParameter("port");
        // 主机名称
        String name = request.getParameter("name");

        // Logged before validation so that rejected registrations also show what was received.
        StringBuilder strHostInfo = new StringBuilder();
        strHostInfo.append("\r\n");
        strHostInfo.append("receive host info start===================\r\n");
        strHostInfo.append("type=" + type + "\r\n");
        strHostInfo.append("ipv4=" + ipv4 + "\r\n");
        strHostInfo.append("ipv6=" + ipv6 + "\r\n");
        strHostInfo.append("port=" + port + "\r\n");
        strHostInfo.append("name=" + name + "\r\n");
        strHostInfo.append("receive host info end=====================\r\n");
        logger.info("[websvrdcm]" + strHostInfo.toString());

        // On validation failure nothing touches the database, and the plain-text body "error" is
        // written.
        if (!HostInfoCheck.checkHostInfo(type, ipv4, ipv6, port, name)) {
            result = RESULT_FAILED;
            logger.error("[websvrdcm]host register failure:checkInfo failed.");
        }
        else {
            // 数据库中添加对应的主机信息
            HostInfo host = new HostInfo(type, ipv4, ipv6, port, name);
            // The order is: refresh the DAO's database view, insert, and then broadcast with
            // sendSysDbInfo, but only after a successful insert. type and port are parsed as ints
            // here, so they depend on checkHostInfo having accepted them as numbers.
            this.commDao.synDatabaseInfo();
            exeResult = this.commDao.addHostInfo(Integer.parseInt(type), ipv4, ipv6, Integer.parseInt(port), name);
            if (exeResult != EXE_ERROR) {
                result = RESULT_SUCCESS;
                logger.info("[websvrdcm]host info register success, hostinfo is: " + host.toString());
                this.commDao.sendSysDbInfo();

                // The host is also cached as reported. Without this, a scheduleCheck that ran
                // before the host's next scheduled report would find the new database row
                // unreported and delete it along with its modules.
                synchronized (this) {
                    // contains relies on HostInfo equality, so a repeat registration does not add
                    // a duplicate cache entry.
                    if (!this.hostList.contains(host)) {
                        this.hostList.add(host);
                    }
                }
            }
            else {
                result = RESULT_FAILED;
                logger.error("[websvrdcm]host info register failure, hostinfo is: " + host);
            }
        }

        try {
            // The body is the bare string "success" or "error". If the writer fails, the client
            // gets no result text and only a log entry is made.
            response.getWriter().write(result);
        }
        catch (IOException e) {
            logger.error("[websvrdcm]" + e.toString());
        }
    }
    
    /********************************************************************************
      * 函数名称:addModule ()                                                    *
      * 功能描述:注册主机下应用模块信息                                                                                                                *
      * 参数说明:request, response                                                                                         *
      * 返回说明:请求执行结果写入响应                                                                             *
      *****************************************************************************/
    @RequestMapping("/module/add")
    public void addModule(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Same flow as addHost: validate, refresh, insert, broadcast on success, and answer with
        // plain text. Module registrations are not cached for scheduleCheck.
        int exeResult = EXE_ERROR;
        String result = "";
        String hostname = request.getParameter("hostname");
        String ip = request.getParameter("ip");
        String port = request.getParameter("port");
        String appId = request.getParameter("appid");
        String moduleId = request.getParameter("moduleid");
        String pId = request.getParameter("pid");

        StringBuilder strAppInfo = new StringBuilder();
        strAppInfo.append("\r\n");
        strAppInfo.append("receive module info start===================\r\n");
        strAppInfo.append("hostname=" + hostname + "\r\n");
        strAppInfo.append("ip=" + ip + "\r\n");
        strAppInfo.append("port=" + port + "\r\n");
        strAppInfo.append("appId=" + appId + "\r\n");
        strAppInfo.append("moduleId=" + moduleId + "\r\n");
        strAppInfo.append("pId=" + pId + "\r\n");
        strAppInfo.append("receive module info end=====================\r\n");
        logger.info("[websvrdcm]" + strAppInfo.toString());

        // pid is only validated here. It is not passed on to addModuleInfo.
        if (!checkModule(hostname, ip, port, appId, moduleId, pId)) {
            result = RESULT_FAILED;
            logger.error("[websvrdcm]checkModule failed.");
        }
        else {
            // 数据库中添加对应的模块信息
            this.commDao.synDatabaseInfo();
            // checkModule has already confirmed that port, appid and moduleid are numbers, so
            // these parses are expected to succeed.
            exeResult = this.commDao.addModuleInfo(hostname, ip, Integer.parseInt(port), Integer.parseInt(appId),
                Integer.parseInt(moduleId));
            if (exeResult != EXE_ERROR) {
                result = RESULT_SUCCESS;
                // 成功
                logger.error("[websvrdcm]module info register success");
                this.commDao.sendSysDbInfo();
            }
            else {
                result = RESULT_FAILED;
                // 失败
                logger.error("[websvrdcm]module info register failure");
            }
        }
        try {
            response.getWriter().write(result);
        }
        catch (IOException e) {
            logger.error("[websvrdcm]" + e.toString());
        }
    }
    
    /**
     * Checks run in order, and the first failing field is the only one logged. The ip may be
     * either IPv4 or IPv6. pid is optional: null passes, but any other value must be numeric.
     */
    private boolean checkModule(String hostname, String ip, String port, String appId, String moduleId, String pId) {
        // 主机名
        if (StringUtils.isEmpty(hostname)) {
            logger.error("[websvrdcm]hostname of module info is empty");
            return false;
        }
        // 主机IP
        if (!HostInfoCheck.checkIPV4(ip) && !HostInfoCheck.checkIPV6(ip)) {
            logger.error("[websvrdcm]ip of module info is not correct");
            return false;
        }
        // 端口
        if (!HostInfoCheck.checkPort(port)) {
            logger.error("[websvrdcm]port of module info is not correct");
            return false;
        }
        // 应用标识
        if (!HostInfoCheck.isNumber(appId)) {
            logger.error("[websvrdcm]appId of module info is not correct");
            return false;
        }
        // 模块编号
        if (!HostInfoCheck.isNumber(moduleId)) {
            logger.error("[websvrdcm]moduleId of module info is not correct");
            return false;
        }
        // 父模块标识
        if (pId != null && !HostInfoCheck.isNumber(pId)) {
            logger.error("[websvrdcm]pid of module info is not correct");
            return false;
        }
        return true;
    }
    /********************************************************************************
             *  函数名称: scheduleAddHost                                         *
             *  功能描述: 缓存定时上报的主机信息, 供定时检查使用                            *
        *  参数说明:request, response                                                  *
        *****************************************************************************/
    @RequestMapping("/host/schedule/add")
    public void scheduleAddHost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // 类型
        String type = request.getParameter("type");
        // ipv4
        String ipv4 = request.getParameter("ipv4");
        // ipv6
        String ipv6 = request.getParameter("ipv6");
        // 端口
        String port = request.getParameter("port");
        // 主机名称
        String name = request.getParameter("name");

        // Only caches the host; the database is written later by scheduleCheck. The response body
        // is left empty whether or not validation passes.
        if (logger.isInfoEnabled()) {
            StringBuilder strHostInfo = new StringBuilder();
            strHostInfo.append("receive schedule host info:");
            strHostInfo.append("type=" + type + ",");
            strHostInfo.append("ipv4=" + ipv4 + ",");
            strHostInfo.append("ipv6=" + ipv6 + ",");
            strHostInfo.append("port=" + port + ",");
            strHostInfo.append("name=" + name);
            logger.info(strHostInfo.toString());
        }

        // An invalid report is dropped silently, so that host counts as unreported at the next
        // check.
        if (!HostInfoCheck.checkHostInfo(type, ipv4, ipv6, port, name)) {
            logger.error("[websvrdcm]scheduleAddHost: checkInfo failed.");
            return;
        }
        HostInfo host = new HostInfo(type, ipv4, ipv6, port, name);
        // Holds the same monitor as scheduleCheck, so a report cannot be added while the cache is
        // being compared and cleared.
        synchronized (this) {
            if (!this.hostList.contains(host)) {
                this.hostList.add(host);
            }
        }
    }
    /**
     * Turns the scheduled module report into a MapListRequest and returns null on any structural
     * problem. The expected shape is a root with an items child, each item holding elements with
     * key and value attributes, plus a params child in the same key/value form. For example, one
     * item with appID=3 and moduleID=7 plus params hostname, ip and port yields one Item {appID:3,
     * moduleID:7} and three params.
     */
    private MapListRequest xmlToMapListRequest(String strXmlMsg) {
        logger.info("[websvrdcm] xmlToMapListRequest: strXmlMsg is:" + strXmlMsg);
        Document document = null;
        try {
            // 禁止DOCTYPE及外部实体, 防止XXE
            SAXReader reader = new SAXReader();
            // setFeature can throw SAXException if the parser rejects a feature, which is handled
            // below by returning null.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = reader.read(new StringReader(strXmlMsg));
        }
        catch (DocumentException e) {
            logger.error("[websvrdcm] xmlToMapListRequest: parseText failed!" + e.toString());
            return null;
        }
        catch (SAXException e) {
            logger.error("[websvrdcm] xmlToMapListRequest: parser setup failed!" + e.toString());
            return null;
        }
        if (null == document) {
            logger.error("[websvrdcm] xmlToMapListRequest: document is null.");
            return null;
        }
        Element root = document.getRootElement();
        if (null == root) {
            logger.error("[websvrdcm] xmlToMapListRequest: root is null.");
            return null;
        }
        Element items = root.element("items");
        if (null == items) {
            logger.error("[websvrdcm] xmlToMapListRequest: items is null.");
            return null;
        }
        MapListRequest mapListRequest = new MapListRequest();
        Iterator<Element> iteratorItems = items.elementIterator();
        Element item = null;
        Element eleItem = null;
        Attribute attrKey = null;
        Attribute attrValue = null;
        Iterator<Element> it = null;
        Item mapItem = null;
        // Each child of items becomes one Item, even when it holds no recognised keys. An item
        // made only of other keys therefore becomes an empty Item rather than being skipped.
        while (iteratorItems.hasNext()) {
            item = iteratorItems.next();
            if (null == item) {
                logger.error("[websvrdcm] xmlToMapListRequest: item is null.");
                continue;
            }
            it = item.elementIterator();
            mapItem = new Item();
            while (it.hasNext()) {
                eleItem = it.next();
                attrKey = eleItem.attribute("key");
                attrValue = eleItem.attribute("value");
                // One element missing key or value rejects the whole message, not just that item.
                if (null == attrKey || null == attrValue) {
                    logger.error("[websvrdcm] xmlToMapListRequest: item attribute is null.");
                    return null;
                }
                // Only appID and moduleID are copied; other keys are ignored without error.
                if ("appID".equals(attrKey.getValue())) {
                    mapItem.put("appID", attrValue.getValue());
                }
                if ("moduleID".equals(attrKey.getValue())) {
                    mapItem.put("moduleID", attrValue.getValue());
                }
            }
            mapListRequest.addItem(mapItem);
        }
        Element params = root.element("params");
        // A message without params is rejected, because the caller needs hostname, ip and port to
        // find the host.
        if (null == params) {
            return null;
        }
        Iterator<Element> iteratorParams = params.elementIterator();
        Element param = null;
        while (iteratorParams.hasNext()) {
            param = iteratorParams.next();
            if (null == param) {
                return null;
            }
            attrKey = param.attribute("key");
            attrValue = param.attribute("value");
            if (null == attrKey || null == attrValue) {
                return null;
            }
            // Only hostname, ip and port are kept. A repeated key overwrites the earlier value if
            // MapListRequest.put acts like a map put.
            if ("hostname".equals(attrKey.getValue())) {
                mapListRequest.put("hostname", attrValue.getValue());
            }
            if ("ip".equals(attrKey.getValue())) {
                mapListRequest.put("ip", attrValue.getValue());
            }
            if ("port".equals(attrKey.getValue())) {
                mapListRequest.put("port", attrValue.getValue());
            }
        }

        return mapListRequest;
    }

    /********************************************************************************
    * 函数名称: scheduleAddModule                                                 *
    * 功能描述: 按定时上报的模块列表同步数据库中该主机的模块信息                          *
        * 参数说明:strXml                                                                    *
        * 返回说明:success / error                                                      *
        *****************************************************************************/
    @RequestMapping("/module/schedule/add")
    @ResponseBody
    public String scheduleAddModule(@RequestBody String strXml) throws ServletException {
        // Makes the stored modules of one host match the reported list: it adds the reported
        // modules that are not stored and removes the stored modules that were not reported. It
        // answers "error" before any write if the message is empty, malformed, has no items, or
        // has a non-numeric port.
        logger.info("[websvrdcm] scheduleAddModule enter!");
        if (null == strXml || strXml.trim().isEmpty()) {
            logger.error("[websvrdcm] strXml is null!");
            return RESULT_FAILED;
        }
        MapListRequest mapListRequest = xmlToMapListRequest(strXml);
        if (null == mapListRequest) {
            logger.error("[websvrdcm]mapListRequest is null!");
            return RESULT_FAILED;
        }
        Collection<Item> items = mapListRequest.getItems();
        if (items == null) {
            logger.error("[websvrdcm]mapListRequest.getItems() is null!");
            return RESULT_FAILED;
        }
        int iModulesSize = items.size();
        if (0 >= iModulesSize) {
            logger.error("[websvrdcm]ModulesSize is 0!");
            return RESULT_FAILED;
        }
        Map<String, String> paramMap = mapListRequest.getParams();
        String hostname = paramMap.get("hostname");
        String strIp = paramMap.get("ip");
        String strPort = paramMap.get("port");
        int iPort = 0;
        try {
            // A missing port param reaches parseInt as null, which also throws
            // NumberFormatException and ends in "error".
            iPort = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e) {
            logger.error("[websvrdcm] port is invalid!" + e.toString());
            return RESULT_FAILED;
        }
        // The converted list must be non-empty for the comparison to run, so a report of zero
        // modules cannot clear a host's modules.
        List<ModuleInfo> registModuleList = CommonModelUtil.mapsToBeans(items, ModuleInfo.class);
        if (null == registModuleList || registModuleList.size() == 0) {
            logger.error("[websvrdcm] mapsToBeans faild!");
            return RESULT_FAILED;
        }
        int iRegModuleSize = registModuleList.size();
        // Looked up with the port string, while later calls use the parsed int.
        List<ModuleInfo> dbModuleList = this.commDao.getModuleList(hostname, strIp, strPort);// 取模块
        if (logger.isInfoEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("[websvrdcm]");
            buffer.append("receive schedule module add, hostname:").append(hostname);
            buffer.append(",ip:").append(strIp);
            buffer.append(",port:").append(strPort);
            buffer.append(",registModuleList size:").append(registModuleList.size());
            buffer.append(",dbModuleList size:").append(dbModuleList.size());
            logger.info(buffer.toString());
        }

        ModuleInfo module = null;
        // Iterates backwards so that remove(i) does not shift entries not yet visited. Example:
        // reported {A,B} and stored {B,C}. B matches and is removed from both lists, leaving A to
        // add and C to remove. Matching uses ModuleInfo equality.
        for (int i = iRegModuleSize - 1; i >= 0; i--) {
            module = registModuleList.get(i);
            if (dbModuleList.contains(module)) {
                logger.debug("[websvrdcm]module scheduleCheck ok:" + module);
                registModuleList.remove(i);
                dbModuleList.remove(module);
            }

        }
        if (registModuleList.size() > 0) {
            for (ModuleInfo registModule : registModuleList) {
                // Each module is parsed separately, so one non-numeric appID or moduleID skips
                // only that module. index > 0 is logged as the result but does not change the
                // response.
                try {
                    int index = this.commDao.addModuleInfo(hostname, strIp, iPort,
                        Integer.parseInt(registModule.getAppID()), Integer.parseInt(registModule.getModuleID()));
                    logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]add module:" + registModule + ",blResult:" + (index > 0));
                }
                catch (NumberFormatException e) {
                    logger.error("[websvrdcm] module is invalid!" + registModule + e.toString());
                }
            }
            // One broadcast covers all the adds in this batch.
            this.commDao.sendSysDbInfo();
        }
        if (dbModuleList.size() > 0) {
            int iHostIndex = this.commDao.findHostIndexByIp(hostname, strIp, iPort);
            // Reaching here with no host index returns "error" even though any adds above were
            // already saved and broadcast.
            if (0 == iHostIndex) {
                logger.error("[websvrdcm] host is not exist! hostname:" + hostname + ",ip:" + strIp + ",port:"
                    + strPort);
                return RESULT_FAILED;
            }
            // Removal results are only logged; the method still answers "success" if some removals
            // fail.
            for (ModuleInfo removeModule : dbModuleList) {
                boolean blResult = this.commDao.removeModuleInfo(removeModule, iHostIndex);
                logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]remove module:" + removeModule + ",blResult:"
                    + blResult);
            }
            this.commDao.sendSysDbInfo();
        }

        return RESULT_SUCCESS;
    }

    /********************************************************************************
    * 函数名称: removeModule                                                      *
    * 功能描述: 删除应用模块信息                                                                             *
        * 参数说明:request                                                                   *
        * 返回说明:执行结果                                                             *
        *****************************************************************************/
    @RequestMapping("/module/remove")
    @ResponseBody
    public BasicResponse removeModule(@RequestBody BasicRequest request) throws ServletException {
        // 主机名称

        String hostname = request.get("hostname");
        // Removes one module from the host given by hostname, ip and port. Result 0 means it was
        // removed, and 1 covers a bad port, an unknown host or a failed removal.
        String strIp = request.get("ip");
        String strPort = request.get("port");
        BasicResponse response = new BasicResponse();
        int iPort = 0;
        try {
            iPort = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e) {
            logger.error("[websvrdcm] port is invalid, port is: " + strPort + e.toString());
            response.setResult(1);
            return response;
        }

        // Only appID and moduleID are set, so the DAO match is made on those two fields plus the
        // host index.
        ModuleInfo module = new ModuleInfo();
        module.setAppID(request.get("appID"));
        module.setModuleID(request.get("moduleID"));
        logger
            .log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm] receive module remove:" + module + ",ip:" + strIp + ",port:"
                + strPort);
        // The database view is refreshed before the host lookup, so the lookup sees the current
        // host rows.
        this.commDao.synDatabaseInfo();
        int iHostIndex = this.commDao.findHostIndexByIp(hostname, strIp, iPort);
        // A host index of 0 means no matching host was found.
        if (0 == iHostIndex) {
            logger.error("[websvrdcm] host index of module is not exist!");
            response.setResult(1);
        }
        else if (this.commDao.removeModuleInfo(module, iHostIndex)) {
            logger.info("[websvrdcm] remove module sucess:" + module);
            response.setResult(0);
            // The broadcast happens only when a row was actually removed.
            this.commDao.sendSysDbInfo();
        }
        else {
            logger.error("[websvrdcm] remove module faild! module:" + module);
            response.setResult(1);
        }
        return response;
    }

    /********************************************************************************
    * 函数名称: synDbInfo                                                        *
    * 功能描述: 同步数据库                                                          *
        * 参数说明:request                                                              *
        * 返回说明:执行结果                                                             *
        *****************************************************************************/
    @RequestMapping("/syndb")
    @ResponseBody
    public BasicResponse synDbInfo(@RequestBody BasicRequest request) throws ServletException {
        // Any exception from the refresh is caught and reported as result 1 instead of reaching
        // the client as an error.
        BasicResponse response = new BasicResponse();
        logger.info("[websvrdcm]synchronize database info enter!");
        try {
            this.commDao.synDatabaseInfo();
            response.setResult(0);
        }
        catch (Exception e) {
            logger.error("[websvrdcm]synchronize database info error!" + e.toString());
            response.setResult(1);
        }
        logger.info("[websvrdcm]synchronize database info finish!");
        return response;
    }

    /********************************************************************************
     *  函数名称: scheduleCheck                                                 *
     *  功能描述:按定时上报的主机列表同步数据库中的主机及模块信息                        *
        *****************************************************************************/
    private synchronized void scheduleCheck() {
        // Runs on the timer thread and holds the monitor that request handlers use for hostList.
        // It works in three steps: delete modules whose host index matches no stored host; compare
        // stored hosts with hosts reported since the last run, removing unreported hosts with
        // their modules and adding new ones; then clear the cache. A host must therefore report in
        // every period to keep its rows.
        if (null == this.hostList) {
            logger.error("[websvrdcm]hostList is null!");
            return;
        }
        logger.error("[websvrdcm]scheduleCheck enter!");
        List<HostInfo> dbList = this.commDao.getHostList();

        int iHostSize = this.hostList.size();
        HostInfo host = null;
        if (iHostSize == 0) {
            logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]hostList is empty!");
        }

        /* 清除主机表中已不存在的主机所对应的模块 */
        List<Integer> mdHostList = this.commDao.findAllModuleHostIndexList();
        logger.info("[websvrdcm]mdHostList.size = " + mdHostList.size());
        for (int j = mdHostList.size() - 1; j >= 0; j--) {
            boolean flag = false;
            int jHost = mdHostList.get(j);
            for (int k = dbList.size() - 1; k >= 0; k--) {
                int kHost = this.commDao.findHostIndex(dbList.get(k));
                if (kHost == jHost) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                logger.error("[websvrdcm]flag == false; jHost = " + jHost);
                this.commDao.removeModuleByIndex(jHost);
            }
        }

        logger.error("[websvrdcm]dbList size:" + dbList.size() + ",hostList size:" + this.hostList.size());
        // Backwards again so that remove(i) keeps earlier indexes valid. With reported {H1,H3} and
        // stored {H1,H2}, H1 leaves both lists; H2 is then removed as stale and H3 is added.
        for (int i = iHostSize - 1; i >= 0; i--) {
            host = this.hostList.get(i);
            if (dbList.contains(host)) {
                this.hostList.remove(i);
                dbList.remove(host);
                logger.debug("[websvrdcm]hots scheduleCheck ok:" + host);
            }
        }

        // If nothing was reported this period, hostList is empty, the loop above matched nothing,
        // and so every stored host and its modules are removed here.
        if (dbList.size() > 0) {
            for (HostInfo removeHost : dbList) {
                // Modules go before the host row, so no module is left pointing at a deleted host.
                boolean blRmvModulsResult = this.commDao.removeModulesByHost(removeHost);
                logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]removeModulesByHost:" + removeHost + ",Result:"
                    + blRmvModulsResult);
                boolean blRmvHostResult = this.commDao.removeHostInfo(removeHost);
                logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]removeHostInfo:" + removeHost + ",Result:"
                    + blRmvHostResult);
            }
            this.commDao.sendSysDbInfo();
        }
        if (this.hostList.size() > 0) {
            for (HostInfo registHost : this.hostList) {
                boolean blResult = this.commDao.addHostInfo(registHost);
                logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]add new host:" + registHost + ",Result:" + blResult);
            }
            this.commDao.sendSysDbInfo();
        }
        // Cleared even when adds fail. A failed host has to report again before it is retried.
        this.hostList.clear();
    }

    /**
     * Returns true when any item's "IP" value exactly equals ip; the match is case-sensitive and
     * uses the key "IP" in upper case. A null or empty collection or ip gives false.
     */
    public static boolean isInItems(Collection<Item> items, String ip) {
        if ((items == null) || (items.size() == 0)) {
            logger.error("[websvrdcm]items is empty.");
            return false;
        }
        if ((ip == null) || (ip.isEmpty())) {
            logger.error("[websvrdcm]ip is null.");
            return false;
        }

        boolean flag = false;
        for (Item tmp : items) {
            if (ip.equals(tmp.get("IP"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Catches every Exception because an exception thrown out of a scheduleWithFixedDelay task
     * cancels all later runs. The catch keeps the periodic check alive.
     */
    private final class ScheduleCheckRunnable implements Runnable {
        @Override
        public void run() {
            try {
                CommController.this.scheduleCheck();
            }
            catch (Exception e) {
                logger.error("[websvrdcm]shedule check hostinfo error");
            }
        }
    }

    /**
     * Retries registration until it succeeds, then calls shutdown on its own executor. shutdown
     * lets this run finish and stops further scheduling. The catch keeps a failed attempt from
     * cancelling the retries.
     */
    private final class ScheduleRegHwmMsgRunnable implements Runnable {

        @Override
        public void run() {
            try {
                boolean result = HostInfoCheck.regHwmRegUrl();
                if (result) {
                    logger.info("[websvrdcm]scheduleRegHwmMsg success.");
                    if (null != CommController.this.scheduledRegHwmPool) {
                        logger.log(EcmLogLevel.NOTICE_LEVEL, "[websvrdcm]stop scheduled regHwmMsg service thread.");
                        CommController.this.scheduledRegHwmPool.shutdown();
                    }
                }
            }
            catch (Exception e) {
                logger.error("refresh valid hostSet error!" + e.toString());
            }
        }
    }

    /**
     * 同步数据库信息
     */
    @RequestMapping("/host/synServer")
    @ResponseBody
    public BasicResponse synServer(@RequestBody BasicRequest basicRequest) {
        logger.debug("[websvrdcm] synServer() enter");

        BasicResponse basicResponse = new BasicResponse();
        // Unlike synDbInfo, this does not catch exceptions, so a failed refresh propagates out of
        // the handler and result 0 is never returned.
        this.commDao.synDatabaseInfo();
        basicResponse.setResult(0);

        logger.debug("[websvrdcm] synServer() leave");
        return basicResponse;
    }

}
