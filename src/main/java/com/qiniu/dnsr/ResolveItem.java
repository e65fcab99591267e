/*
 * Read-only record of one resolved IP with its priority and weight, set once by the constructor
 * and exposed through getters.
 */
package com.qiniu.dnsr;

public class ResolveItem {
    private String ip;
    private int priority;
    private int weight;

    public ResolveItem(String ip, int priority, int weight) {
        this.ip = ip;
        this.priority = priority;
        this.weight = weight;
    }

    public String getIp() {
        return ip;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }
}
