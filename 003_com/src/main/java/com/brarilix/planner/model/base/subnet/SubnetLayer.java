/*
 * Keeps a registry of subnets laid over a device topology and checks each create or update against
 * name, member-address, gateway and overlap rules before storing it. The subnets map is the
 * primary store. A name index, a member-to-subnet index and an IPv4 prefix trie are derived from
 * it: init rebuilds them, and add, update, deleteSubnet and the member removal methods keep them
 * in step. Checks gather Validation entries, and add or update throw one ConstraintViolation that
 * wraps them. Most find methods hand out mapper clones, and topology queries decide connectivity,
 * VLAN path overlap and which devices can be members or gateways.
 */
package com.brarilix.planner.model.base.subnet;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.topology.Topology;

import inet.ipaddr.IPAddressSection;
import inet.ipaddr.format.util.AssociativeAddressTrie;
import inet.ipaddr.format.util.BinaryTreeNode;
import inet.ipaddr.ipv4.IPv4Address;
import inet.ipaddr.ipv4.IPv4AddressAssociativeTrie;
import inet.ipaddr.ipv4.IPv4AddressSection;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.mapstruct.factory.Mappers;
import org.springframework.util.CollectionUtils;

import static java.util.Optional.ofNullable;

public class SubnetLayer extends BaseId {

    /**
     * Codes and messages come in pairs: each code is passed with its message to Validation.create
     * or ConstraintViolation, so a result carries both a stable key and readable text.
     */
    public static final String SUBNET_ADDRESS_EXISTS_LOWER_MSG = "The provided subnet covers other defined subnets";
    public static final String SUBNET_ADDRESS_EXISTS_LOWER = "subnet.exists.lower";
    public static final String SUBNET_ADDRESS_EXISTS_UPPER_MSG = "The provided subnet is already covered by another subnet";
    public static final String SUBNET_ADDRESS_EXISTS_UPPER = "subnet.exists.upper";
    public static final String SUBNET_ADDRESS_EXISTS_ALREADY_MSG = "A subnet with that network address exists already";
    public static final String SUBNET_ADDRESS_EXISTS_ALREADY = "subnet.exists.already";
    public static final String SUBNET_GATEWAY_OVERLAPPING_IP = "subnet.gateway.overlapping";
    public static final String SUBNET_GATEWAY_OVERLAPPING_IP_MSG = "The selected gateway has a Network Address within the same range";
    private static final String SUBNET_MEMBERS_COUNT_MSG = "Members size exceeds available host count";
    private static final String SUBNET_MEMBERS_COUNT = "subnet.members.count";
    private static final String MEMBERS_ADDRESS_INVALID_RANGE_MSG = "Members are out of range";
    private static final String MEMBERS_ADDRESS_INVALID_RANGE = "subnet.members.invalid-range";
    public static final String MEMBERS_ADDRESS_DUPLICATE_MSG = "Duplicate IP among members";
    public static final String MEMBERS_ADDRESS_DUPLICATE = "subnet.members.address.duplicate";
    public static final String GATEWAY_ADDRESS_DUPLICATE_MSG = "Duplicate IP among members and gateway";
    public static final String GATEWAY_ADDRESS_DUPLICATE = "subnet.gateway.address.duplicate";
    private static final String CONNECTIVITY_GATEWAY_MSG = "Gateway has no connectivity";
    private static final String CONNECTIVITY_GATEWAY = "topology.connectivity.gateway";
    private static final String MEMBERS_ALREADY_MAPPED_MSG = "Members are already mapped to other subnet";
    private static final String MEMBERS_ALREADY_MAPPED = "subnet.members.already-mapped";
    private static final String SUBNET_NAME_UNQIUE = "subnet.name.unique";
    private static final String SUBNET_NAME_UNQIUE_MSG = "Subnet name already exists";
    private static final String SUBNET_NAME_MANDATORY = "subnet.name.mandatory";
    private static final String SUBNET_NAME_MANDATORY_MSG = "Subnet name is mandatory";
    public static final String IP_ADDRESS_INVALID = "ipAddress.invalid";
    public static final String IP_ADDRESS_INVALID_RANGE = "ipAddress.invalidRange";
    public static final String IP_ADDRESS_MISSING_MSG = "IP Address missing";
    public static final String IP_ADDRESS_MISSING = "ipAddress.missing";
    public static final String SUBNET_PATH_OVERLAPPING = "subnet.path.in-use";
    public static final String SUBNET_PATH_OVERLAPPING_MSG = "Other subnet is already configured for given path";
    private static final String SUBNET_NAME_CHARSET_MSG = "Subnet name contains invalid characters";
    private static final String SUBNET_NAME_CHARSET = "subnet.name.charset";
    /**
     * asMatchPredicate requires the whole name to match, so a single character outside ASCII
     * letters, digits, whitespace and the listed punctuation fails the charset check. A blank name
     * never reaches this test because validate reports it as missing first.
     */
    private static final Pattern SUBNET_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\s\\!#\\$%&'()*+,\\-./:;<=>?@\\[\\\\\\]\\^_{|}~]*");
    /**
     * Primary store keyed by subnet id. The other three indexes are derived from it and only init
     * rebuilds them, so after this map is replaced through the setter, init has to run before the
     * layer is used.
     */
    @Getter
    @Setter
    private Map<UUID, Subnet> subnets = new ConcurrentHashMap<>();
    /**
     * Maps a device id to the subnet that holds it as a member. A device belongs to at most one
     * subnet, and init throws IllegalStateException when two subnets list the same device.
     */
    private Map<UUID, Subnet> memberToSubnet = new ConcurrentHashMap<>();
    /**
     * Case-insensitive ordering makes "Core" and "core" the same key, so the uniqueness check in
     * validate treats names that differ only in case as duplicates.
     */
    private Map<String, UUID> subnetIdByName = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private SubnetMapper mapper = Mappers.getMapper(SubnetMapper.class);
    /**
     * Holds the prefix block of each subnet that has no VLAN id, with that subnet as the node
     * value. validateNetworkAddress only looks here, so subnets with a VLAN id never clash by
     * address.
     */
    private IPv4AddressAssociativeTrie<Subnet> defaultTrie = new IPv4AddressAssociativeTrie<>();
    private Topology topo;

