/*
 * Holds the product-key list of an activation request, starting empty. Callers fill it by calling
 * addProductKey once per key, and each call appends a new entry in call order.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ActivationProductKeysWrapperDto {

    //list of product keys
    @JsonProperty
    List<ActivationProductKeyDto> activationProductKey = new ArrayList<>();

    @JsonIgnore
    public ActivationProductKeysWrapperDto() {}

    @JsonIgnore
    public void addProductKey(String itemId, Integer activationQuantity, String comments){
        ActivationProductKeyDto activationProductKeyDto = new ActivationProductKeyDto();
        activationProductKeyDto.setPkId(itemId);
        activationProductKeyDto.setActivationComments(comments);
        // The passed quantity replaces the entry's default of 1, so a null argument leaves the
        // quantity null rather than 1.
        activationProductKeyDto.setActivationQuantity(activationQuantity);
        activationProductKey.add(activationProductKeyDto);
    }
}
