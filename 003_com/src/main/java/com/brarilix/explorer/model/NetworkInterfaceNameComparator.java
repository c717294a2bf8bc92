/*
 * Orders network interfaces by name, splitting names made of letters and optional digits into a
 * prefix and a number, so eth2 sorts before eth10.
 */
package com.brarilix.explorer.model;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkInterfaceNameComparator implements Comparator<NetworkInterface> {
    private static final String NETWORK_INTERFACE_NAME_PATTERN = "([a-zA-Z]+)(\\d*)";

    @Override
    public int compare(NetworkInterface o1, NetworkInterface o2) {
        Pattern p = Pattern.compile(NETWORK_INTERFACE_NAME_PATTERN);
        Matcher m1 = p.matcher(o1.getName());
        // Names not matching the pattern sort after matching ones; two non-matching names compare
        // as plain strings.
        if (!m1.matches()) {
            return p.matcher(o2.getName()).matches() ? 1 : o1.getName().compareTo(o2.getName());
        }
        String prefix1 = m1.group(1);
        Integer index1;
        try {
            // An empty digit group makes parsing throw, so a bare prefix like eth gets -1 and
            // sorts before eth0.
            index1 = Integer.parseInt(m1.group(2));
        } catch (NumberFormatException nfe) {
            index1 = -1;
        }
        Matcher m2 = p.matcher(o2.getName());
        if (!m2.matches()) {
            return -1;
        }
        String prefix2 = m2.group(1);
        Integer index2;
        try {
            index2 = Integer.parseInt(m2.group(2));
        } catch (NumberFormatException nfe) {
            index2 = -1;
        }
        int prefixCompare = prefix1.compareTo(prefix2);
        int indexCompare = index1.compareTo(index2);
        // Prefixes compare first; the number breaks ties.
        return prefixCompare == 0 ? indexCompare : prefixCompare;
    }
}