    /**
     * Names the constructor argument as the "topo" property so bean-aware deserializers can bind
     * it.
     */
    @ConstructorProperties("topo")
    public SubnetLayer(Topology topo) {
        this.topo = topo;
    }

    /**
     * Rebuilds the derived state from subnets: it wraps the maps in concurrent copies, recomputes
     * each subnet's SubnetInfo, fills the name index and the trie, then rebuilds the member index.
     */
    public void init() {
        this.subnets = new ConcurrentHashMap<>(this.subnets);
        this.memberToSubnet = new ConcurrentHashMap<>(this.memberToSubnet);
        this.subnetIdByName = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
        // refreshSubnetInfo runs before addToTrie, so the trie key comes from info computed from
        // the current address and prefix.
        this.subnets
                .values()
                .stream()
                .map(this::refreshSubnetInfo)
                .forEach(subnet -> {
                    this.subnetIdByName.put(subnet.getName(), subnet.getId());
                    this.addToTrie(subnet);
                });
        // The member index is rebuilt from scratch. If two subnets claim one device id, the merge
        // function throws instead of keeping either, so inconsistent stored data makes init fail.
        this.memberToSubnet = this.subnets.values().stream()
                .filter(Objects::nonNull)
                .filter(s -> Objects.nonNull(s.getMembers()))
                .flatMap(subnet -> subnet
                        .getMembers()
                        .keySet()
                        .stream()
                        .map(m -> Map.entry(m, subnet))
                )
                .collect(Collectors
                        .toConcurrentMap(
                                Map.Entry::getKey, Map.Entry::getValue, (l, r) -> {
                                    throw new IllegalStateException(String.format("Duplicate key (attempted merging values %s and %s)", l, r));
                                }, ConcurrentHashMap::new
                        )
                );
    }

    private void addToTrie(Subnet subnet) {
        ofNullable(subnet)
                .filter(Predicate.not(HAS_VLAN_ID))
                .filter(s -> s.getIpv4Data() != null)
                .filter(s -> s.getIpv4Data().getInfo() != null)
                .ifPresent(s -> {
                    var info = s.getIpv4Data().getInfo();
                    var networkAddress = info.getNetworkAddress().toPrefixBlock((info.getPrefix()));
                    defaultTrie.addNode(networkAddress).setValue(subnet);
                });
    }

    /**
     * Looks up the chain of added blocks that contain this subnet's block, the block itself
     * included, and keeps the first added node of that chain unless its value is this same subnet.
     */
    private Optional<IPv4AddressAssociativeTrie.IPv4AssociativeTrieNode<Subnet>> getUpperFromTrie(Subnet subnet) {
        return Optional.ofNullable(subnet)
                .filter(Predicate.not(HAS_VLAN_ID))
                .map(Subnet::getIpv4Data)
                .map(IPv4Data::getInfo)
                .map(s -> s.getNetworkAddress().toPrefixBlock(s.getPrefix()))
                .map(defaultTrie::elementsContaining)
                .map(IPv4AddressAssociativeTrie.IPv4AssociativeTrieNode::firstAddedNode)
                .filter(n -> !Objects.equals(n.getValue(), subnet));
    }

    /**
     * Finds an added block that lies inside this subnet's prefix block. It takes the first added
     * node of that sub-trie, which can be the block itself, that holds a subnet other than this
     * same subnet.
     */
    private Optional<IPv4AddressAssociativeTrie.IPv4AssociativeTrieNode<Subnet>> getLowerFromTrie(Subnet subnet) {
        return Optional.ofNullable(subnet)
                .filter(Predicate.not(HAS_VLAN_ID))
                .map(Subnet::getIpv4Data)
                .map(IPv4Data::getInfo)
                .map(s -> s.getNetworkAddress().toPrefixBlock(s.getPrefix()))
                .map(defaultTrie::elementsContainedBy)
                .map(n -> Iterators.getNext(Iterators.filter(n.nodeIterator(true), c -> !Objects.equals(c.getValue(), subnet)), null));
    }

    /**
     * Exact lookup: returns the node added for precisely this prefix block, whichever subnet owns
     * it. It is empty when no such node was added or when the subnet has a VLAN id.
     */
    private Optional<IPv4AddressAssociativeTrie.IPv4AssociativeTrieNode<Subnet>> getFromTrie(Subnet subnet) {
        return Optional.ofNullable(subnet)
                .filter(Predicate.not(HAS_VLAN_ID))
                .map(Subnet::getIpv4Data)
                .map(IPv4Data::getInfo)
                .map(info -> info.getNetworkAddress().toPrefixBlock(info.getPrefix()))
                .map(defaultTrie::getAddedNode);

    }

