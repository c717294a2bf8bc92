package com.brarilix.planner.services;

import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.Product;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PortInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Every check hands its findings back as a list of Validation messages for the caller to report.
 */
public interface ProductValidationService {

    /**
     * Validates the connection of the device to the group, returns
     * messages.
     *
     * @param device the device which is affected
     * @param group the group which is connected to
     * @return validations
     */
    List<Validation> checkLocationGroup(Device device, Group group);

    /**
     * Validates the group which is being integrated, returns messages.
     *
     * @param group the group which is being added
     * @return validations
     */
    List<Validation> checkLocationGroup(Group group);

    /**
     * Validates the device properties changes and the power/cooling size
     * change, returns messages.
     *
     * @param newProperties the device which is being changed
     * @param properties properties of the device
     * @return validations
     */
    List<Validation> checkDevice(Device newProperties, Map<String, Object> properties);

    /**
     * Validates the connection to ensure that there are still free ports for
     * that connection endpoints. Messages may be returned during this process.
     *
     * @param connection connection to be checked
     * @return validations
     */
    List<Validation> checkPortCount(Connection connection);

    /**
     * Validates if the connection is possible to be created. Returns messages
     * if there are any errors.
     * <p>
     * Performs following checks:
     * <ul>
     * <li>Checking speed of ports</li>
     * <li>Checking medium of ports</li>
     * </ul>
     *
     * @return List of validations
     */
    List<Validation> checkConnection(Connection connection, Map<String, Object> properties);

    /**
     * Checks all medium port of device and returns the first possible port,
     * empty if all ports are full.
     *
     * @param deviceId id of the device
     * @param medium medium of port
     * @return Optional<PortInfo>
     */
    Optional<PortInfo> getNextPortByMedium(UUID deviceId, PortMedium medium);

    /**
     * Some devices have ports which could be set invisible to hide for user.
     * Invisible ports are not part of calculation of validation. If all ports
     * have set visibility as not visible, it is checked how many connection is
     * connected to this device, if it is the case then validation between
     * hidden and connection is compared, when they do not match then error
     * message.
     *
     * @param deviceProduct product of the device
     * @param deviceProperties the device
     * @param deviceSubnetSettings subnet settings of the device
     * @param connection connection to be checked
     * @return validations
     */
    List<Validation> checkPortCount(Product deviceProduct, Device deviceProperties,
                                         Map<String, Object> deviceSubnetSettings, Connection connection);

    /**
     * Finds available ports that are not full in PortLayouts
     * definitely, empty in Unrestricted
     *
     * @param device device to search ports on
     * @param medium medium of port
     * @return available ports
     */
    Set<PortInfo> getAvailableByMedium(Device device, PortMedium medium);

    /**
     * Selects available port based on the medium and
     * product information, returns wrapped PortSpec in Optional.
     *
     * @param deviceId id of the device
     * @param product product of the device
     * @param medium medium of port
     * @param type type of port
     * @return PortSpec found by filters from the product
     */
    Optional<Product.PortSpec> selectAvailablePort(UUID deviceId, Product product, PortMedium medium, PortType type);

    /**
     * Selects available port based on the medium and
     * product information, returns wrapped PortSpec in Optional.
     *
     * @param deviceId id of the device
     * @param productCode product code of the device
     * @param medium medium of port
     * @param type type of port
     * @return PortSpec found by filters from the product
     */
    Optional<Product.PortSpec> selectAvailablePort(UUID deviceId, String productCode, PortMedium medium, PortType type);

    /**
     * Selects the first activated PortSpec from the provided list by filters.
     * @param code port code
     * @param product product to take the PortSpec from
     * @return PortSpec from the product found by filters
     */
    Optional<Product.PortSpec> getPortSpec(String code, Product product);
}
