/*
 * Implements NetworkInterfaceMapper as a Spring component. Each field is copied between
 * NetworkInterface and its DTO, and the IP address is routed through the interface's default map
 * methods. The list methods call the single-item methods in order, so null handling and ordering
 * match in both directions.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.NetworkInterface;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NetworkInterfaceMapperImpl implements NetworkInterfaceMapper {

	@Override
	public NetworkInterfaceDto toDto(NetworkInterface networkInterface) {
		if ( networkInterface == null ) {
			return null;
		}

		NetworkInterfaceDto networkInterfaceDto = new NetworkInterfaceDto();

		networkInterfaceDto.setIndex( networkInterface.getIndex() );
		networkInterfaceDto.setName( networkInterface.getName() );
		networkInterfaceDto.setDescription( networkInterface.getDescription() );
		networkInterfaceDto.setIpAddress( map( networkInterface.getIpAddress() ) );
		networkInterfaceDto.setPrefixLength( networkInterface.getPrefixLength() );
		networkInterfaceDto.setMacAddress( networkInterface.getMacAddress() );
		networkInterfaceDto.setSelected( networkInterface.getSelected() );

		return networkInterfaceDto;
	}

	/**
	 * map(String) turns the text back into an InetAddress. An address that cannot be resolved
	 * leaves ipAddress null rather than failing the conversion.
	 */
	@Override
	public NetworkInterface toModelObject(NetworkInterfaceDto networkInterfaceDto) {
		if ( networkInterfaceDto == null ) {
			return null;
		}

		NetworkInterface networkInterface = new NetworkInterface();

		networkInterface.setIndex( networkInterfaceDto.getIndex() );
		networkInterface.setName( networkInterfaceDto.getName() );
		networkInterface.setDescription( networkInterfaceDto.getDescription() );
		networkInterface.setIpAddress( map( networkInterfaceDto.getIpAddress() ) );
		networkInterface.setPrefixLength( networkInterfaceDto.getPrefixLength() );
		networkInterface.setMacAddress( networkInterfaceDto.getMacAddress() );
		networkInterface.setSelected( networkInterfaceDto.getSelected() );

		return networkInterface;
	}

	/**
	 * A null list gives null and an empty list gives a new empty list. Null elements become null
	 * entries, since toDto returns null for them.
	 */
	@Override
	public List<NetworkInterfaceDto> toDtoList(List<NetworkInterface> networkInterfaceList) {
		if ( networkInterfaceList == null ) {
			return null;
		}

		List<NetworkInterfaceDto> list = new ArrayList<NetworkInterfaceDto>( networkInterfaceList.size() );
		for ( NetworkInterface networkInterface : networkInterfaceList ) {
			list.add( toDto( networkInterface ) );
		}

		return list;
	}

	/**
	 * Applies the same null, empty and ordering rules as toDtoList, in the opposite direction.
	 */
	@Override
	public List<NetworkInterface> toModelObjectList(List<NetworkInterfaceDto> networkInterfaceDtoList) {
		if ( networkInterfaceDtoList == null ) {
			return null;
		}

		List<NetworkInterface> list = new ArrayList<NetworkInterface>( networkInterfaceDtoList.size() );
		for ( NetworkInterfaceDto networkInterfaceDto : networkInterfaceDtoList ) {
			list.add( toModelObject( networkInterfaceDto ) );
		}

		return list;
	}
}