    /**
     * Scans every node, including nodes that were not added, and removes each whose value equals
     * the subnet. The matches are copied into a set first, so removing nodes does not disturb the
     * iterator being walked.
     */
    private void removeFromTrie(Subnet subnet) {
        Sets.newHashSet(Iterators.filter(defaultTrie.allNodeIterator(true), n -> Objects.equals(subnet, n.getValue())))
                .forEach(BinaryTreeNode::remove);
    }

    /**
     * Recomputes the derived SubnetInfo in place and returns the same instance. A null subnet or
     * null IPv4 data passes through as null.
     */
    private Subnet refreshSubnetInfo(Subnet subnet) {
        if (subnet == null) {
            return null;
        }
        subnet.setIpv4Data(refreshSubnetInfo(subnet.getIpv4Data()));
        return subnet;
    }

    private IPv4Data refreshSubnetInfo(IPv4Data ipv4Data) {
        if (ipv4Data == null) {
            return null;
        }
        // Info is derived only from ipAddress and prefix, so any change to either must be followed
        // by a refresh before info is read.
        ipv4Data.setInfo(IpUtils.getSubnetInfo(ipv4Data.getIpAddress(), ipv4Data.getPrefix()));
        return ipv4Data;
    }

    /**
     * Parses the text with IpUtils.toIpAddress, passing IP_ADDRESS_INVALID as the code for parse
     * errors. A null parse result becomes a ConstraintViolation with the missing-address code.
     */
    public SubnetInfo getSubnetInfo(String ip, int prefix) {
        IPv4Address ipAddress = Optional
                .ofNullable(IpUtils.toIpAddress(ip, IP_ADDRESS_INVALID))
                .orElseThrow(() -> new ConstraintViolation(ip, IP_ADDRESS_MISSING, IP_ADDRESS_MISSING_MSG));
        return this.getSubnetInfo(ipAddress, prefix);
    }

    private SubnetInfo getSubnetInfo(IPv4Address ip, Integer prefix) {
        if (ip == null) {
            throw new ConstraintViolation(null, IP_ADDRESS_MISSING, IP_ADDRESS_MISSING_MSG);
        }
        return IpUtils.getSubnetInfo(ip, prefix);
    }

    /**
     * Rejects a known id outright, then validates with member-assignment checking on, so a device
     * already in another subnet blocks creation. The trie, the subnets map, the name index and the
     * member index change only after every check passes, so a failed add leaves no partial state.
     */
    public Subnet add(Subnet subnet) {
        if (this.subnets.containsKey(subnet.getId())) {
            throw new ConstraintViolation(subnet.getId(), "subnet.exists.already", "The NewSubnet exists already");
        }
        this.refreshSubnetInfo(subnet.getIpv4Data());


        // The members map is replaced by a fresh, mutable HashMap owned by the stored subnet, so
        // later removals in update and deleteMember can change it. A null members map becomes an
        // empty one.
        Map<UUID, IPv4AddressSection> members = subnet.getMembers() == null ? Maps.newHashMap() : Maps.newHashMap(subnet.getMembers());
        subnet.setMembers(members);
        List<Validation> validation = this.validate(subnet, true);
        if (!CollectionUtils.isEmpty(validation)) {
            throw new ConstraintViolation(validation, "subnet.create.failed", "Validation for create NewSubnet failed");
        }
        addToTrie(subnet);
        this.subnets.put(subnet.getId(), subnet);
        this.subnetIdByName.put(subnet.getName(), subnet.getId());
        this.memberToSubnet.putAll(Maps.asMap(members.keySet(), id -> subnet));
        // Returns a mapper clone, while the argument instance itself is what gets stored.
        return this.mapper.clone(subnet);
    }

    /**
     * Collects every rule that is broken instead of stopping at the first, and an empty list means
     * the subnet is valid. Passing checkMemberAssignment as false lets members held by another
     * subnet pass, which update relies on when it moves members. Refreshing first means all later
     * checks use info computed from the current address and prefix.
     */
    public List<Validation> validate(Subnet subnet, boolean checkMemberAssignment) {
        if (subnet == null) {
            return Collections.emptyList();
        }
        this.refreshSubnetInfo(subnet);
        List<Validation> validation = Lists.newLinkedList();

        if ((StringUtils.trimToNull(subnet.getName())) == null) {
            validation.add(Validation.create(subnet.getId(), SUBNET_NAME_MANDATORY, SUBNET_NAME_MANDATORY_MSG));
        } else {
            // The lookup is case-insensitive. A hit on the subnet's own id is ignored, so an
            // update that keeps its name passes, and the validation is keyed by the other subnet's
            // id.
            ofNullable(subnetIdByName.get(subnet.getName()))
                    .filter(id -> !Objects.equals(subnet.getId(), id))
                    .ifPresent(otherId -> validation.add(Validation.create(otherId, SUBNET_NAME_UNQIUE, SUBNET_NAME_UNQIUE_MSG)));
            ofNullable(subnet.getName())
                    .filter(Predicate.not(SUBNET_NAME_PATTERN.asMatchPredicate()))
                    .ifPresent(name -> validation.add(Validation.create(name, SUBNET_NAME_CHARSET, SUBNET_NAME_CHARSET_MSG)));
        }

        Map<UUID, IPv4AddressSection> members = subnet.getMembers() == null ? Collections.emptyMap() : subnet.getMembers();
        Map<UUID, Subnet> alreadyMapped = getAlreadyMapped(subnet);
        if (checkMemberAssignment && !alreadyMapped.isEmpty()) {
            validation.add(Validation.create(alreadyMapped.keySet(), MEMBERS_ALREADY_MAPPED, MEMBERS_ALREADY_MAPPED_MSG));
        }
        validation.addAll(validateIpv4Data(subnet));
        // The VLAN path check runs only when the members are connected. Otherwise only the
        // connectivity entry is reported for this part.
        if (!this.topo.hasConnectivity(members.keySet())) {
            validation.add(Validation.create(members.keySet(), "topology.connectivity", "Given devices have no connectivity"));
        } else {
            // Two subnets with the same VLAN id whose member-and-gateway subgraphs share a device
            // produce one entry listing the other subnet's id.
            Set<Subnet> overlapping = getOverlappingByVlan(subnet);
            if (!overlapping.isEmpty()) {
                Set<UUID> ids = overlapping.stream().map(BaseId::getId).collect(Collectors.toSet());
                validation.add(Validation.create(ids, SUBNET_PATH_OVERLAPPING, SUBNET_PATH_OVERLAPPING_MSG));
            }
        }
        return validation;
    }

