package com.welrivex.frm.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Stand-in for the platform framework's HttpClientFactory: one pooled httpclient 4.5 client a
 * client type (9443: https). TLS trust and key material come from the JVM's standard
 * javax.net.ssl.* settings.
 */
public final class HttpClientFactory {

    private static final Map<Integer, HttpClient> CLIENTS = new HashMap<Integer, HttpClient>();

    private HttpClientFactory() {
    }

    public static synchronized HttpClient getHttpClient(int clientType) {
        HttpClient client = CLIENTS.get(clientType);
        if (null == client) {
            client = HttpClients.createSystem();
            CLIENTS.put(clientType, client);
        }
        return client;
    }
}
