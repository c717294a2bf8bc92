package com.brarilix.southbound.gateway.protocol.icmp.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA binding of the ICMP echo functions of the Windows IP helper library (Iphlpapi.dll). The
 * library loads when {@link #dll} is first touched, which only WindowsPinger does.
 */
public interface WinIpHlpDll extends Library {

    WinIpHlpDll dll = Native.load("Iphlpapi", WinIpHlpDll.class);

    Pointer IcmpCreateFile();

    Pointer Icmp6CreateFile();

    boolean IcmpCloseHandle(Pointer icmpHandle);

    int IcmpSendEcho(Pointer icmpHandle, IpAddrByVal destinationAddress, Pointer requestData, short requestSize,
                     Pointer requestOptions, Pointer replyBuffer, int replySize, int timeout);

    int Icmp6SendEcho2(Pointer icmpHandle, Pointer event, Pointer apcRoutine, Pointer apcContext,
                       Ip6SockAddrByRef sourceAddress, Ip6SockAddrByRef destinationAddress, Pointer requestData,
                       short requestSize, Pointer requestOptions, Pointer replyBuffer, int replySize, int timeout);

    /**
     * IPAddr: an IPv4 address, 4 bytes in network order.
     */
    @Structure.FieldOrder({"bytes"})
    class IpAddrByVal extends Structure implements Structure.ByValue {
        public byte[] bytes = new byte[4];
    }

    /**
     * SOCKADDR_IN6 of family AF_INET6; bytes are the 16 address bytes. As created it is the
     * unspecified address (any source).
     */
    @Structure.FieldOrder({"family", "port", "flowInfo", "bytes", "scopeId"})
    class Ip6SockAddrByRef extends Structure implements Structure.ByReference {
        public short family = 23;
        public short port;
        public int flowInfo;
        public byte[] bytes = new byte[16];
        public int scopeId;
    }

    /**
     * ICMP_ECHO_REPLY; options holds the IP_OPTION_INFORMATION (4 bytes and a pointer, aligned).
     */
    @Structure.FieldOrder({"address", "status", "roundTripTime", "dataSize", "reserved", "data", "options"})
    class IcmpEchoReply extends Structure {
        public IpAddrByVal address;
        public int status;
        public int roundTripTime;
        public short dataSize;
        public short reserved;
        public Pointer data;
        public byte[] options = new byte[2 * Native.POINTER_SIZE];

        public IcmpEchoReply() {
        }

        public IcmpEchoReply(Pointer p) {
            super(p);
            read();
        }
    }

    /**
     * ICMPV6_ECHO_REPLY: the replying IPV6_ADDRESS_EX (packed: port, flow info, 16 address bytes,
     * scope id), padding, the status and the round trip time.
     */
    @Structure.FieldOrder({"port", "flowInfo", "addressBytes", "scopeId", "padding", "status", "roundTripTime"})
    class Icmp6EchoReply extends Structure {
        public short port;
        public int flowInfo;
        public byte[] addressBytes = new byte[16];
        public int scopeId;
        public short padding;
        public int status;
        public int roundTripTime;

        public Icmp6EchoReply() {
            super(ALIGN_NONE);
        }

        public Icmp6EchoReply(Pointer p) {
            super(p, ALIGN_NONE);
            read();
        }
    }
}
