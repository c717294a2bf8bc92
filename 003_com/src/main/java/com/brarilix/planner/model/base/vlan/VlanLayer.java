/*
 * Keeps a topology's vlans in memory, with a reverse index from each member device to its vlan and
 * a free-form property map per id. create and update check the name, the vlan id range, that every
 * member exists in the topology, that no member is held by another vlan, and that the members are
 * connected, before they store the vlan and rewrite the index. Reads return mapper::clone results,
 * and topology questions go to Topology. After the maps are set from outside, init must run so the
 * index matches vlans.
 */
package com.brarilix.planner.model.base.vlan;

import com.google.common.base.Functions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.controllers.model.vlan.VlanMapper;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;
import org.mapstruct.factory.Mappers;

@Getter
@Setter
public class VlanLayer extends BaseId {

    private static final String VLAN_VLAN_ID_RANGE = "vlan.vlanId.range";
    private static final String VLAN_MEMBERS_ASSIGNED = "vlan.members.assigned";
    private static final String VLAN_MEMBERS_TYPE = "vlan.members.type";
    private static final String VLAN_MEMBERS_CONNECTIVITY = "vlan.members.connectivity";
    private static final String VLAN_MEMBERS_UNKNOWN = "vlan.members.unknown";
    private static final String VLAN_MEMBERS = "members";
    private static final String VLAN_NAME = "name";
    private static final String VLAN_NAME_CHARSET = "vlan.name.charset";
    /**
     * With matches() the whole name must be empty or made only of ASCII letters, digits, hyphens
     * and whitespace: "Floor 2-A" passes, but "lab_1" fails on the underscore.
     */
    private static final Pattern VLAN_NAME_PATTERN = Pattern.compile("^$|([a-zA-Z0-9-\\s])+");
    private static final String VLAN_NAME_MSG = "may be empty or must match %s".formatted(VLAN_NAME_PATTERN.pattern());
    /**
     * Closed at both ends, so 1 and 4042 pass while 0 and 4043 are rejected.
     */
    private static final Range<Integer> VLAN_ID_RANGE = Range.closed(1, 4042);
    private static final String VLAN_ID_MSG = "may not be empty or must match %s - %s".formatted(VLAN_ID_RANGE.lowerEndpoint(),
                                                                                               VLAN_ID_RANGE.upperEndpoint());
    private Topology topo;
    /**
     * Every read passes stored vlans through mapper::clone, while create and update store the very
     * objects handed to them.
     */
    private VlanMapper mapper = Mappers.getMapper(VlanMapper.class);
    private Map<UUID, Vlan> vlans = new ConcurrentHashMap<>();
    // reverse index: member device id -> vlan it belongs to
    Map<UUID, Vlan> memberToVlan = new ConcurrentHashMap<>();
    /**
     * Keys are whatever ids callers pass, and removeMembers also drops entries keyed by removed
     * device ids. Null values are never stored, since ConcurrentHashMap rejects them.
     */
    private Map<UUID, Map<String, Object>> properties = new ConcurrentHashMap<>();

    public VlanLayer(Topology topo) {
        this.topo = topo;
    }

    /**
     * Must run after vlans or properties are replaced through their setters, because the setters
     * leave memberToVlan untouched. Null maps become empty copies, and a vlan with null members
     * adds nothing to the index.
     */
    public void init() {
        properties = Optional.ofNullable(properties)
                             .map(ConcurrentHashMap::new)
                             .orElseGet(ConcurrentHashMap::new);

        vlans = Optional.ofNullable(vlans).map(ConcurrentHashMap::new)
                        .orElseGet(ConcurrentHashMap::new);

        memberToVlan = vlans.values().stream()
                            .flatMap(v -> Optional.ofNullable(v.getMembers()).orElse(Collections.emptySet()).stream()
                                           .map(m -> Map.entry(m, v)))
                            .collect(Collectors.toConcurrentMap(Map.Entry::getKey,
                                                                    Map.Entry::getValue,
                                                                    (l, r) -> {
                                                                        // A device listed in two vlans makes init fail
                                                                        // rather than letting one vlan take the index entry.
                                                                        throw new IllegalStateException(String.format("Duplicate key (attempted merging values %s and %s)",
                                                                                                                      l,
                                                                                                                      r));
                                                                    },
                                                                    ConcurrentHashMap::new));

    }

    public Optional<Vlan> findVlanById(UUID id) {
        return Optional.ofNullable(id)
                       .map(vlans::get)
                       .map(mapper::clone);
    }

