/*
 * Checks devices and connections in a planned topology against product catalogue data and picks
 * free ports on devices. Location checks run through checkLocationGroup or checkDevice into
 * getValidations, which combines validateLocation (group characteristics against product
 * characteristics) with the port-count check. checkConnection resolves each end's product, port
 * spec and port data, then collects port-type, medium and speed findings. The port helpers
 * subtract ports the TopologyService reports as used from the product's ports for a medium.
 * Findings come back as Validation objects with a message key, and missing inputs mostly yield an
 * empty list rather than an error.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.Product;
import com.brarilix.planner.model.base.product.ProductPortData;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.services.ProductService;
import com.brarilix.planner.services.ProductValidationService;
import com.brarilix.planner.services.TopologyService;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.util.Collections.emptyList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the two injected services; the public static predicate factories can be
 * reused outside the class because they take the location data as an argument.
 */
@Service
public class ProductValidationServiceImpl implements ProductValidationService {
    /**
     * Power bounds are read with Integer.parseInt, so only numbers without a decimal point count.
     */
    private static final Predicate<String> INTEGER_TEXT = (lv) -> NumberUtils.isParsable(lv) && !lv.contains(".");
    /**
     * Curried so the location map is bound once and the predicate can be applied to each power
     * range of a product; a location bound that is absent or not integer text does not constrain
     * the range.
     */
    public static final Function<Map<String, Object>, Predicate<CharacteristicDto.ValueRangeDto>> HAS_POWER_SUPPLY =
            (loc) -> (pv) -> {
                // The location's upper bound must fall inside the product's [min, max]; for a
                // product range 100..240, a location upper of 230 passes and 250 fails.
                Boolean upper = Optional.ofNullable(loc.get(Characteristic.POWER_UPPER.getKey()))
                        .map(Objects::toString)
                        .filter(INTEGER_TEXT).map((lv) -> {
                            int upperLocation = Integer.parseInt(lv);
                            int upperProduct = pv.getMax().intValue();
                            int lowerProduct = pv.getMin().intValue();
                            return upperLocation <= upperProduct && upperLocation >= lowerProduct;
                        }).orElse(true);
                // Power type is trimmed and compared exactly with the product range's unit, so a
                // blank value behaves like a missing one.
                Boolean type = Optional.ofNullable(loc.get(Characteristic.POWER_TYPE.getKey()))
                        .map(Objects::toString)
                        .map(StringUtils::trimToNull).map((lv) -> Objects.equals(lv, pv.getUnit())).orElse(true);
                // The lower bound gets the same inside-the-range test; with the product range
                // 100..240, a location lower of 90 fails.
                Boolean lower = Optional.ofNullable(loc.get(Characteristic.POWER_LOWER.getKey()))
                        .map(Objects::toString)
                        .filter(INTEGER_TEXT).map((lv) -> {
                            int lowerLocation = Integer.parseInt(lv);
                            int lowerProduct = pv.getMin().intValue();
                            int upperProduct = pv.getMax().intValue();
                            return lowerLocation >= lowerProduct && lowerLocation <= upperProduct;
                        }).orElse(true);
                // All three sub-checks must hold; any of them is true when its location value is
                // missing.
                return upper && lower && type;
            };
    /**
     * Same shape as HAS_POWER_SUPPLY, but the coating is compared with the product range's short
     * description instead of a unit.
     */
    public static final Function<Map<String, Object>, Predicate<CharacteristicDto.ValueRangeDto>> HAS_TEMPERATURE_RATING =
            (loc) -> (pv) -> {
                // Only NumberUtils.isParsable guards this bound, so text it accepts must still be
                // readable by Integer.parseInt.
                Boolean upper = Optional.ofNullable(loc.get(Characteristic.TEMPERATURE_UPPER.getKey()))
                        .map(Objects::toString)
                        .filter(NumberUtils::isParsable).map((lv) -> {
                            int upperLocation = Integer.parseInt(lv);
                            int upperProduct = pv.getMax().intValue();
                            int lowerProduct = pv.getMin().intValue();
                            return upperLocation <= upperProduct && upperLocation >= lowerProduct;
                        }).orElse(true);
                // Coating passes when the product's short description starts with the trimmed
                // location value, ignoring case; "gel" matches a description "Gel coated".
                Boolean coating = Optional.ofNullable(loc.get(Characteristic.TEMPERATURE_COATING.getKey()))
                        .map(Objects::toString)
                        .map(StringUtils::trimToNull).map((lv) -> StringUtils.startsWithIgnoreCase(pv.getDescriptionShort(), lv)).orElse(true);
                Boolean lower = Optional.ofNullable(loc.get(Characteristic.TEMPERATURE_LOWER.getKey()))
                        .map(Objects::toString)
                        .filter(NumberUtils::isParsable).map((lv) -> {
                            int lowerLocation = Integer.parseInt(lv);
                            int lowerProduct = pv.getMin().intValue();
                            int upperProduct = pv.getMax().intValue();
                            return lowerLocation >= lowerProduct && lowerLocation <= upperProduct;
                        }).orElse(true);
                // A product range fails if either location bound lies outside it or the coating
                // prefix does not match.
                return upper && lower && coating;
            };
    /**
     * Compares two-digit ratings: both ids lose their first two characters and must leave exactly
     * two characters, each read as a digit or null; for location "IP54" and product "IP65" the
     * pairs are (5,4) and (6,5).
     */
    public static final Function<Optional<String>, Predicate<CharacteristicDto.ValueDto>> HAS_PROTECTION_CLASS_RATING = (loc) -> (pv) -> {
        // StringUtils.substring tolerates short text; a result that does not split into exactly
        // two characters leaves the location rating empty, so every product passes.
        Optional<Pair<Integer, Integer>> locationClass = loc
                .map((id) -> StringUtils.substring(id, 2).split("")).filter((ip) -> ip.length == 2)
                .map((rating) -> {
                    Integer solid = NumberUtils.isParsable(rating[0]) ? NumberUtils.createInteger(rating[0]) : null;
                    Integer water = NumberUtils.isParsable(rating[1]) ? NumberUtils.createInteger(rating[1]) : null;
                    return Pair.of(solid, water);
                });
        Optional<Pair<Integer, Integer>> productClass = Optional.ofNullable(pv)
                .map(CharacteristicDto.ValueDto::getId)
                .map(Objects::toString)
                .map((id) -> id.substring(2).split("")).filter((ip) -> ip.length == 2)
                .map((rating) -> {
                    Integer solid = NumberUtils.isParsable(rating[0]) ? NumberUtils.createInteger(rating[0]) : null;
                    Integer water = NumberUtils.isParsable(rating[1]) ? NumberUtils.createInteger(rating[1]) : null;
                    return Pair.of(solid, water);
                });
        // Solid and water digits are paired position by position, location on the left and product
        // on the right; the pairs exist only if both ratings parsed.
        Optional<Pair<Integer, Integer>> solidPair = locationClass.flatMap((l) -> productClass.map((p) -> Pair.of(l.getLeft(), p.getLeft())));
        Optional<Pair<Integer, Integer>> waterPair = locationClass.flatMap((l) -> productClass.map((p) -> Pair.of(l.getRight(), p.getRight())));
        // The product digit must be at least the location digit: for (5,4) against (6,5) both
        // hold, against (4,4) the solid check fails; a null digit skips that position.
        Boolean matchSolid = solidPair
                .filter((v) -> v.getLeft() != null && v.getRight() != null)
                .map((v) -> v.getRight().intValue() >= v.getLeft().intValue()).orElse(true);
        Boolean matchWater = waterPair
                .filter((v) -> v.getLeft() != null && v.getRight() != null)
                .map((v) -> v.getRight().intValue() >= v.getLeft().intValue()).orElse(true);
        return matchSolid && matchWater;
    };
    /**
     * Source of devices, groups, connections and used ports; read by every check below.
     */
    @Autowired
    TopologyService topologyService;
    /**
     * Looks up product catalogue data by product code; a null result is treated as an unknown
     * product.
     */
    @Autowired
    ProductService productService;