    /**
     * Address checks run only when IPv4 data is present. A missing IP address throws a
     * ConstraintViolation at once instead of being collected with the other results.
     */
    private List<Validation> validateIpv4Data(Subnet subnet) {
        if (subnet == null || subnet.getIpv4Data() == null) {
            return Collections.emptyList();
        }
        IPv4Data ipv4Data = subnet.getIpv4Data();
        Map<UUID, IPv4AddressSection> members = subnet.getMembers() == null ? Collections.emptyMap() : subnet.getMembers();
        List<Validation> validation = Lists.newLinkedList();
        IPv4Address ipAddress = ipv4Data.getIpAddress();
        if (ipAddress == null) {
            throw new ConstraintViolation(null, IP_ADDRESS_MISSING, IP_ADDRESS_MISSING_MSG);
        }


        // Counts each non-null member address. If members A and B share the same host part, the
        // count is 2, and one duplicate entry is added for the subnet however many addresses
        // repeat.
        Set<IPv4AddressSection> duplicateIp = members
                .values()
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(v -> v, Collectors.counting()))
                .entrySet()
                .stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (!duplicateIp.isEmpty()) {
            validation.add(Validation.create(
                    subnet.getId(), MEMBERS_ADDRESS_DUPLICATE, MEMBERS_ADDRESS_DUPLICATE_MSG
            ));
        }

