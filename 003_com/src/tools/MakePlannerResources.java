import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Makes the planner's classpath resources in 003_com/src/main/resources: the product catalogue read by
 * DataInitialization (device-data/*.xlsx), the BOM template opened by BomExportServiceImpl
 * (templates/bom_export.xlsx) and the blank fallback image read by ProductMgmtServiceImpl
 * (device-images/{BRS,GRS}/generic.jpg).
 *
 * The catalogue is made up for this project: one BRS and one GRS product with the options that BrsLayer
 * and Grs105Layer decode, and white/black-list lines that stand for the allowed and the refused codes.
 *
 * Run from the repository root (the made files are committed; run again after editing this file):
 *   mvn -q -pl 003_com -am compile dependency:build-classpath -Dmdep.outputFile=/tmp/planner-cp.txt
 *   java -cp "$(cat /tmp/planner-cp.txt)" 003_com/src/tools/MakePlannerResources.java
 */
public class MakePlannerResources {

    /** One option of a product: its sequence is its place in the code, each choice is "code - text". */
    record Opt(String name, int length, Map<String, String> choices) {
    }

    /**
     * whitelist and blacklist: one line per rule set, one space-separated field per option in sequence, each field
     * the choice codes allowed there separated by commas; a line stands for every combination of its fields.
     */
    record Catalogue(String productId, String name, String description, String prefix, String codeStructure,
                     List<Opt> options, List<String> whitelist, List<String> blacklist) {
    }

    static Map<String, String> choices(String... codeAndText) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < codeAndText.length; i += 2) {
            map.put(codeAndText[i], codeAndText[i + 1]);
        }
        return map;
    }

    // BrsLayer reads by sequence: 2 data rate, 4 and 5 port counts, 6 and 7 uplink modules (PortModule ids);
    // by name: "Temperature range", "Housing" (first word of the text), "Voltage range".
    static final Catalogue BRS = new Catalogue("Config215832", "BRS", "Managed compact switch for DIN rail mounting",
            "BRS", "BRS<data rate><housing>-<100M ports><1G ports>-<uplink 1><uplink 2>-<temperature><voltage>",
            List.of(
                    new Opt("Product", 3, choices("BRS", "Compact managed switch")),
                    new Opt("Data rate", 1, choices("2", "Fast and Gigabit Ethernet", "5", "2.5 Gigabit uplinks")),
                    new Opt("Housing", 1, choices("3", "IP30 metal housing")),
                    new Opt("100 Mbit/s ports", 2, choices("00", "none", "08", "8 x 100 Mbit/s RJ45")),
                    new Opt("1 Gbit/s ports", 2, choices("00", "none", "04", "4 x 1 Gbit/s", "08", "8 x 1 Gbit/s")),
                    new Opt("Uplink 1", 2, choices("99", "no uplink module", "OO", "2 x SFP slot 1 Gbit/s",
                            "2Q", "2 x SFP slot 2.5 Gbit/s")),
                    new Opt("Uplink 2", 2, choices("99", "no uplink module", "OO", "2 x SFP slot 1 Gbit/s",
                            "2Q", "2 x SFP slot 2.5 Gbit/s")),
                    new Opt("Temperature range", 1, choices("S", "standard temperature range",
                            "T", "extended temperature range")),
                    new Opt("Voltage range", 1, choices("U", "24 VDC", "F", "24 to 48 VDC or 24 VAC"))),
            List.of(
                    "BRS 2 3 00,08 00,04,08 99,OO 99,OO S,T U,F",
                    // data rate 5 turns the 1 Gbit/s ports' uplinks into 2.5 Gbit/s in blocks of four
                    "BRS 5 3 00,08 04,08 2Q 2Q S,T U,F"),
            List.of(
                    // no ports at all
                    "BRS 2 3 00 00 99,OO 99,OO S,T U,F"));

    // Grs105Layer reads by sequence: 4 data rate, 6 port group 2 (type from the last letter F/T);
    // by name: "Operating Temperature range", "Power supply Unit slot 1" and "... slot 2".
    // ProductServiceImpl takes char 5 of the code ("GRS105...") to pick Grs105Layer.
    static final Catalogue GRS = new Catalogue("Config704513", "GRS105", "Managed rack mount switch with 30 ports",
            "GRS", "GRS<model>-<temperature><data rate>-<power supply 1><port group 2><power supply 2>",
            List.of(
                    new Opt("Product", 3, choices("GRS", "Rack mount managed switch")),
                    new Opt("Model", 3, choices("105", "6 uplink, 8 flexible and 16 RJ45 ports")),
                    new Opt("Operating Temperature range", 1, choices("S", "standard temperature range",
                            "C", "standard temperature range, conformal coating")),
                    new Opt("Data rate", 1, choices("5", "2.5 Gbit/s uplinks", "X", "10 Gbit/s uplinks")),
                    new Opt("Power supply Unit slot 1", 1, choices("L", "24 to 48 VDC", "M", "110 to 250 VDC",
                            "G", "110 to 240 VAC")),
                    new Opt("Port group 2", 2, choices("8F", "8 x SFP slot", "8T", "8 x RJ45")),
                    new Opt("Power supply Unit slot 2", 1, choices("9", "not equipped", "L", "24 to 48 VDC",
                            "M", "110 to 250 VDC", "G", "110 to 240 VAC"))),
            // a second supply is none or the same as the first
            List.of(
                    "GRS 105 S,C 5,X L 8F,8T 9,L",
                    "GRS 105 S,C 5,X M 8F,8T 9,M",
                    "GRS 105 S,C 5,X G 8F,8T 9,G"),
            List.of());

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args.length > 0 ? args[0] : "003_com/src/main/resources");
        List<Catalogue> catalogues = List.of(BRS, GRS);

        List<List<String>> products = new ArrayList<>();
        List<List<String>> options = new ArrayList<>();
        List<List<String>> choiceRows = new ArrayList<>();
        List<List<String>> whitelist = new ArrayList<>();
        List<List<String>> blacklist = new ArrayList<>();
        for (Catalogue cat : catalogues) {
            products.add(List.of(cat.productId(), cat.name(), cat.description(), cat.prefix(), cat.codeStructure()));
            int start = 0;
            for (int i = 0; i < cat.options().size(); i++) {
                Opt opt = cat.options().get(i);
                String optionId = "%s-%02d".formatted(cat.prefix(), i + 1);
                options.add(List.of(optionId, cat.productId(), opt.name(), String.valueOf(i + 1),
                        String.valueOf(opt.length()), String.valueOf(start)));
                start += opt.length();
                opt.choices().forEach((code, text) -> choiceRows.add(List.of(optionId + "-" + code, cat.productId(),
                        optionId, code + " - " + text, code, "active")));
            }
            cat.whitelist().forEach(line -> combinations(cat, line).forEach(c -> addRule(whitelist, cat.productId(), c)));
            cat.blacklist().forEach(line -> combinations(cat, line).forEach(c -> addRule(blacklist, cat.productId(), c)));
        }

        Path data = Files.createDirectories(root.resolve("device-data"));
        writeSheet(data.resolve("product.xlsx"), products);
        writeSheet(data.resolve("option.xlsx"), options);
        writeSheet(data.resolve("choice.xlsx"), choiceRows);
        writeSheet(data.resolve("whitelist.xlsx"), whitelist);
        writeSheet(data.resolve("blacklist.xlsx"), blacklist);
        writeBomTemplate(Files.createDirectories(root.resolve("templates")).resolve("bom_export.xlsx"));
        for (String folder : List.of("BRS", "GRS")) {
            writeBlankJpeg(Files.createDirectories(root.resolve("device-images").resolve(folder)).resolve("generic.jpg"));
        }
    }

    /** Columns: 0 product id, 1 matrix id, 2 to 26 option1 to option25 (slots past the product's options empty). */
    static void addRule(List<List<String>> list, String productId, List<String> combination) {
        List<String> row = new ArrayList<>(List.of(productId, String.valueOf(list.size() + 1)));
        row.addAll(combination);
        while (row.size() < 27) {
            row.add("");
        }
        list.add(row);
    }

    static List<List<String>> combinations(Catalogue cat, String line) {
        String[] fields = line.split(" ");
        if (fields.length != cat.options().size()) {
            throw new IllegalArgumentException("one field per option expected: " + line);
        }
        List<List<String>> result = new ArrayList<>();
        result.add(List.of());
        for (int i = 0; i < fields.length; i++) {
            List<List<String>> longer = new ArrayList<>();
            for (String code : fields[i].split(",")) {
                if (!cat.options().get(i).choices().containsKey(code)) {
                    throw new IllegalArgumentException("no choice " + code + " for " + cat.options().get(i).name());
                }
                for (List<String> start : result) {
                    List<String> combination = new ArrayList<>(start);
                    combination.add(code);
                    longer.add(combination);
                }
            }
            result = longer;
        }
        return result;
    }

    /** First sheet, no heading row, every cell text (DataInitialization parses numbers from text). */
    static void writeSheet(Path file, List<List<String>> rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("data");
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            save(wb, file);
        }
    }

    /** Sheet "Device Specification": row 0 group headings, row 1 the columns BomExportServiceImpl fills from row 2. */
    static void writeBomTemplate(Path file) throws IOException {
        String[][] groups = {
                {"0", "2", "Device"}, {"3", "10", "Network"}, {"11", "15", "Location"}, {"16", "17", "Connections"},
                {"18", "21", "Product"}, {"22", "26", "Copper links"}, {"27", "31", "Fiber links"},
                {"32", "34", "MRP ring"}, {"35", "37", "Sub-rings"}, {"38", "38", "Template"}};
        String[] headings = {
                "No.", "Device Name", "Device Type",
                "Subnet", "Switch", "Default Gateway", "VLAN", "IP Address", "Network", "Gateway", "DNS Server",
                "Location", "Form Factor", "Power Supply", "Protection Class", "Temperature Range",
                "Total", "Without medium or speed",
                "Product", "Product Code", "SFP Ports", "RJ45 Ports",
                "10M", "100M", "1G", "2.5G", "10G",
                "10M", "100M", "1G", "2.5G", "10G",
                "Name", "Reconfiguration Interval", "VLAN",
                "Names", "Count", "VLANs",
                "Template Stack"};
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Device Specification");
            var bold = wb.createCellStyle();
            var font = wb.createFont();
            font.setBold(true);
            bold.setFont(font);
            Row groupRow = sheet.createRow(0);
            for (String[] g : groups) {
                int first = Integer.parseInt(g[0]);
                int last = Integer.parseInt(g[1]);
                groupRow.createCell(first).setCellValue(g[2]);
                groupRow.getCell(first).setCellStyle(bold);
                if (last > first) {
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, first, last));
                }
            }
            Row headingRow = sheet.createRow(1);
            for (int c = 0; c < headings.length; c++) {
                headingRow.createCell(c).setCellValue(headings[c]);
                headingRow.getCell(c).setCellStyle(bold);
            }
            save(wb, file);
        }
    }

    static void writeBlankJpeg(Path file) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        if (!ImageIO.write(image, "jpg", file.toFile())) {
            throw new IOException("no JPEG writer");
        }
    }

    /** Entry times and the creation time are fixed, so an unchanged generator makes unchanged files. */
    static void save(XSSFWorkbook wb, Path file) throws IOException {
        wb.getProperties().getCoreProperties().setCreated(Optional.of(new Date(0)));
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        wb.write(made);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(made.toByteArray()));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setTime(0);
                out.putNextEntry(copy);
                in.transferTo(out);
                out.closeEntry();
            }
        }
    }
}
