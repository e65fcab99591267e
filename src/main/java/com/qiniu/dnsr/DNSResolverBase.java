/*
 * Resolves a domain with the platform resolver, InetAddress.getAllByName, and turns each address
 * into a ResolveItem holding its text form, in the order returned. An unknown host or an empty
 * answer gives null, which DNSR treats as a failed lookup. No TTL is set on the result here.
 */
package com.qiniu.dnsr;

import com.qiniu.cdnr.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

class DNSResolverBase implements DNSResolver {
    private static final String TAG = "DNSResolverBase";

    @Override
    public ResolveResult resolve(String domain){
        try{
            InetAddress[] addrs = InetAddress.getAllByName(domain);
            if (addrs != null && addrs.length > 0) {
                ResolveResult result = new ResolveResult();
                ResolveItem[] items = new ResolveItem[addrs.length];

                for(int i = 0; i < addrs.length; ++i) {
                    items[i] = new ResolveItem(addrs[i].getHostAddress(), 0, 0);
                    Logger.d(TAG, "resolve : get ip = " + items[i].getIp() + "  " + Thread.currentThread().getId());
                }

                result.setItems(new ArrayList<>(Arrays.asList(items)));
                return result;
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }

    }
}
