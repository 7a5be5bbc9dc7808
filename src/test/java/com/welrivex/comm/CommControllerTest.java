/*
 * Drives the /comm endpoints of CommController through MockMvc and checks their text or JSON
 * answers against the rows left in the portal tables, read with the JdbcTemplate from
 * CommTestSupport. The small helpers build GET or POST requests and return the response body, so
 * each test is a sequence of calls followed by assertions on "success", "error" or a result code.
 * Two tests reach private members of the controller by reflection. Two others start HTTP receivers
 * on the addresses WebappManager gives for other web apps and poll for what the controller sends
 * them.
 */
package com.welrivex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;
import com.welrivex.comm.controller.CommController;
import com.welrivex.extern.frm.WebappManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * The /comm endpoints through the web app's own contexts, against PostgreSQL.
 */
public class CommControllerTest extends CommTestSupport {

    private static final String REMOVE = "{\"params\":{\"hostname\":\"%s\",\"ip\":\"127.0.0.1\",\"port\":\"%s\","
            + "\"appID\":\"100\",\"moduleID\":\"%s\"}}";

    @Autowired
    private CommController controller;

    /**
     * Returns the body whatever the status, so the tests compare only the answer text.
     */
    private String call(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    private String postJson(String path, String json) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private String postXml(String xml) throws Exception {
        return call(post("/comm/module/schedule/add").contentType(MediaType.TEXT_XML).content(xml));
    }

    /**
     * Registers an IPv4 host (type 0) on port 9090; name and address go into the query unencoded,
     * so they must not need URL escaping.
     */
    private String addHost(String name, String ipv4) throws Exception {
        return call(get("/comm/host/add?type=0&port=9090&name=" + name + "&ipv4=" + ipv4));
    }

    private String addModule(String hostname, String appId, String moduleId) throws Exception {
        return call(get("/comm/module/add?ip=127.0.0.1&port=9090&hostname=" + hostname + "&appid=" + appId
                + "&moduleid=" + moduleId));
    }

    /**
     * The query must select a single column that reads as a string.
     */
    private List<String> rows(String sql) {
        return jdbc.queryForList(sql, String.class);
    }

    private List<String> modules() {
        // Each module as appid_moduleid, sorted; appid 100 with moduleid 1 gives "100_1".
        return rows("select appid || '_' || moduleid from portal.tbl_south_processinfo order by 1");
    }

    /**
     * Polls every 100 ms for at most 120 rounds, about 12 seconds, and returns quietly on timeout,
     * so the assertion that follows reports the missing data.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 120 && list.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void addHostRegistersValidHostsOnly() throws Exception {
        assertEquals("success", addHost("h4", "127.0.0.1"));
        assertEquals("success", call(get("/comm/host/add?type=1&ipv6=fe80:0:0:0:0:0:0:1&port=9090&name=h6")));
        // A missing type, an octet above 255 and a port above 65535 are each refused and leave no
        // row, so only h4 and h6 reach the table.
        assertEquals("error", call(get("/comm/host/add?ipv4=127.0.0.2&port=9090&name=bad")));
        assertEquals("error", addHost("bad", "999.1.1.1"));
        assertEquals("error", call(get("/comm/host/add?type=0&ipv4=127.0.0.2&port=70000&name=bad")));
        assertEquals(Arrays.asList("h4 127.0.0.1", "h6 fe80:0:0:0:0:0:0:1"),
                rows("select name || ' ' || coalesce(ipv4, ipv6) from portal.tbl_south_serverinfo order by 1"));
    }

    @Test
    public void addModuleNeedsARegisteredHostAndValidFields() throws Exception {
        addHost("h1", "127.0.0.1");
        assertEquals("success", addModule("h1", "100", "1"));
        // An unknown hostname and a non-numeric appid are both refused; only module 100_1 is
        // stored.
        assertEquals("error", addModule("unknown", "100", "2"));
        assertEquals("error", addModule("h1", "x", "3"));
        assertEquals(Arrays.asList("100_1"), modules());
    }

    @Test
    public void getHostsIpListsRegisteredHosts() throws Exception {
        addHost("h1", "127.0.0.1");
        assertEquals("{\"result\":0,\"items\":[\"127.0.0.1\"]}", call(get("/comm/host/getHostsIp")));
    }

    @Test
    public void removeModuleAnswersOneForUnknownTargetsAndBadPort() throws Exception {
        addHost("h1", "127.0.0.1");
        addModule("h1", "100", "1");
        // Result 1 for an unregistered host, a module not on the host and a non-numeric port, with
        // nothing deleted; only the request matching 100_1 on h1 gives 0 and removes it.
        assertEquals("{\"result\":1}", postJson("/comm/module/remove", String.format(REMOVE, "h9", "9090", "1")));
        assertEquals("{\"result\":1}", postJson("/comm/module/remove", String.format(REMOVE, "h1", "9090", "2")));
        assertEquals("{\"result\":1}", postJson("/comm/module/remove", String.format(REMOVE, "h1", "x", "1")));
        assertEquals(Arrays.asList("100_1"), modules());
        assertEquals("{\"result\":0}", postJson("/comm/module/remove", String.format(REMOVE, "h1", "9090", "1")));
        assertEquals(Collections.emptyList(), modules());
    }

    @Test
    public void scheduleAddModuleMakesTheHostsModulesTheReportedOnes() throws Exception {
        addHost("h1", "127.0.0.1");
        addModule("h1", "100", "1");
        addModule("h1", "100", "2");
        // The items are the modules the host reports, 100_2 and 200_3; params name the host by
        // hostname, ip and port.
        String xml = "<request><items><item><p key=\"appID\" value=\"100\"/><p key=\"moduleID\" value=\"2\"/></item>"
                + "<item><p key=\"appID\" value=\"200\"/><p key=\"moduleID\" value=\"3\"/></item></items>"
                + "<params><p key=\"hostname\" value=\"h1\"/><p key=\"ip\" value=\"127.0.0.1\"/>"
                + "<p key=\"port\" value=\"9090\"/></params></request>";
        assertEquals("success", postXml(xml));
        // The reported set replaces the host's modules: 100_1, registered but not reported, is
        // gone and 200_3 is added.
        assertEquals(Arrays.asList("100_2", "200_3"), modules());

        // An empty body, unclosed XML and a request with no items each answer error and leave the
        // modules as they were.
        assertEquals("error", postXml(""));
        assertEquals("error", postXml("<request><items>"));
        assertEquals("error", postXml("<request><items/></request>"));
        assertEquals(Arrays.asList("100_2", "200_3"), modules());
    }

    @Test
    public void scheduleCheckKeepsOnlyReportedHosts() throws Exception {
        ((List<?>) ReflectionTestUtils.getField(controller, "hostList")).clear();
        // Cleared above so that only the hosts announced in this test count as reported.
        commDao.addHostInfo(0, "127.0.0.1", null, 9090, "kept");
        commDao.addHostInfo(0, "127.0.0.7", null, 9090, "gone");
        commDao.addModuleInfo("gone", "127.0.0.7", 9090, 100, 1);
        commDao.addModuleInfo("kept", "127.0.0.1", 9090, 100, 2);
        // A module row with hostindex -1, belonging to no registered host.
        jdbc.update("insert into portal.tbl_south_processinfo values (300, 9, -1)");
        call(get("/comm/host/schedule/add?type=0&ipv4=127.0.0.1&port=9090&name=kept"));
        call(get("/comm/host/schedule/add?type=0&ipv4=127.0.0.8&port=9090&name=new"));
        // The third announcement has an invalid IPv4 address and is expected to add nothing.
        call(get("/comm/host/schedule/add?type=0&ipv4=999.0.0.8&port=9090&name=bad"));

        // scheduleCheck is private, so it is invoked directly by reflection.
        ReflectionTestUtils.invokeMethod(controller, "scheduleCheck");

        // After the check, "gone" is removed with its module, "new" is added, and the module 300_9
        // with no host is dropped, leaving only 100_2.
        assertEquals(Arrays.asList("kept", "new"), rows("select name from portal.tbl_south_serverinfo order by 1"));
        assertEquals(Arrays.asList("100_2"), modules());
    }

    @Test
    public void syndbAndSynServerReloadTheTables() throws Exception {
        addHost("h1", "127.0.0.1");
        jdbc.update("insert into portal.tbl_south_serverinfo (type, ipv4, port, name) values (0, '127.0.0.2', 1, 'h2')");
        assertEquals("{\"result\":0}", postJson("/comm/syndb.do", "{}"));
        assertTrue(call(get("/comm/host/getHostsIp")).contains("\"127.0.0.2\""));

        jdbc.update("delete from portal.tbl_south_serverinfo where name = 'h1'");
        // h1 was deleted only in the table; its absence from the answer shows that synServer also
        // drops hosts from the cache.
        assertEquals("{\"result\":0}", postJson("/comm/host/synServer", "{\"params\":{}}"));
        assertEquals("{\"result\":0,\"items\":[\"127.0.0.2\"]}", call(get("/comm/host/getHostsIp")));
    }

    @Test
    public void registryChangesAreSentToTheOtherWebapps() throws Exception {
        // The receiver takes the port and path of the URL WebappManager gives for syndb.do of the
        // "ecmpeer" web app, over plain HTTP.
        URL peer = new URL(WebappManager.getInstance().getUrl("ecmpeer", "/comm/syndb.do"));
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = serve(peer.getPort(), false, peer.getPath(), reply("{\"result\":0}", 0, received));
        try {
            addHost("h1", "127.0.0.1");
            // The notification is sent asynchronously, so the test polls before reading the first
            // body, which is expected to be an empty params object.
            waitFor(received, 1);
            assertEquals("{\"params\":{}}", received.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void registersWithTheHardwareManagerUntilItAnswersZero() throws Exception {
        URL hwm = new URL(WebappManager.getInstance().getUrl("hardware", "/hardware/serverntf/ntf/regiset"));
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = serve(hwm.getPort(), false, hwm.getPath(), reply("{\"result\":0}", 0, received));
        // Read by reflection; the test expects the controller to shut this executor down once the
        // hardware manager answers result 0.
        ScheduledExecutorService retry = (ScheduledExecutorService) ReflectionTestUtils.getField(controller,
                "scheduledRegHwmPool");
        try {
            // Registration starts without any call from the test, so it waits for the first
            // request and then up to 5 seconds for the shutdown.
            waitFor(received, 1);
            for (int i = 0; i < 50 && !retry.isShutdown(); i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop(0);
        }
        assertTrue(retry.isShutdown());
        // Exactly one request means that no retry followed the zero answer.
        assertEquals(1, received.size());
        String registration = received.get(0);
        assertTrue(registration, registration.contains("\"cmd\":\"regserverntf\"")
                && registration.contains("\"module_name\":\"websvrdcmomecm\"")
                && registration.contains("\"afteraddserver\":\"http://127.0.0.1:8080/omecm/comm/host/synServer\""));
    }
}
