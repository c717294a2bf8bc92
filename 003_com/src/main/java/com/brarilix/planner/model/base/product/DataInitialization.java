/*
 * Loads reference data from five spreadsheets on the classpath into their repositories once the
 * bean is built, since @Lazy(false) forces eager creation and @PostConstruct then runs init. init
 * loads products, options, choices, white lists and black lists in that order because later
 * loaders look up earlier rows by id: options and both lists need products, and choices need
 * products and options. Each loader reads the first sheet, turns every row into an entity and
 * saves the batch with one saveAll, so a failing row discards that whole file while init still
 * goes on to the next one.
 */
package com.brarilix.planner.model.base.product;

import com.brarilix.planner.repository.BlackListRepository;
import com.brarilix.planner.repository.ChoiceRepository;
import com.brarilix.planner.repository.OptionRepository;
import com.brarilix.planner.repository.ProductRepository;
import com.brarilix.planner.repository.WhiteListRepository;
import com.brarilix.planner.repository.model.BlackList;
import com.brarilix.planner.repository.model.Choice;
import com.brarilix.planner.repository.model.Option;
import com.brarilix.planner.repository.model.OptionList;
import com.brarilix.planner.repository.model.WhiteList;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Lazy(false)
@Component
@Slf4j
public class DataInitialization {
    /**
     * Set once through the constructor; productRepository and optionRepository are also read back
     * during later loads to resolve ids.
     */
    private final ProductRepository productRepository;
    private final OptionRepository optionRepository;
    private final ChoiceRepository choiceRepository;
    private final WhiteListRepository whiteListRepository;
    private final BlackListRepository blackListRepository;


    /**
     * Logged when any one of the spreadsheets is absent; the message does not name which file.
     */
    private static final String FILE_NOT_FOUND_ERROR = "CSV file not found!!";
    /**
     * ClassPathResource resolves these against the classpath root, so the files sit under
     * device-data in the packaged resources.
     */
    private static final String productFilePath = "device-data/product.xlsx";
    private static final String optionFilePath = "device-data/option.xlsx";
    private static final String choiceFilePath = "device-data/choice.xlsx";
    private static final String whitelistFilePath = "device-data/whitelist.xlsx";
    private static final String blackListFilePath = "device-data/blacklist.xlsx";

    @Autowired
    public DataInitialization(
            ProductRepository productRepository, OptionRepository optionRepository,
            ChoiceRepository choiceRepository, WhiteListRepository whiteListRepository,
            BlackListRepository blackListRepository
    ) {
        this.productRepository = productRepository;
        this.optionRepository = optionRepository;
        this.choiceRepository = choiceRepository;
        this.whiteListRepository = whiteListRepository;
        this.blackListRepository = blackListRepository;

    }