        IPv4Data.Gateway gateway = ipv4Data.getGateway();
        if (gateway != null) {

            // The gateway's host part must not equal any member's host part. A null gateway
            // address skips this check.
            Optional
                    .ofNullable(
                            gateway.address()
                    )
                    .filter(members.values()::contains)
                    .map(n -> Validation.create(
                            subnet.getId(), GATEWAY_ADDRESS_DUPLICATE, GATEWAY_ADDRESS_DUPLICATE_MSG
                    ))
                    .ifPresent(validation::add);

            // Every member must be among the devices connected to the gateway. Sets.difference
            // leaves the members outside that set, and any leftover adds one connectivity entry
            // for the subnet.
            Set<UUID> connectedDevices = this.topo.getConnectedDevices(gateway.id());
            SetView<UUID> difference = Sets.difference(members.keySet(), connectedDevices);
            if (!difference.isEmpty()) {
                validation.add(Validation.create(subnet.getId(), CONNECTIVITY_GATEWAY, CONNECTIVITY_GATEWAY_MSG));
            }
            // Catches another subnet that uses the same gateway device with an intersecting
            // gateway prefix block, as computed by getOverlappingIPSubnets.
            Set<Subnet> overlappingIPSubnets = getOverlappingIPSubnets(subnet);
            if (!overlappingIPSubnets.isEmpty()) {
                Set<UUID> ids = overlappingIPSubnets.stream().map(BaseId::getId).collect(Collectors.toSet());
                validation.add(Validation.create(ids, SUBNET_GATEWAY_OVERLAPPING_IP, SUBNET_GATEWAY_OVERLAPPING_IP_MSG));
            }
        }
        SubnetInfo subnetInfo = ipv4Data.getInfo();
        // Members with a null address are skipped. The others must lie in the host part of the
        // host range, and the ones that fail are reported as a map from id to address text.
        Map<UUID, IPv4AddressSection> outOfRange = Maps.filterValues(members, v -> !(v == null || subnetInfo.hostRange.hostPart.contains(v)));
        if (!outOfRange.isEmpty()) {
            validation.add(Validation.create(Maps.transformValues(outOfRange, IPAddressSection::toString), MEMBERS_ADDRESS_INVALID_RANGE, MEMBERS_ADDRESS_INVALID_RANGE_MSG));
        }
        // If the host range counts 254 hosts, 255 members add this entry and 254 do not.
        if (members.size() > subnetInfo.getHostRange().getCount()) {
            validation.add(Validation.create(members.size(), SUBNET_MEMBERS_COUNT, SUBNET_MEMBERS_COUNT_MSG));
        }
        validation.addAll(validateNetworkAddress(subnet));
        return validation;
    }

    /**
     * Compares the subnet's prefix block with the trie and adds up to three entries: one for an
     * exact match owned by another subnet, one for a wider block containing it, and one for a
     * narrower block inside it. It returns nothing when info or the address is missing.
     */
    private List<Validation> validateNetworkAddress(Subnet subnet) {
        if (subnet == null || subnet.getIpv4Data() == null) {
            return Collections.emptyList();
        }
        IPv4Data ipv4Data = subnet.getIpv4Data();
        SubnetInfo subnetInfo = ipv4Data.getInfo();
        IPv4Address ipAddress = ipv4Data.getIpAddress();
        if (subnetInfo == null || ipAddress == null) {
            return Collections.emptyList();
        }
        List<Validation> validation = Lists.newLinkedList();
        IPv4Address prefixBlock = ipAddress.toPrefixBlock(subnetInfo.getPrefix());
        Optional<IPv4AddressAssociativeTrie.IPv4AssociativeTrieNode<Subnet>> fromTrie = getFromTrie(subnet);
        fromTrie
                .filter(n -> !Objects.equals(n.getValue(), subnet))
                .map(AssociativeAddressTrie.AssociativeTrieNode::getValue)
                .ifPresent(v -> validation.add(Validation.create(prefixBlock.toString(), SUBNET_ADDRESS_EXISTS_ALREADY, SUBNET_ADDRESS_EXISTS_ALREADY_MSG)));

        getUpperFromTrie(subnet)
                .filter(n -> fromTrie.filter(n::equals).isEmpty())
                .ifPresent(n -> validation.add(Validation.create(n.getKey().toString(), SUBNET_ADDRESS_EXISTS_UPPER, SUBNET_ADDRESS_EXISTS_UPPER_MSG)));

        getLowerFromTrie(subnet)
                .filter(n -> fromTrie.filter(n::equals).isEmpty())
                .ifPresent(n -> validation.add(Validation.create(n.getKey().toString(), SUBNET_ADDRESS_EXISTS_LOWER, SUBNET_ADDRESS_EXISTS_LOWER_MSG)));

        return validation;
    }

    /**
     * Returns a copied map of this subnet's members that the member index assigns to a different
     * subnet, as device id to owning subnet. The copy matters because update removes these keys
     * from the index afterwards, which would empty a live filtered view.
     */
    private Map<UUID, Subnet> getAlreadyMapped(Subnet updated) {
        Map<UUID, IPv4AddressSection> members = updated.getMembers() == null ? Collections.emptyMap() : updated.getMembers();
        return new HashMap<>(Maps.filterEntries(
                memberToSubnet,
                e -> members.keySet().contains(e.getKey())
                        && !Objects.equals(e.getValue(), updated)
        ));
    }

    /**
     * Returns null for an unknown id. When moveMembers is true, validation runs with
     * member-assignment checking off, so devices held by other subnets can be taken over. After
     * the checks pass, the trie is re-keyed and members are detached from their previous subnets.
     * The member and name indexes are then adjusted, and updated is applied onto the stored
     * instance through mapper.updateSubnet.
     */
    public Subnet update(Subnet updated, boolean moveMembers) {
        Subnet existing = this.subnets.get(updated.getId());
        if (existing == null) {
            return null;
        }
        this.refreshSubnetInfo(updated);
        List<Validation> validation = this.validate(updated, !moveMembers);

        if (!CollectionUtils.isEmpty(validation)) {
            throw new ConstraintViolation(validation, "subnet.update.failed", "Could not update subnet");
        }
        getFromTrie(existing);
        getFromTrie(updated);
        removeFromTrie(existing);
        
        addToTrie(updated);

        IPv4Data ipv4Data = updated.getIpv4Data();
        // Without IPv4 data the member ids are kept, but every member address becomes null.
        if (ipv4Data == null) {
            updated.setMembers(Maps.newHashMap(Maps.transformValues(updated.getMembers(), v -> null)));
        }

        // Suppose device D belongs to S2 and S1 is updated to include D with moveMembers true. D
        // is removed from S2's member map and dropped from the index, then appears in the added
        // set below and is mapped to S1.
        Map<UUID, Subnet> alreadyMapped = getAlreadyMapped(updated);
        alreadyMapped.entrySet()
                .stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toSet())))
                .forEach((s, ids) -> s.getMembers().keySet().removeAll(ids));


        this.memberToSubnet.keySet().removeAll(alreadyMapped.keySet());
        Set<UUID> oldMembers = Optional.ofNullable(existing).map(Subnet::getMembers).map(Map::keySet).orElseGet(Collections::emptySet);
        Set<UUID> newMembers = Optional.ofNullable(updated.getMembers()).map(Map::keySet).orElseGet(Collections::emptySet);
        // The differences are taken against the old member set before the mapper writes into
        // existing, so removed and added reflect only this update.
        SetView<UUID> removed = Sets.difference(oldMembers, newMembers);
        this.memberToSubnet.keySet().removeAll(removed);
        SetView<UUID> added = Sets.difference(newMembers, oldMembers);
        // New index entries point at existing, the instance kept in the subnets map, not at
        // updated.
        Subnet ref = existing;
        this.memberToSubnet.putAll(Maps.asMap(added, id -> ref));
        // The old name is removed before the new one is put, so a rename frees the old name.
        // Because keys ignore case, a change of case alone just replaces the entry.
        this.subnetIdByName.remove(existing.getName());
        this.subnetIdByName.put(updated.getName(), updated.getId());
        existing = this.mapper.updateSubnet(updated, existing);
        return this.mapper.clone(existing);
    }

    /**
     * A subnet is suitable when it has no members yet, or when its members together with the
     * device are connected in the topology. noMembers is tested first and or short-circuits, so
     * hasConnectivity never reads a null members map.
     */
    public Set<Subnet> findSuitableSubnetForDevice(UUID id) {
        if (this.subnets.isEmpty()) {
            return Collections.emptySet();
        }

        Predicate<Subnet> noMembers = v -> Objects.isNull(v.getMembers()) || v.getMembers().isEmpty();
        Predicate<Subnet> hasConnectivity = v ->
                this.topo.hasConnectivity(Sets.newHashSet(
                        Iterables.concat(
                                v.getMembers().keySet(),
                                List.of(id)
                        )));
        return this.subnets
                .values()
                .stream()
                .filter(noMembers.or(hasConnectivity))
                .map(this.mapper::clone)
                .collect(Collectors.toSet());
    }

    public Optional<Subnet> findById(UUID id) {
        return Optional.ofNullable(this.mapper.clone(this.subnets.get(id)));
    }

    public List<Subnet> findAll() {
        return this.subnets
                .values()
                .stream()
                .map(this.mapper::clone)
                .toList();
    }

    /**
     * Gathers gateway device ids across all subnets, skipping subnets without IPv4 data or without
     * a gateway.
     */
    public Set<UUID> findAllGatewayIds() {
        return this.subnets
                .values()
                .stream()
                .map(Subnet::getIpv4Data)
                .filter(Objects::nonNull)
                .map(IPv4Data::getGateway)
                .filter(Objects::nonNull)
                .map(IPv4Data.Gateway::id)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the stored instances rather than clones, so getOverlappingIPSubnets compares and
     * reads the live subnets.
     */
    public Set<Subnet> findAllSubnetsByGateway(UUID deviceId) {
        return this.subnets
                .values()
                .stream()
                .filter(IS_GATEWAY.apply(deviceId))
                .collect(Collectors.toSet());
    }

    /**
     * Ignores unknown ids. Otherwise it removes the subnet from every derived index: its trie
     * nodes, its members' index entries and its name.
     */
    public void deleteSubnet(UUID id) {
        Subnet removed = this.subnets.remove(id);
        if (removed == null) {
            return;
        }
        removeFromTrie(removed);
        this.memberToSubnet.keySet().removeAll(removed.getMembers().keySet());
        this.subnetIdByName.remove(removed.getName());
    }

    /**
     * Finds the member's owning subnet through the index, then that member's address within it. It
     * is empty when the device is unassigned or has a null address.
     */
    public Optional<IPv4AddressSection> findMappingByMemberId(UUID id) {
        return Optional.ofNullable(this.memberToSubnet.get(id))
                .map(Subnet::getMembers)
                .map(m -> m.get(id));
    }

    public Optional<Subnet> findSubnetByMemberId(UUID id) {
        return Optional.ofNullable(this.memberToSubnet.get(id)).map(this.mapper::clone);
    }

    public Map<UUID, Subnet> getMemberMapping() {
        return new HashMap<>(this.memberToSubnet);
    }

    /**
     * Collects the ids of the subnets that lost a member. A device that was in no subnet
     * contributes a null element: ids a in S1 and b unassigned give S1's id and null.
     */
    public Set<UUID> deleteMembers(Collection<UUID> ids) {
        return ids
                .stream()
                .map(this::deleteMember)
                .map(o -> o.orElse(null))
                .collect(Collectors.toSet());
    }

    /**
     * The device is first cleared as gateway from every subnet, then removed from the index and
     * from its subnet's member map. The returned id is that of the subnet it was a member of.
     */
    public Optional<UUID> deleteMember(UUID id) {
        this.removeGateway(id);
        return Optional.ofNullable(this.memberToSubnet.remove(id))
                .map(s -> {
                    s.getMembers().remove(id);
                    return s.getId();
                });

    }

    /**
     * Writes to the stored subnets directly, leaving no gateway wherever this device held that
     * role.
     */
    public void removeGateway(UUID id) {
        this.subnets
                .values()
                .stream()
                .filter(IS_GATEWAY.apply(id))
                .forEach(s -> s.getIpv4Data().setGateway(null));
    }

    public void setTopo(Topology topo) {
        this.topo = topo;
    }

    /**
     * These static helpers serve as filters and mappers. The Optional chains return null or false
     * instead of failing when nested data is missing.
     */
    public static final Function<Subnet, Integer> TO_VLAN_ID = subnet ->
            Optional
                    .ofNullable(subnet)
                    .map(Subnet::getVlanData)
                    .map(VlanData::getVlanId)
                    .orElse(null);
    /**
     * Curried: IS_GATEWAY.apply(id) yields a predicate that is true only for subnets whose gateway
     * has that device id.
     */
    public static final Function<UUID, Predicate<Subnet>> IS_GATEWAY = uuid ->
            subnet ->
                    Optional
                            .ofNullable(subnet.getIpv4Data())
                            .map(IPv4Data::getGateway)
                            .map(gw -> Objects.equals(gw.id(), uuid))
                            .orElse(false);
    /**
     * A subnet without VLAN data never matches. With a null vlanId, the predicate matches subnets
     * whose VLAN data has a null id.
     */
    public static final Function<Integer, Predicate<Subnet>> CHECK_VLAN_ID = vlanId ->
            subnet ->
                    Optional
                            .ofNullable(subnet.getVlanData())
                            .map(vlan -> Objects.equals(vlan.getVlanId(), vlanId))
                            .orElse(false);

    /**
     * True only when a VLAN id is set. Optional.map drops a null id, so the nonNull step just
     * turns a present id into true.
     */
    public static final Predicate<Subnet> HAS_VLAN_ID = subnet ->
            Optional
                    .ofNullable(subnet.getVlanData())
                    .map(VlanData::getVlanId)
                    .map(Objects::nonNull)
                    .orElse(false);

    public static final Function<Subnet, IPv4Data> TO_IPV4_DATA = subnet ->
            Optional
                    .ofNullable(subnet)
                    .map(Subnet::getIpv4Data)
                    .orElse(null);
    public static final Function<Subnet, UUID> TO_GATEWAY_ID = subnet ->
            Optional
                    .ofNullable(subnet)
                    .map(Subnet::getIpv4Data)
                    .map(IPv4Data::getGateway)
                    .map(IPv4Data.Gateway::id)
                    .orElse(null);
    /**
     * Requires a gateway with a non-null address, not merely a gateway entry.
     */
    public static final Predicate<Subnet> HAS_GATEWAY = subnet ->
            Optional
                    .ofNullable(subnet.getIpv4Data())
                    .map(IPv4Data::getGateway)
                    .map(IPv4Data.Gateway::address)
                    .map(Objects::nonNull)
                    .orElse(false);
    /**
     * True only when info, address and prefix are all present.
     */
    public static final Predicate<Subnet> HAS_IP_SETTINGS = subnet ->
            Optional
                    .ofNullable(subnet.getIpv4Data())
                    .filter(ipv4 -> Objects.nonNull(ipv4.getInfo()))
                    .filter(ipv4 -> Objects.nonNull(ipv4.getIpAddress()))
                    .filter(ipv4 -> Objects.nonNull(ipv4.getPrefix()))
                    .map(Objects::nonNull)
                    .orElse(false);

    /**
     * Builds the induced subgraph over the members plus the gateway device, so VLAN overlap also
     * counts the gateway.
     */
    private PartialTopology getPartialTopology(Subnet subnet) {
        if (subnet == null) {
            return null;
        }
        Set<UUID> members = subnet.getMembers() == null ? Sets.newHashSet() : Sets.newHashSet(subnet.getMembers().keySet());
        ofNullable(subnet.getIpv4Data())
                .map(IPv4Data::getGateway)
                .map(IPv4Data.Gateway::id)
                .ifPresent(members::add);
        return this.topo.createInducedSubGraph(members);
    }

    /**
     * Gathers the nodes of the partial topologies of all subnets on the given VLAN id, leaving out
     * the subnets in ignore.
     */
    private Set<UUID> findAffectedDevicesByVlanId(Integer vlanId, Set<Subnet> ignore) {
        return this.subnets
                .values()
                .stream()
                .filter(Predicate.not(ignore::contains))
                .filter(subnet -> Objects.nonNull(subnet.getVlanData()))
                .filter(subnet -> Objects.equals(vlanId, subnet.getVlanData().getVlanId()))
                .flatMap(v -> getPartialTopology(v).getNodes().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Keeps only subnets contained in the given set that have no VLAN id and a gateway address,
     * and returns their gateway ids.
     */
    private Set<UUID> findIPOnlyGatewayIds(Set<Subnet> ignore) {
        return this.subnets
                .values()
                .stream()
                .filter(ignore::contains)
                .filter(Predicate.not(HAS_VLAN_ID))
                .filter(HAS_GATEWAY)
                .map(v -> v.getIpv4Data().getGateway().id())
                .collect(Collectors.toSet());
    }

    /**
     * True when any given device is among the gateway ids from findIPOnlyGatewayIds.
     */
    private boolean hasIPOnlyGateway(Set<UUID> deviceIds, Set<Subnet> ignore) {
        return !Sets.intersection(findIPOnlyGatewayIds(ignore), deviceIds).isEmpty();
    }

    private Set<Subnet> findAllSubnetsByVlanId(Integer vlanId) {
        return this.subnets
                .values()
                .stream()
                .filter(CHECK_VLAN_ID.apply(vlanId))
                .map(this.mapper::clone)
                .collect(Collectors.toSet());
    }

    /**
     * Compares this subnet's partial topology with that of each other subnet on the same VLAN id,
     * and a shared node counts as overlap. For a subnet without a VLAN id, TO_VLAN_ID yields null,
     * so only subnets whose VLAN data has a null id are compared.
     */
    private Set<Subnet> getOverlappingByVlan(Subnet subnet) {
        PartialTopology partialTopology = this.getPartialTopology(subnet);
        Set<Subnet> allSubnetsByVlanId = findAllSubnetsByVlanId(TO_VLAN_ID.apply(subnet));
        return allSubnetsByVlanId
                .stream()
                .filter(s -> !Objects.equals(s, subnet))
                .map(s -> Pair.of(s, this.getPartialTopology(s)))
                .filter(p -> !Sets.intersection(partialTopology.getNodes(), p.getValue().getNodes()).isEmpty())
                .map(Pair::getLeft)
                .collect(Collectors.toSet());
    }

    public Set<Subnet> getOverlappingIPSubnets(Subnet subnet) {
        if (!HAS_GATEWAY.test(subnet)) {
            return Collections.emptySet();
        }
        IPv4Data ipv4Data = subnet.getIpv4Data();
        IPv4Data.Gateway gateway = ipv4Data.getGateway();
        Set<Subnet> allSubnetsByGateway = this.findAllSubnetsByGateway(gateway.id())
                .stream()
                .filter(Predicate.not(subnet::equals))
                .collect(Collectors.toSet());
        if (allSubnetsByGateway.isEmpty()) {
            return Collections.emptySet();
        }

        IPv4Address prefixBlock = this.getGatewaySettings(subnet)
                .map(gw -> gw.address().toPrefixBlock(gw.prefix()))
                .orElse(null);
        if (prefixBlock == null) {
            return Collections.emptySet();
        }
        return this.filterByPrefixBlock(allSubnetsByGateway, prefixBlock);

    }

    /**
     * Needs a prefixed address. Subnets without gateway settings or a gateway address are dropped,
     * and a subnet is kept when its gateway block has a non-null intersection with the given
     * block.
     */
    private Set<Subnet> filterByPrefixBlock(Collection<Subnet> subnets, IPv4Address networkAddress) {
        if (networkAddress == null || !networkAddress.isPrefixed()) {
            return Collections.emptySet();
        }

        return subnets
                .stream()
                .flatMap(s -> getGatewaySettings(s)
                        .filter(gws -> gws.address() != null && gws.address().toPrefixBlock(gws.prefix()).intersect(networkAddress) != null)
                        .map(gw -> s)
                        .stream()
                )
                .collect(Collectors.toSet());
    }

    /**
     * Starts from the current members and the gateway, and returns no candidates if they are not
     * connected. With nothing selected, every connected set from the topology is a candidate set.
     * Otherwise only the set connected to one selected device is used, since the check above puts
     * the whole selection in it. For a VLAN subnet, devices used by other subnets on that VLAN are
     * then removed.
     */
    public Set<UUID> findPossibleMembers(Subnet subnet) {
        if (subnet == null) {
            return Collections.emptySet();
        }
        Set<UUID> ids = new HashSet<>();

        if (subnet.getMembers() != null) {
            ids.addAll(subnet.getMembers().keySet());
        }
        if ((subnet.getIpv4Data() != null) && (subnet.getIpv4Data().getGateway() != null)) {
            ids.add(subnet.getIpv4Data().getGateway().id());
        }
        if (!this.topo.hasConnectivity(ids)) {
            return Collections.emptySet();
        }
        List<Set<UUID>> listOfSets = ids.isEmpty()
                ? this.topo.getConnectedSet()
                : List.of(this.topo.getConnectedDevices(ids.iterator().next()));

        Set<UUID> result = Sets.newHashSet();
        listOfSets
                .forEach(set -> {
                    Set<UUID> candidates = Sets.newHashSet(set);
                    if (HAS_VLAN_ID.test(subnet)) {
                        Integer vlanId = subnet.getVlanData().getVlanId();

                        Set<UUID> affectedDevicesByVlanId = this.findAffectedDevicesByVlanId(vlanId, Set.of(subnet));
                        candidates.removeAll(affectedDevicesByVlanId);

                    }
                    result.addAll(candidates);
                });
        return result;
    }

    /**
     * Gateway candidates are the possible members that are switches, minus the gateways of other
     * subnets whose gateway blocks intersect this subnet's network block. A missing address or a
     * prefix of 0 gives no candidates. Info is refreshed first so it matches the current address
     * and prefix.
     */
    public Collection<UUID> findPossibleGateways(Subnet subnet) {
        refreshSubnetInfo(subnet);
        IPv4Data ipv4Settings = TO_IPV4_DATA.apply(subnet);

        UUID selectedSubnetId = subnet.getId();
        if (ipv4Settings == null) {
            return Collections.emptySet();
        }
        if (ipv4Settings.getIpAddress() == null || ipv4Settings.getPrefix() == 0) {
            return Collections.emptyList();
        }
        SubnetInfo info = ipv4Settings.getInfo();

        IPv4Address networkAddress = info.getNetworkAddress().toPrefixBlock((info.getPrefix()));
        Set<UUID> possibleMembers = Sets.newHashSet(findPossibleMembers(subnet));
        Set<UUID> overlappingGatewayIds =
                this
                        .filterByPrefixBlock(this.subnets.values(), networkAddress)
                        .stream()
                        .filter(s -> !s.getId().equals(selectedSubnetId))
                        .map(TO_GATEWAY_ID)
                        .collect(Collectors.toSet());

        possibleMembers.removeAll(overlappingGatewayIds);
        return this.topo.filterByDeviceType(DeviceType.SWITCH, possibleMembers);
    }

    public void findSubnetsGatewaysWithSameNetworkAddress() {
    }

    /**
     * Refreshes the subnet's info in place, then builds gateway settings from it. The address
     * joins the host range's network part with the gateway's host part through
     * IpUtils.toIpAddress, and is null when either part is missing. The VLAN is 1 when there is no
     * VLAN data or no VLAN id. The result is empty for a null subnet or one without IPv4 data or a
     * gateway.
     */
    public Optional<GatewaySettings> getGatewaySettings(Subnet subnet) {
        return ofNullable(
                this.refreshSubnetInfo(
                        subnet
                )
        ).filter(
                s -> Objects.nonNull(
                        s.getIpv4Data()
                ) && Objects.nonNull(
                        s.getIpv4Data().getGateway()
                )
        ).map(data -> {
            IPv4Data ipv4Data = data.getIpv4Data();
            IPv4Data.Gateway gateway = ipv4Data.getGateway();
            Integer vlanid = ofNullable(data.getVlanData()).map(VlanData::getVlanId).orElse(1);
            SubnetInfo info = ipv4Data.getInfo();
            IPv4AddressSection networkPart = info.getHostRange().getNetworkPart();
            IPv4AddressSection hostPart = gateway.address();

            IPv4Address ipAddress = networkPart == null || hostPart == null
                    ? null
                    : IpUtils.toIpAddress(networkPart, hostPart);
            return new GatewaySettings(
                    data.getId(), //id
                    ipAddress, //address
                    info.getMask(), //mask
                    info.getPrefix(), //prefix
                    vlanid //vlan
            );
        });
    }
}
