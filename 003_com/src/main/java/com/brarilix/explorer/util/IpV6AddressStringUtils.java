package com.brarilix.explorer.util;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;
import inet.ipaddr.ipv6.IPv6Address;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpV6AddressStringUtils {
    public static final String IpV6_ADDR_SEGMENTS_DELIM = ":";
    public static final String IpV6_ADDR_FULL_BLANK_SEGNENT = "0000";

    private IpV6AddressStringUtils() {

    }

    /**
     * Returns the network prefix of the address as a string of bytes separated by spaces,
     * ex: 00 0a f6 90 5a fe aa aa 00 00 00 00 00 00 00 00.
     *
     * @param ipV6Address
     * @param prefixLength
     * @return the prefix as space separated bytes.
     */
    public static String getIPv6AddressPrefix(InetAddress ipV6Address, int prefixLength) {
        String prefixAsAddr = getPrefixAsFullIPv6Address(ipV6Address, prefixLength);
        return fullIpV6AddressToPlainString(prefixAsAddr);
    }

    /**
     * Returns the network section of the address for the given prefix length, padded with "0000" segments
     * up to eight segments.
     *
     * @param inetAddress  - the address that will be used to construct the prefix.
     * @param prefixLength - cidr prefix length
     * @return full ip address string.
     */
    public static String getPrefixAsFullIPv6Address(InetAddress inetAddress, int prefixLength) {
        // The network section holds only the segments covered by prefixLength, so its length
        // varies with the prefix.
        IPv6Address ipv6 = new IPv6Address(inetAddress.getAddress(), prefixLength);
        String networkSection = ipv6.getNetworkSection().toCanonicalWildcardString();

        //pad with "0000" segments to reach 8 segments

        String[] allGroups = new String[8];
        String[] maskGroups;
        // Splitting an empty string returns one empty element, so a zero-length prefix is handled
        // here to get eight padding groups.
        if (networkSection.isEmpty()) {
            maskGroups = new String[0];
        } else {
            maskGroups = networkSection.split(IpV6_ADDR_SEGMENTS_DELIM);
        }

        // copy all the groups maskGroups in the beginning of array allGroups
        for (int i = 0; i < maskGroups.length; i++) {
            allGroups[i] = String.format("%4s", maskGroups[i]).replace(' ', '0');
        }

        // add "0000" values for the remaining segments
        for (int i = maskGroups.length; i < allGroups.length; i++) {
            allGroups[i] = IpV6_ADDR_FULL_BLANK_SEGNENT;
        }

        // reconstruct the ipv6 from prefix
        StringBuilder sb = new StringBuilder();
        for (String allGroup : allGroups) {
            sb.append(allGroup).append(IpV6_ADDR_SEGMENTS_DELIM);
        }
        // Drops the delimiter appended after the eighth group.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * From a string with a format like this
     * ipv6 string to be passed as param: fdb7:0001:0000:c5c6:0000:ff00:0000:0000
     * gets converted to : fd b7 00 01 00 00 c5 c6 00 00 ff 00 00 00 00 00 .
     *
     * @param input which must in the full form for ipv6, ex: fe80:1111:1111:1110:0000:0000:0000:0000
     * @return ipv6 address that maintains the same length for all addresses.
     */
    public static String fullIpV6AddressToPlainString(String input) {
        // Expects eight four-digit groups. Removing the delimiters leaves 32 hex digits, and
        // spaces go in at offsets 2, 5, 8 and so on. That gives 32 + 15 = 47 characters, e.g.
        // fdb7:0001:... becomes fd b7 00 01 .... Shorter input makes insert or substring throw.
        input = input.replace(IpV6_ADDR_SEGMENTS_DELIM, "");
        StringBuilder sb = new StringBuilder(input);
        for (int i = 0; i < 15; i++) {
            sb.insert(2 * (i + 1) + i, " ");
        }
        return sb.substring(0, 47);
    }

    public static String getFullIpV6AddressFromCompressedForm(String compressedAddress) throws AddressStringException {


        // Throws AddressStringException for text that does not parse as an address.
        IPAddress ipv6Address = new IPAddressString(compressedAddress).toAddress();

        // Java prints all eight groups without :: compression but drops leading zeros. Each group
        // is padded below to four digits, e.g. fdb7:1:: gives
        // fdb7:0001:0000:0000:0000:0000:0000:0000.
        String temp = ipv6Address.toInetAddress().getHostAddress();

        String[] groups = temp.split(":");

        StringBuilder expandedAddress = new StringBuilder();

        for (String s : groups) {
            String group = s;
            int padding = 4 - group.length();
            for (int j = 0; j < padding; j++) {
                group = "0" + group;
            }

            expandedAddress.append(group + ":");
        }


        return expandedAddress.substring(0, expandedAddress.length() - 1);
    }

    public static String compressIpV6AddressFromFullForm(String inputAddrString) {
        try {
            // If the string cannot be resolved, the input is returned unchanged rather than
            // compressed.
            IPv6Address ipv6 = new IPv6Address((Inet6Address) InetAddress.getByName(inputAddrString));
            return ipv6.toCompressedString();
        } catch (UnknownHostException e) {
            return inputAddrString;
        }
    }


}
