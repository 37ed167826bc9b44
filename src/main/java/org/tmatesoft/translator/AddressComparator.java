package org.tmatesoft.translator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * Orders local addresses for the daemon socket: loopback before others, IPv4 before IPv6, then
 * by address bytes, so the first one is the IPv4 loopback address when the machine has one.
 */
class AddressComparator implements Comparator<InetAddress> {

    public int compare(InetAddress a, InetAddress b) {
        if (a.isLoopbackAddress() != b.isLoopbackAddress()) {
            return a.isLoopbackAddress() ? -1 : 1;
        }
        boolean aIpv4 = a instanceof Inet4Address;
        boolean bIpv4 = b instanceof Inet4Address;
        if (aIpv4 != bIpv4) {
            return aIpv4 ? -1 : 1;
        }
        byte[] aBytes = a.getAddress();
        byte[] bBytes = b.getAddress();
        for (int i = 0; i < Math.min(aBytes.length, bBytes.length); i++) {
            int difference = (aBytes[i] & 0xFF) - (bBytes[i] & 0xFF);
            if (difference != 0) {
                return difference;
            }
        }
        return aBytes.length - bBytes.length;
    }
}