    /**
     * Edits the clone from findByMemberDeviceId, so the change reaches storage only through the
     * update call, which re-runs every check and may throw. A device in no vlan gives empty.
     */
    public Optional<Vlan> removeDeviceFromVlan(UUID id) {
        return findByMemberDeviceId(id)
                .map(v -> {
                    v.getMembers()
                     .remove(id);
                    return this.update(v);
                });

    }

    /**
     * Bypasses update's checks, editing the stored vlan's member set directly. The id's properties
     * are removed even when it belonged to no vlan.
     */
    public void removeMembers(Set<UUID> ids) {
        ids.stream()
           .forEach(id -> {
               Vlan vlan = memberToVlan.remove(id);
               if (vlan != null) {
                   vlan.getMembers()
                       .remove(id);
               }
               properties.remove(id);
           });
    }

    /**
     * Only ids already stored are accepted. Checks run name, vlan id, unknown members, members
     * held by another vlan (compared by Objects.equals on the Vlan objects), then connectivity,
     * and the first failure throws before anything changes. Member device types are not checked
     * here.
     */
    public Vlan update(Vlan vlan) {
        Vlan existing = vlans.get(vlan.getId());
        if (existing == null) {
            throw new IllegalStateException("No such vlan");
        }

        if (!Strings.isNullOrEmpty(vlan.getName()) && !VLAN_NAME_PATTERN.matcher(vlan.getName())
                                                                        .matches()) {
            throw new ConstraintViolation(vlan.getId(),
                                          VLAN_NAME,
                                          vlan.getName(),
                                          VLAN_NAME_CHARSET,
                                          VLAN_NAME_MSG);
        }

        if (vlan.getVlanId() == null || !VLAN_ID_RANGE.contains(vlan.getVlanId())) {
            throw new ConstraintViolation(vlan.getId(), "vlanId", vlan.getVlanId(), VLAN_VLAN_ID_RANGE, VLAN_ID_MSG);
        }

        Set<UUID> oldMembers = Optional.ofNullable(existing.getMembers())
                                       .orElse(Collections.emptySet());
        Set<UUID> newMembers = Optional.ofNullable(vlan.getMembers())
                                       .orElse(Collections.emptySet());
        // containsDevices gives back the ids the topology lacks, so an empty set means every
        // member exists.
        Set<UUID> unknownMembers = topo.containsDevices(newMembers);
        if (!unknownMembers.isEmpty()) {
            throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, unknownMembers, VLAN_MEMBERS_UNKNOWN);
        }
        Set<UUID> alreadyAssigned = newMembers.stream()
                                              .map(id -> Pair.of(id, memberToVlan.get(id)))
                                              .filter(p -> Objects.nonNull(p.getValue()) && !Objects.equals(vlan,
                                                                                                            p.getValue()))
                                              .map(Pair::getKey)
                                              .collect(Collectors.toSet());

