/*
 * Builds a bill-of-materials spreadsheet from the planner's current topology and writes it as an
 * .xlsx stream. generateBomExport loads a bundled workbook template and fills one "Device
 * Specification" row per device through fillRow and its helpers. It also adds a new "Physical
 * Links" sheet that lists each non-endpoint device followed by one row per connection. Row
 * positions are tracked with counters shared across the per-device lambdas. Column widths and
 * group borders are applied only after every row exists, so auto-sizing sees all data.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Streams;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.Product;
import com.brarilix.planner.model.base.redundancy.MRPRing;
import com.brarilix.planner.model.base.redundancy.RedundancyType;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.subnet.VlanMember;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.services.BomExportService;
import com.brarilix.planner.services.ProductMgmtService;
import com.brarilix.planner.services.ProductService;
import com.brarilix.planner.services.RedundancyService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.services.VlanService;
import com.brarilix.planner.template.cli.TemplateStackService;
import com.brarilix.planner.template.cli.model.TemplateStack;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only state is the injected template resource and collaborators, so each
 * export call builds its own workbook, styles and row counters.
 */
@Service
public class BomExportServiceImpl implements BomExportService {
    private static final int WIDTH_ARROW_BUTTON = 1785; //255 symbols * 7px  == 255 * ( sizeUnit / 256 )
    /**
     * Template each export starts from; it must contain a sheet named "Device Specification",
     * whose device rows are written from index 2 and whose row 1 drives the final column sizing.
     */
    @Value("classpath:templates/bom_export.xlsx")
    Resource plannerProTemplate;
    /**
     * Turns raw values from a group's characteristic map into display strings; every lookup here
     * passes the Characteristic together with the value stored under its key.
     */
    @Autowired
    CharacteristicsMgmtServiceImpl service;
    @Autowired
    TopologyService topologyService;
    @Autowired
    RedundancyService redundancyService;
    @Autowired
    VlanService vlanService;
    @Autowired
    SubnetService subnetService;
    @Autowired
    TemplateStackService templateStackService;
    @Autowired
    ProductService productService;
    @Autowired
    ProductMgmtService productMgmtService;


