/*
 * Chooses a Pinger implementation from the running OS's "os.name" system property and returns a
 * new instance on each call.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import com.brarilix.southbound.gateway.protocol.icmp.linux.LinuxPinger;
import com.brarilix.southbound.gateway.protocol.icmp.windows.WindowsPinger;

import org.springframework.stereotype.Component;

@Component
public class PingerFactory {

    static final String UNSUPPORTED_OS_EXCEPTION_MSG = "Unsupported OS";
    public static final String WINDOWS_OS_IDENTIFIER = "windows";
    public static final String LINUX_OS_IDENTIFIER = "linux";

    public Pinger createPinger() {
        // Lowercasing lets "Windows" or "Linux" in the property match the lowercase identifiers by
        // substring.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains(WINDOWS_OS_IDENTIFIER)) {
            return new WindowsPinger();
        } else if (os.contains(LINUX_OS_IDENTIFIER)) {
            return new LinuxPinger();
        }

        // Any OS name containing neither identifier throws on every call, so callers get no Pinger
        // there.
        throw new RuntimeException(UNSUPPORTED_OS_EXCEPTION_MSG);
    }
}