    /**
     * Unlike checkDevice, this overload does not require the product's characteristics map to be
     * non-empty before validating.
     */
    @Override
    public List<Validation> checkLocationGroup(Device device, Group group) {
        final String productCode = device.getProductCode();
        if (StringUtils.isBlank(productCode)) {
            return emptyList();
        }
        Map<String, Object> locationValues = group.getCharacteristic();
        if (locationValues == null || locationValues.isEmpty()) {
            return emptyList();
        }
        // An unknown product code yields no findings rather than a failure.
        Product productInfo = productService.getProductInfo(productCode);
        if (productInfo == null) {
            return emptyList();
        }
        Map<String, Set<CharacteristicDto.ValueDto>> productValues = productInfo.getCharacteristics();
        return getValidations(device, locationValues, productInfo, productValues);
    }

    /**
     * Location findings first, then port-count findings; the port check gets no connection, so it
     * counts only connections already stored plus any spare ports.
     */
    @NotNull
    private List<Validation> getValidations(Device device, Map<String, Object> locationValues, Product productInfo, Map<String, Set<CharacteristicDto.ValueDto>> productValues) {
        // validateLocation returns a mutable linked list, which is why the port findings can be
        // appended to it in place.
        List<Validation> validations = validateLocation(new Validation.IdName(device.getId(), device.getName()), locationValues, productValues);
        List<Validation> portCountValidations = checkPortCount(productInfo, device, locationValues, null);
        if(!portCountValidations.isEmpty()){
            validations.addAll(portCountValidations);
        }
        return validations;
    }

