/*
 * Declares the conversions between NetworkInterface and NetworkInterfaceDto, for single objects
 * and for lists. It also supplies the two default map methods that turn an InetAddress into its
 * text form and back; the implementation uses these for the ipAddress field.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.NetworkInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface NetworkInterfaceMapper {

	NetworkInterfaceDto toDto(NetworkInterface networkInterface);

	NetworkInterface toModelObject(NetworkInterfaceDto networkInterfaceDto);

	List<NetworkInterfaceDto> toDtoList(List<NetworkInterface> networkInterfaceList);

	List<NetworkInterface> toModelObjectList(List<NetworkInterfaceDto> networkInterfaceDtoList);

	default String map(InetAddress input) {
		if (input == null) {
			return null;
		}
		return input.getHostAddress();
	}

	default InetAddress map(String input) {
		InetAddress output;
		if (input == null) {
			output = null;
		} else {
			try {
				output = InetAddress.getByName(input);
			} catch (UnknownHostException e) {
				output = null;
			}
		}
		return output;
	}
}
