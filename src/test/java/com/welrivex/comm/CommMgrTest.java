/*
 * Exercises CommMgr against HTTPS receivers started by the test, with modules registered through
 * CommDAOImpl and the cache reloaded after each registration. Each receiver records request bodies
 * in received and answers with a fixed body after an optional delay, and @After stops them all.
 * The tests cover synchronous replies and each failure code, the port used for a module missing
 * from the cache, the asynchronous listener callbacks, the handle states of AsynSend and the
 * address look-ups that take the hardware tables into account.
 */
package com.welrivex.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welrivex.comm.util.AmuMessageParseUtil;
import com.welrivex.comm.util.DcmMsgUtil;
import com.welrivex.common.util.xmlparse.XmlParseUtil;
import com.welrivex.extern.comm.CommMgr;
import com.welrivex.extern.comm.MsgHeader;
import com.welrivex.extern.comm.ResponseMessage;
import com.welrivex.extern.comm.iface.IEcmMessageListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * CommMgr's sends over HTTPS to receivers of the test's own, and its address look-ups, with the
 * registry in PostgreSQL.
 */
public class CommMgrTest extends CommTestSupport {

    private static final String PATH = "/httpd/south/receive/service.do";

    private static final String REPLY = "<amu><result>0</result><content>pong</content></amu>";

    /**
     * The singleton is shared by every test, so settings changed here, such as the maximum message
     * length, must be restored.
     */
    private final CommMgr commMgr = CommMgr.getInstance();

    /**
     * Synchronized because the receivers' handler threads add to it while the test thread reads
     * it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A receiver of the test's own on port (0: any free port); returns its port. */
    private int receiver(int port, String body, long delayMillis) throws Exception {
        HttpServer server = serve(port, true, PATH, reply(body, delayMillis, received));
        servers.add(server);
        return server.getAddress().getPort();
    }

    /** A port nothing listens on; taken after the test's receivers, so that none of them gets it. */
    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port; closing the socket at once leaves nothing
        // listening there, so connections are refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Registers module appId/1 on host name at 127.0.0.1:port, with a hardware row. */
    private void module(String name, int port, int appId) {
        commDao.addHostInfo(0, "127.0.0.1", null, port, name);
        commDao.addModuleInfo(name, "127.0.0.1", port, appId, 1);
        // Cluster 1, server type 0 and no OM address; synDatabaseInfo then loads the new rows into
        // the cache.
        hardwareRow(name, 1, 0, 0, null, 1);
        commDao.synDatabaseInfo();
    }

    private String message(int appId) {
        // Wraps the body in the XML envelope built from the header of module appId/1; the receiver
        // sees the body unchanged, as getBody checks.
        return XmlParseUtil.getNewXml(commMgr.getMsgHeader(appId, 1, 0), "<cmd>ping</cmd>");
    }

    private int send(int appId, String message, int timeOut) {
        return commMgr.sendMessage(commMgr.getMsgHeader(appId, 1, 0), message, new ResponseMessage(), timeOut);
    }

    @Test
    public void sendMessageReturnsTheReceiversReply() throws Exception {
        module("h1", receiver(0, REPLY, 0), 100);
        MsgHeader header = commMgr.getMsgHeader(100, 1, 0);
        ResponseMessage response = new ResponseMessage();

        assertEquals(CommMgr.SUCCESS, commMgr.sendMessage(header, message(100), response));

        assertEquals(CommMgr.SUCCESS, response.getHeader().getResult());
        AmuMessage reply = AmuMessageParseUtil.getAmuMessage(response.getXmlMessage());
        assertEquals("pong", reply.getContent());
        assertEquals(0, reply.getResult());
        assertEquals("<cmd>ping</cmd>", XmlParseUtil.getBody(received.get(0)));
    }

    @Test
    public void sendMessageReportsEachFailure() throws Exception {
        // One receiver answers with the busy body, one replies only after 2 seconds, and "down"
        // has nothing listening.
        module("busy", receiver(0, CommMgr.HOSTBUSY_ERROR_RETRUN, 0), 101);
        module("slow", receiver(0, REPLY, 2000), 103);
        module("down", freePort(), 102);

        assertEquals(CommMgr.HOSTBUSY_ERROR, send(101, message(101), 0));
        // A refused connection is reported as TIME_OUT, the same code as a reply that misses the
        // 300 ms limit.
        assertEquals(CommMgr.TIME_OUT, send(102, message(102), 0));
        assertEquals(CommMgr.TIME_OUT, send(103, message(103), 300));
        assertEquals(CommMgr.TARGET_NOT_EXIST, send(999, message(999), 0));
        assertEquals(CommMgr.PARA_ERROR, commMgr.sendMessage(null, message(101), new ResponseMessage()));
        try {
            // The limit is in kilobytes: 1 allows 1024 characters, so 1024 extra characters exceed
            // it; 1025 is refused, and restoring 128 gives 128 * 1024.
            assertTrue(commMgr.setMaxMsgLength(1));
            assertEquals(CommMgr.CONTENT_TOO_LONG, send(101, message(101) + new String(new char[1024]), 0));
            assertFalse(commMgr.setMaxMsgLength(1025));
        } finally {
            commMgr.setMaxMsgLength(128);
        }
        assertEquals(128 * 1024, DcmMsgUtil.getMaxMsgLength());
    }

