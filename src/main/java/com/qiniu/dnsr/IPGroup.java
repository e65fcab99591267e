/*
 * Holds one group's IPs, picks among them round-robin and backs the group off after failures.
 * execute tries one IP, then one other; first-try success resets duration, total failure sets
 * after to now plus duration and doubles duration. All state is atomics shared by every caller.
 */
package com.qiniu.dnsr;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class IPGroup {

    ArrayList<String> ips;
    AtomicLong duration;
    AtomicLong after;
    AtomicLong index;

    private IPGroup(@NonNull String[] ips, long duration) {
        // 用传入的 ip 数组创建可修改的列表
        this.ips = new ArrayList<>(Arrays.asList(ips));
        this.duration = new AtomicLong(duration);
        this.after = new AtomicLong(0L);
        this.index = new AtomicLong(0L);
    }

    /**
     * An empty array yields null instead of a group, so callers must check the result.
     */
    static IPGroup create(@NonNull String[] ips, long duration) {
        if (ips.length == 0) {
            return null;
        }
        return new IPGroup(ips, duration);
    }

    public NextIP nextIP(int exclude) {
        // With one IP there is no alternative: a first try gets index 0, a retry gets an empty ip
        // and index -1.
        if (ips.size() == 1) {
            if (exclude < 0) {
                return new NextIP(ips.get(0), 0);
            }
            return new NextIP("", -1);
        }
        // The shared counter advances before use, so with three IPs picks run 1, 2, 0. A pick
        // equal to exclude advances once more, moving to the following index.
        int index = (int) (this.index.addAndGet(1L) % ips.size());
        if (index == exclude) {
            index = (int) (this.index.addAndGet(1L) % ips.size());
        }
        return new NextIP(ips.get(index), index);
    }

    int execute(long defaultDur, long now, IPFoundCallback job) {
        int result = 0;
        int exclude = -1;
        NextIP nextIP = nextIP(exclude);
        boolean ok = job.onIPFound(nextIP.ip);
        if (ok) {
            duration.set(defaultDur);
            return result;
        }
        NextIP nextOfNextIP = nextIP(nextIP.index);
        if (nextOfNextIP.index < 0) {
            result = -1;
        } else {
            boolean ok2 = job.onIPFound(nextOfNextIP.ip);
            if (!ok2) {
                result = -1;
            }
        }

        if (result != 0) {
            // Example: duration 1000 and now 5000 give after 6000, then duration 2000.
            after.set(duration.longValue() + now);
            duration.set(duration.longValue() << 1);
        }
        return result;
    }

    public static class NextIP {

        public String ip;
        public int index;

        public NextIP(String ip, int index) {
            this.ip = ip;
            this.index = index;
        }
    }
}
