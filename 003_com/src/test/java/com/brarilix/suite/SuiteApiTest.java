/*
 * Starts the whole Spring Boot application on a random port and drives the suite's REST endpoints
 * through the injected WebTestClient. Licensing requests cannot succeed here, so license reads
 * come back empty and license writes fail with 400 and an error key in the body. Settings and
 * online state are kept between requests in the same application context, so the order of calls
 * inside a test matters. The module gate test builds a second client bound to the context, where
 * Spring Security test support can inject an authentication.
 */
package com.brarilix.suite;

import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockAuthentication;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.springSecurity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The suite's jobs by HTTP against the running suite; the licensing runtime's stand-in refuses
 * everything, so there is never a license.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SuiteApiTest {

    /**
     * Base paths; the license sub-routes are built by appending to LICENSE.
     */
    private static final String LICENSE = "/api/v1/suite/license";
    private static final String SETTINGS = "/api/v1/suite/settings";

    @Autowired
    private WebTestClient client;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private BuildProperties buildProperties;

    /**
     * Sends the body as JSON with PUT; exchange performs the request and returns the response for
     * chained assertions.
     */
    private WebTestClient.ResponseSpec put(String uri, String body) {
        return client.put().uri(uri).header("Content-Type", "application/json").bodyValue(body).exchange();
    }

    @Test
    void noLicense() {
        // With no license, the license view still answers 200, but both modules and licenseData
        // are empty.
        client.get().uri(LICENSE).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.modules").isEmpty()
                .jsonPath("$.licenseData").isEmpty();
    }

    @Test
    void offlineKeyIsRefused() {
        // Both requests fail with 400, and the error key tells them apart: a non-empty key gives
        // invalid-license, an empty value gives invalid-key.
        put(LICENSE + "/offline", "{\"value\":\"ABCD-EFGH-1234\"}").expectStatus().isBadRequest()
                .expectBody().jsonPath("$.key").isEqualTo("invalid-license");
        put(LICENSE + "/offline", "{\"value\":\"\"}").expectStatus().isBadRequest()
                .expectBody().jsonPath("$.key").isEqualTo("invalid-key");
    }

    @Test
    void onlineActivationHasNoLockCode() {
        // Online activation of id eid-1 fails with the error key lock-code.
        put(LICENSE, "{\"value\":\"eid-1\"}").expectStatus().isBadRequest()
                .expectBody().jsonPath("$.key").isEqualTo("lock-code");
    }

    @Test
    void licenseInfoEndpoints() {
        // The fingerprint is the empty string, and its XML download is an attachment named
        // fingerprint.xml with an empty body.
        client.get().uri(LICENSE + "/fingerprint").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.fingerprint").isEqualTo("");
        client.get().uri(LICENSE + "/fingerprint/xml").exchange().expectStatus().isOk()
                .expectHeader().contentDisposition(
                        org.springframework.http.ContentDisposition.attachment().filename("fingerprint.xml").build())
                .expectBody().isEmpty();
        // The endpoint list holds exactly the license base path.
        client.get().uri(LICENSE + "/endpoints").exchange().expectStatus().isOk()
                .expectBody().json("[\"/api/v1/suite/license\"]");
        client.get().uri(LICENSE + "/recommendation").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.value").isEqualTo("");

        // Online state starts false, the value "online" turns it true and "real" turns it false
        // again, so each GET checks the PUT before it.
        client.get().uri(LICENSE + "/onlinestate").exchange().expectBody().jsonPath("$.online").isEqualTo(false);
        put(LICENSE + "/onlinestate", "{\"value\":\"online\"}").expectStatus().isOk();
        client.get().uri(LICENSE + "/onlinestate").exchange().expectBody().jsonPath("$.online").isEqualTo(true);
        put(LICENSE + "/onlinestate", "{\"value\":\"real\"}").expectStatus().isOk();
        client.get().uri(LICENSE + "/onlinestate").exchange().expectBody().jsonPath("$.online").isEqualTo(false);

        // the built-in fallback ran out on 2025-01-31
        client.get().uri(LICENSE + "/explorer/offline").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.modules").isEmpty().jsonPath("$.licenseData").isEmpty();
        // Removing license eid-1 still answers 200.
        client.delete().uri(LICENSE + "/eid-1").exchange().expectStatus().isOk();
    }

    @Test
    void settingsChangeAndReset() {
        // After the PUT, the GET shows the stored values plus changeOnlineAllowed true; DELETE
        // resets allowOnline and language to null.
        put(SETTINGS, "{\"allowOnline\":false,\"language\":\"de\"}").expectStatus().isOk();
        client.get().uri(SETTINGS).exchange().expectBody()
                .json("{\"allowOnline\":false,\"changeOnlineAllowed\":true,\"language\":\"de\"}");
        client.delete().uri(SETTINGS).exchange().expectBody()
                .json("{\"allowOnline\":null,\"changeOnlineAllowed\":true,\"language\":null}");
    }

    @Test
    void buildInfo() {
        // The version and the build time, as epoch milliseconds, must match the BuildProperties
        // bean of the same build.
        client.get().uri("/api/v1/suite/about/bi").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.name").isEqualTo("suite-backend")
                .jsonPath("$.version").isEqualTo(buildProperties.getVersion())
                .jsonPath("$.buildTime").isEqualTo(buildProperties.getTime().toEpochMilli());
    }

    @Test
    void moduleGate() {
        // Without authentication this explorer path answers 403.
        String discoveryGuarded = "/api/v1/explorer/management/trust-devices/get";
        client.get().uri(discoveryGuarded).exchange().expectStatus().isForbidden();
        // The springSecurity configurer is needed for mockAuthentication to take effect; a token
        // with authority MODULE_DISCOVERY then gets 200.
        WebTestClient.bindToApplicationContext(context).apply(springSecurity()).configureClient().build()
                .mutateWith(mockAuthentication(new TestingAuthenticationToken("t", null, "MODULE_DISCOVERY")))
                .get().uri(discoveryGuarded).exchange().expectStatus().isOk();
    }
}
