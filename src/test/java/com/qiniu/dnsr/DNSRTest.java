/*
 * Exercises name resolution end to end against a local HTTP DNS stub whose answers come from JSON
 * zone files written into a temporary folder. Each test starts a fresh stub, points the library at
 * it through the dnsr.api system property, and restores the property afterwards. The tests cover
 * parsing of the service's answer, fallback to a resolver given in Config, per-URL element choice,
 * caching within the TTL, failure when nothing resolves, and weighted random picks. Download tests
 * serve a file from a local Origin and compare the saved bytes with what was served.
 */
package com.qiniu.dnsr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qiniu.cdnr.Client;
import com.qiniu.cdnr.Config;
import com.qiniu.cdnr.Origin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubs.HttpDnsStub;

@RunWith(RobolectricTestRunner.class)
public class DNSRTest {
    @Rule
    public TemporaryFolder zones = new TemporaryFolder();
    private HttpDnsStub stub;
    private String api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take a free port, and the previous property value is kept so
        // tearDown can put it back.
        stub = new HttpDnsStub(0, zones.getRoot().toPath());
        api = System.setProperty("dnsr.api", stub.url());
    }

    @After
    public void tearDown() {
        System.setProperty("dnsr.api", api);
        stub.stop();
    }

    /**
     * The stub reads <name>.json from its zone directory, so writing a file here makes that name
     * resolve to exactly this data.
     */
    private void zone(String name, String data) throws Exception {
        Files.write(zones.getRoot().toPath().resolve(name + ".json"), data.getBytes(StandardCharsets.UTF_8));
    }

    private static String elt(String id, String ip) {
        // Every element gets 20 replicas and a fingerprint of fp- plus its id, which the parsing
        // test checks.
        return "{\"id\":\"" + id + "\",\"ips\":[\"" + ip + "\"],\"replicas\":20,\"fingerprint\":\"fp-" + id + "\"}";
    }

    private static void assertDownloads(Origin origin, String url, Config config) throws Exception {
        // Serves 300000 bytes at /f.bin, downloads them through a new Client and compares the
        // saved file byte for byte.
        byte[] data = Origin.bytes(300000);
        origin.files.put("/f.bin", data);
        Client client = Client.create(RuntimeEnvironment.getApplication(), "id", "salt", config);
        String path = client.createTask(url, 0).start().waitDone();
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        client.close();
    }

    @Test
    public void downloadsFromANameOnlyTheZoneKnows() throws Exception {
        try (Origin origin = new Origin(true)) {
            // The element port is written 80 below the origin's because resolution adds 80 for
            // http, as the parsing test's shift from 100 to 180 shows; with the origin on 8080 the
            // zone holds 8000.
            zone("cdn.zone.test", "{\"groups\":[{\"weight\":1,\"elts\":[" + elt("o", "127.0.0.1:" + (origin.port() - 80))
                    + "]}],\"ips\":[],\"ttl\":600}");
            assertDownloads(origin, "http://cdn.zone.test/f.bin", null);
        }
    }

    @Test
    public void configResolverAnswersWhenHttpDnsCannot() throws Exception {
        try (Origin origin = new Origin(true)) {
            // The group's first pick is its second IP: the IPv6 one is left out of the group.
            FixedResolver resolver = new FixedResolver("127.0.0.1", "::1");
            assertEquals(Arrays.asList("127.0.0.1"), DNSR.create(resolver).resolve("http://origin.invalid/f.bin").ips);
            Config config = new Config().setDnsResolver(resolver);
            // The stub has no answer for a .invalid name, so the Config resolver supplies the
            // address, and the explicit port in the URL reaches the origin.
            assertDownloads(origin, "http://origin.invalid:" + origin.port() + "/f.bin", config);
        }
    }

    @Test
    public void httpDnsReadsTheAnswerAndShiftsEltPortsByScheme() throws Exception {
        zone("read.zone.test", "{\"groups\":[{\"weight\":3,\"elts\":[" + elt("a", "127.0.0.1:100")
                + "]}],\"ips\":[\"127.0.0.9\"],\"ttl\":30}");
        ResultData data = new HttpDNSResolver().resolve("read.zone.test");
        Group group = data.groups.get(0);
        Elt elt = group.elts.get(0);
        assertEquals(3, group.weight);
        assertEquals("a", elt.id);
        assertEquals(Arrays.asList("127.0.0.1:180"), elt.ips);
        assertEquals(20, elt.replicas);
        assertEquals("fp-a", elt.fingerPrint);
        assertEquals(Arrays.asList("127.0.0.9"), data.ips);
        assertEquals(30, data.ttl);

        // A name the stub cannot find gets a 404 and the resolver returns null.
        assertNull(new HttpDNSResolver().resolve("nowhere.invalid"));
        // A zone holding null gives a 200 answer whose data is null, which also makes the resolver
        // return null.
        zone("nodata.zone.test", "null");
        assertNull(new HttpDNSResolver().resolve("nodata.zone.test"));
    }

    @Test
    public void eltPickIsConsistentPerUrlAndSpreadsOverUrls() throws Exception {
        zone("ring.zone.test", "{\"groups\":[{\"weight\":1,\"elts\":[" + elt("a", "127.0.0.1") + "," + elt("b", "127.0.0.2")
                + "," + elt("c", "127.0.0.3") + "]}],\"ttl\":600}");
        DNSR dnsr = DNSR.getDefault();
        // A repeated URL gets the same cached group instance, while 30 distinct paths must between
        // them reach all three elements.
        assertSame(dnsr.resolve("http://ring.zone.test/x"), dnsr.resolve("http://ring.zone.test/x"));
        Set<IPGroup> picked = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            picked.add(dnsr.resolve("http://ring.zone.test/" + i));
        }
        assertEquals(3, picked.size());
    }

    @Test
    public void defaultIpsServeADomainWithoutGroupsAndAreCachedWithinTtl() throws Exception {
        // With no groups, the address comes from the top-level ips.
        zone("plain.zone.test", "{\"ips\":[\"127.0.0.5\"],\"ttl\":600}");
        DNSR dnsr = DNSR.getDefault().setRetryDuration(7);
        IPGroup ipg = dnsr.resolve("http://plain.zone.test/a");
        assertEquals(Arrays.asList("127.0.0.5"), ipg.ips);
        // The retry duration set on the DNSR becomes the group's starting duration.
        assertEquals(7, ipg.duration.get());
        assertSame(ipg, dnsr.resolve("http://plain.zone.test/b"));
        // A single stub request shows that the second path was served from the cache within the
        // 600-second TTL.
        assertEquals(1, stub.asked.get());
    }

    @Test
    public void executeFailsWhenNothingResolves() {
        boolean[] called = {false};
        // The callback must never run when no IP was found.
        int rc = DNSR.getDefault().execute("http://nowhere.invalid/f", 3, ip -> called[0] = true);
        assertEquals(DNSR.ERR_IP_NO_FOUND, rc);
        assertFalse(called[0]);
    }

    @Test
    public void pickRandomSkipsZeroWeights() {
        DNSR dnsr = DNSR.getDefault();
        for (int i = 0; i < 50; i++) {
            // A zero weight is never chosen, an all-zero array gives index 0, and weights 2 and 3
            // give index 0 or 1.
            assertEquals(1, dnsr.pickRandom(new int[]{0, 5, 0}));
        }
        assertEquals(0, dnsr.pickRandom(new int[]{0, 0}));
        assertTrue(dnsr.pickRandom(new int[]{2, 3}) < 2);
    }
}
