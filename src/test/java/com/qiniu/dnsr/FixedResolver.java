package com.qiniu.dnsr;

import java.util.ArrayList;

/**
 * A DNSResolver that answers every domain with the given IPs ("ip" or "ip:port").
 */
public class FixedResolver implements DNSResolver {
    private final String[] ips;

    public FixedResolver(String... ips) {
        this.ips = ips;
    }

    @Override
    public ResolveResult resolve(String domain) {
        ArrayList<ResolveItem> items = new ArrayList<>();
        for (String ip : ips) {
            items.add(new ResolveItem(ip, 0, 0));
        }
        ResolveResult result = new ResolveResult();
        result.setItems(items);
        result.setTTL(60);
        return result;
    }
}
