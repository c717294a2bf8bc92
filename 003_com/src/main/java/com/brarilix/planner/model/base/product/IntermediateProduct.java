/*
 * ProductInfo extended with a prefix and two option maps, one keyed by string and one by integer;
 * equality also includes ProductInfo's fields.
 */
package com.brarilix.planner.model.base.product;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class IntermediateProduct extends ProductInfo {
    String prefix;
    Map<String, String> optionDetails;
    Map<Integer, String> optionDetailsById;


}
