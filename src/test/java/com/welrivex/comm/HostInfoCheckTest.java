/*
 * Pins down HostInfoCheck's rules for address, port and integer strings and for a whole host
 * registration, plus the equality of HostInfo and ServerInfo as used in hash sets. The cases sit
 * on each bound and one past it: the highest octet, the highest port and the largest int.
 */
package com.welrivex.comm;

import static com.welrivex.comm.util.HostInfoCheck.checkHostInfo;
import static com.welrivex.comm.util.HostInfoCheck.checkIPV4;
import static com.welrivex.comm.util.HostInfoCheck.checkIPV6;
import static com.welrivex.comm.util.HostInfoCheck.checkPort;
import static com.welrivex.comm.util.HostInfoCheck.isNumber;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrivex.common.model.HostInfo;
import com.welrivex.common.model.ServerInfo;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The input rules of host and module registration, and when two hosts or servers are the same.
 */
public class HostInfoCheckTest {

    private static final String IPV6 = "fe80:0:0:0:0:0:0:1";

    @Test
    public void addressPortAndNumberBounds() {
        assertTrue(checkIPV4("255.255.255.255"));
        assertFalse(checkIPV4("256.1.1.1"));
        assertFalse(checkIPV4("1.2.3"));
        assertFalse(checkIPV4(null));
        assertTrue(checkIPV6(IPV6));
        // Only the full eight-group form is accepted; the compressed form and a non-hex digit are
        // refused.
        assertFalse(checkIPV6("fe80::1"));
        assertFalse(checkIPV6("fe80:0:0:0:0:0:0:g"));
        assertTrue(checkPort("65535"));
        assertFalse(checkPort("65536"));
        assertFalse(checkPort("-1"));
        assertTrue(isNumber("2147483647"));
        assertFalse(isNumber("2147483648"));
        assertFalse(isNumber("1.5"));
    }

    @Test
    public void hostNeedsATypeItsAddressAPortAndAName() {
        // The type picks the address that is checked: type 0 ignores an invalid ipv6 and type 1
        // needs ipv6, while type 2 fails; an empty name passes but a null name fails.
        assertTrue(checkHostInfo("0", "127.0.0.1", "junk", "9090", ""));
        assertTrue(checkHostInfo("1", null, IPV6, "9090", "h"));
        assertFalse(checkHostInfo(null, "127.0.0.1", null, "9090", "h"));
        assertFalse(checkHostInfo("2", "127.0.0.1", IPV6, "9090", "h"));
        assertFalse(checkHostInfo("1", "127.0.0.1", null, "9090", "h"));
        assertFalse(checkHostInfo("0", "127.0.0.1", null, null, "h"));
        assertFalse(checkHostInfo("0", "127.0.0.1", null, "9090", null));
    }

    @Test
    public void equalHostsAndServersMatchInHashSets() {
        Set<HostInfo> hosts = new HashSet<HostInfo>();
        hosts.add(new HostInfo("1", "127.0.0.1", IPV6, "9090", "h"));
        // Two hosts that differ only in ipv4 are found as equal, so their equality and hash ignore
        // that field.
        assertTrue(hosts.contains(new HostInfo("1", "127.0.0.2", IPV6, "9090", "h")));

        ServerInfo server = new ServerInfo();
        assertTrue(server.equals(new ServerInfo()));
        server.setName("h");
        // A ServerInfo with a name does not equal one without.
        assertFalse(new ServerInfo().equals(server));
    }
}
