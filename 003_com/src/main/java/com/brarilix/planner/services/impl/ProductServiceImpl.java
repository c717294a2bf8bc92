/*
 * Turns a product code string into a Product. A prefix check picks a fixed product id, then the
 * code is cut into option segments whose lengths come from the option repository. The segments are
 * checked against white and black list queries, and each segment is resolved to a choice. The
 * resolved choices go to a prefix-specific layer that builds characteristics and port data.
 * getProductInfo drives this path, while findPortsByCharactersitics filters the ports of a product
 * that has already been built.
 */
package com.brarilix.planner.services.impl;

import com.google.common.base.Strings;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.product.ProductMapper;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.model.base.product.IntermediateProduct;
import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.Product;
import com.brarilix.planner.model.base.product.ProductPortData;
import com.brarilix.planner.model.base.product.brs.BrsLayer;
import com.brarilix.planner.model.base.product.grs.Grs105Layer;
import com.brarilix.planner.repository.BlackListRepository;
import com.brarilix.planner.repository.BlackListSpecifications;
import com.brarilix.planner.repository.ChoiceRepository;
import com.brarilix.planner.repository.OptionRepository;
import com.brarilix.planner.repository.ProductRepository;
import com.brarilix.planner.repository.WhiteListRepository;
import com.brarilix.planner.repository.WhiteListSpecifications;
import com.brarilix.planner.repository.model.BlackList;
import com.brarilix.planner.repository.model.Option;
import com.brarilix.planner.repository.model.OptionList;
import com.brarilix.planner.repository.model.WhiteList;
import com.brarilix.planner.services.CharacteristicsMgmtService;
import com.brarilix.planner.services.ProductService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProductServiceImpl implements ProductService {
	
	final CharacteristicsMgmtService characteristicsMgmtService;
	final WhiteListRepository whiteListRepository;
	final OptionRepository optionRepository;
	final ProductRepository productRepository;
	final BlackListRepository blackListRepository;
	final ChoiceRepository choiceRepository;
	final BrsLayer brsLayer;
	final Grs105Layer grs105Layer;

	final ProductMapper mapper;

	final String INVALID_PRODUCT_CODE = "Invalid Product Code";

	public ProductServiceImpl(CharacteristicsMgmtService characteristicsMgmtService,
			WhiteListRepository whiteListRepository, OptionRepository optionRepository,
			ProductRepository productRepository, BlackListRepository blackListRepository,
			ChoiceRepository choiceRepository, ProductMapper mapper) {
		super();
		this.characteristicsMgmtService = characteristicsMgmtService;
		this.whiteListRepository = whiteListRepository;
		this.optionRepository = optionRepository;
		this.productRepository = productRepository;
		this.blackListRepository = blackListRepository;
		this.choiceRepository = choiceRepository;
		// Both layers are built here rather than injected and share the injected
		// characteristicsMgmtService.
		this.brsLayer = new BrsLayer(characteristicsMgmtService);
		this.grs105Layer = new Grs105Layer(characteristicsMgmtService);
		this.mapper = mapper;
	}

	@Override
	public Product getProductInfo(String productCode) {
		
		// A null or empty code yields null rather than an exception; the failures below throw
		// ConstraintViolation instead.
		if (Strings.isNullOrEmpty(productCode)) {
			return null;
		}

		Product product = new Product();
		// Dashes are stripped before lookup and slicing, so segment lengths count only the other
		// characters; the code with dashes is what gets stored back on the product.
		String productId = findProductId(productCode.replace("-", ""));

		if (productId != null) {

			log.info("ProductId found - " + productId);
			IntermediateProduct intermediateProduct =  verifyProductCodeAndGenerateProductObject(productId, productCode.replace("-", ""));
			intermediateProduct.setProductCode(productCode);
			product = mapper.toProduct(intermediateProduct);
			product.setProductCode(productCode);

			Map<String, Set<CharacteristicDto.ValueDto>> characteristics = new HashMap<>();
			List<ProductPortData> portData = new ArrayList<>();
			// The prefix comes from the product record, not from the code text. Any prefix other
			// than BRS or GRS falls to default and leaves characteristics and port data empty.
			switch (intermediateProduct.getPrefix()) {
			case "BRS": 
				characteristics = brsLayer.createCharacteristicObject(intermediateProduct.getOptionDetails());
				portData = brsLayer.mapPorts(intermediateProduct.getOptionDetailsById());
				break;
			case "GRS": 
				// Takes the sixth character of the code as given, dashes included; for a code
				// starting GRS105 it is 5. Only 5 or 6 use grs105Layer, and any other GRS code
				// returns empty characteristics and ports.
				String index = productCode.substring(5, 6);
				if (index.equals("5") || index.equals("6")) {
					characteristics = grs105Layer.createCharacteristicObject(intermediateProduct.getOptionDetails());
					portData = grs105Layer.mapPorts(intermediateProduct.getOptionDetailsById());
				}
				break;
			default: 
			}
			product.setCharacteristics(characteristics);
			product.setPortData(portData);

			return product;
		} else {
			log.error("ProductId not found in DB");
			// Reached when the dash-free code is too short or has an unknown prefix; the product
			// passed is the empty one created above.
			throw new ConstraintViolation(product, "", null, "ProductId not found in DB");
		}
		
	}

	/**
	 * Maps the dash-free code to a fixed product id by its first three characters, BRS or GRS.
	 * Codes under 11 characters or with another prefix give null, which getProductInfo turns into
	 * a ConstraintViolation.
	 */
	private String findProductId(String productCode) {

		String productId = null;
	
		if (productCode.length() >= 11) {
			String opt1 = productCode.substring(0,3);
			if (opt1.equals("BRS")) {
				productId = "Config215832";
			}
			else if (opt1.equals("GRS")) {
				productId = "Config704513";
			}
		}
		
		return productId;
	}
	

	@Override
	public IntermediateProduct verifyProductCodeAndGenerateProductObject(String productId, String productCode) {
		IntermediateProduct finalObject = new IntermediateProduct();

		com.brarilix.planner.repository.model.Product product = productRepository.findById(productId).orElseThrow();
		List<Integer> optionStartOptionLengthPair = new ArrayList<>();
		// Holds 25 slots to match the setOption1 to setOption25 calls in toOptionList; slots past
		// the product's option count stay null.
		List<String> allOptions = new ArrayList<>(Collections.nCopies(25, null));
		List<Option> allOptionOfProduct = optionRepository.getAllOptionOfProductId(product);
		// Segment lengths follow the order in which the repository returns the options, and that
		// order sets the slicing.
		allOptionOfProduct.forEach((option) -> optionStartOptionLengthPair.add(option.getOptionLength()));

		// Together with the end check in the loop, this forces the code length to equal the sum of
		// the option lengths. Example: lengths 3, 2 and 4 sum to 9. A 10-character code fails
		// here, and an 8-character code fails at the third segment because its end 9 exceeds 8. A
		// 9-character code is cut into [0,3), [3,5) and [5,9).
		if (productCode.length() > allOptionOfProduct.stream().mapToInt(Option::getOptionLength).sum()) {
			throw new ConstraintViolation(product, "", null, INVALID_PRODUCT_CODE);
		}
	
		int start = 0;
		for (int i = 0; i < optionStartOptionLengthPair.size(); i++) {
			int optionLength = optionStartOptionLengthPair.get(i);
			int end = start + optionLength;
			if (end > productCode.length()) {
				throw new ConstraintViolation(product, "", null, INVALID_PRODUCT_CODE);
			}
			allOptions.set(i, productCode.substring(start, end));
			start = end;
		}

		// The code passes only if at least one white list row matches the sliced options and no
		// black list row does.
		List<WhiteList> productFoundInWhiteList = whiteListRepository
				.findAll(WhiteListSpecifications.validateProductCode(product, toOptionList(allOptions)));
		log.info("Product found in WhiteList, ProductId - " + productFoundInWhiteList);

		List<BlackList> productFoundInBlackList = blackListRepository
				.findAll(BlackListSpecifications.validateProductCode(product, toOptionList(allOptions)));

		log.info("Product found in BlackList, ProductId - " + productFoundInBlackList);

		if (productFoundInWhiteList.isEmpty() || (!productFoundInBlackList.isEmpty())) {
			throw new ConstraintViolation(product, "", productCode, "product.invalid", INVALID_PRODUCT_CODE);
		} else {
			
			finalObject.setProductId(productId);
			finalObject.setProductCode(productCode);
			finalObject.setName(product.getProductName());
			finalObject.setDescription(product.getProductDescription());
			finalObject.setImage("NA");
			finalObject.setPrefix(product.getPrefix());

			Map<String, String> choiceValues = new HashMap<>();
			Map<Integer, String> choiceIdValues = new HashMap<>();

			// Index i pairs each option with the segment cut for it above, so this loop relies on
			// the same option order as the slicing loop.
			for (int i = 0; i < allOptionOfProduct.size(); i++) {
				Option option = optionRepository.findById(allOptionOfProduct.get(i).getOptionId()).orElseThrow();

				String choiceName = choiceRepository.getChoiceNameByProductIdOptionIdChoiceCode(product, option,
						allOptions.get(i));
				choiceValues.put(option.getOptionName(), choiceName);
				choiceIdValues.put(option.getOptionSequence(), choiceName);

				String code = choiceRepository.findAllByProductId(product, option, allOptions.get(i));
				// Written under the same sequence key as the choice name just above, so
				// choiceIdValues keeps this code while choiceValues keeps the name.
				choiceIdValues.put(option.getOptionSequence(), code);
			}
			finalObject.setOptionDetails(choiceValues); 
			finalObject.setOptionDetailsById(choiceIdValues);  
			return finalObject;
		}
	}

	@Override
	public Set<String> findPortsByCharactersitics(Product product, Set<PortSpeed> speed, Set<PortMedium> medium,
			Set<PortType> type) {
		// A null filter set becomes a null array passed to the product's port queries; a non-null
		// set becomes an array of its members.
		PortSpeed[] speedValues = Optional.ofNullable(speed).map(v -> v.toArray(new PortSpeed[speed.size()]))
				.orElse(null);
		PortMedium[] mediumValues = Optional.ofNullable(medium).map(v -> v.toArray(new PortMedium[medium.size()]))
				.orElse(null);
		PortType[] typeValues = Optional.ofNullable(type).map(v -> v.toArray(new PortType[type.size()])).orElse(null);
		
		// The result is the key set from getPortMap narrowed to ports that match speed, medium and
		// type in turn, and that same set object is returned.
		Set<String> pIds = product.getPortMap().keySet();
		pIds.retainAll(product.getPortsBySpeed(speedValues));
		pIds.retainAll(product.getPortsByMedium(mediumValues));
		pIds.retainAll(product.getPortsByTypes(typeValues));

		return pIds;
	}
	
	/**
	 * Copies the 25 slots into an OptionList through setters found by reflection, with slot i
	 * going to setOption(i+1).
	 */
	private OptionList toOptionList(List<String> optionListValue) {
	    OptionList optionList = new OptionList();
	    Method setterMethod;

	    try {

	        Class<?> optionListClass = OptionList.class;
	      
	        for (int i = 0; i < 25; i++) {
	            setterMethod = optionListClass.getMethod("setOption" + (i + 1), String.class);
	            setterMethod.invoke(optionList, optionListValue.get(i));
	        }
	    } catch (Exception e) {
	        log.error(e.getMessage());
	    }
	    return optionList;
	}

}
