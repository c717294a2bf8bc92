/*
 * Builds the CLI configuration for one switch, router or firewall as an ordered list of commands,
 * and checks IPv4 and IPv6 settings across the topology. getConfiguration looks up the device and
 * derives a sanitized configuration name. It then concatenates command streams in a fixed order:
 * enable, IP parameters, port names, DNS, system data, VLANs and routing, the MRP ring, sub-rings,
 * and last the template and custom CLI text. Each helper queries the injected topology, subnet,
 * redundancy and template services on every call and keeps no state between calls. The ring
 * helpers take local ports from connections that lead to other ring members, and fall back to 1/1
 * and 1/2 when fewer than two are found.
 */
package com.brarilix.planner.services.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.brarilix.planner.controllers.model.project.ExportFormat;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.CLIChoiceCommand;
import com.brarilix.planner.model.base.CLICommand;
import com.brarilix.planner.model.base.CLICommandOnly;
import com.brarilix.planner.model.base.CLITextCommand;
import com.brarilix.planner.model.base.Configuration;
import com.brarilix.planner.model.base.redundancy.MRPRing;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.model.base.subnet.GatewaySettings;
import com.brarilix.planner.model.base.subnet.IpUtils;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.subnet.VlanMember;
import com.brarilix.planner.model.base.subnet.VlanPortMember;
import com.brarilix.planner.model.base.subnet.VlanSettings;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.services.RedundancyService;
import com.brarilix.planner.services.SubnetService;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.template.cli.CliTemplateService;
import com.brarilix.planner.template.cli.TemplateStackService;

