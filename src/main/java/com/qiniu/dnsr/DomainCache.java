/*
 * Holds one domain's cached answer: node groups in their drawn order, a default IPGroup that may
 * be null, and an expiry on the System.nanoTime clock that DNSR compares with now to start a
 * refresh.
 */
package com.qiniu.dnsr;

import java.util.List;

class DomainCache {
    private List<NodeGroup> nodeGroups;
    private IPGroup ipg;
    private long expiry;


    DomainCache(List<NodeGroup> nodeGroups, IPGroup ipg, long expiry){
        this.nodeGroups = nodeGroups;
        this.ipg = ipg;
        this.expiry = expiry;
    }

    List<NodeGroup> getNodeGroups(){
        return this.nodeGroups;
    }


    IPGroup getIPGroup(){
        return this.ipg;
    }

    long getExpiry(){
        return this.expiry;
    }


}
