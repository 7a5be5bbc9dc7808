/*
 * Starts one or two loopback servers from main's arguments: the plain HTTP one always, and the
 * HTTPS one only when at least four arguments are given, with its TLS context built by
 * serverContext from the key store file and password. Both handlers reply through answer, which
 * sends status 200 and a UTF-8 body with its exact byte length. The registration handler holds the
 * lock on the shared registration list for a whole exchange, so listings and additions never
 * interleave.
 */
package com.welrivex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welrivex.extern.frm.model.BasicRequest;
import com.welrivex.extern.frm.model.BasicResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.util.FileCopyUtils;

/**
 * Stand-ins, on loopback, for two peers that are not part of this component:
 * <ul>
 * <li>the hardware manager's registration endpoint (HTTP): POST /hardware/serverntf/ntf/regiset
 * takes a JSON BasicRequest, records and prints it, and answers result 0 for cmd=regserverntf and
 * 1 otherwise; GET on the same path lists what was registered;</li>
 * <li>a managed host's south receiver (HTTPS): POST /httpd/south/receive/service.do answers an AMU
 * reply, result 0 and as content the received body, escaped.</li>
 * </ul>
 * Usage: StandInServers hardwarePort [receiverPort keyStore(PKCS12) password]
 */
public final class StandInServers {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final List<BasicRequest> REGISTRATIONS = new ArrayList<BasicRequest>();

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        HttpServer hardware = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        hardware.createContext("/hardware/serverntf/ntf/regiset", new HardwareManager());
        hardware.start();
        System.out.println("hardware manager stand-in on http://127.0.0.1:" + hardware.getAddress().getPort());
        if (args.length >= 4) {
            HttpsServer receiver = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
            receiver.setHttpsConfigurator(new HttpsConfigurator(serverContext(args[2], args[3])));
            receiver.createContext("/httpd/south/receive/service.do", new SouthReceiver());
            receiver.start();
            System.out.println("south receiver stand-in on https://127.0.0.1:" + receiver.getAddress().getPort());
        }
    }

    /** A server's TLS context with the key pair of a PKCS12 key store. */
    public static SSLContext serverContext(String keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The hardware manager's registration endpoint. */
    private static final class HardwareManager implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            synchronized (REGISTRATIONS) {
                if ("GET".equals(exchange.getRequestMethod())) {
                    answer(exchange, "application/json", JSON.writeValueAsString(REGISTRATIONS));
                    return;
                }
                BasicResponse response = new BasicResponse();
                try {
                    BasicRequest request = JSON.readValue(exchange.getRequestBody(), BasicRequest.class);
                    response.setResult("regserverntf".equals(request.get("cmd")) ? 0 : 1);
                    if (0 == response.getResult()) {
                        REGISTRATIONS.add(request);
                    }
                    System.out.println("registration " + request.getParams() + ": result " + response.getResult());
                } catch (IOException e) {
                    response.setResult(1);
                    System.out.println("unreadable registration: " + e);
                }
                answer(exchange, "application/json", JSON.writeValueAsString(response));
            }
        }
    }

    /** A managed host's south receiver. */
    private static final class SouthReceiver implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String received = new String(FileCopyUtils.copyToByteArray(exchange.getRequestBody()), "UTF-8");
            System.out.println("received " + exchange.getRequestURI() + ": " + received);
            String content = received.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            answer(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><amu><result>0</result><content>"
                    + content + "</content></amu>");
        }
    }
}
