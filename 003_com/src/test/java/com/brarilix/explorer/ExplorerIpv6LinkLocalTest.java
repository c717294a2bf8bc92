package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * PUT devices/{id}/ipv6ll against a device without an IPv4 address that the stand-in
 * serves on its link-local IPv6 address. Runs only with stubs/devices-ll.json, which has such a device.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
@EnabledIf("hasDeviceWithoutIpv4")
@DirtiesContext
class ExplorerIpv6LinkLocalTest extends ExplorerTestSupport {

    /**
     * The address both the explorer and the simulated list give a device without IPv4. byAddress
     * and sim match on it.
     */
    static final String NO_IPV4 = "0.0.0.0";

    static boolean hasDeviceWithoutIpv4() {
        return System.getenv("DEVICESIM_JSON") != null && StreamSupport.stream(simulated().spliterator(), false)
                .anyMatch(d -> d.get("address").asText().equals(NO_IPV4));
    }

    @Test
    void anAcceptedLinkLocalAddressIsUsedToReachTheDevice() {
        discover();
        JsonNode device = await(NO_IPV4, SETTLED);
        assertThat(device.get("state").asText()).isEqualTo("REQUIRES_IPV6LL_ACCEPTANCE");
        String id = device.get("id").asText();

        client.put().uri(API + "/devices/" + id + "/ipv6ll").exchange().expectStatus().isOk();
        // the certificate, then the device's data come from its link-local address
        assertThat(await(NO_IPV4, SETTLED).get("state").asText()).isEqualTo("NEED_TRUST");
        client.put().uri(API + "/devices/" + id + "/certificate").exchange().expectStatus().isOk();
        // SETTLED alone would already hold in NEED_TRUST, so the condition also waits for the
        // device to leave that state.
        assertThat(await(NO_IPV4, SETTLED.and(inState("NEED_TRUST").negate())).get("state").asText())
                .isEqualTo("NEED_ACCESS_PASSWORD");
        // The password is fixed here instead of being read with sim(), so it must match this
        // device's entry in the file.
        client.put().uri(API + "/devices/" + id + "/access-password").bodyValue(Map.of("password", "Sw1tch-ll"))
                .exchange().expectStatus().isOk();
        assertThat(await(NO_IPV4, inState("READYP5")).get("system").get("location").asText()).isEqualTo("rack 7");
    }
}
