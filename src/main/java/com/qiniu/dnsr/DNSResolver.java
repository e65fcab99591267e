/*
 * Lookup of a domain's addresses; DNSR treats a null result as failure.
 */
package com.qiniu.dnsr;

public interface DNSResolver {
    public ResolveResult resolve(String domain);
}
