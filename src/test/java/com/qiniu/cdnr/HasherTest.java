/*
 * Pins each hasher's output for fixed inputs, so a change in any algorithm or encoding shows up
 * here as a different cache key.
 */
package com.qiniu.cdnr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HasherTest {
    private static final String URL = "http://cdn.test/media/v.mp4?t=1";

    @Test
    public void hashersGiveKnownKeys() {
        assertEquals("DB-6HP4vXi_3GLY9Yex7XRrSoeo", new DefaultHasher().hash(URL));
        // FriendlyHasher adds '+' and the last path segment, without the query, to the default
        // key. A URL ending in '/' gets no suffix.
        assertEquals("DB-6HP4vXi_3GLY9Yex7XRrSoeo+v.mp4", new FriendlyHasher().hash(URL));
        assertEquals("jl0Znk6GsyXFa9kmDdHX4RHQifg", new FriendlyHasher().hash("http://cdn.test/media/"));
        assertEquals("965640620", new CRC32Hasher().hash(URL));
        assertEquals("1933476060", new MururHash3Hasher().hash(URL));
    }
}
