/*
 * One node of a group, parsed from JSON: its id on the ring, its IPs and its replica count.
 */
package com.qiniu.dnsr;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Elt {
    String id;
    List<String> ips;
    int replicas;
    @SerializedName("fingerprint")
    String fingerPrint;
}
