/*
 * Checks that CommDAOImpl's in-memory registry follows its tables only when told to: writes made
 * through the DAO show at once, while direct SQL changes appear after synDatabaseInfo. Each test
 * starts from the empty tables and cache set up by CommTestSupport and inspects the outcome both
 * through the DAO's look-ups and through SQL.
 */
package com.welrivex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrivex.common.model.ModuleInfo;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The registry cache of CommDAOImpl against its tables.
 */
public class CommDAOImplTest extends CommTestSupport {

    @Test
    public void cacheFollowsDirectTableChanges() {
        commDao.addHostInfo(0, "127.0.0.1", null, 9090, "h1");
        jdbc.update("update portal.tbl_south_serverinfo set port = 9091");
        // The cache still holds port 9090 after the SQL update, so h1 is found there until
        // synDatabaseInfo reloads it, after which 9090 gives 0 and 9091 finds it.
        assertTrue(commDao.findHostIndexByIp("h1", "127.0.0.1", 9090) != 0);
        commDao.synDatabaseInfo();
        assertEquals(0, commDao.findHostIndexByIp("h1", "127.0.0.1", 9090));
        assertTrue(commDao.findHostIndexByIp("h1", "127.0.0.1", 9091) != 0);

        jdbc.update("delete from portal.tbl_south_serverinfo");
        commDao.synDatabaseInfo();
        // Reloading from an empty table empties the cache as well.
        assertEquals(Collections.emptyList(), commDao.getHostsIp());
    }

    @Test
    public void registeringAgainUpdatesAndMovesInsteadOfAdding() {
        commDao.addHostInfo(0, "127.0.0.1", null, 9090, "a");
        // The same name, address and port twice give one row, so with b the count is 2.
        commDao.addHostInfo(0, "127.0.0.1", null, 9090, "a");
        commDao.addHostInfo(0, "127.0.0.2", null, 9090, "b");
        assertEquals(2, jdbc.queryForObject("select count(*) from portal.tbl_south_serverinfo", Integer.class).intValue());

        commDao.addModuleInfo("a", "127.0.0.1", 9090, 100, 1);
        // Registering 100/1 on b moves it off a, so the join finds it only under b and a's list is
        // empty.
        commDao.addModuleInfo("b", "127.0.0.2", 9090, 100, 1);
        assertEquals(Arrays.asList("b"), jdbc.queryForList("select name from portal.tbl_south_processinfo p"
                + " join portal.tbl_south_serverinfo s on s.hostindex = p.hostindex", String.class));
        assertEquals(Collections.emptyList(), commDao.getModuleList("a", "127.0.0.1", "9090"));
        assertEquals(Arrays.asList(new ModuleInfo("100", "1")), commDao.getModuleList("b", "127.0.0.2", "9090"));

        commDao.addModuleInfo("a", "127.0.0.1", 9090, 100, 2);
        // Repeating an existing registration on the same host leaves b with one entry.
        commDao.addModuleInfo("b", "127.0.0.2", 9090, 100, 1);
        assertEquals(Arrays.asList(new ModuleInfo("100", "1")), commDao.getModuleList("b", "127.0.0.2", "9090"));
    }

    @Test
    public void hostWithoutAServerRowOrOmServerHasNoAddress() {
        commDao.addHostInfo(0, "127.0.0.1", null, 9090, "h1");
        commDao.addModuleInfo("h1", "127.0.0.1", 9090, 100, 1);
        commDao.addHostInfo(0, "127.0.0.2", null, 9090, "node");
        commDao.addModuleInfo("node", "127.0.0.2", 9090, 200, 1);
        // h1 has no hardware row and node has one without an OM address; both are expected to
        // resolve to no address, and h1 to port 0.
        hardwareRow("node", 7, 10, 0, null, 3);
        commDao.synDatabaseInfo();

        assertEquals("", commDao.findHostIpByName("h1"));
        assertEquals(0, commDao.findHostPortByName("h1"));
        assertEquals("", commDao.findHostIpByApp(100, 1));
        assertEquals(0, commDao.findHostPortByApp(100, 1));
        assertEquals("", commDao.findHostIpByName("node"));
        assertEquals("", commDao.findHostIpByApp(200, 1));
    }
}
