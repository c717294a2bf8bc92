package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Lookups over the characteristics of the compatibility list and the values assigned to products
 * with them.
 */
public interface CharacteristicsMgmtService {

    /**
     * Returns every characteristic, unfiltered; the value lookups below work on one characteristic
     * at a time.
     */
    List<CharacteristicDto> getAllCharacteristics();

    /**
     * Looks up all the values that are defined for the given characteristics in
     * the compatibility list.
     *
     * @param characteristic compatibility characteristic to be searched for
     * values
     * @return collection of values that have been used to create the
     * product list
     */
    Collection<CharacteristicDto.ValueDto> getValuesByCharacteristic(Characteristic characteristic);

    /**
     * Looks up the translation of a certain value of certain characteristic if
     * the enum value has been defined for this compatibility list.
     *
     * @param characteristic characteristic to be checked for values
     * @param value enum value that has been assigned to a product
     * @return String representation of the enum value, empty if not found
     */
    Optional<String> getStringValue(Characteristic characteristic, Object value);
}
