/*
 * Bundles a ConsistentHash, a weight and a map of IPGroups keyed by string, all passed in through
 * the constructor.
 */
package com.qiniu.dnsr;

import java.util.HashMap;

public class NodeGroup {
    // 加权一致性 hash
    ConsistentHash consistent;
    // 权重
    int weight;

    HashMap<String, IPGroup> ipgs;

    public NodeGroup(ConsistentHash consistent, int weight, HashMap<String, IPGroup> ipgs) {
        this.consistent = consistent;
        this.weight = weight;
        this.ipgs = ipgs;
    }
}
