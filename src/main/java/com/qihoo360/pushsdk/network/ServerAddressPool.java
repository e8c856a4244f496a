/*
 * Supplies server host and port pairs, fetched over HTTP from a lookup endpoint and put in a
 * random order. nextAddress returns the head of the list and fetches a new list only when it is
 * empty or every entry has failed three or more times, and only if the last fetch that gave
 * addresses is over an hour old. markFailed counts failures per host and port and moves an entry
 * to the tail on every third failure, so the next call tries another server.
 */
package com.qihoo360.pushsdk.network;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.pushsdk.support.Config;
import com.qihoo360.pushsdk.support.HttpClient2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

/**
 * Description : 服务器的IP地址管理
 */
public final class ServerAddressPool {
    private final Context context;
    /**
     * The head is the current choice; each successful fetch replaces the whole list, dropping all
     * failure counts.
     */
    private LinkedList<ServerAddress> addresses = new LinkedList<ServerAddress>();

    private long lastFetchTime;

    public final class ServerAddress {
        public int priority;
        public int failCount;
        public String host;
        public String port;
    }

    public ServerAddressPool(Context context) {
        this.context = context;
    }

    private LinkedList<ServerAddress> parse(String str) {
        LinkedList<ServerAddress> list = new LinkedList<ServerAddress>();
        String[] addrs = str.split("\n");
        for (String addr : addrs) {
            if (!TextUtils.isEmpty(addr)) {
                String[] tmps = addr.split(":");
                if (tmps.length == 2) {
                    if (!TextUtils.isEmpty(tmps[0]) && !TextUtils.isEmpty(tmps[1])) {
                        ServerAddress address = new ServerAddress();
                        Random rand = new Random();
                        address.priority = rand.nextInt(1000);
                        address.failCount = 0;
                        address.host = tmps[0];
                        address.port = tmps[1];
                        list.add(address);
                    }
                }
            }
        }
        return list;
    }

    public final static class PriorityComparator implements Comparator<ServerAddress> {
        public final int compare(ServerAddress object1, ServerAddress object2) {
            // Ascending, so the lowest random priority ends up at the head.
            return object1.priority > object2.priority ? 1 : (object1.priority < object2.priority ? -1 : 0);
        }
    }

    public final ServerAddress nextAddress() {
        boolean isNeedRequest = true;
        for (ServerAddress address : addresses) {
            if (address.failCount < 3) {
                isNeedRequest = false;
                break;
            }
        }
        if (isNeedRequest) {
            long timeTag = System.currentTimeMillis();
            // Within an hour of the last fetch that gave addresses it skips the fetch and returns
            // the head even if it has failed.
            if (Math.abs(timeTag - lastFetchTime) > 60 * 60 * 1000) {
                String newAdds = HttpClient2.get(System.getProperty("push.lookup", "http://md.openapi.example/")
                        + "?product=PRODUCT_ID&version=1&user="
                        + Config.userId);
                if (!TextUtils.isEmpty(newAdds)) {
                    // An empty response keeps the old list; a response with no valid lines
                    // replaces it with an empty list and leaves lastFetchTime unchanged.
                    addresses = parse(newAdds);
                    Collections.sort(addresses, new PriorityComparator());
                    if (addresses.size() > 0) {
                        lastFetchTime = timeTag;
                    }
                }
            }
        }
        return addresses.size() > 0 ? addresses.get(0) : null;
    }

    public final void markFailed(ServerAddress address) {
        if (address == null) {
            return;
        }
        boolean need = false;
        Iterator<ServerAddress> iter = addresses.iterator();
        while (iter.hasNext()) {
            ServerAddress it = iter.next();
            if (address.host.equals(it.host) && address.port.equals(it.port)) {
                it.failCount++;
                // A count of 3 or 6 moves the entry to the tail, while counts of 1 or 2 leave it
                // in place.
                if (it.failCount % 3 == 0) {
                    iter.remove();
                    need = true;
                    break;
                }
            }
        }
        if (need) {
            addresses.addLast(address);
        }
    }

}
