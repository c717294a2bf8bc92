/*
 * Converts between the Device model and the DeviceDto used by the controllers, in both directions,
 * as a Spring component implementing DeviceMapper. Each top-level method returns null for null
 * input and otherwise copies fields one by one. Nested IPv4, IPv6-list and system data go through
 * the helper methods below. In the DTO the id is held as UUID text and the IPv4 protocol as its
 * constant name. Lists and maps are rebuilt into new containers, not shared.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.controllers.model.DeviceDto.Ipv4Dto;
import com.brarilix.explorer.controllers.model.DeviceDto.Ipv6Dto;
import com.brarilix.explorer.controllers.model.DeviceDto.SysDto;
import com.brarilix.explorer.model.AccessRights;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.Device.Ipv4;
import com.brarilix.explorer.model.Device.Ipv4.Ipv4Builder;
import com.brarilix.explorer.model.Device.Ipv6;
import com.brarilix.explorer.model.Device.Ipv6.Ipv6Builder;
import com.brarilix.explorer.model.Device.Sys;
import com.brarilix.explorer.model.Device.Sys.SysBuilder;
import com.brarilix.explorer.model.UserAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DeviceMapperImpl implements DeviceMapper {

	/**
	 * Builds the outgoing DTO. A missing id stays unset and is not turned into text. The nested
	 * parts go through ipv4ToIpv4Dto, ipv6ListToIpv6DtoList and sysToSysDto, and each of those
	 * passes null through.
	 */
	@Override
	public DeviceDto toDeviceDto(Device device) {
		if ( device == null ) {
			return null;
		}

		DeviceDto deviceDto = new DeviceDto();

		if ( device.getId() != null ) {
			deviceDto.setId( device.getId().toString() );
		}
		deviceDto.setNetworkInterfaceName( device.getNetworkInterfaceName() );
		deviceDto.setSerialNumber( device.getSerialNumber() );
		deviceDto.setProductFamily( device.getProductFamily() );
		deviceDto.setFirmwareVersion( device.getFirmwareVersion() );
		deviceDto.setWebInterface( device.getWebInterface() );
		deviceDto.setMacAddress( device.getMacAddress() );
		deviceDto.setIpv4( ipv4ToIpv4Dto( device.getIpv4() ) );
		deviceDto.setIpv6( ipv6ListToIpv6DtoList( device.getIpv6() ) );
		deviceDto.setSystem( sysToSysDto( device.getSystem() ) );
		deviceDto.setCertificate( device.getCertificate() );
		deviceDto.setState( device.getState() );
		deviceDto.setClassification( device.getClassification() );
		deviceDto.setSignaling( device.getSignaling() );
		deviceDto.setHiDiscoveryMode( device.getHiDiscoveryMode() );
		deviceDto.setFoundInLastScan( device.isFoundInLastScan() );
		deviceDto.setNextAction( device.getNextAction() );
		Map<UserAction, AccessRights> map = device.getCapabilities();
		if ( map != null ) {
			// Copies into a fresh LinkedHashMap in the source's iteration order, so later changes
			// to one map do not reach the other. When there is no map the setter is skipped.
			deviceDto.setCapabilities( new LinkedHashMap<UserAction, AccessRights>( map ) );
		}
		deviceDto.setLastAction( device.getLastAction() );
		deviceDto.setWaiting( device.getWaiting() );
		deviceDto.setAdvancedConfigNotPossible( device.getAdvancedConfigNotPossible() );
		deviceDto.setHasUnsavedChanges( device.getHasUnsavedChanges() );
		deviceDto.setSecureBootStatus( device.getSecureBootStatus() );

		return deviceDto;
	}

	/**
	 * Reverses toDeviceDto for incoming data. Unlike the outgoing direction, waiting and
	 * advancedConfigNotPossible are not read from the DTO, so the new Device keeps the values it
	 * was constructed with.
	 */
	@Override
	public Device toDevice(DeviceDto dto) {
		if ( dto == null ) {
			return null;
		}

		Device device = new Device();

		if ( dto.getId() != null ) {
			// UUID.fromString throws IllegalArgumentException for text that is not a UUID. A
			// malformed id therefore fails the whole conversion rather than being dropped.
			device.setId( UUID.fromString( dto.getId() ) );
		}
		device.setNetworkInterfaceName( dto.getNetworkInterfaceName() );
		device.setSerialNumber( dto.getSerialNumber() );
		device.setProductFamily( dto.getProductFamily() );
		device.setFirmwareVersion( dto.getFirmwareVersion() );
		device.setWebInterface( dto.getWebInterface() );
		device.setMacAddress( dto.getMacAddress() );
		device.setIpv4( toDeviceIpV4( dto.getIpv4() ) );
		device.setIpv6( ipv6DtoListToIpv6List( dto.getIpv6() ) );
		device.setSystem( sysDtoToSys( dto.getSystem() ) );
		device.setCertificate( dto.getCertificate() );
		device.setState( dto.getState() );
		device.setClassification( dto.getClassification() );
		device.setSignaling( dto.getSignaling() );
		device.setHiDiscoveryMode( dto.getHiDiscoveryMode() );
		// The flag is copied only when present; when the DTO holds null, the device keeps its
		// initial value.
		if ( dto.getFoundInLastScan() != null ) {
			device.setFoundInLastScan( dto.getFoundInLastScan() );
		}
		device.setNextAction( dto.getNextAction() );
		Map<UserAction, AccessRights> map = dto.getCapabilities();
		if ( map != null ) {
			device.setCapabilities( new LinkedHashMap<UserAction, AccessRights>( map ) );
		}
		device.setLastAction( dto.getLastAction() );
		device.setHasUnsavedChanges( dto.getHasUnsavedChanges() );
		device.setSecureBootStatus( dto.getSecureBootStatus() );

		return device;
	}

	/**
	 * Part of the DeviceMapper contract; toDevice also calls it for the nested IPv4 block.
	 */
	@Override
	public Ipv4 toDeviceIpV4(Ipv4Dto ipv4Dto) {
		if ( ipv4Dto == null ) {
			return null;
		}

		Ipv4Builder ipv4 = Ipv4.builder();

		ipv4.address( ipv4Dto.getAddress() );
		ipv4.prefix( ipv4Dto.getPrefix() );
		ipv4.gateway( ipv4Dto.getGateway() );
		if ( ipv4Dto.getNetworkProtocol() != null ) {
			// Enum.valueOf needs the exact constant name, case included, and throws
			// IllegalArgumentException for any other text. Because it pairs with name() in
			// ipv4ToIpv4Dto, a value written there maps back to the same constant.
			ipv4.networkProtocol( Enum.valueOf( Ipv4.NetworkProtocol.class, ipv4Dto.getNetworkProtocol() ) );
		}

		return ipv4.build();
	}

	protected Ipv4Dto ipv4ToIpv4Dto(Ipv4 ipv4) {
		if ( ipv4 == null ) {
			return null;
		}

		Ipv4Dto ipv4Dto = new Ipv4Dto();

		ipv4Dto.setAddress( ipv4.getAddress() );
		ipv4Dto.setPrefix( ipv4.getPrefix() );
		ipv4Dto.setGateway( ipv4.getGateway() );
		// Writes name() rather than toString(), so toDeviceIpV4 can restore the constant with
		// Enum.valueOf.
		if ( ipv4.getNetworkProtocol() != null ) {
			ipv4Dto.setNetworkProtocol( ipv4.getNetworkProtocol().name() );
		}

		return ipv4Dto;
	}

	protected Ipv6Dto ipv6ToIpv6Dto(Ipv6 ipv6) {
		if ( ipv6 == null ) {
			return null;
		}

		Ipv6Dto ipv6Dto = new Ipv6Dto();

		ipv6Dto.setAddress( ipv6.getAddress() );
		ipv6Dto.setPrefix( ipv6.getPrefix() );
		ipv6Dto.setLinkLocal( ipv6.isLinkLocal() );

		return ipv6Dto;
	}

	/**
	 * Keeps the list's order and size. A null element becomes a null entry, because ipv6ToIpv6Dto
	 * returns null for it. For example, a device with two addresses yields a two-entry list in the
	 * same order.
	 */
	protected List<Ipv6Dto> ipv6ListToIpv6DtoList(List<Ipv6> list) {
		if ( list == null ) {
			return null;
		}

		List<Ipv6Dto> list1 = new ArrayList<Ipv6Dto>( list.size() );
		for ( Ipv6 ipv6 : list ) {
			list1.add( ipv6ToIpv6Dto( ipv6 ) );
		}

		return list1;
	}

	protected SysDto sysToSysDto(Sys sys) {
		if ( sys == null ) {
			return null;
		}

		SysDto sysDto = new SysDto();

		sysDto.setName( sys.getName() );
		sysDto.setLocation( sys.getLocation() );
		sysDto.setContact( sys.getContact() );
		sysDto.setUpTime( sys.getUpTime() );

		return sysDto;
	}

	/**
	 * Only address and prefix are passed to the builder. The DTO's linkLocal flag is not carried
	 * back into the model.
	 */
	protected Ipv6 ipv6DtoToIpv6(Ipv6Dto ipv6Dto) {
		if ( ipv6Dto == null ) {
			return null;
		}

		Ipv6Builder ipv6 = Ipv6.builder();

		ipv6.address( ipv6Dto.getAddress() );
		ipv6.prefix( ipv6Dto.getPrefix() );

		return ipv6.build();
	}

	/**
	 * Follows the same order, size and null-element rules as ipv6ListToIpv6DtoList.
	 */
	protected List<Ipv6> ipv6DtoListToIpv6List(List<Ipv6Dto> list) {
		if ( list == null ) {
			return null;
		}

		List<Ipv6> list1 = new ArrayList<Ipv6>( list.size() );
		for ( Ipv6Dto ipv6Dto : list ) {
			list1.add( ipv6DtoToIpv6( ipv6Dto ) );
		}

		return list1;
	}

	/**
	 * Mirrors sysToSysDto field for field, so name, location, contact and upTime survive a round
	 * trip.
	 */
	protected Sys sysDtoToSys(SysDto sysDto) {
		if ( sysDto == null ) {
			return null;
		}

		SysBuilder sys = Sys.builder();

		sys.name( sysDto.getName() );
		sys.location( sysDto.getLocation() );
		sys.contact( sysDto.getContact() );
		sys.upTime( sysDto.getUpTime() );

		return sys.build();
	}
}