    /**
     * Applies the group's characteristics to each of its member devices; ids that the
     * TopologyService cannot resolve are skipped silently.
     */
    @Override
    public List<Validation> checkLocationGroup(Group group) {
        Map<String, Object> characteristic = group.getCharacteristic();
        if (characteristic == null || characteristic.isEmpty()) {
            return emptyList();
        }

        Set<UUID> devices = group.getDevices();
        if (devices == null || devices.isEmpty()) {
            return emptyList();
        }

        // Findings from all devices are flattened into one unmodifiable list, so callers cannot
        // append to it.
        return devices.stream()
                .map(topologyService::findDeviceById)
                .flatMap(Optional::stream)
                .flatMap((device) -> checkDevice(device, characteristic).stream())
                .toList();
    }

    /**
     * Returns empty unless the device has a product code, the values map is non-empty, the product
     * is known and the product has characteristics.
     */
    @Override
    public List<Validation> checkDevice(Device device, Map<String, Object> values) {
        final String productCode = device.getProductCode();
        if (StringUtils.isBlank(productCode)) {
            return emptyList();
        }

        if (MapUtils.isEmpty(values)) {
            return emptyList();
        }

        Product productInfo = productService.getProductInfo(productCode);
        if (productInfo == null) {
            return emptyList();
        }

        Map<String, Set<CharacteristicDto.ValueDto>> productValues = productInfo.getCharacteristics();
        if (productValues == null || productValues.isEmpty()) {
            return emptyList();
        }

        return getValidations(device, values, productInfo, productValues);
    }

    /**
     * Checks one end of a connection against the product's per-port data; ctx identifies the
     * device in each finding.
     */
    private List<Validation> validateProductPortData(Object ctx, Optional<ProductPortData> productPortData, Optional<PortType> portType, Optional<PortMedium> linkMedium, Optional<PortSpeed> linkSpeed) {
        if (productPortData.isEmpty()) {
            return emptyList();
        }

        List<Validation> validations = Lists.newLinkedList();

        // A port type mismatch is reported only when both the connection's type and the product
        // port's type are present and the connection type does not accept the product type.
        portType.flatMap((cPt) -> productPortData.map(ProductPortData::getPortType)
                        .filter(Predicate.not(cPt::isCompatible))
                        .map((pPt) -> Validation.create(new Validation.ExpectedValue(ctx, cPt, pPt), "connection.portType")))
                .ifPresent(validations::add);

        // A product port listing no media skips the medium check; otherwise the link medium must
        // be listed, and the first listed medium is reported as the expected one.
        linkMedium.ifPresent((lm) -> productPortData
                .map(ProductPortData::getLinkMedium)
                .filter(Predicate.not(CollectionUtils::isEmpty))
                .filter((pm) -> !pm.contains(lm)).ifPresent(pm -> {
                    validations.add(Validation.create(new Validation.ExpectedValue(ctx, lm, Iterables.getFirst(pm, "")), "connection.medium"));
                }));
        // Speeds compare by index; the product port fails only when its index is below the
        // requested link speed's, so an equal index passes.
        linkSpeed.ifPresent((ls) -> productPortData
                .map(ProductPortData::getLinkSpeed)
                .filter((ps) -> ps.getSpeedIndex() < ls.getSpeedIndex())
                .ifPresent((ps) -> validations.add(Validation.create(new Validation.ExpectedValue(ctx, ls, ps), "connection.speed"))));
        return validations;
    }