    @Test
    public void moduleMissingFromTheCacheIsReachedOnPort9443() throws Exception {
        // A receiver on the fixed port 9443, while the registered host says 9090, where nothing
        // listens.
        receiver(9443, REPLY, 0);
        module("h1", 9090, 100);
        // Adds module 104/1 to h1's hostindex in the table and reloads only module info; getHostIp
        // then gives no address for it, yet the send succeeds by reaching the receiver on 9443.
        jdbc.update("insert into portal.tbl_south_processinfo select 104, 1, hostindex from portal.tbl_south_serverinfo");
        commDao.synAllModuleInfo();

        assertEquals("", commMgr.getHostIp(104, 1));
        assertEquals(CommMgr.SUCCESS, send(104, message(104), 0));
        assertEquals(1, received.size());
    }

    @Test
    public void sendAsynMessageCallsTheListener() throws Exception {
        module("h1", receiver(0, REPLY, 0), 100);
        module("down", freePort(), 102);
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        IEcmMessageListener listener = new IEcmMessageListener() {
            @Override
            public void receiveMessage(MsgHeader msgHeader, String xmlMessage) {
                calls.add("receiveMessage " + msgHeader.getAppid() + " " + xmlMessage);
            }

            @Override
            public void timeout(long iRequestId) {
                calls.add("timeout " + iRequestId);
            }
        };

        assertEquals(CommMgr.SUCCESS, commMgr.sendAsynMessage(commMgr.getMsgHeader(100, 1, 0), message(100), listener));
        assertEquals("receiveMessage 100 " + REPLY, calls.poll(10, TimeUnit.SECONDS));
        // The pool is closed between the two sends, and the second send is still expected to be
        // accepted.
        commMgr.closeThreadPool();
        assertEquals(CommMgr.SUCCESS, commMgr.sendAsynMessage(commMgr.getMsgHeader(102, 1, 0), message(102), listener,
                500));
        // The listener's timeout is called with 500, the value passed as the last argument of the
        // send.
        assertEquals("timeout 500", calls.poll(10, TimeUnit.SECONDS));
        // For an unregistered module the asynchronous send answers PARA_ERROR, not
        // TARGET_NOT_EXIST as the synchronous send does.
        assertEquals(CommMgr.PARA_ERROR, commMgr.sendAsynMessage(commMgr.getMsgHeader(999, 1, 0), "x", listener));
    }

    @Test
    public void asynSendStateFollowsTheOutcome() throws Exception {
        String url = "https://127.0.0.1:%d" + PATH;
        // Each AsynSend is built with a URL directly, without the registry, and run() is called on
        // the test thread, so its state is final when read.
        AsynSend ok = new AsynSend(new MsgHeader(), "x", 0, null, String.format(url, receiver(0, REPLY, 0)));
        AsynSend busy = new AsynSend(new MsgHeader(), "x", 0, null,
                String.format(url, receiver(0, CommMgr.HOSTBUSY_ERROR_RETRUN, 0)));
        AsynSend slow = new AsynSend(new MsgHeader(), "x", 300, null, String.format(url, receiver(0, REPLY, 2000)));
        AsynSend down = new AsynSend(new MsgHeader(), "x", 0, null, String.format(url, freePort()));
        ok.run();
        busy.run();
        down.run();
        slow.run();
        assertEquals(0, ok.getHandleState());
        assertEquals(7, busy.getHandleState());
        assertEquals(3, down.getHandleState());
        // A refused connection and a reply later than the 300 ms limit end in the same state.
        assertEquals(3, slow.getHandleState());
    }

    @Test
    public void addressLookUps() {
        module("h1", 9090, 100);
        commDao.addModuleInfo("h1", "127.0.0.1", 9090, 100, 2);
        commDao.addHostInfo(0, "127.0.0.5", null, 9090, "node");
        commDao.addModuleInfo("node", "127.0.0.5", 9090, 200, 1);
        hardwareRow("node", 7, 10, 0, null, 3);
        hardwareRow("om", 7, 0, 1, "127.0.0.9", 1);
        commDao.synDatabaseInfo();
        CommManager commManager = CommManager.getInstance();

        assertEquals("127.0.0.1", commMgr.getHostIp(100, 1));
        assertEquals(9090, commMgr.getHostPort(100, 1));
        int[] moduleIds = commMgr.findModuleIdsByAppId(100);
        Arrays.sort(moduleIds);
        assertArrayEquals(new int[] {1, 2}, moduleIds);
        assertEquals("127.0.0.1", commManager.getHostIpByName("h1"));
        assertEquals(9090, commManager.getHostPortByName("h1"));

        assertEquals("127.0.0.9", commMgr.getHostIp(200, 1));
        assertEquals(60301, commMgr.getHostPort(200, 1));
        assertEquals("127.0.0.9", commManager.getHostIpByName("node"));
        assertEquals(60301, commManager.getHostPortByName("node"));
    }
}
