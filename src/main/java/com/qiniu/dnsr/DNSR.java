/*
 * Resolves a URL's host to a group of IPs and caches the answer per domain. On a cache miss,
 * doResolve resolves at once, first through HttpDNSResolver and then through the base resolver. An
 * expired entry is still used while a new thread refreshes it. An entry holds weighted node
 * groups, each a consistent-hash ring from node id to IPGroup, or only a default IPGroup, and the
 * URL picks the node on each ring. execute resolves and runs the job on the chosen group until the
 * job returns ERR_OK or the attempts run out.
 */
package com.qiniu.dnsr;

import com.qiniu.cdnr.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class DNSR {

    /**
     * defaultDur is in nanoseconds, the same unit as now(); it is passed to each IPGroup built and
     * to IPGroup.execute.
     */
    private DNSR(DNSResolver base, long defaultDur){
        this.base = base;
        this.httpDNSResolver = new HttpDNSResolver();
        this.defaultDur = defaultDur;
        this.cache = new ConcurrentHashMap<>();
    }


    public static DNSR getDefault(){
        return new DNSR(new DNSResolverBase(), DEFAULT_DUR_NS);
    }

    /**
     * A null base falls back to the JVM resolver through getDefault.
     */
    public static DNSR create(DNSResolver base){
        if (base == null){
            return DNSR.getDefault();
        }

        return new DNSR(base,DEFAULT_DUR_NS);
    }

    /**
     * Takes effect when later answers are parsed into IPGroups and on each execute call; the value
     * is in nanoseconds.
     */
    public DNSR setRetryDuration(long duration){
        this.defaultDur = duration;
        return this;
    }


    public IPGroup resolve(String url){
        return this.doResolve(url, now());
    }

    private IPGroup doResolve(String url, long now) {
        //parse host from url
        String domain = parseDomain(url);

        // A URL that fails to parse, or that has an empty host, gives null.
        if (domain == null || "".equals(domain)){
            Logger.e("Parse domain failed");
            return null;
        }
        //1.get domain from cache
        DomainCache domainCache = cache.get(domain);
        //2.not exist exec sync update
        if (domainCache == null){
            // With no cached entry, resolve now, and return null when both resolvers fail.
            domainCache = this.updateCache(domain);
            if (domainCache == null){
                return null;
            }
        }else {
            //cached but expired
            if (now > domainCache.getExpiry()){
                //exec async update
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateCache(domain);
                    }
                }).start();
            }
        }
        //check DomainCache
        if (domainCache.getNodeGroups().isEmpty()) {
            IPGroup ipg = domainCache.getIPGroup();
            if (ipg.after.get() >= now) {
                ipg.after.set(0L);
            }
            return ipg;
        }
        //pick the first node group whose ip group is usable now
        for(NodeGroup nodeGroup: domainCache.getNodeGroups()){
            IPGroup ipg = this.getIPGroup(nodeGroup, url);
            if (ipg == null) {
                continue;
            }
            if (ipg.after.get() < now) {
                //attempt to execute
                return ipg;
            }
        }
        // Every group is still waiting: all are reset to after 0, and the IPGroup from the first
        // node group is returned.
        IPGroup result = null;

        for(int i=0; i < domainCache.getNodeGroups().size(); i++) {
            IPGroup ipg = this.getIPGroup(domainCache.getNodeGroups().get(i),url);
            if (ipg == null) {
                continue;
            }

            ipg.after.set(0L);
            if (result == null) {
                result = ipg;
            }

        }

        return result;

    }

    private DomainCache updateCache(String domain){
        // The base resolver is asked only when HTTP DNS gives null.
        ResultData resultData = httpDNSResolver.resolve(domain);
        if (resultData == null){
            resultData = resolveBase(domain);
        }
        if (resultData == null){
            Logger.e("HttpDNS resolve failed");
            return null;
        }
        //parse ResultData into domainCache
        DomainCache domainCache = parseDomainCache(resultData, defaultDur);
        //Insert to cache
        if(!domainCache.getNodeGroups().isEmpty() || domainCache.getIPGroup() != null){
            cache.put(domain, domainCache);
        }else{
            Logger.e("Find domain cache failed");
            return null;
        }
        return domainCache;
    }

    // Without an HTTP DNS answer, the IPv4 items ("ip" or "ip:port") of the resolver handed in
    // become the domain's default group; IPv6 literals are left out, as HttpClient takes IPv4 only.
    private ResultData resolveBase(String domain){
        ResolveResult result = base.resolve(domain);
        if (result == null){
            return null;
        }
        ResultData data = new ResultData();
        data.groups = new ArrayList<>();
        data.ips = new ArrayList<>();
        for (ResolveItem item: result.getItems()){
            if (item.getIp().indexOf(':') == item.getIp().lastIndexOf(':')) {
                data.ips.add(item.getIp());
            }
        }
        data.ttl = result.getTTL();
        return data;
    }

    /**
     * The ring is keyed by the whole URL, so one URL maps to the same node for as long as the
     * ring's membership stays the same.
     */
    private IPGroup getIPGroup(NodeGroup nodeGroup, String url){
        String key = nodeGroup.consistent.get(url);
        if (key == null){
            return null;
        }
        return nodeGroup.ipgs.get(key);
    }

    private DomainCache parseDomainCache(ResultData data, long duration){
        // ttl is in seconds: a ttl of 60 puts the expiry 60,000,000,000 ns after now.
        long expiry = now() + data.ttl * SECOND_TO_NS;
        List<NodeGroup> nodeGroups = new ArrayList<>();

        if (data.groups.isEmpty()){
            // With no groups, the answer's ips become the only group, even when that list is
            // empty.
            return new DomainCache(nodeGroups, IPGroup.create(data.ips.toArray(new String[0]), duration), expiry);
        }
        int[] weights = new int[data.groups.size()];
        for (int i=0;i<data.groups.size();i++){
            weights[i] = data.groups.get(i).weight;
        }
        // Orders groups by repeated weighted draws. With weights [3, 1], the first group comes
        // first with chance 3/4. Once the weights left are all zero, the groups not yet taken
        // follow in their order.
        boolean[] taken = new boolean[weights.length];
        for (int i=0; i<weights.length; i++){

            //get random group according to weights
            int index = this.pickRandom(weights);
            // pickRandom returns 0 once all weights are 0, so this steps forward to the first
            // group not yet taken.
            while (taken[index]) {
                index++;
            }
            taken[index] = true;
            //get the group
            Group group = data.groups.get(index);

            // Each node is added to the ring with elt.replicas points, and its IPGroup is stored
            // under the same id that the ring returns.
            ConsistentHash consistentHash = new ConsistentHash(new ConsistentHash.Config());
            HashMap<String, IPGroup> ipgs = new HashMap<>();

            //construct consistent
            for(Elt elt: group.elts){
                consistentHash.add(elt.id,elt.replicas);
                ipgs.put(elt.id, IPGroup.create(elt.ips.toArray(new String[0]), duration));
            }
            //set to nodeGroup
            NodeGroup nodeGroup = new NodeGroup(consistentHash, group.weight, ipgs);
            //add to list
            nodeGroups.add(nodeGroup);

            //set weight = 0 to avoid duplicate decision
            weights[index] = 0;
        }

        IPGroup ipg = null;

        // 默认服务器 ip
        if (data.ips != null && data.ips.size()>0){
            ipg = IPGroup.create(data.ips.toArray(new String[0]), duration);
        }

        return new DomainCache(nodeGroups, ipg,expiry);


    }

    public int execute(String url, int attempts, IPFoundCallback job){
        long now = now();

        // now is taken once, so every attempt judges group availability against the same time.
        for(int i=0;i<attempts;i++){
            IPGroup ips = doResolve(url, now);
            if (ips == null){
                return ERR_IP_NO_FOUND;
            }

            int ok = ips.execute(defaultDur, now, job);
            if (ok == ERR_OK){
               break;
            }
        }
        // ERR_IP_NO_FOUND is returned only when a resolve gives no group; in every other case the
        // result is ERR_OK.
        return ERR_OK;

    }

    private String parseDomain(String url){
        try {
            URL u = new URL(url);
            return u.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns index i with chance weights[i]/total: for [3, 1], n is 0 to 3, values 0 to 2 give 0,
     * and 3 gives 1.
     */
    public int pickRandom(int[] weights){
        int tot = 0;
        for(int w: weights){
            tot += w;
        }
        //no weight left to pick from
        if (tot <= 0) {
            return 0;
        }
        // A new Random is seeded from nanoTime on each call.
        Random random = new Random(System.nanoTime());
        int n = random.nextInt(tot);
        for(int i=0;i<weights.length;i++){
            if (n < weights[i]) {
                return i;
            }
            n = n - weights[i];
        }
        return 0;
    }


    /**
     * Monotonic nanoseconds, used for expiries and group timing; this is not wall-clock time.
     */
    private static long now(){
        return System.nanoTime();
    }



    DNSResolver base;
    HttpDNSResolver httpDNSResolver;
    long defaultDur;

    /**
     * Maps a domain to its entry; refresh threads write here while callers read.
     */
    ConcurrentHashMap<String, DomainCache> cache;


    public final static int ERR_OK = 0;
    public final static int ERR_IP_NO_FOUND = -1;

    /**
     * 10^9 fits in an int, so the int product does not overflow before it is widened to long.
     */
    static final long SECOND_TO_NS = 1000*1000*1000;
    private static final long DEFAULT_DUR_NS = SECOND_TO_NS;




}