    // validates connection ports, type and media compatibility
    private List<Validation> validateProductPorts(Object ctx, Optional<Product.PortSpec> srcPort, Optional<Product.PortSpec> destPort) {
        // Runs only when both ends have a port spec; both findings use the source context even
        // when the destination port is the one that differs.
        return srcPort
                .flatMap((src) -> destPort.map((dest) -> Pair.of(src, dest)))
                .map((p) -> {
                    Product.PortSpec src = p.getLeft();
                    Product.PortSpec dest = p.getRight();
                    List<Validation> validation = Lists.newArrayListWithExpectedSize(4);

                    // Media must overlap: source {copper, fiber} against destination {fiber}
                    // passes, against {radio} fails.
                    if (CollectionUtils.intersection(src.getMedium(), dest.getMedium()).isEmpty()) {
                        validation.add(Validation.create(
                                new Validation.ExpectedValue(ctx, src.getMedium(),
                                        dest.getMedium()),
                                "product.port.medium"));
                    }

                    // A source port without a type skips the type check; compatibility is asked of
                    // the source type only.
                    if (src.getType() != null && !src.getType().isCompatible(dest.getType())) {
                        validation.add(Validation.create(
                                new Validation.ExpectedValue(ctx, src.getType(),
                                        dest.getType()),
                                "product.port.type"));
                    }

                    return validation;
                }).orElse(emptyList());
    }

    /**
     * Runs the port-count check for both ends of the connection, source first, each with its own
     * group's characteristics for spare ports.
     */
    @Override
    public List<Validation> checkPortCount(Connection c) {

        Device sourceDevice = c.getSourceDevice();
        // A missing product code or unknown product leads to null, for which the per-device check
        // returns no findings.
        Optional<Product> srcProduct = Optional.ofNullable(sourceDevice.getProductCode()).map(productService::getProductInfo);
        List<Validation> validations = Lists.newArrayListWithExpectedSize(10);
        Optional<Group> sourceGroup = topologyService.findGroupByDeviceId(sourceDevice.getId());
        // A device outside any group is checked with no characteristics, so spare ports count as
        // zero.
        validations.addAll(checkPortCount(srcProduct.orElse(null), sourceDevice, sourceGroup
                        .map(Group::getCharacteristic)
                        .orElse(null)
                , c));

        Device destDevice = c.getDestinationDevice();
        Optional<Product> destProduct = Optional.ofNullable(destDevice.getProductCode()).map(productService::getProductInfo);
        Optional<Group> targetGroup = topologyService.findGroupByDeviceId(destDevice.getId());
        validations.addAll(checkPortCount(destProduct.orElse(null), destDevice, targetGroup
                        .map(Group::getCharacteristic)
                        .orElse(null)
                , c)
        );

        return validations;
    }

