/*
 * Resolve output of items and a TTL, filled through package-private setters.
 */
package com.qiniu.dnsr;

import java.util.ArrayList;

public class ResolveResult {
    private ArrayList<ResolveItem> items;
    private int ttl;

    void setItems(ArrayList<ResolveItem> items) {
        this.items = items;
    }

    void setTTL(int ttl) {
        this.ttl = ttl;
    }

    /**
     * items starts null, so setItems must run first; the returned array is a fresh copy of the
     * list.
     */
    public ResolveItem[] getItems() {
        return items.toArray(new ResolveItem[items.size()]);
    }

    public int getTTL() {
        return ttl;
    }
}