    /**
     * Each step first checks that its file exists; a missing file logs an error and returns, so
     * every later table is skipped too, e.g. without choice.xlsx neither list is loaded.
     */
    @PostConstruct
    public void init() {
        try {
            log.info("Initializing Product table");
            ClassPathResource resource = new ClassPathResource(productFilePath);

            if (!resource.exists()) {
                log.error(FILE_NOT_FOUND_ERROR);
                return;
            }
            initializeProductTable(resource);
            // The logged figure is the repository's full row count from findAll after the load,
            // not the number of rows read from the file.
            log.info("Product table initialization completed, total records inserted - %s"
                    .formatted(productRepository.findAll().size()));

            log.info("Initializing Option table");
            resource = new ClassPathResource(optionFilePath);

            if (!resource.exists()) {
                log.error(FILE_NOT_FOUND_ERROR);
                return;
            }
            // If the product load failed, this load fails on its first product lookup unless the
            // repository already holds that product.
            initializeOptionTable(resource);
            log.info("Option table initialization completed, total records inserted  - %s"
                    .formatted(optionRepository.findAll().size()));

            log.info("Initializing Choice table");
            resource = new ClassPathResource(choiceFilePath);

            if (!resource.exists()) {
                log.error(FILE_NOT_FOUND_ERROR);
                return;
            }

            initializeChoiceTable(resource);

            log.info("Choice table initialization completed, total records inserted  - %s"
                    .formatted(choiceRepository.findAll().size()));

            log.info("Initializing WhiteList table");
            resource = new ClassPathResource(whitelistFilePath);

            if (!resource.exists()) {
                log.error(FILE_NOT_FOUND_ERROR);
                return;
            }
            initializeWhiteListTable(resource);

            log.info("WhiteList table initialization completed, total records inserted  - %s"
                    .formatted(whiteListRepository.findAll().size()));

            log.info("Initializing BlackList table");
            resource = new ClassPathResource(blackListFilePath);

            if (!resource.exists()) {
                log.error(FILE_NOT_FOUND_ERROR);
                return;
            }
            initializeBlackListTable(resource);

            log.info("BlackList table initialization completed, total records inserted  - %s"
                    .formatted(blackListRepository.findAll().size()));

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Columns 0 to 4 hold id, name, description, prefix and code structure. Every row, the first
     * included, is read as data; each cell must be a text cell because getStringCellValue throws
     * on a numeric one, and an absent cell makes getCell return null so the row throws.
     */
    private void initializeProductTable(ClassPathResource resource) {
        // try-with-resources closes the workbook whether or not parsing succeeds.
        try (Workbook workbook = WorkbookFactory.create(resource.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            List<com.brarilix.planner.repository.model.Product> allProducts = new ArrayList<>();
            // A sheet with no rows leaves the list empty and saveAll stores nothing.
            for (Row row : sheet) {
                com.brarilix.planner.repository.model.Product product = new com.brarilix.planner.repository.model.Product();
                product.setProductId(row.getCell(0).getStringCellValue());
                product.setProductName(row.getCell(1).getStringCellValue());
                product.setProductDescription(row.getCell(2).getStringCellValue());
                product.setPrefix(row.getCell(3).getStringCellValue());
                product.setCodeStructure(row.getCell(4).getStringCellValue());

                allProducts.add(product);
            }

            // Saving happens once after the loop, so any row error above skips this call and
            // stores nothing from the file.
            productRepository.saveAll(allProducts);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Column 1 holds the product id, which must already be saved; orElseThrow raises
     * NoSuchElementException for an unknown id and abandons the whole option sheet.
     */
    private void initializeOptionTable(ClassPathResource resource) {
        try (Workbook workbook = WorkbookFactory.create(resource.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            List<Option> allOptions = new ArrayList<>();
            for (Row row : sheet) {
                Option option = new Option();
                String productId = row.getCell(1).getStringCellValue();
                com.brarilix.planner.repository.model.Product product =
                        productRepository.findById(productId).orElseThrow();
                option.setProductId(product);
                option.setOptionId(row.getCell(0).getStringCellValue());
                option.setOptionName(row.getCell(2).getStringCellValue());
                // Sequence, length and start position are numbers stored as text and parsed, e.g.
                // a cell holding "12" gives 12, while "12.0" or an empty string throws
                // NumberFormatException.
                option.setOptionSequence(Integer.parseInt(row.getCell(3).getStringCellValue()));
                option.setOptionLength(Integer.parseInt(row.getCell(4).getStringCellValue()));
                option.setOptionStartPosition(Integer.parseInt(row.getCell(5).getStringCellValue()));

                allOptions.add(option);
            }

            optionRepository.saveAll(allOptions);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Column layout: 0 choice id, 1 product id, 2 option id, 3 name, 4 code, 5 status. Both
     * referenced rows must exist, so a choice naming an option absent from the repository throws
     * and no choice from the sheet is saved.
     */
    private void initializeChoiceTable(ClassPathResource resource) {
        try (Workbook workbook = WorkbookFactory.create(resource.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            List<Choice> allChoices = new ArrayList<>();
            for (Row row : sheet) {
                Choice choice = new Choice();
                String productId = row.getCell(1).getStringCellValue();
                String optionId = row.getCell(2).getStringCellValue();
                com.brarilix.planner.repository.model.Product product = productRepository
                        .findById(productId)
                        .orElseThrow();
                Option option = optionRepository.findById(
                        optionId).orElseThrow();
                choice.setProductId(product);
                choice.setOptionId(option);
                choice.setChoiceId(row.getCell(0).getStringCellValue());
                choice.setChoiceName(row.getCell(3).getStringCellValue());
                choice.setChoiceCode(row.getCell(4).getStringCellValue());
                choice.setChoiceStatus(row.getCell(5).getStringCellValue());


                allChoices.add(choice);
            }

            choiceRepository.saveAll(allChoices);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Column 0 names the product; columns 1 to 26 go to getOptionList, so each row needs 27 text
     * cells.
     */
    private void initializeWhiteListTable(ClassPathResource resource) {
        try (Workbook workbook = WorkbookFactory.create(resource.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            List<WhiteList> allWhiteList = new ArrayList<>();
            for (Row row : sheet) {
                WhiteList whiteList = new WhiteList();
                String productId = row.getCell(0).getStringCellValue();
                com.brarilix.planner.repository.model.Product product =
                        productRepository.findById(productId).orElseThrow();
                whiteList.setProductId(product);
                whiteList.setOptionList(getOptionList(row));
                allWhiteList.add(whiteList);
            }

            whiteListRepository.saveAll(allWhiteList);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Same layout and failure behaviour as the white-list loader, writing to the black-list
     * repository instead.
     */
    private void initializeBlackListTable(ClassPathResource resource) {
        try (Workbook workbook = WorkbookFactory.create(resource.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            List<BlackList> allBlackList = new ArrayList<>();
            for (Row row : sheet) {
                BlackList blackList = new BlackList();
                String productId = row.getCell(0).getStringCellValue();
                com.brarilix.planner.repository.model.Product product
                        = productRepository.findById(productId).orElseThrow();
                blackList.setProductId(product);
                blackList.setOptionList(getOptionList(row));

                allBlackList.add(blackList);
            }

            blackListRepository.saveAll(allBlackList);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Shared by both list loaders. Column 1 is parsed as the integer matrix id; option N comes
     * from column N + 1, e.g. option1 from column 2 and option25 from column 26. Any blank or
     * non-text cell in that range throws and, through the caller's catch, discards the whole
     * sheet.
     */
    private OptionList getOptionList(Row row) {
        OptionList optionList = new OptionList();
        optionList.setMatrixId(Integer.parseInt(row.getCell(1).getStringCellValue()));
        optionList.setOption1(row.getCell(2).getStringCellValue());
        optionList.setOption2(row.getCell(3).getStringCellValue());
        optionList.setOption3(row.getCell(4).getStringCellValue());
        optionList.setOption4(row.getCell(5).getStringCellValue());
        optionList.setOption5(row.getCell(6).getStringCellValue());
        optionList.setOption6(row.getCell(7).getStringCellValue());
        optionList.setOption7(row.getCell(8).getStringCellValue());
        optionList.setOption8(row.getCell(9).getStringCellValue());
        optionList.setOption9(row.getCell(10).getStringCellValue());
        optionList.setOption10(row.getCell(11).getStringCellValue());
        optionList.setOption11(row.getCell(12).getStringCellValue());
        optionList.setOption12(row.getCell(13).getStringCellValue());
        optionList.setOption13(row.getCell(14).getStringCellValue());
        optionList.setOption14(row.getCell(15).getStringCellValue());
        optionList.setOption15(row.getCell(16).getStringCellValue());
        optionList.setOption16(row.getCell(17).getStringCellValue());
        optionList.setOption17(row.getCell(18).getStringCellValue());
        optionList.setOption18(row.getCell(19).getStringCellValue());
        optionList.setOption19(row.getCell(20).getStringCellValue());
        optionList.setOption20(row.getCell(21).getStringCellValue());
        optionList.setOption21(row.getCell(22).getStringCellValue());
        optionList.setOption22(row.getCell(23).getStringCellValue());
        optionList.setOption23(row.getCell(24).getStringCellValue());
        optionList.setOption24(row.getCell(25).getStringCellValue());
        optionList.setOption25(row.getCell(26).getStringCellValue());
        return optionList;
    }
}