    /**
     * Returns findings in a fixed order: unknown ports, medium mismatches for ends without a spec,
     * per-port data checks for each end, then the pairwise port check.
     */
    @Override
    public List<Validation> checkConnection(Connection c, Map<String, Object> oConProps) {
        if (c == null) {
            return emptyList();
        }
        Device sourceDevice = c.getSourceDevice();
        String srcProductCode = sourceDevice.getProductCode();
        // The product code goes to the ProductService even when it is null; a null answer makes
        // the product absent for everything below.
        Optional<Product> srcProduct = Optional.ofNullable(productService.getProductInfo(srcProductCode));
        Optional<PortInfo> sourcePort = c.getPortInfo(sourceDevice.getId());
        Optional<Product.PortSpec> sourcePortSpec = sourcePort
                .flatMap((info) -> srcProduct.flatMap((p) -> getPortSpec(info.getIdentifier(), p)));
        Device destDevice = c.getDestinationDevice();
        String destProductCode = destDevice.getProductCode();
        Optional<Product> destProduct = Optional.ofNullable(productService.getProductInfo(destProductCode));
        Optional<PortInfo> destinationPort = c.getPortInfo(destDevice.getId());

        Optional<Product.PortSpec> destPortSpec = destinationPort
                .flatMap((info) -> destProduct.flatMap((p) -> getPortSpec(info.getIdentifier(), p)));

        // Port data comes from the product's port map by the connection's port identifier; a
        // missing entry gives an empty Optional.
        Optional<ProductPortData> srcProductPortData = sourcePort
                .map(PortInfo::getIdentifier)
                .flatMap(id -> srcProduct.map((p) -> p.getPortMap().get(id)));

        Optional<ProductPortData> destProductPortData = destinationPort
                .map(PortInfo::getIdentifier)
                .flatMap(id -> destProduct.map((p) -> p.getPortMap().get(id)));

        List<Validation> validations = new ArrayList<>();
        // An identifier that the known product does not define is reported with the product's port
        // range as the expected value.
        if (srcProduct.isPresent() && sourcePortSpec.isEmpty()) {
            var sourceCtx = new Validation.IdName(sourceDevice.getId(), sourceDevice.getName());
            validations.add(Validation.create(new Validation.ExpectedValue(
                            sourceCtx,
                            srcProduct.map(Product::getPortRange).orElse(""),
                            sourcePort.map(PortInfo::getIdentifier).orElse("")
                    ),
                    "product.port.unknown", "Unknown Port")
            );
        }

        if (destProduct.isPresent() && destPortSpec.isEmpty()) {
            var destCtx = new Validation.IdName(destDevice.getId(), destDevice.getName());
            validations.add(Validation.create(new Validation.ExpectedValue(
                            destCtx,
                            destProduct.map(Product::getPortRange).orElse(""),
                            destinationPort.map(PortInfo::getIdentifier).orElse("")
                    ),
                    "product.port.unknown", "Unknown Port")
            );
        }

        // Medium and speed come from the connection properties, not from the ports, and feed the
        // port-type and per-port checks.
        Optional<PortMedium> linkMedium = Connection.getPortMedium(oConProps);
        Optional<PortSpeed> linkSpeed = Connection.getPortSpeed(oConProps);

        Optional<PortType> srcPortType = sourcePort.map(PortInfo::getPortType);
        Optional<PortType> destPortType = destinationPort.map(PortInfo::getPortType);

        // Without a port spec, either because the product is unknown or the identifier is not
        // defined, only the port type can be checked against the link medium.
        if (sourcePortSpec.isEmpty()) {
            validations.addAll(validateConnection(sourceDevice, srcPortType, linkMedium));
        }
        if (destPortSpec.isEmpty()) {
            validations.addAll(validateConnection(destDevice, destPortType, linkMedium));
        }
        // Each end gets its own device context, so per-port findings name the device whose port is
        // at fault.
        validations.addAll(validateProductPortData(new Validation.IdName(sourceDevice.getId(), sourceDevice.getName()), srcProductPortData, srcPortType, linkMedium, linkSpeed));
        validations.addAll(validateProductPortData(new Validation.IdName(destDevice.getId(), destDevice.getName()), destProductPortData, destPortType, linkMedium, linkSpeed));

        // Pairwise medium and type compatibility is checked once and reported against the source
        // device.
        validations.addAll(validateProductPorts(new Validation.IdName(sourceDevice.getId(), sourceDevice.getName()), sourcePortSpec, destPortSpec));

        return validations;
    }

