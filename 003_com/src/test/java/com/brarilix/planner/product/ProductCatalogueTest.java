/*
 * Checks the product catalogue through the running suite's HTTP API: decoding product codes into
 * details, refusing codes, looking up several codes at once, the placeholder image, port
 * assignment and location checks for planned devices, and the BOM workbook export. Devices created
 * in one test stay in the shared context, so each test gives its devices its own names and the BOM
 * assertions look for matching rows rather than exact sheet contents.
 */
package com.brarilix.planner.product;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;

import com.brarilix.suite.SuiteApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The planner's product catalogue (device-data/*.xlsx), BOM template and fallback image, used by HTTP on the running
 * suite. Codes: see 003_com/src/tools/MakePlannerResources.java.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProductCatalogueTest {
    /**
     * Its choices are BRS, 2, 3, 00, 08, OO, 99, S, U: every field of the first BRS whitelist line
     * and none of the blacklist's 00 00 port pair, so the code is accepted.
     */
    static final String BRS = "BRS23-0008-OO99-SU";
    /**
     * Its choices are 105, S, 5, L, 8F, 9, which the first GRS whitelist line covers.
     */
    static final String GRS = "GRS105-S5-L8F9";

    /**
     * Injected by the test context; its requests reach the suite started on a random port.
     */
    @Autowired
    WebTestClient client;

    @Test
    void productDetailsAreDecodedFromTheCode() {
        // Ports come back in order: one SFP group ending at port 2 and one RJ45 group ending at
        // port 8, both at 1G.
        client.get().uri("/api/v1/product/{code}", BRS).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.productId").isEqualTo("Config215832")
                .jsonPath("$.productCode").isEqualTo(BRS)
                .jsonPath("$.details['physical.protection_class'][0].id").isEqualTo("IP30")
                .jsonPath("$.details['physical.form_factor'][0].id").isEqualTo("din_rail")
                .jsonPath("$.details['physical.temperature_range'][0].id").isEqualTo("S")
                .jsonPath("$.details['physical.power_supply'][0].id").isEqualTo("U")
                .jsonPath("$.details['physical.ports'][*].portType").value(contains("SFP", "RJ45"))
                .jsonPath("$.details['physical.ports'][*].linkSpeed").value(contains("SPEED_1000M", "SPEED_1000M"))
                .jsonPath("$.details['physical.ports'][*].portRange.end").value(contains(2, 8));

        // Port range ends accumulate: 6 uplink ports, then 8 more ending at 14, then 16 RJ45
        // ending at 30.
        client.get().uri("/api/v1/product/{code}", GRS).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.productId").isEqualTo("Config704513")
                .jsonPath("$.details['physical.form_factor'][0].id").isEqualTo("rack_mount")
                .jsonPath("$.details['physical.power_supply'][0].id").isEqualTo("L")
                .jsonPath("$.details['physical.ports'][*].portType").value(contains("SFP", "SFP", "RJ45"))
                .jsonPath("$.details['physical.ports'][*].linkSpeed")
                .value(contains("SPEED_2500M", "SPEED_1000M", "SPEED_1000M"))
                .jsonPath("$.details['physical.ports'][*].portRange.end").value(contains(6, 14, 30));

        // a choice the white list does not hold
        client.get().uri("/api/v1/product/{code}", "BRS53-0008-OO99-SU").exchange()
                .expectStatus().isBadRequest()
                .expectBody().jsonPath("$.key").isEqualTo("product.invalid");
    }

    /**
     * Each case fails at a different stage, which the differing key and message fields reflect.
     */
    @Test
    void codesOutsideTheCatalogueAreRefused() {
        // white-listed but black-listed (no ports at all)
        client.get().uri("/api/v1/product/{code}", "BRS23-0000-OO99-SU").exchange()
                .expectStatus().isBadRequest()
                .expectBody().jsonPath("$.key").isEqualTo("product.invalid");
        // one character more than the options hold
        client.get().uri("/api/v1/product/{code}", GRS + "9").exchange()
                .expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("Invalid Product Code");
        // no product for the prefix (the error body carries an empty product)
        client.get().uri("/api/v1/product/{code}", "XRS23-0008-OO99-SU").exchange()
                .expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("ProductId not found in DB");
    }

    @Test
    void severalCodesGiveOneProductEach() {
        // The response keeps the request's order, GRS before BRS, which contains() requires.
        client.post().uri("/api/v1/product").bodyValue(List.of(GRS, BRS)).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$[*].productCode").value(contains(GRS, BRS))
                .jsonPath("$[*].productId").value(contains("Config704513", "Config215832"));
    }

    @Test
    void aProductWithoutImageGetsThePlaceholder() throws IOException {
        // Read from the test classpath, so the expected bytes match the resource the service
        // serves only if both come from the same file.
        byte[] placeholder;
        try (InputStream in = getClass().getResourceAsStream("/device-images/GRS/generic.jpg")) {
            placeholder = in.readAllBytes();
        }
        // The exact data URL is compared, so any change to the prefix or the image bytes fails the
        // test.
        client.get().uri("/api/v1/product/{code}/image", GRS).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.isGeneric").isEqualTo(true)
                .jsonPath("$.content")
                .isEqualTo("data:image/jpg;base64," + Base64.getEncoder().encodeToString(placeholder));
    }

    /**
     * The link request gives no ports, so the service picks them from each device's product.
     */
    @Test
    void aDeviceGetsItsProductsPortsAndItsLocationIsChecked() {
        // Names differ from the BOM test's because both tests add devices to the same running
        // suite.
        UUID brs = createDevice("ports-brs", BRS);
        UUID grs = createDevice("ports-grs", GRS);

        // no ports given: each end gets its product's first free fiber port
        client.post().uri("/api/v1/physical/edge")
                .bodyValue(List.of(Map.of("source", brs, "target", grs))).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$[0].sourcePort.portNumber").isEqualTo(1)
                .jsonPath("$[0].sourcePort.portType").isEqualTo("SFP")
                .jsonPath("$[0].targetPort.portNumber").isEqualTo(1)
                .jsonPath("$[0].properties['physical.link_speed']").isEqualTo("1G");

        // the BRS is IP30 and made for 0 to 60 °C
        client.post().uri("/api/v1/physical/group/validate")
                .bodyValue(Map.of("name", "hall", "devices", List.of(brs), "characteristic",
                        Map.of("physical.protection_class", "IP65", "physical.temperature_range_upper", "70")))
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$[*].key").value(hasItem("product.protection_class"))
                .jsonPath("$[*].key").value(hasItem("product.temperature"));
    }

    /**
     * The export covers the whole project, so it can also hold devices and links from other tests;
     * anySatisfy ignores those rows.
     */
    @Test
    void theBomListsThePlannedDevicesAndLinks() throws IOException {
        UUID brs = createDevice("bom-brs", BRS);
        UUID grs = createDevice("bom-grs", GRS);
        client.post().uri("/api/v1/physical/edge")
                .bodyValue(List.of(Map.of("source", brs, "target", grs))).exchange()
                .expectStatus().isOk();

        // The whole workbook is taken as bytes so POI can open it in memory.
        byte[] xlsx = client.get().uri("/api/v1/project/bom/xlsx").exchange()
                .expectStatus().isOk()
                .expectBody(byte[].class).returnResult().getResponseBody();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            List<List<String>> devices = rows(wb.getSheet("Device Specification"));
            // The product column holds the code prefix "BRS23", while the GRS row holds "GRS105".
            assertThat(devices).anySatisfy(r -> assertThat(r).contains("bom-brs", "BRS23", BRS));
            assertThat(devices).anySatisfy(r -> assertThat(r).contains("bom-grs", GRS, "GRS105"));
            List<List<String>> links = rows(wb.getSheet("Physical Links"));
            assertThat(links).anySatisfy(r -> assertThat(r).startsWith("bom-brs"));
            // Port number 1 is stored as a numeric cell; rows() turns its text "1.0" into "1".
            assertThat(links).anySatisfy(r -> assertThat(r).contains("1", "SFP", "bom-grs"));
        }
    }

    /**
     * Posts a one-element list and returns the id of the single device created; the id must arrive
     * as a JSON string or the cast fails.
     */
    UUID createDevice(String name, String productCode) {
        List<Map<String, Object>> created = client.post().uri("/api/v1/physical/device")
                .bodyValue(List.of(Map.of("name", name, "type", "SWITCH", "productCode", productCode))).exchange()
                .expectStatus().isOk()
                .expectBody(new ParameterizedTypeReference<List<Map<String, Object>>>() {
                }).returnResult().getResponseBody();
        return UUID.fromString((String) created.getFirst().get("id"));
    }

    /**
     * Flattens a sheet into rows of cell text; POI's iterators skip rows and cells that were never
     * created, so list positions need not match column indexes.
     */
    static List<List<String>> rows(Sheet sheet) {
        List<List<String>> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            for (Cell cell : row) {
                // Strips only a trailing ".0", so whole numbers compare as integers while other
                // decimals and text stay unchanged.
                cells.add(cell.toString().replaceAll("\\.0$", ""));
            }
            rows.add(cells);
        }
        return rows;
    }
}
