/*
 * Checks IPGroup's round-robin rotation over its IPs and its backoff after a round of failures.
 */
package com.qiniu.dnsr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPGroupTest {

    @Test
    public void nextIpGoesRoundRobin() {
        IPGroup ipg = IPGroup.create(new String[]{"a", "b", "c"}, 1);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Rotation starts at the second IP and wraps, so four picks from a, b, c give b, c, a,
            // b.
            order.append(ipg.nextIP(-1).ip);
        }
        assertEquals("bcab", order.toString());
    }

    @Test
    public void failureBacksOffAndDoublesSuccessResets() {
        IPGroup ipg = IPGroup.create(new String[]{"a", "b"}, 100);
        StringBuilder tried = new StringBuilder();
        // The callback records each IP and always fails, since append never returns null; after
        // both IPs fail, after becomes 5000 plus 100 and the duration doubles to 200, and one
        // success brings it back to 100.
        assertEquals(-1, ipg.execute(100, 5000, ip -> tried.append(ip) == null));
        assertEquals("ba", tried.toString());
        assertEquals(5100, ipg.after.get());
        assertEquals(200, ipg.duration.get());
        assertEquals(0, ipg.execute(100, 6000, ip -> true));
        assertEquals(100, ipg.duration.get());
    }
}