    /**
     * Returns at most one finding: the link medium is not accepted by the port type, reported with
     * the type's first supported medium, or null if it lists none.
     */
    private List<Validation> validateConnection(Device device, Optional<PortType> oPortType, Optional<PortMedium> oLinkMedium) {
        List<Validation> validations = Lists.newArrayListWithExpectedSize(2);
        oPortType.ifPresent((portType) ->
                oLinkMedium.filter(Predicate.not(portType::isCompatible))
                        .ifPresent((linkMedium) -> {
                            var ctx = new Validation.IdName(device.getId(), device.getName());
                            validations.add(Validation.create(
                                    new Validation.ExpectedValue(ctx,
                                            linkMedium,
                                            Iterables.getFirst(portType.getSupportMedium(), null)),
                                    "connection.medium"));
                        }));

        return validations;
    }

    /**
     * Builds the location's power range for reports only; non-integer bounds are dropped rather
     * than causing an error.
     */
    private Optional<CharacteristicDto.ValueRangeDto> buildVoltage(Map<String, Object> loc) {
        Integer powerMax = Optional.ofNullable(loc.get(Characteristic.POWER_UPPER.getKey()))
                .map(Objects::toString)
                .filter(INTEGER_TEXT)
                .map(Integer::valueOf).orElse(null);
        Integer powerMin = Optional.ofNullable(loc.get(Characteristic.POWER_LOWER.getKey()))
                .map(Objects::toString)
                .filter(INTEGER_TEXT)
                .map(Integer::valueOf).orElse(null);
        String powerType = Objects.toString(loc.get(Characteristic.POWER_TYPE.getKey()), null);

        // Empty only when upper bound, lower bound and type are all missing; a single value is
        // enough to build a range.
        if (Stream.of(powerMax, powerMin, powerType).allMatch(Objects::isNull)) {
            return Optional.empty();
        }

        // The type text becomes the range's unit, mirroring the unit comparison in
        // HAS_POWER_SUPPLY.
        return Optional.of(
                new CharacteristicDto.ValueRangeDto(
                        "",
                        powerType,
                        powerMin,
                        powerMax
                )
        );
    }

    /**
     * The temperature counterpart of buildVoltage, with the unit fixed to degrees Celsius and the
     * coating in the last field.
     */
    private Optional<CharacteristicDto.ValueRangeDto> buildTemperature(Map<String, Object> loc) {
        Integer tempMax = Optional.ofNullable(loc.get(Characteristic.TEMPERATURE_UPPER.getKey()))
                .map(Objects::toString)
                .map(Integer::valueOf).orElse(null);

        Integer tempMin = Optional.ofNullable(loc.get(Characteristic.TEMPERATURE_LOWER.getKey()))
                .map(Objects::toString)
                .map(Integer::valueOf).orElse(null);
        String coated = Objects.toString(loc.get(Characteristic.TEMPERATURE_COATING.getKey()), null);

        if (Stream.of(tempMax, tempMin, coated).allMatch(Objects::isNull)) {
            return Optional.empty();
        }

        // The six-argument constructor carries the coating as the last value, the same field
        // HAS_TEMPERATURE_RATING compares via the short description.
        return Optional.of(new CharacteristicDto.ValueRangeDto(
                "",
                "°C",
                tempMin,
                tempMax,
                "",
                coated
        ));
    }

