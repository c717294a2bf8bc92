/*
 * Supplies the protection-class and mounting keys shared by GRS products and takes the temperature
 * and power-supply keys from subclasses such as Grs105Layer.
 */
package com.brarilix.planner.model.base.product.grs;

import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.model.base.product.ProductLayer;
import com.brarilix.planner.services.CharacteristicsMgmtService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

@Data
@NoArgsConstructor
@Component
public class GrsLayer extends ProductLayer {

    /**
     * Every layer built through the three-argument constructor hands these same two fixed keys to
     * the parent.
     */
    private static final String GRS_PROTECTION_CLASS_KEY = "IP30";
    private static final String GRS_MOUNTING_KEY = "Rack Mount";

    public GrsLayer(String temperatureKey, String powerKey, CharacteristicsMgmtService characteristicsMgmtService) {
        super(temperatureKey, GRS_PROTECTION_CLASS_KEY, GRS_MOUNTING_KEY, powerKey, characteristicsMgmtService);
    }

    /**
     * Ignores the options map and looks the characteristic up by the fixed IP30 key, so the result
     * does not change with the user's choices.
     */
    @Override
    public Optional<Set<CharacteristicDto.ValueDto>> mapProtectionClass(Map<String, String> options) {
        return mapCharacteristic(Characteristic.PROTECTION_CLASS, GRS_PROTECTION_CLASS_KEY);
    }
}
