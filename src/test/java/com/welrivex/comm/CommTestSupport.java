package com.welrivex.comm;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welrivex.comm.dao.CommDAOImpl;
import com.welrivex.stubs.StandInServers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The web app's own root and servlet contexts on the PostgreSQL of jdbc.properties, with the
 * schema loaded and the registry emptied before each test. Its HTTPS servers use a key pair for
 * 127.0.0.1 made here with keytool, which this JVM trusts.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
    // The root context is the parent and the servlet context the child, as in the deployed web
    // app.
    @ContextConfiguration("classpath:applicationContext.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/comm-servlet.xml") })
public abstract class CommTestSupport {

    private static final String KEY_STORE = "target/test-receiver.p12";

    private static final String PASSWORD = "changeit";

    // Static so that the schema runs once per JVM, although JUnit makes a new instance for each
    // test.
    private static boolean schemaLoaded = false;

    static {
        try {
            // The store is kept under target and reused; deleting it makes the next run create a
            // new one.
            if (!new File(KEY_STORE).exists()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "receiver", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", KEY_STORE, "-storepass", PASSWORD).inheritIO().start();
                // A nonzero exit fails class initialization, so no test in the hierarchy runs.
                if (0 != keytool.waitFor()) {
                    throw new IllegalStateException("keytool failed");
                }
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set before any test opens a connection; the same file serves as the servers' key store
        // and the clients' trust store.
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    @Autowired
    protected WebApplicationContext context;

    @Autowired
    protected CommDAOImpl commDao;

    protected JdbcTemplate jdbc;

    protected MockMvc mvc;

    @Before
    public void emptyRegistry() throws Exception {
        // The data source comes from the context, so SQL in the tests hits the same database as
        // the DAO.
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        if (!schemaLoaded) {
            jdbc.execute(new String(FileCopyUtils.copyToByteArray(new ClassPathResource("schema.sql").getInputStream()),
                    "UTF-8"));
            schemaLoaded = true;
        }
        // Modules are deleted before servers, and both hardware tables are emptied;
        // synDatabaseInfo then empties the cache to match.
        jdbc.execute("delete from portal.tbl_south_processinfo; delete from portal.tbl_south_serverinfo;"
                + " delete from hardware.tbl_hwmserveridmap; delete from hardware.tbl_hwmserverconfig");
        commDao.synDatabaseInfo();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /** A row for a server in the hardware manager's tables. */
    protected void hardwareRow(String name, int cluster, int serverType, int omType, String omIp, int slot) {
        // Values in column order: name, cluster, server type, OM type and OM address; the id map
        // links the name to slot.
        jdbc.update("insert into hardware.tbl_hwmserverconfig values (?, ?, ?, ?, ?)", name, cluster, serverType,
                omType, omIp);
        jdbc.update("insert into hardware.tbl_hwmserveridmap values (?, ?)", name, slot);
    }

    /**
     * Starts a server of the test's own on 127.0.0.1 (port 0: any free port), over HTTPS when
     * secure.
     */
    protected static HttpServer serve(int port, boolean secure, String path, HttpHandler handler) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (secure) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(StandInServers.serverContext(KEY_STORE, PASSWORD)));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        // Only requests under path reach the handler.
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Records each request's body, then answers 200 with a JSON or XML body after delayMillis. */
    protected static HttpHandler reply(final String body, final long delayMillis, final List<String> received) {
        return exchange -> {
            // The body is recorded before the delay, so a test sees the request even when the
            // client stops waiting.
            received.add(new String(FileCopyUtils.copyToByteArray(exchange.getRequestBody()), "UTF-8"));
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The content type follows the first character: JSON when the body starts with a
            // brace, XML otherwise.
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }
}