    /**
     * Walks the product's characteristics, not the location's, so location keys the product does
     * not define are never checked.
     */
    private List<Validation> validateLocation(Object ctx, Map<String, Object> location, Map<String, Set<CharacteristicDto.ValueDto>> product) {
        List<Validation> validation = Lists.newLinkedList();

        // Both are built up front and used only as the expected value in reports. Present
        // temperature bounds must be integer text, or Integer.valueOf throws.
        Optional<CharacteristicDto.ValueRangeDto> buildTemp = buildTemperature(location);
        Optional<CharacteristicDto.ValueRangeDto> buildVoltage = buildVoltage(location);

        // Three keys get range or rating logic; every other key is compared as a plain value.
        product.forEach((key, value) -> {

            // Each product temperature range that fails produces its own finding, so every range
            // must fit the location.
            if (Objects.equals("physical.temperature_range", key)) {
                value.stream()
                        .filter(CharacteristicDto.ValueRangeDto.class::isInstance)
                        .map(CharacteristicDto.ValueRangeDto.class::cast)
                        .filter(Predicate.not(HAS_TEMPERATURE_RATING.apply(location)))
                        .forEach((pv) -> validation.add(Validation.create(
                                new Validation.ExpectedValue(ctx, buildTemp.orElse(null), pv),
                                "product.temperature",
                                "The temperature does not match")
                                )
                        );
            } else if (Objects.equals("physical.power_supply", key)) {
                // Power ranges are split by whether they fit; a product with at least one fitting
                // range passes.
                Map<Boolean, List<CharacteristicDto.ValueRangeDto>> collect = value.stream()
                        .filter(CharacteristicDto.ValueRangeDto.class::isInstance)
                        .map(CharacteristicDto.ValueRangeDto.class::cast)
                        .collect(Collectors.groupingBy((v) -> HAS_POWER_SUPPLY.apply(location).test(v)));
                // Findings appear only when no range fits, and then one per failing range; for
                // ranges 100..120 and 200..240 with a location upper of 230, the second fits and
                // nothing is reported.
                if (!collect.containsKey(Boolean.TRUE)) {
                    collect.getOrDefault(Boolean.FALSE, Collections.emptyList()).forEach((pv) -> validation.add(Validation.create(
                            new Validation.ExpectedValue(ctx, buildVoltage.orElse(null), pv),
                            "product.power",
                            "The power supply does not match")
                            )
                    );
                }
            } else if (Objects.equals("physical.protection_class", key)) {
                // The location's rating is read under the protection-class key, whatever the
                // product key is.
                Optional<String> locationValue = Optional.ofNullable(location.get(Characteristic.PROTECTION_CLASS.getKey())).map(Objects::toString);
                // Every product rating that does not meet the location's rating is reported; there
                // is no any-one-passes rule here.
                Map<Boolean, List<CharacteristicDto.ValueDto>> collect = value.stream().collect(Collectors.groupingBy((v) -> HAS_PROTECTION_CLASS_RATING.apply(locationValue).test(v)));
                collect.getOrDefault(Boolean.FALSE, Collections.emptyList()).forEach(
                        (pv) -> validation.add(Validation.create(
                                new Validation.ExpectedValue(ctx, locationValue.orElse(""), pv.getId()),
                                "product.protection_class",
                                "The protection class does not match")
                                )
                );
            } else {
                // The plain comparison uses the first id in the product's set, which depends on
                // that set's iteration order.
                Optional<String> planned = Optional.ofNullable(location.get(key)).map(Object::toString);
                Optional<String> prodValue = Optional.ofNullable(product.get(key)).stream().flatMap(Collection::stream)
                        .map(CharacteristicDto.ValueDto::getId).findFirst();

                // Optionals compare by content: location "red" against product id "blue" is
                // reported under the characteristic key, while a location without the key is never
                // reported.
                if (planned.isPresent() && !Objects.equals(planned, prodValue)) {
                    validation.add(Validation.create(new Validation.ExpectedValue(ctx, planned, prodValue),
                            key,
                            "Characteristics does not match")
                    );
                }
            }
        });

        return validation;
    }