        if (!alreadyAssigned.isEmpty()) {
            throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, alreadyAssigned, VLAN_MEMBERS_ASSIGNED);
        }
        if (!topo.hasConnectivity(newMembers)) {
            throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, newMembers, VLAN_MEMBERS_CONNECTIVITY);
        }

        // Old members are unmapped before new ones are mapped, so devices that left lose their
        // entry: old {A, B} and new {B, C} leave A unmapped and B and C pointing here.
        vlans.put(vlan.getId(), vlan);
        memberToVlan.keySet()
                    .removeAll(oldMembers);
        memberToVlan.putAll(newMembers.stream()
                                      .collect(Collectors.toMap(Functions.identity(), id -> vlan)));
        return mapper.clone(vlan);
    }

    /**
     * Runs update's checks plus a device type check, and an id that is already stored is replaced
     * rather than rejected.
     */
    public Vlan create(Vlan vlan) {
        if (!Strings.isNullOrEmpty(vlan.getName()) && !VLAN_NAME_PATTERN.matcher(vlan.getName())
                                                                        .matches()) {
            throw new ConstraintViolation(vlan.getId(), "name", vlan.getName(), "vlan.name.charset");
        }

        if (vlan.getVlanId() == null || !VLAN_ID_RANGE.contains(vlan.getVlanId())) {
            throw new ConstraintViolation(vlan.getId(), "vlanId", vlan.getVlanId(), VLAN_VLAN_ID_RANGE, VLAN_ID_MSG);
        }

        Set<UUID> members = Optional.ofNullable(vlan.getMembers())
                                    .orElse(Collections.emptySet());
        Set<UUID> unknownMembers = topo.containsDevices(members);
        if (!unknownMembers.isEmpty()) {
            throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, unknownMembers, VLAN_MEMBERS_UNKNOWN);
        }

        // get() never meets a missing device because the unknown-members check above has already
        // thrown. Moving this step earlier would turn that case into NoSuchElementException.
        Map<DeviceType, Set<Device>> deviceType = members.stream()
                                                         .map(d -> topo.getDeviceById(d)
                                                                       .get())
                                                         .collect(Collectors.groupingBy(Device::getDeviceType,
                                                                                        Collectors.toSet()));
        if (!deviceType.isEmpty()) {
            // A vlan without a type is checked as APPLICATION, so all its members must be ENDPOINT
            // devices, while MANAGEMENT allows only SWITCH. The violation lists the offending ids
            // grouped by device type.
            VlanType vlanType = Optional.ofNullable(vlan.getType())
                                        .orElse(VlanType.APPLICATION);
            EnumSet<DeviceType> unwanted = EnumSet.complementOf(EnumSet.of(vlanType.getDeviceType()));
            Map<DeviceType, Set<UUID>> unwantedByTypeAndId = Maps.transformValues(Maps.filterKeys(deviceType,
                                                                                                  unwanted::contains),
                                                                                  devices -> devices.stream()
                                                                                      .map(BaseId::getId)
                                                                                                    .collect(Collectors.toSet()));
            if (!unwantedByTypeAndId.isEmpty()) {
                throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, unwantedByTypeAndId, VLAN_MEMBERS_TYPE);
            }
        }

        Set<UUID> alreadyAssigned = members.stream()
                                           .map(id -> Pair.of(id, memberToVlan.get(id)))
                                           .filter(p -> Objects.nonNull(p.getValue()) && !Objects.equals(vlan,
                                                                                                         p.getValue()))
                                           .map(Pair::getKey)
                                           .collect(Collectors.toSet());
        if (!alreadyAssigned.isEmpty()) {
            throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, alreadyAssigned, VLAN_MEMBERS_ASSIGNED);
        }
        if (!topo.hasConnectivity(members)) {
            throw new ConstraintViolation(vlan.getId(), VLAN_MEMBERS, members, VLAN_MEMBERS_CONNECTIVITY);
        }

        // Replacing a stored vlan unmaps its previous members first, so devices the replacement
        // drops lose their entry.
        Vlan previous = vlans.put(vlan.getId(), vlan);
        if (previous != null && previous.getMembers() != null) {
            memberToVlan.keySet()
                        .removeAll(previous.getMembers());
        }
        memberToVlan.keySet()
                    .removeAll(members);
        memberToVlan.putAll(members.stream()
                                   .collect(Collectors.toMap(Functions.identity(), id -> vlan)));
        return mapper.clone(vlan);
    }

    public boolean hasConnectivity(Set<UUID> members) {
        return topo.hasConnectivity(members);
    }

    /**
     * Unmaps the members listed on the given object, not those of the stored vlan with that id,
     * whereas delete(UUID) uses the stored one. A null or unknown vlan is ignored.
     */
    public void delete(Vlan vlan) {
        if (vlan == null) {
            return;
        }
        if (!vlans.containsKey(vlan.getId())) {
            return;
        }
        vlans.remove(vlan.getId());
        Optional.ofNullable(vlan.getMembers())
                .filter(Predicate.not(Set::isEmpty))
                .ifPresent(memberToVlan.keySet()::removeAll);
    }

    public void delete(UUID id) {
        if (id == null) {
            return;
        }
        Vlan removed = vlans.remove(id);
        if (removed != null) {
            Optional.ofNullable(removed.getMembers())
                    .filter(Predicate.not(Set::isEmpty))
                    .ifPresent(memberToVlan.keySet()::removeAll);

        }
    }

    public Set<Vlan> getAllVlans() {
        return vlans.values()
                    .stream()
                    .map(mapper::clone)
                    .collect(Collectors.toSet());
    }

    /**
     * Ids with no stored vlan are skipped.
     */
    public Set<Vlan> findVlansByIds(Collection<UUID> ids) {
        return ids.stream()
                  .map(vlans::get)
                  .filter(Objects::nonNull)
                  .map(mapper::clone)
                  .collect(Collectors.toSet());
    }

    /**
     * id must name a stored vlan. Topology.getDisconnected decides which of its members count as
     * unconnected.
     */
    public Set<UUID> findUnconnectedMembersByVlanId(UUID id) {
        Vlan vlan = vlans.get(id);
        Set<UUID> members = vlan.getMembers();
        return topo.getDisconnected(members);
    }

    public Set<UUID> findConnectableMembers(UUID id) {
        return topo.getConnectedDevices(id)
                   .stream()
                   .collect(Collectors.toSet());
    }

    public Set<Vlan> findByMemberDeviceIds(Collection<UUID> members) {
        return Optional.ofNullable(members)
                       .orElse(Collections.emptySet())
                       .stream()
                       .map(memberToVlan::get)
                       .map(mapper::clone)
                       .collect(Collectors.toSet());
    }

    public Optional<Vlan> findByMemberDeviceId(UUID member) {
        return Optional.ofNullable(member)
                       .map(memberToVlan::get)
                       .map(mapper::clone);
    }

    /**
     * A vlan qualifies when its type equals the VlanType for this device's type and it is either
     * empty or stays connected with the device added. Because or() short-circuits, the
     * connectivity test never sees a null member set. For an unknown device, or a type with no
     * VlanType, the comparison is against null, so only untyped vlans qualify.
     */
    public Set<Vlan> findAvailableVlanForDevice(UUID id) {
        if (vlans.isEmpty()) {
            return Collections.emptySet();
        }
        Predicate<Vlan> noMembers = v -> Objects.isNull(v.getMembers()) || v.getMembers()
                                                                            .isEmpty();
        Predicate<Vlan> hasConnectivity = v -> topo.hasConnectivity(Sets.newHashSet(Iterables.concat(v.getMembers(),
                                                                                                     List.of(id))));
        Predicate<Vlan> hasSuitableType = v -> Objects.equals(getVlanTypeByDeviceId(id).orElse(null), v.getType());

        return vlans.values()
                    .stream()
                    .filter(noMembers.or(hasConnectivity)
                                     .and(hasSuitableType))
                    .map(mapper::clone)
                    .collect(Collectors.toSet());
    }

    private Optional<VlanType> getVlanTypeByDeviceId(UUID id) {
        return topo.getDeviceById(id)
                   .map(Device::getDeviceType)
                   .flatMap(VlanType::getByDeviceType);
    }


    /**
     * Replaces the whole entry. Null props store an empty map and null values are dropped, because
     * ConcurrentHashMap cannot hold them.
     */
    public Map<String, Object> setProperties(UUID id, Map<String, Object> props) {
        Objects.requireNonNull(id);
        ConcurrentHashMap<String, Object> entry;
        if (props == null) {
            entry = new ConcurrentHashMap<>();
        } else {
            entry = new ConcurrentHashMap<>(Maps.filterValues(props, Objects::nonNull));
        }
        properties.put(id, entry);
        return new HashMap<>(entry);
    }

    public Map<String, Object> getProperties(UUID id) {
        Objects.requireNonNull(id);
        // Reading an unknown id stores an empty entry, so a later deleteProperties(id) returns
        // true.
        var computed = properties.computeIfAbsent(id, k -> new ConcurrentHashMap<String, Object>());
        return new HashMap<>(computed);
    }

    /**
     * Merges in a HashMap, which accepts nulls, and then filters them out, so a null value deletes
     * its key: {a=1, b=2} with partial {b=null, c=3} becomes {a=1, c=3}.
     */
    public Map<String, Object> updateProperties(UUID id, Map<String, Object> partial) {
        Map<String, Object> props = properties.get(id);
        if (props == null) {
            props = new ConcurrentHashMap<>(Maps.filterValues(partial, Objects::nonNull));
        } else {
            props = new HashMap<>(props);
            props.putAll(partial);
            props = new ConcurrentHashMap<>(Maps.filterValues(props, Objects::nonNull));
        }
        properties.put(id, props);
        return new HashMap<>(Maps.filterValues(props, Objects::nonNull));
    }


    public boolean deleteProperties(UUID id) {
        Objects.requireNonNull(id);
        return properties.remove(id) != null;
    }

    /**
     * Returns a copy of the requested ids, whether or not each had properties.
     */
    public Set<UUID> deleteProperties(Collection<UUID> ids) {
        Objects.requireNonNull(ids);
        properties.keySet()
                  .removeAll(ids);
        return new HashSet<>(ids);
    }

    /**
     * Both equals and hashCode delegate to BaseId, so nothing declared in this class takes part in
     * them.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Each vlan goes through delete(Vlan), which unmaps its members. ConcurrentHashMap iterators
     * are weakly consistent, so removing entries while iterating does not throw. Properties are
     * left in place.
     */
    public void deleteAll() {
        vlans.values()
             .forEach(this::delete);
    }
}
