/*
 * Checks ConsistentHash with an identity hasher, so every point on the ring can be read directly.
 * The tests cover a lookup picking the next point above a key, set replacing the membership, and
 * per-member replica counts with defaults.
 */
package com.qiniu.dnsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class ConsistentHashTest {

    // Each point is the decimal key itself: replica i of member "50" sits at i + "50".
    private static ConsistentHash ring(int replicas) {
        ConsistentHash.Config config = new ConsistentHash.Config();
        config.defaultNumberOfReplicas = replicas;
        config.hasher = key -> key;
        return new ConsistentHash(config);
    }

    @Test
    public void getPicksTheFirstPointAboveTheKeyAndWraps() {
        ConsistentHash ring = ring(1);
        // An empty ring gives null.
        assertNull(ring.get("1"));
        ring.set(new String[]{"10", "50", "90"});
        // A key goes to the first point strictly above it: 50 itself maps to 90 and 11 maps to 50,
        // while 95 wraps to the lowest point, 10.
        assertEquals("90", ring.get("50"));
        assertEquals("50", ring.get("11"));
        assertEquals("10", ring.get("95"));
    }

    @Test
    public void setKeepsListedMembersAndRemovesTheRest() {
        ConsistentHash ring = ring(2);
        ring.set(new String[]{"10", "50"});
        ring.set(new String[]{"50", "90"});
        // Two replicas each: 50 sits at 50 and 150, and 90 at 90 and 190. The second set removed
        // 10's points at 10 and 110.
        assertEquals(new HashSet<>(Arrays.asList(50, 150, 90, 190)), ring.circle.keySet());
        // remove reports whether the member was present, so the second call returns false.
        assertTrue(ring.remove("90"));
        assertFalse(ring.remove("90"));
        assertEquals(new HashSet<>(Arrays.asList(50, 150)), ring.circle.keySet());
    }

    @Test
    public void setWithReplicasGivesZeroTheDefaultAndAddKeepsTheFirstCount() {
        ConsistentHash ring = ring(2);
        ConsistentHash.ElemReplicas seven = new ConsistentHash.ElemReplicas();
        seven.elem = "7";
        ConsistentHash.ElemReplicas three = new ConsistentHash.ElemReplicas();
        three.elem = "3";
        three.numberOfReplicas = 1;
        // seven's count is left at 0 and takes the default of 2, giving points 7 and 17. three
        // asks for 1, giving point 3.
        ring.setWithReplicas(new ConsistentHash.ElemReplicas[]{seven, three});
        ring.add("5", 3);
        // The second add of 5 keeps its first count of 3 (points 5, 15 and 25) rather than
        // dropping to 1.
        ring.add("5", 1);
        assertEquals(new HashSet<>(Arrays.asList(7, 17, 3, 5, 15, 25)), ring.circle.keySet());
    }
}