    /**
     * Sums the port counts of all the product's port ranges and compares that total with the
     * device's connections plus its spare ports.
     */
    @Override
    public List<Validation> checkPortCount(Product product, Device device, Map<String, Object> characteristic, Connection conn) {
        if (product == null) {
            return Collections.emptyList();
        }

        // Linked list so callers can append further findings.
        final List<Validation> validation = Lists.newLinkedList();
        //compute the port in product ports
        long totalPorts = product.getPortData()
                .stream().mapToLong(n -> n.getPortRange().getCount())
                .sum();


        // Devices not yet stored in the topology are never port-count checked.
        var notNewDevice = topologyService.findDeviceById(device.getId()).isPresent();

        if (notNewDevice) {
            Set<Connection> collect = topologyService.findConnectionsByDeviceId(device.getId());

            // The set holds the stored connections; adding the connection under check does not
            // count it twice if the set already has it.
            if (Objects.nonNull(conn)) {
                collect.add(conn);
            }

            var totalExistingConnections = collect.stream().toList().size();

            // Spare ports come from the group characteristic and must be integer text, since
            // Integer.parseInt reads them.
            if (Objects.nonNull(characteristic)) {
                Object sparePorts = characteristic.get("physical.spare_ports");

                if (!(Objects.isNull(sparePorts)) && !sparePorts.toString().isEmpty()) {
                    totalExistingConnections += Integer.parseInt(sparePorts.toString());
                }
            }

            // Only exceeding the total fails: 24 ports with 20 connections and 5 spare gives 25
            // and a finding, while exactly 24 passes.
            if (totalExistingConnections > totalPorts) {
                var deviceCtx = new Validation.IdName(device.getId(), device.getName());
                validation.add(Validation.create(new Validation.ExpectedValue(deviceCtx, totalPorts, totalExistingConnections),
                        "product.port.count",
                        "Port count limit reached"));
            }
        }

        return validation;
    }

    /**
     * Returns the product's ports of the medium minus the identifiers already in use on the
     * device, as port infos with their types; empty for a device without a known product.
     */
    @Override
    public Set<PortInfo> getAvailableByMedium(Device device, PortMedium medium) {
        Set<String> inUse = topologyService.findPortInfoByDeviceId(device.getId()).stream()
                .map(PortInfo::getIdentifier)
                .collect(Collectors.toSet());

        Optional<Product> product = Optional.ofNullable(device.getProductCode()).map(productService::getProductInfo);

        // Each free identifier is resolved back to its port spec, and identifiers without a spec
        // are dropped.
        return product.stream()
                .flatMap(p -> p.getPortsByMedium(medium).stream())
                .filter(idx -> !inUse.contains(idx))
                .flatMap(idx -> product.flatMap(p -> p.getPortSpec(idx)).stream())
                .map(spec -> new PortInfo(spec.getIdx(), spec.getType()))
                .collect(Collectors.toSet());
    }

    /**
     * Looks up the device by id and delegates to selectAvailablePort with no port type; empty if
     * the device, its product code or the product is missing.
     */
    @Override
    public Optional<PortInfo> getNextPortByMedium(UUID id, PortMedium medium) {
        return topologyService.findDeviceById(id)
                .map(Device::getProductCode)
                .map(productService::getProductInfo)
                .flatMap(product -> selectAvailablePort(id, product, medium, null))
                .map(spec -> new PortInfo(spec.getIdx(), spec.getType()));
    }

    /**
     * Picks the free port with the lowest port number among those matching both medium and type.
     */
    @Override
    public Optional<Product.PortSpec> selectAvailablePort(UUID deviceId, Product product, PortMedium medium, PortType type) {
        return Optional
                .ofNullable(product)
                .flatMap(p -> {
                    var usedPorts = topologyService.getUsedPorts(deviceId);
                    // Guava set views: medium ports {a1,a2,a3} with type ports {a2,a3} and used
                    // {a2} leave {a3}.
                    var byMediumType = Sets.intersection(p.getPortsByMedium(medium), p.getPortsByTypes(type));
                    // The minimum is taken over port numbers, not identifiers.
                    return Sets.difference(byMediumType, usedPorts).stream()
                            .flatMap(id -> p.getPortSpec(id).stream())
                            .min(Comparator.comparingInt(Product.PortSpec::getPort));
                });
    }


    /**
     * Resolves the product by code and delegates; a null code or unknown product gives empty.
     */
    @Override
    public Optional<Product.PortSpec> selectAvailablePort(UUID deviceId, String productCode, PortMedium medium, PortType type) {

        return Optional.ofNullable(productCode)
                .map(productService::getProductInfo)
                .flatMap(product -> selectAvailablePort(deviceId, product, medium, type));
    }

    /**
     * Empty when either the product or the identifier is null; otherwise the product's own port
     * lookup decides.
     */
    @Override
    public Optional<Product.PortSpec> getPortSpec(String id, Product product) {
        return Optional.ofNullable(product)
                .flatMap(p -> Optional.ofNullable(id).flatMap(p::getPortSpec));
    }
}
