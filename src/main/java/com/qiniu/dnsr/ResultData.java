/*
 * Gson-filled payload: element groups, a plain ips list and ttl.
 */
package com.qiniu.dnsr;

import java.util.List;

public class ResultData {
    List<Group> groups;
    List<String> ips;
    int ttl;
}