    /**
     * Reads the template into memory, fills both sheets and writes the result to out;
     * try-with-resources closes the workbook afterwards, but out is left open for the caller.
     */
    @Override
    public void generateBomExport(OutputStream out) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(plannerProTemplate.getInputStream())) {
            // Clears creator, last-modified-by and modified date and stamps the creation time, so
            // the file carries the export moment rather than whatever the template held.
            POIXMLProperties.CoreProperties coreProperties = wb.getProperties().getCoreProperties();
            coreProperties.setCreator(null);
            coreProperties.setLastModifiedByUser(null);
            coreProperties.setModified(Optional.empty());
            coreProperties.setCreated(Optional.of(new Date()));
            // AtomicInteger is used because the per-device and per-connection lambdas must advance
            // this row index, and captured locals must be effectively final; row 0 is the heading
            // row.
            AtomicInteger wiringLastRow = new AtomicInteger(0);
            XSSFSheet wiringSheet = wb.createSheet("Physical Links");
            XSSFCellStyle headingWirePlan = wb.createCellStyle();
            headingWirePlan.setAlignment(HorizontalAlignment.CENTER);
            headingWirePlan.setBorderBottom(BorderStyle.THIN);
            headingWirePlan.setBorderTop(BorderStyle.THIN);
            headingWirePlan.setBorderLeft(BorderStyle.THIN);
            headingWirePlan.setBorderRight(BorderStyle.THIN);
            headingWirePlan.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // RGB bytes for a light grey fill behind the heading cells.
            headingWirePlan.setFillForegroundColor(new XSSFColor(new byte[] { (byte) 0xF2, (byte) 0xF2, (byte) 0xF2 }));
            XSSFFont boldFont = wb.createFont();
            boldFont.setBold(true);
            headingWirePlan.setFont(boldFont);
            XSSFCellStyle topMiddle = wb.createCellStyle();
            topMiddle.setAlignment(HorizontalAlignment.CENTER);
            topMiddle.setVerticalAlignment(VerticalAlignment.TOP);
            XSSFCellStyle centered = wb.createCellStyle();
            centered.setAlignment(HorizontalAlignment.CENTER);
            XSSFRow headingWire = wiringSheet.createRow(wiringLastRow.get());
            headingWire.createCell(0)
                    .setCellValue("Device Name");
            headingWire.createCell(1)
                    .setCellValue("Module");
            headingWire.createCell(2)
                    .setCellValue("Port");
            headingWire.createCell(3)
                    .setCellValue("Port Type");
            headingWire.createCell(4)
                    .setCellValue("Medium");
            headingWire.createCell(5)
                    .setCellValue("Connected");
            headingWire.forEach(c -> c.setCellStyle(headingWirePlan));
            // getLastCellNum is one past the last cell index, so six heading cells give columns 0
            // to 5; this range is reused later for column sizing.
            CellRangeAddress headingWireRange = new CellRangeAddress(headingWire.getRowNum(), headingWire.getRowNum(), headingWire.getFirstCellNum(), headingWire.getLastCellNum() - 1);
            RegionUtil.setBorderTop(BorderStyle.THIN, headingWireRange, wiringSheet); // top
            RegionUtil.setBorderLeft(BorderStyle.THIN, headingWireRange, wiringSheet); // left
            RegionUtil.setBorderRight(BorderStyle.THIN, headingWireRange, wiringSheet); // right
            RegionUtil.setBorderBottom(BorderStyle.THIN, headingWireRange, wiringSheet); // bottom

            // Rows 0 and 1 are left as the template has them; device rows start at index 2, and
            // the running number written in column 0 starts at 1.
            XSSFSheet sheet = wb.getSheet("Device Specification");
            AtomicInteger idx = new AtomicInteger(1);
            AtomicInteger firstRow = new AtomicInteger(2);
            topologyService.findAllDevices().stream().forEach(device -> {
                XSSFRow row = sheet.createRow(firstRow.getAndIncrement());
                // The redundancy lookup returns an optional collection; streaming it and taking
                // the first element yields empty when the device is in no ring or the collection
                // is empty.
                Optional<Ring> ring = redundancyService.findRedundancyByMemberId(device.getId()).stream().flatMap(Collection::stream).findFirst();
                Optional<Ipv4Settings> ipv4 = subnetService.findIpv4SettingsByMemberId(device.getId());
                Optional<VlanMember> vlan = subnetService.findVlanMemberByDeviceId(device.getId());
                Optional<TemplateStack> templStack = templateStackService.findByDeviceId(device.getId());
                fillRow(idx.getAndIncrement(), row, device, ring, vlan, ipv4, templStack);
                // Endpoints still get a specification row, but they are left out of the Physical
                // Links sheet.
                if (device.getDeviceType() == DeviceType.ENDPOINT) {
                    return;
                }

                // create row for "Physical Links" sheet
                XSSFRow deviceNameRow = wiringSheet.createRow(wiringLastRow.incrementAndGet());
                deviceNameRow.createCell(0).setCellValue(device.getName());
                deviceNameRow.getCell(0).setCellStyle(topMiddle);

                topologyService.findConnectionsByDeviceId(device.getId()).forEach(c -> {
                    // The row is created before the port and opposite-device checks, so a
                    // connection without port info or an opposite device still takes a row, with
                    // only some cells set.
                    XSSFRow connectionInfoRow = wiringSheet.createRow(wiringLastRow.incrementAndGet());
                    // Port info is read from this device's side of the connection, giving its
                    // module, port number and port type.
                    c.getPortInfo(device.getId()).ifPresent(portInfo -> {
                        connectionInfoRow.createCell(1).setCellValue(portInfo.getModule());
                        connectionInfoRow.createCell(2).setCellValue(portInfo.getPortNumber());
                        if (portInfo.getPortType() != null) {
                            Cell cell = connectionInfoRow.createCell(3);
                            cell.setCellValue(String.valueOf(portInfo.getPortType()));
                            cell.setCellStyle(centered);
                        }
                        // The medium is the "physical.link_medium" value of this connection; it
                        // is an empty string when the connection does not carry it.
                        String linkMedium = Optional.ofNullable(topologyService.findPropertiesByObjectId(c.getId()).get("physical.link_medium"))
                                .map(Object::toString)
                                .orElse("");

                        Cell cell = connectionInfoRow.createCell(4);
                        cell.setCellValue(linkMedium);
                        cell.setCellStyle(centered);
                    });
                    // Column 5 gets the name of the device at the other end of the connection,
                    // when one is present.
                    c.getOppositeDevice(device.getId()).ifPresent(opposite -> {
                        Cell oppositeCell = connectionInfoRow.createCell(5);
                        oppositeCell.setCellStyle(centered);
                        oppositeCell.setCellValue(opposite.getName());
                    });
                });


                if (wiringLastRow.get() > deviceNameRow.getRowNum()) { // there were at least one row with Connection information
                    // Merges column 0 over the name row and all its connection rows; for example,
                    // name row 1 with connections on rows 2 and 3 merges rows 1 to 3.
                    wiringSheet.addMergedRegion(new CellRangeAddress(deviceNameRow.getRowNum(), wiringLastRow.get(), 0, 0));
                }

                // Outlines the whole device block across columns 0 to 5; a device with no
                // connections gets a box around its name row alone.
                CellRangeAddress wiringDeviceSection = new CellRangeAddress(deviceNameRow.getRowNum(), wiringLastRow.get(), headingWire.getFirstCellNum(), headingWire.getLastCellNum() - 1);
                RegionUtil.setBorderTop(BorderStyle.THIN, wiringDeviceSection, wiringSheet); // top
                RegionUtil.setBorderLeft(BorderStyle.THIN, wiringDeviceSection, wiringSheet); // left
                RegionUtil.setBorderRight(BorderStyle.THIN, wiringDeviceSection, wiringSheet); // right
                RegionUtil.setBorderBottom(BorderStyle.THIN, wiringDeviceSection, wiringSheet); // bottom
            });

            // Vertical lines
            if (sheet.getLastRowNum() >= 2) {
                // Group boundaries sit at columns 3, 11, 16, 18, 22, 27, 32, 35, 38 and 39: each
                // range draws a medium left border down its first column from row 2 to the last
                // row, and a medium bottom border along the last row.
                CellRangeAddress ipv4Group = new CellRangeAddress(2, sheet.getLastRowNum(), 3, 11);
                CellRangeAddress locationGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 11, 16);
                CellRangeAddress portsGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 16, 18);
                CellRangeAddress productCodeGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 18, 22);
                CellRangeAddress copperGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 22, 27);
                CellRangeAddress fiberGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 27, 32);
                CellRangeAddress mrpGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 32, 35);
                CellRangeAddress subRingGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 35, 38);
                CellRangeAddress templateGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 38, 39);
                CellRangeAddress lastGroup = new CellRangeAddress(2, sheet.getLastRowNum(), 39, 39);
                Stream.of(ipv4Group, locationGroup, portsGroup, productCodeGroup,copperGroup, fiberGroup, mrpGroup,subRingGroup, templateGroup, lastGroup)
                        .forEach(g -> {
                            RegionUtil.setBorderLeft(BorderStyle.MEDIUM, g, sheet);
                            RegionUtil.setBorderBottom(BorderStyle.MEDIUM, g, sheet);
                        });
            }

            // Only columns 1 to 32 of heading row 1 are resized here; columns 35 and 37 get their
            // width from setWrapTextAndAutoSize while rows are filled.
            CellRangeAddress headingRange = new CellRangeAddress(1, 1, 1, 32);

            Streams.stream(headingRange.iterator()).forEach(c -> {
                int columnIdx = c.getColumn();
                // Auto-sizing measures the cells already written, so it must run after every
                // device row exists; 1785 width units are then added, about seven characters at
                // 1/256 of a character each.
                sheet.autoSizeColumn(columnIdx);
                sheet.setColumnWidth(columnIdx, sheet.getColumnWidth(columnIdx) + WIDTH_ARROW_BUTTON);
            });

            // Same widening for the six Physical Links columns, using the heading range built
            // above.
            Streams.stream(headingWireRange.iterator()).forEach(c -> {
                int columnIdx = c.getColumn();
                wiringSheet.autoSizeColumn(columnIdx);
                wiringSheet.setColumnWidth(columnIdx, wiringSheet.getColumnWidth(columnIdx) + WIDTH_ARROW_BUTTON);
            });
            wb.write(out);
        }
    }

    /**
     * Builds "lower", or "lower-upper" when the two differ, then appends " type"; lower 24, upper
     * 48 and type DC give "24-48 DC". The upper bound is only read when a lower bound exists. The
     * result is always present and may be empty, or begin with a space when only the type is
     * known.
     */
    private Optional<String> getPowerSupplyRange(final Map<String, Object> characteristic) {
        StringBuilder stringBuilder = new StringBuilder();
        service.getStringValue(Characteristic.POWER_LOWER, characteristic.get(Characteristic.POWER_LOWER.getKey()))
                .ifPresent(lowerPower -> {
                    stringBuilder.append(lowerPower);
                    service.getStringValue(Characteristic.POWER_UPPER, characteristic.get(Characteristic.POWER_UPPER.getKey()))
                            .ifPresent(upperPower -> {
                                if (!lowerPower.equals(upperPower)) {
                                    stringBuilder.append("-");
                                    stringBuilder.append(upperPower);
                                }
                            });
                });
        service.getStringValue(Characteristic.POWER_TYPE, characteristic.get(Characteristic.POWER_TYPE.getKey()))
                .ifPresent(powerType -> {
                    stringBuilder.append(" ");
                    stringBuilder.append(powerType);
                });
        return Optional.of(stringBuilder.toString());
    }

    /**
     * Same construction as getPowerSupplyRange, for the temperature bounds followed by the coating
     * value; equal bounds collapse to a single number.
     */
    private Optional<String> geTemperatureRange(final Map<String, Object> characteristic) {
        StringBuilder stringBuilder = new StringBuilder();
        service.getStringValue(Characteristic.TEMPERATURE_LOWER, characteristic.get(Characteristic.TEMPERATURE_LOWER.getKey()))
                .ifPresent(lower -> {
                    stringBuilder.append(lower);
                    service.getStringValue(Characteristic.TEMPERATURE_UPPER, characteristic.get(Characteristic.TEMPERATURE_UPPER.getKey()))
                            .ifPresent(upper -> {
                                if (!lower.equals(upper)) {
                                    stringBuilder.append("-");
                                    stringBuilder.append(upper);
                                }
                            });
                });
        service.getStringValue(Characteristic.TEMPERATURE_COATING, characteristic.get(Characteristic.TEMPERATURE_COATING.getKey()))
                .ifPresent(powerType -> {
                    stringBuilder.append(" ");
                    stringBuilder.append(powerType);
                });
        return Optional.of(stringBuilder.toString());
    }

    /**
     * Writes one specification row. Column 0 is the running number, 1 the name, 2 the type, 4 and
     * 5 the switch and gateway marks, and 3 and 6 to 10 the VLAN and IPv4 data. Columns 11 to 15
     * hold location data, 16 and 17 connection counts, 18 to 21 product and port counts, and 22 to
     * 31 link counts by medium and speed. Columns 32 to 37 describe rings and 38 the template
     * stack.
     */
    private void fillRow(final int idx, final Row row, final Device device, final Optional<Ring> ring, final Optional<VlanMember> vlan, final Optional<Ipv4Settings> ipv4, final Optional<TemplateStack> templStack) {
        row.createCell(0).setCellValue(idx);
        row.createCell(1).setCellValue(device.getName());
        row.createCell(2).setCellValue(device.getDeviceType().getDisplayName());
        setDeviceCapabilities(device, row);
        vlan.ifPresent(v -> row.createCell(6).setCellValue(v.getVlanId()));
        ipv4.ifPresent(ip -> {
            row.createCell(3).setCellValue(ip.getName());
            row.createCell(7).setCellValue(ip.getAddress());
            row.createCell(8).setCellValue("%s/%s".formatted(ip.getNetworkAddress(), ip.getPrefix()));
            row.createCell(9).setCellValue(ip.getGateway());
            row.createCell(10).setCellValue(ip.getDnsServer());
        });
        // Location columns need the device's group; when the group has no characteristic map only
        // its name is written, and power and temperature cells are otherwise always created, even
        // with empty text.
        Optional.ofNullable(device.getGroup()).ifPresent(g -> { //Location
            row.createCell(11).setCellValue(g.getName());
            Map<String, Object> characteristic = g.getCharacteristic();
            if (characteristic == null) {
                return;
            }
            service.getStringValue(Characteristic.FORM_FACTOR, characteristic.get(Characteristic.FORM_FACTOR.getKey()))
                    .ifPresent(row.createCell(12)::setCellValue);
            getPowerSupplyRange(characteristic)
                    .ifPresent(row.createCell(13)::setCellValue);
            service.getStringValue(Characteristic.PROTECTION_CLASS, characteristic.get(Characteristic.PROTECTION_CLASS.getKey()))
                    .ifPresent(row.createCell(14)::setCellValue);
            geTemperatureRange(characteristic)
                    .ifPresent(row.createCell(15)::setCellValue);
        });

        Set<Connection> conns = topologyService.findConnectionsByDeviceId(device.getId());
        // Pairs each connection's link medium with its link speed and drops a connection when
        // either is missing, so later counts see only fully described links.
        List<Pair<Object, Object>> mediumToSpeed = conns.stream().map(c -> {
            Map<String, Object> props = topologyService.findPropertiesByObjectId(c.getId());
            return Pair.of(props.get(Characteristic.LINK_MEDIUM.getKey()), props.get(Characteristic.LINK_SPEED.getKey()));
        }).filter(p -> p.getLeft() != null && p.getRight() != null).toList();
        // Nests counts by medium and then speed; three copper links, two at 1G and one at 100M,
        // give {C={1G=2, 100M=1}}.
        Map<Object, Map<Object, Long>> mediumToSpeedGrouped = mediumToSpeed.stream()
                .collect(Collectors.groupingBy(Pair::getLeft, Collectors.groupingBy(Pair::getRight, Collectors.counting())));
        row.createCell(16).setCellValue(conns.size());
        // Connections missing medium or speed; five connections with three complete pairs write 2,
        // and the difference can never go negative.
        row.createCell(17).setCellValue(Math.subtractExact(conns.size(), mediumToSpeed.size()));
        setDeviceProductCodeDetails(device, row);
        row.createCell(19).setCellValue(device.getProductCode());
        // Lookups use the literal keys "C" and "F" and five fixed speeds, so other media or speeds
        // stay in the map but reach no cell; copper 1G with count 2 lands in column 24.
        Map<Object, Long> copper = mediumToSpeedGrouped.get("C");
        if (copper != null) {
            Optional.ofNullable(copper.get("10M")).ifPresent(row.createCell(22)::setCellValue);
            Optional.ofNullable(copper.get("100M")).ifPresent(row.createCell(23)::setCellValue);
            Optional.ofNullable(copper.get("1G")).ifPresent(row.createCell(24)::setCellValue);
            Optional.ofNullable(copper.get("2.5G")).ifPresent(row.createCell(25)::setCellValue);
            Optional.ofNullable(copper.get("10G")).ifPresent(row.createCell(26)::setCellValue);
        }
        Map<Object, Long> fiber = mediumToSpeedGrouped.get("F");
        if (fiber != null) {
            Optional.ofNullable(fiber.get("10M")).ifPresent(row.createCell(27)::setCellValue);
            Optional.ofNullable(fiber.get("100M")).ifPresent(row.createCell(28)::setCellValue);
            Optional.ofNullable(fiber.get("1G")).ifPresent(row.createCell(29)::setCellValue);
            Optional.ofNullable(fiber.get("2.5G")).ifPresent(row.createCell(30)::setCellValue);
            Optional.ofNullable(fiber.get("10G")).ifPresent(row.createCell(31)::setCellValue);
        }
        // Column 33 takes the reconfiguration interval only from the first ring found, only when
        // it is an MRP ring object and only when this device is its manager.
        ring.map(Ring::getType)
                .map(Enum::name).ifPresent(type -> {
                    if (type.equalsIgnoreCase(String.valueOf(RedundancyType.MRP))) {
                      ring.filter(MRPRing.class::isInstance)
                        .map(r -> (MRPRing) r)
                            .filter(r -> Objects.equals(r.getManager(), device.getId()))
                        .map(MRPRing::getReconfigurationInterval)
                        .ifPresent(row.createCell(33)::setCellValue);
                    }
        });

        // Ring name and VLAN columns come from every ring of the device, not just the first one
        // used above.
        setSubRingDetails(device, row);

        templStack.map(TemplateStack::getName).ifPresent(row.createCell(38)::setCellValue);
    }

    /**
     * Marks column 4 for switches and column 5 when the device id is among the subnet gateway ids;
     * the full gateway id list is fetched again for each device.
     */
    void setDeviceCapabilities(Device device, Row row) {
        if (device.getDeviceType() == DeviceType.SWITCH) {
            row.createCell(4).setCellValue("X");
        }
        boolean isDefaultGateway = subnetService.findAllGatewayIds().contains(device.getId());
        if (isDefaultGateway) {
            row.createCell(5).setCellValue("X");
        }
    }

    void setDeviceProductCodeDetails(Device device, Row row) {
        // Keeps the text before the first hyphen, so "ABC-12-X" gives "ABC"; a code without a
        // hyphen is copied whole, and a null code passes null.
        String productCodePrefix = device.getProductCode() != null ? device.getProductCode().split("-")[0] : null;
        row.createCell(18).setCellValue(productCodePrefix);

        Optional<Product> productOptional = Optional.ofNullable(productService.getProductInfo(device.getProductCode()));
        // Sums the port counts of the product's SFP ranges into column 20 and its RJ45 ranges into
        // column 21; ranges of 2 and 4 SFP ports give 6. toIntExact throws if a range count
        // exceeds int.
        productOptional.ifPresent(product -> product.getPortData().stream()
                .filter(data -> data.getPortType().equals(PortType.SFP) || data.getPortType().equals(PortType.RJ45))
                .collect(Collectors.groupingBy(data -> data.getPortType().equals(PortType.SFP) ? 20 : 21,
                        Collectors.summingInt(data -> Math.toIntExact(data.getPortRange().getCount()))))
                .forEach((cellIndex, count) ->
                row.createCell(cellIndex).setCellValue((row.getCell(cellIndex).getNumericCellValue()) + count)));
    }

    /**
     * Fills the ring columns from every ring the device belongs to: MRP name and VLAN in 32 and
     * 34, and sub-ring names, count and VLANs in 35, 36 and 37.
     */
    public void setSubRingDetails(Device device, Row row){
        Optional<Collection<Ring>> response = redundancyService.findRedundancyByMemberId(device.getId());
        response.ifPresent(responseData -> {
            // Each MRP ring recreates cells 32 and 34, so with several MRP rings the last one
            // iterated is what remains.
            for (Ring ringdetails : responseData) {
                Optional.ofNullable(ringdetails)
                        .map(Ring::getType)
                        .map(Enum::name)
                        .ifPresent(type -> {
                            if (type.equalsIgnoreCase(String.valueOf(RedundancyType.MRP))) {
                                Cell mrpRingNameCell = row.createCell(32);
                                mrpRingNameCell.setCellValue(ringdetails.getName());
                                setCellAlignmentToCenter(mrpRingNameCell);
                                Cell mrpRingVlanIdCell = row.createCell(34);
                                mrpRingVlanIdCell.setCellValue(String.valueOf(ringdetails.getVlanId()));
                                setCellAlignmentToCenter(mrpRingVlanIdCell);
                            }
                        });
            }
        });
        response.ifPresent(responseData -> {
            // Sub-rings are picked by class here, joined with " / ", so rings A and B give "A /
            // B"; with none, both cells are still created holding empty text.
            String subRingNames = responseData.stream()
                    .filter(SubRing.class::isInstance)
                    .map(Ring::getName).collect(Collectors.joining(" / "));
            String vlanIds = responseData.stream()
                    .filter(SubRing.class::isInstance)
                    .map(ring -> String.valueOf(ring.getVlanId()))
                    .collect(Collectors.joining(" / "));

            Cell nameCell = row.createCell(35);
            nameCell.setCellValue(subRingNames);
            setWrapTextAndAutoSize(nameCell);

            Cell vlanIdCell = row.createCell(37);
            vlanIdCell.setCellValue(vlanIds);
            setWrapTextAndAutoSize(vlanIdCell);
        });
        response.ifPresent(rings -> {
            // The count picks rings by their SUB_RING type rather than by class, and column 36 is
            // written only when at least one matches.
            long subRingCount = rings.stream()
                    .filter(r -> r.getType().equals(RedundancyType.SUB_RING))
                    .count();
            if (subRingCount > 0) {
                row.createCell(36).setCellValue(subRingCount);
            }
        });
    }
    private void setWrapTextAndAutoSize(Cell cell) {
            // Wrapping lets multi-ring text span lines; re-sizing the column on every row keeps it
            // fitted to the longest value written so far, since these columns are not resized at
            // the end.
            CellUtil.setCellStyleProperty(cell, CellUtil.WRAP_TEXT, true);
            cell.getSheet().autoSizeColumn(cell.getColumnIndex());
    }
    private void setCellAlignmentToCenter(Cell cell) {
           // Centers the cell both ways through CellUtil, which applies the change by way of a
           // cell style that has the requested alignment.
           CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
           CellUtil.setVerticalAlignment(cell, VerticalAlignment.CENTER);
    }

}