import inet.ipaddr.IPAddressString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationServiceImpl implements ConfigurationService {

    /**
     * Fixed command keywords shared by the builders below; several later constants are composed
     * from these prefixes.
     */
    private static final String CMD_IP_ROUTING = "ip routing";
    private static final String CMD_ROUTING_ADD = "routing add";
    private static final String CMD_VLAN_ADD = "vlan add";
    private static final String CMD_VLAN_DATABASE = "vlan database";
    private static final String CMD_EXIT = "exit";
    private static final String CMD_CONFIGURE = "configure";
    private static final String ZERO_IP = "0.0.0.0";
    /**
     * Two-part name pattern, address first and device name second, joined by a double underscore;
     * getConfiguration later replaces dots and whitespace in the result.
     */
    private static final String CONFIG_NAME = "%s__%s";

    private static final String MRP_DOMAIN_PREFIX = "mrp domain";
    private static final String MRP_DOMAIN_MODIFY_PREFIX = "mrp domain modify";
    private static final String MRP_MODE_MANAGER = "manager";
    private static final String MRP_MODE_CLIENT = "client";
    private static final String MRP_DEFAULT_DOMAIN = "default-domain";
    private static final String CMD_MRP_ADD_DOMAIN = "mrp domain add";
    /**
     * Sub-ring commands are composed from this prefix; the %d slots take the sub-ring instance
     * number and the %s slots take a port identifier or ring name.
     */
    private static final String SUB_RING_PREFIX = "sub-ring";
    private static final String CMD_SUB_RING_MODIFY = SUB_RING_PREFIX + " modify";
    private static final String CMD_SUB_RING_ENABLED = SUB_RING_PREFIX + " enable";
    private static final String CMD_SUB_RING_ADD_INSTANCE = SUB_RING_PREFIX + " add %d";
    private static final String CMD_SUB_RING_MODIFY_PORT = CMD_SUB_RING_MODIFY + " %d port %s";
    private static final String CMD_SUB_RING_MODIFY_NAME = CMD_SUB_RING_MODIFY + " %d name %s";
    private static final String CMD_SUB_RING_MODIFY_VLAN = CMD_SUB_RING_MODIFY + " %d vlan %d";
    private static final String CMD_SUB_RING_SET_MANAGER = CMD_SUB_RING_MODIFY + " %d mode manager";
    private static final String CMD_SUB_RING_SET_REDUNDANT_MANAGER = CMD_SUB_RING_MODIFY + " %d mode redundant-manager";
    private static final String CMD_SUB_RING_SET_SINGLE_MANAGER = CMD_SUB_RING_MODIFY + " %d mode single-manager";
    private static final String CMD_SUB_RING_ENABLE = CMD_SUB_RING_ENABLED + " %d";
    private static final String CMD_SUB_RING_OPERATION = SUB_RING_PREFIX + " operation";
    private static final String CMD_MRP_SET_PRIMARY_PORT = MRP_DOMAIN_MODIFY_PREFIX + " port primary";
    private static final String CMD_MRP_SET_SECONDARY_PORT = MRP_DOMAIN_MODIFY_PREFIX + " port secondary";
    private static final String CMD_MRP_SET_MODE = MRP_DOMAIN_MODIFY_PREFIX + "  mode";
    private static final String CMD_MRP_SET_RECOVERY_DELAY = MRP_DOMAIN_MODIFY_PREFIX + " recovery-delay";
    private static final String CMD_MRP_SET_VLAN_ID = MRP_DOMAIN_MODIFY_PREFIX + " vlan";
    private static final String CMD_MRP_SET_MRP_RING_NAME = MRP_DOMAIN_MODIFY_PREFIX + " name";
    private static final String CMD_MRP_OPERATION_ENABLE = MRP_DOMAIN_MODIFY_PREFIX + " operation enable";
    private static final String CMD_MRP_ENABLE = "mrp operation enable";
    /**
     * Fallback ring ports, used in both the MRP path and the sub-ring client path whenever fewer
     * than two ring ports are found for the device.
     */
    private static final String MRP_DEFAULT_PRIMARY_PORT = "1/1";
    private static final String MRP_DEFAULT_SECONDARY_PORT = "1/2";
    /**
     * The %s slot takes the secondary port identifier.
     */
    private static final String MRP_DISABLE_FIXED_BACKUP = "mrp domain modify port secondary %s fixed-backup disable";
    private static final String MRP_ENABLE_FIXED_BACKUP = "mrp domain modify port secondary %s fixed-backup enable";
    private static final String MRP_ENABLE_ADVANCED_MODE = "mrp domain modify advanced-mode enable";
    private static final String DISABLE_STP_ON_PORT = "no spanning-tree";
    /**
     * Contains a newline, so one command value carries both the interface selection and the
     * spanning-tree line; disableSTPOnPort fills the %s with the port identifier.
     */
    private static final String CMD_DISABLE_STP = "interface %s\n" + DISABLE_STP_ON_PORT + " mode";
    private static final String SELECT_INTERFACE = "interface";
    private static final String SET_NAME = "name";
    /**
     * The port description is wrapped in literal double quotes, giving for example "1/3 - core"
     * for port 1/3 facing a device named core.
     */
    private static final String PORT_NAME_FORMAT = "\"%s - %s\"";

    /**
     * Injected collaborators supply topology lookups, subnet and VLAN data, ring data, and
     * template assignment and content; they are queried afresh on every call.
     */
    @Autowired
    private TopologyService topo;

    @Autowired
    private SubnetService subnetService;

    @Autowired
    private RedundancyService redundancyService;

    @Autowired
    private TemplateStackService templateStackService;

    @Autowired
    private CliTemplateService templateService;

    /**
     * Returns null, not an empty configuration, when the ID is unknown or the device is not a
     * switch, router or firewall, so callers must check for null.
     */
    @Override
    public Configuration getConfiguration(ExportFormat format, UUID deviceId) {
        Optional<Device> oDevice = topo.findDeviceById(deviceId);
        if (oDevice.isEmpty() || !oDevice.map(d -> d.getDeviceType() == DeviceType.SWITCH || d.getDeviceType() == DeviceType.ROUTER || d.getDeviceType() == DeviceType.FIREWALL).orElse(false)) {
            return null;// handle request to generate config for non-switch device.
        }

        Device device = oDevice.get();
        // A missing system block is replaced by an empty one, so the name lookups below need no
        // null checks.
        Device.Sys sys = Optional.ofNullable(device.getSystem()).orElseGet(Device.Sys::new);

        // Falls back to the UUID text when the system name is null or empty, so the configuration
        // name always has a device part.
        String deviceName = Strings.isNullOrEmpty(sys.getName()) ? device.getId().toString() : sys.getName();
        Ipv4Settings ipv4 = subnetService.findIpv4SettingsByMemberId(deviceId).orElseGet(Ipv4Settings::new);

        String configName = CONFIG_NAME.formatted(Objects.toString(ipv4.getAddress(), ZERO_IP), deviceName);

        // Only the presence of a template ID list is checked here. It decides whether an exit is
        // emitted before the template output, which matches getCliFromTemplates, since that method
        // produces stack commands only in the same case.
        Boolean hasCliTemplates = templateStackService.getDeviceTemplateIds(deviceId).isPresent();

        // The stream order is the order of the exported commands, and each helper is called
        // eagerly while the arguments are built. The leading enable and the final exit carry a
        // flag that is true only for the script format. deviceName takes the raw system name,
        // possibly null, unlike the sanitized configuration name.
        return Configuration.builder()
                .id(deviceId)
                .name(configName.replaceAll("[\\.\\s]", "_")) // replace dots and whitespace with '_'
                .ipV4Address(ipv4.getAddress())
                .deviceName(sys.getName())
                .commands(Streams.concat(
                        Stream.of(CLICommandOnly.create("enable", format == ExportFormat.script)),
                        applyIpSettings(ipv4, device.getIpv6()),
                        applyPortSettings(device),
                        getDnsServerSettings(ipv4),
                        getSystemSettings(device),
                        getVlanConfiguration(deviceId),
                        getMRPConfiguration(deviceId),
                        getSubRingConfiguration(deviceId),
                        Stream.of(CLICommandOnly.create(CMD_EXIT, hasCliTemplates)),
                        getCliFromTemplates(deviceId),
                        Stream.of(CLICommandOnly.create(CMD_EXIT, format == ExportFormat.script))
                ).toList())
                .build();
    }

    /**
     * Emits nothing unless IPv4 is valid or IPv6 is valid and not link-local; a link-local IPv6
     * address on its own never produces commands.
     */
    private Stream<CLICommand> applyIpSettings(Ipv4Settings ipv4Settings, Device.Ipv6 ipv6Settings) {
        Ipv4Settings ipv4 = Optional.ofNullable(ipv4Settings).orElseGet(Ipv4Settings::new);
        Device.Ipv6 ipv6 = Optional.ofNullable(ipv6Settings).orElseGet(Device.Ipv6::new);
        boolean hasIpSettings = ipv4.isValid() || (ipv6.isValid() && !ipv6.isLinkLocal());

        if (!hasIpSettings) {
            return Stream.empty();
        }

        return Stream.of(
                CLIChoiceCommand.create("network parms", () -> ipv4.isValid() ?
                        String.join(" ",
                                Objects.toString(ipv4.getAddress(), ZERO_IP),
                                Objects.toString(ipv4.getSubnetMask(), ZERO_IP),
                                Objects.toString(ipv4.getGateway(), ZERO_IP))
                        : null),
                CLICommandOnly.create("network protocol none", ipv4.isValid()),
                CLIChoiceCommand.create("network ipv6", ipv6.isValid() && !ipv6.isLinkLocal() ? "operation" : null),
                CLIChoiceCommand.create("network ipv6 address add", () -> ipv6.isValid() && !ipv6.isLinkLocal() ?
                        String.join(" ", ipv6.getAddress(),
                                Objects.toString(ipv6.getPrefix())) : null)
                )
                .filter(Objects::nonNull);
    }

    /**
     * Names every connected port after the device at the far end. The local side is found by
     * comparing this device with the connection's source device. As source it uses the source port
     * and the destination device's name; otherwise it uses the target port and the source device's
     * name.
     */
    private Stream<CLICommand> applyPortSettings(Device device) {
        Set<Connection> connections = topo.findConnectionsByDeviceId(device.getId());
        List<CLICommand> commands = new ArrayList<>();
        // The surrounding configure and exit pair carries a flag that is true only when the device
        // has at least one connection.
        commands.add(CLICommandOnly.create(CMD_CONFIGURE, !connections.isEmpty()));
        connections.forEach(c -> {
            if (c.getSourceDevice().equals(device)) {
                commands.add(CLIChoiceCommand.create(SELECT_INTERFACE, c.getSourcePort().getIdentifier()));
                commands.add(CLIChoiceCommand.create(SET_NAME, String.format(PORT_NAME_FORMAT, c.getSourcePort().getIdentifier(), c.getDestinationDevice().getName())));
            } else {
                commands.add(CLIChoiceCommand.create(SELECT_INTERFACE, c.getTargetPort().getIdentifier()));
                commands.add(CLIChoiceCommand.create(SET_NAME, String.format(PORT_NAME_FORMAT, c.getTargetPort().getIdentifier(), c.getSourceDevice().getName())));
            }
            // Each interface block is closed with its own exit before the next connection is
            // handled.
            commands.add(CLICommandOnly.create(CMD_EXIT, true));
        });
        commands.add(CLICommandOnly.create(CMD_EXIT, !connections.isEmpty()));
        return commands.stream();
    }

    /**
     * Location is taken from the device's group name, while contact and name come from the system
     * block. If all three are null or empty, the stream is empty and no configure block is
     * produced.
     */
    @Override
    public Stream<CLICommand> getSystemSettings(Device device) {
        Group group = Optional.ofNullable(device.getGroup()).orElseGet(Group::new);
        Device.Sys sys = Optional.ofNullable(device.getSystem()).orElseGet(Device.Sys::new);

        boolean hasSystemSettings = Stream.of(
                        sys.getContact(),
                        group.getName(),
                        sys.getName())
                .map(Strings::emptyToNull)
                .anyMatch(Objects::nonNull);

        if (!hasSystemSettings) {
            return Stream.empty();
        }

        // Blank values are turned into null first, so each text command receives null for an empty
        // field rather than an empty string.
        return Stream.of(
                CLICommandOnly.create(CMD_CONFIGURE, hasSystemSettings),
                CLITextCommand.create("system contact", Strings.emptyToNull(sys.getContact())),
                CLITextCommand.create("system location", Strings.emptyToNull(group.getName())),
                CLITextCommand.create("system name", Strings.emptyToNull(sys.getName())),
                CLICommandOnly.create(CMD_EXIT, hasSystemSettings)
                ).filter(Objects::nonNull);
    }

    /**
     * trimToNull makes a missing or whitespace-only server count as absent, in which case all four
     * commands carry a false flag or an empty Optional. Only server slot 1 is ever written.
     */
    private Stream<CLICommand> getDnsServerSettings(Ipv4Settings ipv4Settings) {
        Optional<String> oDnsServer = Optional.ofNullable(ipv4Settings)
                .map(Ipv4Settings::getDnsServer)
                .map(StringUtils::trimToNull);

        return Stream.of(
                CLICommandOnly.create(CMD_CONFIGURE, oDnsServer.isPresent()),
                CLICommandOnly.create("dns client adminstate", oDnsServer.isPresent()),
                CLIChoiceCommand.create("dns client servers add 1 ip", oDnsServer),
                CLICommandOnly.create(CMD_EXIT, oDnsServer.isPresent())
                ).filter(Objects::nonNull);
    }

    /**
     * Builds VLAN, port-membership and L3 interface commands in a fixed order: VLAN database
     * entries, routing VLANs, the management VLAN, then a configure block holding the port
     * interfaces and the VLAN routing interfaces. It returns empty only when the device has
     * neither gateway nor VLAN settings; a management VLAN or port memberships alone do not
     * trigger output.
     */
    @Override
    public Stream<CLICommand> getVlanConfiguration(UUID deviceId) {
        LinkedList<CLICommand> vlanConfig = Lists.newLinkedList();

        Set<GatewaySettings> gwSettings = subnetService.findGatewaySettingsByDeviceId(deviceId);
        Set<VlanSettings> vlanSettings = subnetService.findVlanDataByDeviceId(deviceId);

        if (gwSettings.isEmpty() && vlanSettings.isEmpty()) {
            return Stream.empty();
        }

        // Group all gateway settings by vlan id to have the same vlan ids in one group
        var gwByVlan = gwSettings.stream().collect(Collectors.groupingBy(GatewaySettings::vlanId));

        // Add Vlans with their names
        vlanConfig.add(CLICommandOnly.create(CMD_VLAN_DATABASE));
        // Each VLAN gets an add command and a name command keyed by its numeric ID, for example
        // vlan add 10 followed by name 10 with the VLAN's name.
        vlanSettings.forEach(vlan -> {
            String vlanId = Integer.toString(vlan.getVlanId());
            vlanConfig.add(CLIChoiceCommand.create(CMD_VLAN_ADD, vlanId));
            vlanConfig.add(CLITextCommand.create("name " + vlanId, vlan.getName()));
        });

        // Add vlans for L3 communication
        gwByVlan.keySet().forEach(vlanId -> {
            // One routing entry per distinct gateway VLAN, because the gateway settings were
            // grouped by VLAN ID first.
            vlanConfig.add(CLIChoiceCommand.create(CMD_ROUTING_ADD, Integer.toString(vlanId)));
        });
        vlanConfig.add(CLICommandOnly.create(CMD_EXIT));

        // Add VLAN for network management
        Optional<VlanMember> vlanMemberByDeviceId = subnetService.findVlanMemberByDeviceId(deviceId);
        // The management VLAN is set outside any configure block, directly after the vlan database
        // exit.
        vlanMemberByDeviceId.ifPresent(vlan -> {
            String vlanId = Integer.toString(vlan.getVlanId());
            vlanConfig.add(CLIChoiceCommand.create("network management vlan", vlanId));
        });
        vlanConfig.add(CLICommandOnly.create(CMD_CONFIGURE));

        // Add VLAN for switch ports
        Set<VlanPortMember> portMembers = subnetService.findVlanPortMemberByDeviceId(deviceId);
        // Memberships are grouped per connection, so each interface is opened once and receives
        // all of its VLANs.
        Map<Connection, List<VlanPortMember>> collect = portMembers.stream().collect(Collectors.groupingBy(VlanPortMember::getConnection));
        collect.entrySet().forEach(e -> {
            Connection c = e.getKey();
            // The local port is resolved from the connection relative to this device and passed on
            // as an Optional identifier.
            vlanConfig.add(CLIChoiceCommand.create(SELECT_INTERFACE, c.getPortInfo(deviceId).map(PortInfo::getIdentifier)));
            List<VlanPortMember> memberSettings = e.getValue();
            // A connection that reaches an endpoint may carry only one VLAN, since that VLAN also
            // becomes the port's PVID. More than one aborts the whole export with
            // IllegalStateException.
            if (c.hasEndpoint() && memberSettings.size() > 1) {
                throw new IllegalStateException("An endpoint can only attached to one Vlan");
            }
            memberSettings.forEach(m -> {
                String vlanId = Integer.toString(m.getVlanId());
                vlanConfig.add(CLIChoiceCommand.create("vlan participation include", vlanId));
                // Example: an endpoint port in VLAN 20 gives vlan participation include 20 and
                // vlan pvid 20. A link to another device in VLANs 10 and 20 gives include 10,
                // tagging 10 enable, include 20 and tagging 20 enable.
                if (c.hasEndpoint()) {
                    vlanConfig.add(CLIChoiceCommand.create("vlan pvid", vlanId));
                } else {
                    vlanConfig.add(CLIChoiceCommand.create("vlan tagging", vlanId +" enable"));
                }
            });
            vlanConfig.add(CLICommandOnly.create(CMD_EXIT));
        });

        // Add network for L3 communication
        gwByVlan.forEach((vlanId, settings) -> {
            // Opens the routing interface named vlan/ plus the VLAN ID, for example vlan/10, for
            // each gateway VLAN.
            vlanConfig.add(CLIChoiceCommand.create(SELECT_INTERFACE, "vlan/" + vlanId));
            // AtomicBoolean serves as a mutable flag inside the lambda, where a plain local
            // boolean could not be reassigned.
            AtomicBoolean first = new AtomicBoolean(true);
            settings.forEach(entry -> {
                String gwIp = IpUtils.toIpAddress(entry.address()); // TODO : make sure the ip is not the network address nor broadcast ip
                String netmask = IpUtils.toIpAddress(entry.mask());
                String ipSetting = String.join(" ", gwIp, netmask);
                // The first gateway of the group becomes the primary address and each later one a
                // secondary address, in the order of the list that groupingBy produced.
                if (first.compareAndSet(true, false)) {
                    vlanConfig.add(CLIChoiceCommand.create("ip address primary", ipSetting));
                } else  {
                    vlanConfig.add(CLIChoiceCommand.create("ip address secondary", ipSetting));
                }
            });
            // Routing is enabled on the VLAN interface inside its block, and enabled again
            // globally below when any gateway exists.
            vlanConfig.add(CLICommandOnly.create(CMD_IP_ROUTING));
            vlanConfig.add(CLICommandOnly.create(CMD_EXIT));
        });

        vlanConfig.add(CLICommandOnly.create(CMD_IP_ROUTING, !gwSettings.isEmpty()));
        // Closes the configure block that was opened after the management VLAN.
        vlanConfig.add(CLICommandOnly.create(CMD_EXIT));

        return vlanConfig.stream().filter(Objects::nonNull);
    }

    /**
     * Reports, per device ID, which IPv4 problems exist on switches, routers and firewalls. A
     * device with no IPv4 settings gets IPV4_SETTINGS_MISSING; one with settings but a null or
     * empty address gets IPV4_ADDRESS_MISSING. The two cases exclude each other, and devices with
     * no problem are absent from the map.
     */
    @Override
    public Map<UUID, Set<Topology.Validation>> validateIpv4Settings(Collection<UUID> filter) {
        Collection<Device> devices = topo.findAllDevices();
        Stream<Pair<UUID, Topology.Validation>> noIpv4Settings = devices.stream()
                .filter(d -> d.getDeviceType() == DeviceType.SWITCH || d.getDeviceType() == DeviceType.ROUTER || d.getDeviceType() == DeviceType.FIREWALL)
                .filter(d -> subnetService.findIpv4SettingsByMemberId(d.getId()).isEmpty())
                .map(d -> Pair.of(d.getId(), Topology.Validation.IPV4_SETTINGS_MISSING));
        Stream<Pair<UUID, Topology.Validation>> noIpv4Address = devices.stream()
                .filter(d -> d.getDeviceType() == DeviceType.SWITCH || d.getDeviceType() == DeviceType.ROUTER || d.getDeviceType() == DeviceType.FIREWALL)
                .filter(d -> subnetService.findIpv4SettingsByMemberId(d.getId()).isPresent())
                .filter(d -> Strings.isNullOrEmpty(subnetService.findIpv4SettingsByMemberId(d.getId()).map(Ipv4Settings::getAddress).orElse(null)))
                .map(d -> Pair.of(d.getId(), Topology.Validation.IPV4_ADDRESS_MISSING));
        // Pairs are grouped by device ID into sets, so repeated problems collapse into one entry
        // per kind.
        return Streams.concat(noIpv4Settings, noIpv4Address)
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toSet())));
    }

    /**
     * Checks IPv6 on switches, routers and firewalls that have an IPv6 block. Every device that
     * shares an address with another is flagged IPV6_ADDRESS_DUPLICATE, with addresses grouped by
     * IPAddressString keys rather than by raw strings.
     */
    @Override
    public Map<UUID, Set<Topology.Validation>> validateIpv6Settings(Collection<UUID> filter) {
        Collection<Device> devices = topo.findAllDevices();
        Stream<Pair<UUID, Topology.Validation>> duplicateIp = devices.stream()
                .filter(d -> d.getDeviceType() == DeviceType.SWITCH || d.getDeviceType() == DeviceType.ROUTER || d.getDeviceType() == DeviceType.FIREWALL)
                .filter(d -> d.getIpv6() != null)
                .filter(d -> !Strings.isNullOrEmpty(d.getIpv6().getAddress()))
                .collect(Collectors.groupingBy(d -> new IPAddressString(d.getIpv6().getAddress())))
                .entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .flatMap(e -> e.getValue().stream().map(d -> Pair.of(d.getId(), Topology.Validation.IPV6_ADDRESS_DUPLICATE)));
        // The XOR selects devices where exactly one of address and prefix is missing. With the
        // address set and the prefix null the result is IPV6_PREFIX_MISSING; with the prefix set
        // and the address blank it is IPV6_ADDRESS_MISSING. Both missing or both present is not
        // reported.
        Stream<Pair<UUID, Topology.Validation>> missingParam = devices.stream()
                .filter(d -> d.getDeviceType() == DeviceType.SWITCH || d.getDeviceType() == DeviceType.ROUTER || d.getDeviceType() == DeviceType.FIREWALL)
                .filter(d -> d.getIpv6() != null)
                .filter(d -> Strings.isNullOrEmpty(d.getIpv6().getAddress()) ^ d.getIpv6().getPrefix() == null)
                .map(d -> d.getIpv6().getPrefix() == null ?
                        Pair.of(d.getId(), Topology.Validation.IPV6_PREFIX_MISSING) :
                        Pair.of(d.getId(), Topology.Validation.IPV6_ADDRESS_MISSING));

        // A device with a duplicated address and no prefix ends up with both entries in its set.
        return Streams.concat(duplicateIp, missingParam)
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toSet())));
    }

    /**
     * Get all ports of a device which are inside a ring
     * @param deviceId the device's UUID
     * @param ring the ring
     * @return a list of {@link PortInfo} of all ports
     */
    private List<PortInfo> getRingPorts(UUID deviceId, Ring ring) {
        // Scans every connection of the device and keeps the local port whenever the far-end
        // device belongs to the ring.
        Set<Connection> connections = topo.findConnectionsByDeviceId(deviceId);
        List<PortInfo> ports = new ArrayList<>();
        for (Connection connection : connections) {
            Device ringDevice;
            PortInfo ringPort;
            // The local end is decided by comparing source device IDs; the opposite end supplies
            // the device that is checked against the ring.
            if (connection.getSourceDevice().getId().equals(deviceId)) {
                ringDevice = connection.getDestinationDevice();
                ringPort = connection.getSourcePort();
            } else {
                ringDevice = connection.getSourceDevice();
                ringPort = connection.getTargetPort();
            }
            if (ring.includes(ringDevice.getId())) {
                ports.add(ringPort);
            }
        }
        // Sorted by port number so the lowest-numbered ring port becomes primary; for example,
        // ring ports 3 and 1 give primary 1 and secondary 3.
        ports.sort(Comparator.comparingInt(PortInfo::getPortNumber));
        return ports;
    }

    /**
     * Get the list of ports which are inside a specifies subring
     * @param deviceId the device's UUID
     * @param subRing the subring
     * @return a list of {@link PortInfo}
     */
    private List<PortInfo> getSubRingPort(UUID deviceId, SubRing subRing) {
        // Unlike getRingPorts, this uses only the connections listed in the sub-ring and keeps
        // their listed order without sorting. An unknown device yields an empty list.
        List<PortInfo> ports = new ArrayList<>();
        topo.findDeviceById(deviceId).ifPresent(device -> {
            // Each listed connection ID must resolve. An unknown one throws NoSuchElementException
            // from Optional.get, which getSubRingConfiguration catches, so the device then gets no
            // sub-ring output at all.
            List<Connection> connections = subRing.getConnections().stream()
                    .map(cId -> topo.findConnectionById(cId).get())
                    .filter(c -> c.hasDevice(device)).toList();
            connections.forEach(connection -> {
               // The local port is the source port when this device is the source, and the target
               // port otherwise.
               if (connection.getSourceDevice().equals(device)) {
                   ports.add(connection.getSourcePort());
               } else  {
                   ports.add(connection.getTargetPort());
               }
            });
        });
        return ports;
    }

    /**
     * Create command to disable STP on a given port.
     * @param port the port's identifier
     * @return a list of CLI command which will disable STP on a specifies port.
     */
    private List<CLICommand> disableSTPOnPort(String port) {
        // Two entries: the interface selection combined with no spanning-tree mode, then an exit
        // to leave the interface.
        return List.of(
                CLIChoiceCommand.create(String.format(CMD_DISABLE_STP, port), StringUtils.EMPTY), // disable stp on given port
                CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY)
        );
    }

    /**
     * Create command to add an subring instance on a given port.
     * @param instance the instance ID
     * @param ring the subring
     * @param port the port's Identifier
     * @return a list of CLI command to add the port to the subring
     */
    private List<CLICommand> createSubRingInstance(Integer instance, Ring ring, String port) {
        // Four commands for one instance number. For example, instance 2 on port 1/5 gives
        // sub-ring add 2 and sub-ring modify 2 port 1/5, followed by the name and VLAN commands
        // for the same instance.
        return List.of(
                CLIChoiceCommand.create(String.format(CMD_SUB_RING_ADD_INSTANCE, instance), StringUtils.EMPTY), // add instance
                CLIChoiceCommand.create(String.format(CMD_SUB_RING_MODIFY_PORT, instance, port), StringUtils.EMPTY), // set port
                CLIChoiceCommand.create(String.format(CMD_SUB_RING_MODIFY_NAME, instance, ring.getName()), StringUtils.EMPTY), // set name
                CLIChoiceCommand.create(String.format(CMD_SUB_RING_MODIFY_VLAN, instance, ring.getVlanId()), StringUtils.EMPTY) // set vlan ID
        );
    }

    /**
     * Create CLI commands to configure ports as a sub ring manager or redundant manager.
     *
     * If a device is single manager and redundant manager of a subring, then it has 2 ports as manager.
     *
     * @param ring the subring
     * @param deviceId the manager's UUID
     * @param instance the instance ID
     * @param ports a list of port
     * @return a stream of CLI commands
     */
    private Stream<CLICommand> getSubRingManagerCli(SubRing ring, UUID deviceId, Integer instance, List<PortInfo> ports) {
        // Needs at least one port, and the single-manager branch also reads a second one; a
        // shorter list throws IndexOutOfBoundsException.
        String ringPort = ports.get(0).getIdentifier();

        List<CLICommand> commands = new ArrayList<>();
        commands.add(CLIChoiceCommand.create(CMD_CONFIGURE, StringUtils.EMPTY));
        commands.addAll(createSubRingInstance(instance, ring, ringPort));

        // A device that is both manager and redundant manager is set up as single manager on two
        // instances, one per port, each with STP disabled on its port.
        if (ring.getManager().equals(deviceId) && ring.getRedundantManager().equals(deviceId)) { // if this is a single manager
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_SET_SINGLE_MANAGER, instance), StringUtils.EMPTY)); // set single manager
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_ENABLE, instance), StringUtils.EMPTY)); // enable instance
            commands.add(CLIChoiceCommand.create(CMD_SUB_RING_OPERATION, StringUtils.EMPTY)); // enable subring mode
            commands.addAll(disableSTPOnPort(ringPort));

            // Incrementing the Integer rebinds only this parameter; the caller advances its own
            // counter separately to stay in step.
            instance++; // we need a second instance for the second port.
            String secondRingPort = ports.get(1).getIdentifier();
            commands.addAll(createSubRingInstance(instance, ring, secondRingPort));
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_SET_SINGLE_MANAGER, instance), StringUtils.EMPTY)); // set single manager
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_ENABLE, instance), StringUtils.EMPTY)); // enable instance
            commands.add(CLIChoiceCommand.create(CMD_SUB_RING_OPERATION, StringUtils.EMPTY)); // enable subring mode
            commands.addAll(disableSTPOnPort(secondRingPort));

            commands.add(CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY));

            return commands.stream();
        } else if (ring.getManager().equals(deviceId)) {
            // Manager-only case: one instance on the first port, with STP disabled there.
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_SET_MANAGER, instance), StringUtils.EMPTY)); // set manager
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_ENABLE, instance), StringUtils.EMPTY)); // enable instance
            commands.add(CLIChoiceCommand.create(CMD_SUB_RING_OPERATION, StringUtils.EMPTY)); // enable subring mode
            commands.addAll(disableSTPOnPort(ringPort));

            commands.add(CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY));

            return commands.stream();
        } else if (ring.getRedundantManager().equals(deviceId)) {
            // Redundant-manager case: same shape as the manager case, with redundant-manager mode
            // instead.
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_SET_REDUNDANT_MANAGER, instance), StringUtils.EMPTY)); // set redundant manager
            commands.add(CLIChoiceCommand.create(String.format(CMD_SUB_RING_ENABLE, instance), StringUtils.EMPTY)); // enable instance
            commands.add(CLIChoiceCommand.create(CMD_SUB_RING_OPERATION, StringUtils.EMPTY)); // enable subring mode
            commands.addAll(disableSTPOnPort(ringPort));

            commands.add(CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY));

            return commands.stream();
        }

        // Reached when the device is in the sub-ring's manager set but is neither its manager nor
        // its redundant manager, so no commands are produced.
        return Stream.of();
    }

    /**
     * Get the Sub Ring's CLI configuration for a specifies device.
     *
     * In the case of sub ring, a manager is configured with configure a device as ring manager and disable the STP on the ring ports.
     * The STP must be disabled on redundant manager port as well.
     * For a ring client. The CLI configures the client with configuration as below
     * ```
     * configure
     * mrp domain add default-domain
     * mrp domain modify port primary X/Y
     * mrp domain modify port secondary X/Y
     * mrp domain modify name SubRingName
     * mrp domain modify vlan VlanID
     * mrp domain modify operation enable
     * mrp operation enable
     * interface X/Y
     * no spanning-tree mode
     * exit
     * interface X/Y
     * no spanning-tree mode
     * exit
     * ```
     * @param deviceId the device's UUID
     * @return the list of CLI command.
     */
    private Stream<CLICommand> getSubRingConfiguration(UUID deviceId) {
        // Any exception while building sub-ring output, such as an unresolved connection ID or too
        // few manager ports, makes the method return an empty stream instead of failing the
        // export.
        try {
            Collection<Ring> rings = redundancyService.findAllRings();
            var subRings = rings.stream()
                    .filter(SubRing.class::isInstance)
                    .map(SubRing.class::cast)
                    .toList();

            Stream<CLICommand> configStream = Stream.empty();
            // Instance numbers start at 1 and count only the sub-rings this device manages;
            // clients configure the MRP default domain instead.
            Integer instance = 0;
            for (SubRing ring : subRings) {
                if (!ring.includes(deviceId)) {
                    continue;
                }
                boolean deviceIsManager = ring.getManagers().contains(deviceId);
                if (deviceIsManager) {// the device is manager of this subring
                    // Example: the first managed sub-ring gets instance 1. If the device is single
                    // manager it also uses 2, so the extra increment below makes the next managed
                    // sub-ring start at 3.
                    instance++;
                    List<PortInfo> subRingPorts = getSubRingPort(deviceId, ring);
                    configStream = Stream.concat(configStream, getSubRingManagerCli(ring, deviceId, instance, subRingPorts));
                    if (ring.getManager().equals(deviceId) && ring.getRedundantManager().equals(deviceId)) {
                        instance++; // add an extra instance for redundant manager.
                    }
                    continue;
                }

                // this is a client of subring
                List<PortInfo> ports = getSubRingPort(deviceId, ring);
                String primaryPort;
                String secondaryPort;
                // With fewer than two sub-ring ports the client falls back to 1/1 and 1/2, even
                // when one real port was found.
                if (ports.size() < 2) {
                    primaryPort = MRP_DEFAULT_PRIMARY_PORT;
                    secondaryPort = MRP_DEFAULT_SECONDARY_PORT;
                } else {
                    primaryPort = ports.get(0).getIdentifier();
                    secondaryPort = ports.get(1).getIdentifier();
                }
                // The client block matches the MRP client block, without the fixed-backup,
                // advanced-mode, mode and recovery-delay commands. Each client sub-ring adds its
                // own configure and exit block for the same default domain.
                configStream = Stream.concat(configStream, Stream.of(
                        CLIChoiceCommand.create(CMD_CONFIGURE, StringUtils.EMPTY),
                        CLIChoiceCommand.create(CMD_MRP_ADD_DOMAIN, MRP_DEFAULT_DOMAIN),
                        CLIChoiceCommand.create(CMD_MRP_SET_PRIMARY_PORT, primaryPort),
                        CLIChoiceCommand.create(CMD_MRP_SET_SECONDARY_PORT, secondaryPort),
                        CLIChoiceCommand.create(CMD_MRP_SET_MRP_RING_NAME, ring.getName()),
                        CLIChoiceCommand.create(CMD_MRP_SET_VLAN_ID, ring.getVlanId().toString()),
                        CLIChoiceCommand.create(CMD_MRP_OPERATION_ENABLE, StringUtils.EMPTY),
                        CLIChoiceCommand.create(CMD_MRP_ENABLE, StringUtils.EMPTY),
                        CLIChoiceCommand.create(SELECT_INTERFACE, primaryPort),
                        CLIChoiceCommand.create(DISABLE_STP_ON_PORT, "mode"),
                        CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY),
                        CLIChoiceCommand.create(SELECT_INTERFACE, secondaryPort),
                        CLIChoiceCommand.create(DISABLE_STP_ON_PORT, "mode"),
                        CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY),
                        CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY)
                ));
            }
            // All commands were built eagerly inside the loop, so any error has already surfaced
            // within the try.
            return configStream;
        } catch (Exception exception) {
            return Stream.empty();
        }
    }

    /**
     * Get the MRP Ring's CLI configuration for a specified device.
     * @param deviceId the device's UUID
     * @return the stream of configuration in CLI format
     */
    private Stream<CLICommand> getMRPConfiguration(UUID deviceId) {
        // Only MRP rings are considered. The method returns the block for the first ring in which
        // the device is manager or a member, so at most one MRP domain is emitted per device.
        Collection<MRPRing> rings = redundancyService.findAllRings().stream()
                .filter(MRPRing.class::isInstance)
                .map(MRPRing.class::cast)
                .toList();

        for (MRPRing ring : rings) {
            // The manager role is decided by ID equality with the ring's manager; every other
            // participant is configured as client.
            String mrpMode = ring.getManager().equals(deviceId) ? MRP_MODE_MANAGER : MRP_MODE_CLIENT;
            if (!ring.getManager().equals(deviceId) && !ring.includes(deviceId)) {
                continue;
            }
            // Sorted ring ports with the same fallback as sub-ring clients: if fewer than two are
            // found, 1/1 and 1/2 are used.
            List<PortInfo> ports = getRingPorts(deviceId, ring);
            String primaryPort;
            String secondaryPort;
            if (ports.size() < 2) {
                primaryPort = MRP_DEFAULT_PRIMARY_PORT;
                secondaryPort = MRP_DEFAULT_SECONDARY_PORT;
            } else {
                primaryPort = ports.get(0).getIdentifier();
                secondaryPort = ports.get(1).getIdentifier();
            }

            // Fixed backup on the secondary port is enabled only when the ring uses it and this
            // device is the manager; otherwise it is disabled. STP is turned off on both ring
            // ports, and the last exit leaves configure mode.
            return Stream.of(
                    CLIChoiceCommand.create(CMD_CONFIGURE, StringUtils.EMPTY),
                    CLIChoiceCommand.create(CMD_MRP_ADD_DOMAIN, MRP_DEFAULT_DOMAIN),
                    CLIChoiceCommand.create(CMD_MRP_SET_PRIMARY_PORT, primaryPort),
                    CLIChoiceCommand.create(CMD_MRP_SET_SECONDARY_PORT, secondaryPort),
                    ring.getUseFixedBackup() && ring.getManager().equals(deviceId) ? // configure fixed-backup of the secondary port according to ring manager role
                            CLIChoiceCommand.create(String.format(MRP_ENABLE_FIXED_BACKUP, secondaryPort), StringUtils.EMPTY) :
                            CLIChoiceCommand.create(String.format(MRP_DISABLE_FIXED_BACKUP, secondaryPort, primaryPort), StringUtils.EMPTY),
                    CLIChoiceCommand.create(MRP_ENABLE_ADVANCED_MODE, StringUtils.EMPTY),
                    CLIChoiceCommand.create(CMD_MRP_SET_MODE, mrpMode),
                    CLIChoiceCommand.create(CMD_MRP_SET_MRP_RING_NAME, ring.getName()),
                    CLIChoiceCommand.create(CMD_MRP_SET_RECOVERY_DELAY, ring.getReconfigurationInterval()),
                    CLIChoiceCommand.create(CMD_MRP_SET_VLAN_ID, ring.getVlanId().toString()),
                    CLIChoiceCommand.create(CMD_MRP_OPERATION_ENABLE, StringUtils.EMPTY),
                    CLIChoiceCommand.create(CMD_MRP_ENABLE, StringUtils.EMPTY),
                    CLIChoiceCommand.create(SELECT_INTERFACE, primaryPort),
                    CLIChoiceCommand.create(DISABLE_STP_ON_PORT, "mode"),
                    CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY),
                    CLIChoiceCommand.create(SELECT_INTERFACE, secondaryPort),
                    CLIChoiceCommand.create(DISABLE_STP_ON_PORT, "mode"),
                    CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY),
                    CLIChoiceCommand.create(CMD_EXIT, StringUtils.EMPTY)
            );
        }
        // Reached when no MRP ring includes the device.
        return Stream.empty();
    }

    /**
     * Stack template contents come first, in the order of the returned ID list, and the device's
     * custom CLI comes last. An ID with no template behind it is skipped.
     */
    private Stream<CLICommand> getCliFromTemplates(UUID deviceId) {
        List<CLICommand> commands = new ArrayList<>();
        templateStackService.getDeviceTemplateIds(deviceId)
                .ifPresent(ids -> {
                    ids.forEach(id -> {
                        templateService.getTemplateById(id).ifPresent(t -> {
                            // Each template's whole content becomes one command entry with an
                            // empty argument.
                            commands.add(CLIChoiceCommand.create(t.getContent(), StringUtils.EMPTY));
                        });
                    });
                });
        // load custom CLI of device
        templateService.getCustomCliOfDevice(deviceId).ifPresent(t -> {
            commands.add(CLIChoiceCommand.create(t.getContent(), StringUtils.EMPTY));
        });
        return commands.stream();
    }
}
