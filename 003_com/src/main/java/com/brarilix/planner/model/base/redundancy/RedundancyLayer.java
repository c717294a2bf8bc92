/*
 * Holds an in-memory registry of redundancy groups (MRP rings and sub-rings keyed by id), a per-id
 * property map store and an index from MRP member devices to their ring, all backed by the shared
 * Topology. create and update pass a ring through validate, which runs common checks (name, VLAN
 * id, known devices, device type) and then MRP- or sub-ring-specific rules. A ring is stored and
 * the member index refreshed only when no Validation is collected. Rings handed out are passed
 * through mapper.clone. delete(UUID) refuses to remove a ring that sub-rings depend on, and
 * deleteMember rewrites the manager or clients of every stored ring containing a removed device.
 * init must run after the maps are set so they become concurrent maps and the member index is
 * rebuilt.
 */
package com.brarilix.planner.model.base.redundancy;

import com.google.common.base.Functions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.Validation;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.mapstruct.factory.Mappers;

@Slf4j
public class RedundancyLayer extends BaseId {

    /**
     * Each code/message constant pair below is passed together to ConstraintViolation or
     * Validation, the dotted code identifying the rule and the text describing it.
     */
    private static final String RING_NAME = "redundancy.name.mandatory";
    private static final String RING_NAME_MSG = "Redundancy name is mandatory";

    private static final String RING_MANAGER = "redundancy.manager.mandatory";
    private static final String RING_MANAGER_MSG = "Redundancy manager is mandatory";

    private static final String RING_VLAN_ID_RANGE = "redundancy.vlanId.range";

    /**
     * Closed range, so both endpoints are accepted: 1 and 4042 pass, 0 and 4043 fail in validate;
     * VLAN_ID_MSG below renders as "may not be empty or must match 1 - 4042".
     */
    private static final Range<Integer> VLAN_ID_RANGE = Range.closed(1, 4042);
    private static final String SUBRING_MANAGER = "redundancy.subring-manager.mandatory";
    private static final String SUBRING_MANAGER_MSG = "Sub-Ring Manager is mandatory";

    /**
     * Built once at class load from every ReconfigInterval; validateMRP flags any reconfiguration
     * interval whose string is not in this list.
     */
    private static final List<String> reconfigValues = ReconfigInterval.stream().map(ReconfigInterval::getValue).toList();

    private static final String VLAN_ID_MSG = "may not be empty or must match %s - %s".formatted(VLAN_ID_RANGE.lowerEndpoint(), VLAN_ID_RANGE.upperEndpoint());

    private static final String REDUNDANCY_MEMBERS_ASSIGNED = "redundancy.members.assigned";
    private static final String REDUNDANCY_MEMBERS_ASSIGNED_MSG = "Member is already assigned";

    private static final String REDUNDANCY_MEMBERS_UNKNOWN = "redundancy.members.unknown";

    private static final String REDUNDANCY_MEMBER_TYPE = "redundancy.member.type";

    private static final String REDUNDANCY_MANAGER_INCLUDED = "redundancy.manager.included";
    private static final String REDUNDANCY_MANAGER_INCLUDED_MSG = "Manager should not be the part of clients";

    /**
     * validateMRP uses a strict greater-than test, so a ring with exactly 100 members passes and
     * 101 fails.
     */
    private static final Integer MRP_MEMBERS_LIMIT = 100;
    private static final String MRP_MEMBERS_LIMIT_MSG = "Members must be less than or equal to %s".formatted(MRP_MEMBERS_LIMIT);
    private static final String MRP_MEMBERS_EXCEED = "mrp.members.limit.exceeded";

    /**
     * The client limit counts only sub-ring clients that are not also base ring members; the SRM
     * instance count is the per-device cap enforced by checkInstanceLimit.
     */
    private static final Integer SUBRING_CLIENTS_LIMIT = 200;
    private static final Integer SUBRING_SRM_INSTANCES =  20;
    private static final String SUBRING_CLIENTS_LIMIT_MSG = "Clients must be less than or equal to %s".formatted(SUBRING_CLIENTS_LIMIT);
    private static final String SUBRING_CLIENTS_EXCEED = "subring.clients.limit.exceeded";


    private static final String MRP_RECONFIGURATION = "redundancy.reconfiguration.empty";
    private static final String MRP_RECONFIGURATION_MSG = "Redundancy reconfiguration interval is mandatory";

    private static final String MRP_RECONFIGURATION_INVALID = "redundancy.reconfiguration.invalid";
    private static final String MRP_RECONFIGURATION_INVALID_MSG = "Redundancy reconfiguration interval is invalid";

    private static final String MRP_INVALID_RING = "redundancy.ring.validity";
    private static final String MRP_INVALID_RING_MSG = "A valid ring configuration does not exist out of the provided set of devices";

    private static final String SUBRING_INVALID_RING = "redundancy.subring.validity";
    private static final String SUBRING_INVALID_RING_MSG = "A valid Sub-Ring configuration does not exist out of the provided set of devices";

    private static final String BASE_RING_ID = "redundancy.ring.base-ring.empty";
    private static final String BASE_RING_MSG = "Base ring id is mandatory for Sub-Ring creation";

    private static final String SUBRING_VLAN_ID = "redundancy.subring-vlan-id.equal";
    private static final String SUBRING_VLAN_ID_MSG = "Vlan ID for Sub-Ring cannot be same as that of base ring";
    private static final String REDUNDANCY_DELETION_FAILED = "redundancy.delete.failed";
    private static final String REDUNDANCY_DELETION_FAILED_MSG = "Redundancy deletion failed because one or more Sub-Rings depend on it";

    private static final String SUBRING_SRM_INSTANCE_LIMIT = "redundancy.subring-manager.limit";
    private static final String SUBRING_SRM_INSTANCE_LIMIT_MSG = "A device can be Sub-Ring Manager of at most 20 instances";

    private static final String REDUNDANCY_ALREADY_EXISTS = "redundancy.already.exists";
    private static final String REDUNDANCY_ALREADY_EXISTS_MSG = "MRP ring or Sub-Ring already exists with exactly same members";
    private static final String REDUNDANCY_PATH_OVERLAPPING = "redundancy.path.overlapping";
    private static final String REDUNDANCY_PATH_OVER_LAPPING_MSG = "redundancy path overlapping is not allowed";

    private static final String SINGLE_MANAGER_OVERLAPPING_MSG = "in case of single manager, only the single manager can be shared with the subring";
    private static final String REDUNDANCY_CREATION_FAILED = "redundancy.create.failed";
    private static final String REDUNDANCY_INVALID_SUB_RING_PATH = "redundancy.invalid.subring.path";
    private static final String REDUNDANCY_INVALID_SUB_RING_PATH_MSG = "the set of provided devices do not have a valid subring path";


    /**
     * Used to clone every ring returned by create, update, findRingById and getAllRings.
     */
    @Setter
    @Getter
    private RedundancyMapper mapper = Mappers.getMapper(RedundancyMapper.class);

    /**
     * Registry of all redundancy groups keyed by ring id, holding both MRP rings and sub-rings;
     * the stored objects are the instances passed to create or update.
     */
    @Setter
    @Getter
    private Map<UUID, Ring> rings = new ConcurrentHashMap<>();

    /**
     * Free-form property maps keyed by id; nothing here ties these ids to stored rings.
     */
    @Setter
    @Getter
    private Map<UUID, Map<String, Object>> properties = new ConcurrentHashMap<>();

    /**
     * Only MRP ring members are indexed here, never sub-ring members, so validateMRP can detect a
     * device already held by another MRP ring.
     */
    @Setter
    @Getter
    /**
     * A consistency mapping between redundancy members and the corresponding redundancies.
     */
    Map<UUID, Ring> memberToRedundancy = new ConcurrentHashMap<>();

    @Getter
    @Setter
    private Topology topology;

    /**
     * Only the topology is set here; the maps keep their field defaults until init or a setter
     * replaces them.
     */
    public RedundancyLayer(Topology topology) {
        this.topology = topology;
    }

    /**
     * Wraps each map in a fresh ConcurrentHashMap, or an empty one when a setter left it null, and
     * then rebuilds the member index from the stored rings.
     */
    public void init() {
        properties = Optional.ofNullable(properties).map(ConcurrentHashMap::new).orElseGet(ConcurrentHashMap::new);
        rings = Optional.ofNullable(rings).map(ConcurrentHashMap::new).orElseGet(ConcurrentHashMap::new);
        memberToRedundancy = Optional.ofNullable(memberToRedundancy).map(ConcurrentHashMap::new).orElseGet(ConcurrentHashMap::new);

        // Only MRP rings feed the index; entries already present stay, and a member found in
        // several MRP rings ends up mapped to whichever ring is visited last.
        rings.values().stream()
                .filter(ring -> ring.getType().equals(RedundancyType.MRP))
                .forEach(ring -> memberToRedundancy.putAll(mapToMemberMapping(ring)));
    }

    /**
     * Maps.asMap gives a view keyed by the ring's members with each value being the ring itself;
     * putAll in init copies it into the index.
     */
    private Map<UUID, Ring> mapToMemberMapping(Ring ring){
        return Maps.asMap(ring.getMembers(), id -> ring);
    }

    /**
     * Create a new redundancy group in the network with the given set of clients.
     *
     * <p>
     *     * A redundancy group can be of two types: MRP Ring or Subring.
     * </p>
     *
     * @param ring  A valid redundancy object
     * @return A cloned instance of the created redundancy.
     */
    public Ring create(Ring ring) {

        // The duplicate-id check runs before validation, so a ring whose id is already stored is
        // rejected even if it would otherwise validate.
        if (rings.containsKey(ring.getId())) {
            throw new ConstraintViolation(ring.getId(), "redundancy.exists.already", "The redundancy exists already");
        }

        // Null members count as an empty set, and oldMembers is empty on create, so no
        // removed-member checks can fire for a new ring.
        Set<UUID> members = Optional.ofNullable(ring.getMembers()).orElse(Collections.emptySet());
        // validate throws directly for a missing name, a bad VLAN id or unknown devices; every
        // other problem is gathered into the list checked next.
        List<Validation> validations = validate(members, Sets.newHashSet(), ring);

        if(!validations.isEmpty()) {
            throw new ConstraintViolation(validations, REDUNDANCY_CREATION_FAILED, "Redundancy creation failed");
        }

        // The caller's instance itself is stored, while the caller receives a clone.
        rings.put(ring.getId(), ring);

        /* Update the redundancy cache for members */
        if (ring instanceof MRPRing) {
            // Stale entries for these members are dropped before mapping each of them to this
            // ring; validateMRP has already rejected members indexed to a different ring.
            memberToRedundancy.keySet().removeAll(members);

            memberToRedundancy.putAll(
                    members.stream()
                            .collect(Collectors.toMap(
                                    Functions.identity(), id -> ring))
            );
        }
        return mapper.clone(ring);
    }

    /**
     * Update a redundancy group in the network with the new set of clients.
     *
     * <p>
     *     * A redundancy group can be of two types: MRP Ring or Subring.
     * </p>
     *
     * @param ring  A valid redundancy object
     * @return A cloned instance of the updated redundancy group.
     */
    public Ring update(Ring ring) {
        // An unknown id raises IllegalStateException rather than a ConstraintViolation, unlike the
        // other failures in this method.
        Ring existingRing = rings.get(ring.getId());

        if(existingRing == null){
            throw new IllegalStateException("No such ring");
        }

        // The stored ring's members become oldMembers so validateMRP and validateSubring can
        // detect removed devices and check the sub-rings relying on them.
        Set<UUID> oldMembers = Optional.ofNullable(existingRing.getMembers()).orElse(Collections.emptySet());
        Set<UUID> newMembers = Optional.ofNullable(ring.getMembers()).orElse(Collections.emptySet());
        List<Validation> validations = validate(newMembers, oldMembers, ring);

        if(!validations.isEmpty()) {
            throw new ConstraintViolation(validations, "redundancy.update.failed", "Redundancy update failed");
        }

        rings.put(ring.getId(), ring);

        /* Update the redundancy cache for members */
        if (ring instanceof MRPRing) {
            // Old members are removed before the new ones are put so devices dropped by the update
            // lose their entry; with old {A,B,C} and new {B,C,D}, A disappears and B, C, D map to
            // the new ring instance.
            memberToRedundancy.keySet().removeAll(oldMembers);

            memberToRedundancy.putAll(
                    newMembers.stream()
                            .collect(Collectors.toMap(
                                    Functions.identity(), id -> ring))
            );
        }
        return mapper.clone(ring);
    }

    /**
     * Delegates to the topology, which decides whether the given devices can form an MRP ring.
     */
    public boolean checkForRingValidity(Set<UUID> deviceIds) {
        return topology.checkForRingValidity(deviceIds);
    }

    /**
     * Compares this MRP ring's connections with those of every other stored ring, MRP or sub-ring,
     * and returns one Validation listing all rings sharing at least one connection, or null when
     * none do.
     */
    private Validation validateMRPPathOverlapping(Ring ring) {
        if (ring instanceof MRPRing mrpRing) {
            List<Ring> ringsWithSharedPaths = getAllRings().stream()
                    .filter(r -> !r.getId().equals(mrpRing.getId()))
                    .filter(r -> r.getConnections().stream().anyMatch(mrpRing.getConnections()::contains))
                    .toList();
            if (ringsWithSharedPaths.isEmpty())
                return null;
            return new Validation(REDUNDANCY_PATH_OVERLAPPING, ringsWithSharedPaths, REDUNDANCY_PATH_OVER_LAPPING_MSG);
        }
        return null;
    }

    /**
     * For sub-rings only; flags shared connections with the base ring or its sibling sub-rings,
     * and also overlap with the paths the topology computes for every other stored ring's members.
     */
    private Validation validatePathOverlapping(Ring ring) {
        if (ring instanceof SubRing subring) {
            if(subring.getBaseRingId() == null){
                // invalid base ring - error message is already added in the validateSubring() method.
                return null;
            }

            // A base ring id that is set but not stored yields the same base-ring-mandatory
            // validation as a null id.
            Ring baseRing = rings.get(subring.getBaseRingId());
            UUID baseRingId = subring.getBaseRingId();
            if (baseRing == null) {
                return new Validation(BASE_RING_ID, subring, BASE_RING_MSG);
            }

            // The related rings are the base ring plus the sibling sub-rings of the same base; the
            // sub-ring itself is excluded by id, so on update its stored version is not compared
            // with itself.
            List<Ring> relatedRings = new ArrayList<>(List.of(baseRing));
            List<Ring> subRings = rings.values().stream()
                    .filter(SubRing.class::isInstance)
                    .filter(sr -> !sr.getId().equals(subring.getId()))
                    .filter(r -> baseRingId.equals(((SubRing) r).getBaseRingId()))
                    .toList();

            if (!subRings.isEmpty()) {
                relatedRings.addAll(subRings);
            }
            List<Ring> ringsWithSharedPaths = relatedRings.stream()
                    .filter(r -> r.getConnections().stream()
                            .anyMatch(subring.getConnections()::contains))
                    .toList();

            /* Check for overlap with the paths of all other rings */
            List<UUID> ringConnections = getAllRings()
                    .stream()
                    .filter(r -> !r.getId().equals(ring.getId()))
                    .flatMap(r -> topology.getRingPath(r.getMembers()).stream())
                    .distinct()
                    .map(c -> c.getId())
                    .toList();

            // Paths here are recomputed by topology.getRingPath from each ring's members rather
            // than taken from stored connections, and distinct removes connections shared by
            // several rings.
            boolean overlapsWithMRPs = ringConnections.stream().anyMatch(c -> ring.getConnections().contains(c));

            // When the only overlap is with recomputed paths, the returned Validation still
            // carries the possibly empty list of rings with shared stored connections.
            if (ringsWithSharedPaths.isEmpty() && !overlapsWithMRPs) {
                return null;
            } else {
                return new Validation(REDUNDANCY_PATH_OVERLAPPING, ringsWithSharedPaths, REDUNDANCY_PATH_OVER_LAPPING_MSG);

            }
        }
        return null;
    }

    /**
     * Name, VLAN id and unknown-device failures throw at once, so the returned list holds only the
     * later checks; a null ring type is treated as MRP when choosing the required device type.
     */
    public List<Validation> validate(Set<UUID> members, Set<UUID> oldMembers, Ring ring) {
        
        List<Validation> validations = new ArrayList<>();

        boolean isRing = ring instanceof MRPRing;

        if (Strings.isNullOrEmpty(ring.getName())) {
            throw new ConstraintViolation(ring.getId(), "name", ring, RING_NAME, RING_NAME_MSG);
        }
        
        if (ring.getVlanId() == null || !VLAN_ID_RANGE.contains(ring.getVlanId())) {
            throw new ConstraintViolation(ring.getId(), "vlanId", ring.getVlanId(), RING_VLAN_ID_RANGE, VLAN_ID_MSG);
        }

        // check the network if members or clients exist - otherwise throw a generic exception
        Set<UUID> unknownMembers = topology.containsDevices(members);
        // All members must exist in the topology before any further check runs; the unknown ids
        // travel in the exception.
        if (!unknownMembers.isEmpty()) {
            throw new ConstraintViolation(ring.getId(), "members", unknownMembers, REDUNDANCY_MEMBERS_UNKNOWN);
        }
        // Ring shape is checked here only for MRP rings; sub-ring path validity is checked at the
        // end of validateSubring.
        if (isRing && !checkForRingValidity(members)) {
            log.error(MRP_INVALID_RING_MSG);
            validations.add(new Validation(MRP_INVALID_RING, ring.getMembers(), MRP_INVALID_RING_MSG));
        }

        RedundancyType type = Optional.ofNullable(ring.getType()).orElse(RedundancyType.MRP);

        Set<UUID> deviceType = topology.findDevicesByType(Set.of(type.getDeviceType()));
        // Sets.difference gives the members whose device is not of the type required by this
        // redundancy type; each of them is reported in one validation.
        Set<UUID> unwanted = Sets.difference(members, deviceType);

        if(!unwanted.isEmpty()) {
            validations.add(new Validation(REDUNDANCY_MEMBER_TYPE, unwanted, "Device type must be %s".formatted(type.getDeviceType())));
        }

        // The switch dispatches on the runtime class; a Ring that is neither MRPRing nor SubRing
        // gets only the common checks above.
        validations.addAll(switch (ring) {
            case MRPRing mrpRing -> validateMRP(members, oldMembers, mrpRing);
            case SubRing subRing -> validateSubring(members, oldMembers, subRing);
            default -> Lists.newArrayList();
        });

        return validations;
    }

    /**
     * Collects sub-ring problems; checks that need the base ring run only when findRingById finds
     * it, while the path checks at the end always run.
     */
    private List<Validation> validateSubring(Set<UUID> members, Set<UUID> oldMembers, SubRing subRing) {

        List<Validation> validations = new ArrayList<>();

        if (Objects.isNull(subRing.getBaseRingId())) {
            validations.add(new Validation(BASE_RING_ID, subRing, BASE_RING_MSG));
        }
        // Both managers must be set; the per-device instance limit is checked only when they are,
        // since checkInstanceLimit reads from the manager set.
        if (Stream.of(subRing.getManager(), subRing.getRedundantManager()).anyMatch(Objects::isNull)) {
            validations.add(new Validation(SUBRING_MANAGER, subRing, SUBRING_MANAGER_MSG));
        } else if (!checkInstanceLimit(subRing.getManagers(), subRing)) {
            validations.add(new Validation(SUBRING_SRM_INSTANCE_LIMIT, subRing, SUBRING_SRM_INSTANCE_LIMIT_MSG));
        }

        // Neither the manager nor the redundant manager may also be listed as a client.
        if (subRing.getClients().stream().anyMatch(subRing.getManagers()::contains)) {
            validations.add(new Validation(REDUNDANCY_MANAGER_INCLUDED, subRing, REDUNDANCY_MANAGER_INCLUDED_MSG));
        }

        // findRingById yields an empty Optional for a null or unknown base id, so this whole block
        // is skipped in that case.
        findRingById(subRing.getBaseRingId()).ifPresent(baseRing -> {

            Set<UUID> baseRingMembers = baseRing.getMembers();

            if (baseRing.getVlanId().equals(subRing.getVlanId())) {
                validations.add(new Validation(SUBRING_VLAN_ID, subRing, SUBRING_VLAN_ID_MSG));
            }

            if (!findPossibleManagers(subRing).containsAll(subRing.getManagers())) {
                validations.add(new Validation(SUBRING_INVALID_RING, subRing, SUBRING_INVALID_RING_MSG));
            }

            // Only clients outside the base ring count: with 205 clients of which 10 are base
            // members, 195 are counted and the limit of 200 is not exceeded.
            if (Sets.difference(subRing.getClients(), baseRingMembers).size() > SUBRING_CLIENTS_LIMIT) {
                validations.add(new Validation(SUBRING_CLIENTS_EXCEED, subRing, SUBRING_CLIENTS_LIMIT_MSG));
            }
            // Sibling sub-rings of the same base are collected into a mutable set without this
            // sub-ring, so it can be added back in its new form below.
            Set<SubRing> subRings = getAllSubRings(subRing.getBaseRingId()).stream().filter(s -> !s.getId().equals(subRing.getId())).collect(Collectors.toSet());

            // A member set equal to the base ring's is reported as already existing; otherwise any
            // sibling with exactly the same members is reported, the first match being attached.
            if (members.equals(baseRingMembers)) {
                validations.add(new Validation(REDUNDANCY_ALREADY_EXISTS, baseRing, REDUNDANCY_ALREADY_EXISTS_MSG));
            } else {
                Set<SubRing> subRingAlreadyExist = subRings.stream()
                        .filter(s -> s.getMembers().equals(members))
                        .collect(Collectors.toSet());
                if (subRingAlreadyExist.size() > 0) {
                    validations.add(new Validation(REDUNDANCY_ALREADY_EXISTS, subRingAlreadyExist.stream().findFirst(), REDUNDANCY_ALREADY_EXISTS_MSG));
                }
            }

            // Adding the sub-ring under validation lets its new members count as possible managers
            // when the siblings are rechecked below.
            subRings.add(subRing);

            // check if a subring  membership changed or a member was removed.
            Set<UUID> removedMembers = Sets.difference(oldMembers, members);
            // A sibling is affected only if one of its managers was removed from this sub-ring and
            // its managers are no longer all possible managers; with old {A,B,C} and new {A,B}, a
            // sibling managed by C that shares C with no other ring fails.
            Set<SubRing> cascadedSubRingAffected = subRings.stream()
                    .filter(s -> s.getManagers().stream().anyMatch(removedMembers::contains))
                    .filter(s -> !findPossibleManagers(s, baseRing, subRings).containsAll(s.getManagers()))
                    .collect(Collectors.toSet());
            if (cascadedSubRingAffected.size() > 0) {
                validations.add(new Validation("cascaded.subring.affected", cascadedSubRingAffected, "Cascaded Subring configuration failed"));
            }
            // Overlap here means containment either way with a sibling's or the base ring's
            // members, not a partial intersection.
            Set<Ring> overlappingSubring = checkOverlappingSubrings(baseRing.getId(), members, subRing);
            if (!overlappingSubring.isEmpty()) {
                validations.add(new Validation("subring.members.overlap", overlappingSubring, "Subring members are overlapping with members from another subring or MRP ring"));
            }

        });
        // Path overlap is checked first; the topology's sub-ring path validity is consulted only
        // when no overlap was found, so at most one of the two is reported.
        Validation uniquePathViolations = validatePathOverlapping(subRing);

        if (uniquePathViolations != null) {
            validations.add(uniquePathViolations);
        } else {
            // check that the devices form a valid subring path
            if (!topology.checkForSubRingValidity(subRing)) {
                validations.add(new Validation(REDUNDANCY_INVALID_SUB_RING_PATH, subRing, REDUNDANCY_INVALID_SUB_RING_PATH_MSG));
            }
        }
        return validations;

    }

    /**
     * Collects MRP-specific problems: interval, member conflicts with other rings, manager
     * inclusion, size limit, effects of removed members on sub-rings, containment and path
     * overlap.
     */
    private List<Validation> validateMRP(Set<UUID> members, Set<UUID> oldMembers, MRPRing ring) {

        List<Validation> validations = new ArrayList<>();

        if (Strings.isNullOrEmpty(ring.getReconfigurationInterval())) {
            validations.add(new Validation(MRP_RECONFIGURATION, ring.getReconfigurationInterval(), MRP_RECONFIGURATION_MSG));
        }
        
        // Ensure no member is already assigned to another ring
        Set<UUID> alreadyAssigned = members.stream()
                .map(id -> Pair.of(id, memberToRedundancy.get(id)))
                .filter(p->Objects.nonNull(p.getValue()) && !Objects.equals(ring.getId(), p.getValue().getId()))
                .map(Pair::getKey)
                .collect(Collectors.toSet());

        // Members whose index entry points to a different ring id are conflicts; entries pointing
        // to this same ring id, as on update, are ignored.
        if (!alreadyAssigned.isEmpty()) {
            validations.add(new Validation(REDUNDANCY_MEMBERS_ASSIGNED, alreadyAssigned, REDUNDANCY_MEMBERS_ASSIGNED_MSG));
        } else {
            // Checked only when no member conflict exists: a sub-ring of this ring having exactly
            // the ring's member set is reported under the same code.
            Set<Ring> rings = getAllSubRings(ring.getId()).stream().filter(s -> s.getMembers().equals(ring.getMembers())).collect(Collectors.toSet());
            if (!rings.isEmpty())
                validations.add(new Validation(REDUNDANCY_MEMBERS_ASSIGNED, ring, REDUNDANCY_MEMBERS_ASSIGNED_MSG));
        }

        // The single MRP manager must not appear among the clients.
        if (ring.getClients().contains(ring.getManager())) {
            validations.add(new Validation(REDUNDANCY_MANAGER_INCLUDED, ring, REDUNDANCY_MANAGER_INCLUDED_MSG));
        }

        if (members.size() > MRP_MEMBERS_LIMIT) {
            validations.add(new Validation(MRP_MEMBERS_EXCEED, ring, MRP_MEMBERS_LIMIT_MSG));
        }

        // Runs separately from the empty check above, so an interval can be reported by both.
        if( !reconfigValues.contains(ring.getReconfigurationInterval())) {
            validations.add(new Validation(MRP_RECONFIGURATION_INVALID, ring.getReconfigurationInterval(), MRP_RECONFIGURATION_INVALID_MSG));
        }

        // Only an update that drops devices triggers this; every sub-ring of this ring containing
        // a dropped device is reported, since its path or manager depends on that device.
        Set<UUID> removedMembers = Sets.difference(oldMembers, members);
        if(removedMembers.size() > 0){
            Collection<SubRing> subRings = getAllSubRings(ring.getId());
            List<SubRing> subRingAffected = subRings.stream().filter(r -> r.getMembers().stream().anyMatch(removedMembers::contains)).collect(Collectors.toList());
            if(subRingAffected.size() > 0){
                validations.add(new Validation("subring.members.affected", subRingAffected, "Subring member is removed or subring manager needs to be changed"));
            }
        }

        // Passing this ring's own id as base compares the members with its own sub-rings; its
        // stored version is found too but skipped by id.
        Set<Ring> overlappingSubrings = checkOverlappingSubrings(ring.getId(), ring.getMembers(), ring);
        if(overlappingSubrings.size() > 0){
            validations.add(new Validation("mrp.members.overlap", overlappingSubrings, "MRP ring members are overlapping with members of subring from another MRP ring"));
        }

        Validation uniquePathViolations = validateMRPPathOverlapping(ring);
        if (uniquePathViolations != null) {
            validations.add(uniquePathViolations);
        }

        return validations;
    }

    /**
     * Possible managers are sub-ring devices also in the base ring plus devices shared with
     * another sub-ring of the same base; with base {A,B,C}, sibling {C,D,E} and sub-ring {B,D,F}
     * the result is {B,D}. An empty list is returned when the base ring is not stored.
     */
    public Collection<UUID> findPossibleManagers(SubRing subRing) {
        Ring baseRing = findRingById(subRing.getBaseRingId()).orElse(null);
        if (baseRing == null) return List.of();
        Set<UUID> baseRingMembers = baseRing.getMembers();
        Set<UUID> possibleManagers = subRing.getMembers().stream().filter(baseRingMembers::contains).collect(Collectors.toSet());
        Collection<SubRing> subrings = getAllSubRings(baseRing.getId());
        possibleManagers.addAll(subrings.stream()
                .filter(s -> subRing.getId() == null || !s.getId().equals(subRing.getId()))
                .flatMap(subring -> subRing.getMembers().stream().filter(subring.getMembers()::contains))
                .collect(Collectors.toSet()));
        return possibleManagers;
    }

    /**
     * Same rule as above, but with the base ring and the sibling set supplied by the caller, so
     * the cascade check can include an unsaved sub-ring among the siblings.
     */
    public Collection<UUID> findPossibleManagers(SubRing subRing, Ring baseRing, Set<SubRing> subrings) {
        if (baseRing == null) return List.of();
        Set<UUID> possibleManagers = subRing.getMembers().stream().filter(baseRing.getMembers()::contains).collect(Collectors.toSet());
        possibleManagers.addAll(subrings.stream()
                .filter(s -> !s.getId().equals(subRing.getId()))
                .flatMap(subring -> subRing.getMembers().stream().filter(subring.getMembers()::contains))
                .collect(Collectors.toSet()));
        return possibleManagers;
    }

    /**
     * Collects the base ring and its sub-rings, except the ring with the given ring's id, whose
     * member set contains or is contained in members; with members {A,B}, a ring {A,B,C} matches
     * while {A,X,C} does not.
     */
    private Set<Ring> checkOverlappingSubrings(UUID baseRingId, Set<UUID> members, Ring subring){
        Collection<Ring> relatedRings = new ArrayList<>(getAllSubRings(baseRingId).stream().map(Ring.class::cast).toList());
        findRingById(baseRingId).ifPresent(relatedRings::add);
        return relatedRings.stream()
                .filter(sr -> !sr.getId().equals(subring.getId()))
                .filter(sr-> sr.getMembers().containsAll(members) || members.containsAll(sr.getMembers()))
                .collect(Collectors.toSet());
    }

    /**
     * Counts manager roles rather than sub-rings, so a device that is both manager and redundant
     * manager of one sub-ring adds 2.
     */
    private long countSrmInstances(List<SubRing> subringsList, UUID subringManager) {
        return subringsList.stream()
                .flatMapToLong(element -> {
                    long count = 0;
                    if(subringManager.equals(element.getManager())){
                        count+=1;
                    }
                    if(subringManager.equals(element.getRedundantManager())){
                        count+=1;
                    }
                    return LongStream.of(count);
                })
                .sum();
    }

    /**
     * Counts existing roles in all other sub-rings; with two distinct managers each must hold
     * fewer than 20, for example 19 passes and 20 fails. With one device in both roles the
     * existing count plus one must stay below 20.
     */
    private Boolean checkInstanceLimit(Set<UUID> subringManagers, SubRing subRing) {
        List<SubRing> subringsList = rings.values()
                .stream()
                .filter(ring -> ring instanceof SubRing)
                .map(ring -> (SubRing) ring)
                .filter(s -> !s.getId().equals(subRing.getId()))
                .collect(Collectors.toList());

        Iterator<UUID> srmIterator = subringManagers.iterator();
        // Reads the first manager without checking for one; the caller only gets here after both
        // managers were found non-null.
        UUID srm = srmIterator.next();

        long totalSrmInstances = countSrmInstances(subringsList, srm);

        if (subringManagers.size() > 1) {
            UUID srm2 = srmIterator.next();
            long totalSrm2Instances = countSrmInstances(subringsList, srm2);
            return totalSrmInstances < SUBRING_SRM_INSTANCES && totalSrm2Instances < SUBRING_SRM_INSTANCES;
        } else {
            return totalSrmInstances + 1 < SUBRING_SRM_INSTANCES;
        }
    }

    /**
     * Removes the ring by id without any dependency check, which delete(UUID) performs, and for an
     * MRP ring drops its members' index entries.
     */
    public void delete(Ring ring) {
        if (ring == null) {
            return;
        }

        rings.remove(ring.getId());
        if (ring instanceof MRPRing) {
            Optional.ofNullable(ring.getMembers())
                    .filter(Predicate.not(Set::isEmpty))
                    .ifPresent(memberToRedundancy.keySet()::removeAll);
        }
    }

    /**
     * Intersects copies so neither ring's member set is modified.
     */
    Set<UUID> sharedMembers(Ring ring1, Ring ring2) {
        Set<UUID> ring1Members = new HashSet<>(ring1.getMembers());
        Set<UUID> ring2Members = new HashSet<>(ring2.getMembers());

        ring2Members.retainAll(ring1Members);
        return ring2Members;
    }

    public boolean hasSharedMembers(Ring ring1, Ring ring2) {
        return !sharedMembers(ring1, ring2).isEmpty();
    }

    /**
     * True when the sub-ring shares a device with the base ring, or when any ring in the list
     * links recursively, each call removing the current sub-ring from the list it passes on; with
     * an empty list the earlier test is repeated, so the result is false.
     */
    public boolean linkedToBaseRing(Ring baseRing, SubRing subRing, List<SubRing> rings) {
        if (hasSharedMembers(baseRing, subRing)) {
            return true;
        }
        if (rings.isEmpty()) {
            return hasSharedMembers(baseRing, subRing);
        } else
            return rings.stream().anyMatch(sr -> linkedToBaseRing(baseRing, sr, rings.stream()
                    .filter(zr -> !zr.getId().equals(subRing.getId()))
                    .toList()));
    }

    /**
     * Returns true when the sub-ring would be cut off: it shares no device with the base ring and
     * cannot reach it through other siblings, excluding the one being deleted, that share devices
     * with it.
     */
    private boolean connectedThroughTheRing(SubRing ringToDelete, SubRing subRing, MRPRing baseRing) {
        if (hasSharedMembers(subRing, baseRing)) {
            return false;
        }
        List<SubRing> otherRings = getAllSubRings(baseRing.getId()).stream()
                .filter(r -> !r.getId().equals(ringToDelete.getId()) && !r.getId().equals(subRing.getId()))
                .toList();
        List<SubRing> ringsWithSharedDevices = otherRings.stream()
                .filter(sr -> hasSharedMembers(sr, subRing))
                .toList();

        return !linkedToBaseRing(baseRing, subRing, ringsWithSharedDevices);
    }

    /**
     * Expects the base ring to be stored, since the Optional is unwrapped directly; a sibling is
     * dependent if it would be cut off or if the sub-ring being deleted holds one of its managers
     * that no other ring contains.
     */
    public List<SubRing> getRingDependencies(SubRing subring) {
        MRPRing baseRing = (MRPRing) findRingById(subring.getBaseRingId()).get();
        Collection<SubRing> otherRings = getAllSubRings(baseRing.getId()).stream()
                .filter(sr -> !sr.getId().equals(subring.getId()))
                .toList();

        // check each subring and see if there's some device in another ring that would make it stay online if deleted
        List<SubRing> dependentRings = new ArrayList<>();
        // For each sibling, the devices of all rings except that sibling and the sub-ring being
        // deleted are gathered, MRP rings included.
        otherRings.forEach(sr -> {
            List<UUID> devicesInOtherRings = rings.values().stream()
                    .filter(r -> !r.getId().equals(sr.getId()) && !r.getId().equals(subring.getId()))
                    .flatMap(r -> r.getMembers().stream()).distinct().toList();
            if (connectedThroughTheRing(subring, sr, baseRing)
                    ||
                    (subring.includes(sr.getManager())) && !devicesInOtherRings.contains(sr.getManager())
                    ||
                    (subring.includes(sr.getRedundantManager()) && !devicesInOtherRings.contains(sr.getRedundantManager()))) {
                dependentRings.add(sr);
            }
        });

        return dependentRings;
    }

    /**
     * A null or unknown id is ignored silently instead of raising an error.
     */
    public void delete(UUID id) {

        if (id == null || !rings.containsKey(id)) {
            return;
        }

        Ring ring = rings.get(id);

        switch (ring) {
            case MRPRing mrpRing -> {
                Collection<SubRing> subRings = getAllSubRings(mrpRing.getId());
                // Any sub-ring based on this MRP ring blocks its deletion, whatever its members.
                if (!subRings.isEmpty()) {
                    // do not allow the ring to be deleted if subrings exist
                    throw new ConstraintViolation(ring, "", subRings, REDUNDANCY_DELETION_FAILED, REDUNDANCY_DELETION_FAILED_MSG);
                }
                delete(ring);
            }
            case SubRing ringToDelete -> {
                // a subring can only be deleted if no other subring depends on it; otherwise throw an error.
                List<SubRing> dependentSubRings = getRingDependencies(ringToDelete);
                if (dependentSubRings.isEmpty()){
                    delete(ringToDelete);
                }
                else {
                    throw new ConstraintViolation(ring, "", dependentSubRings, REDUNDANCY_DELETION_FAILED, REDUNDANCY_DELETION_FAILED_MSG);
                }

            }
            // Rings of any other class are removed without checks.
            default -> delete(ring);
        }
    }

    /**
     * Selects sub-rings by their type value rather than their class, and returns a new set each
     * call.
     */
    public Collection<SubRing> getAllSubRings(UUID ringId) {
        return rings.values().stream()
                .filter(ring -> ring.getType().equals(RedundancyType.SUB_RING))
                .map(SubRing.class::cast)
                .filter(subRing -> subRing.getBaseRingId().equals(ringId))
                .collect(Collectors.toSet());
    }

    /**
     * A null id gives an empty Optional instead of reaching the map lookup.
     */
    public Optional<Ring> findRingById(UUID id) {
        return Optional.ofNullable(id)
                .map(rings::get)
                .map(mapper::clone);
    }

    public List<Ring> getAllRings() {
        return rings.values().stream().map(mapper::clone).toList();
    }

    /**
     * Replaces the whole property map; null values are dropped because ConcurrentHashMap rejects
     * them, and a null map stores an empty one.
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

    /**
     * An unknown id gets an empty map stored as a side effect, so later calls see an existing
     * entry.
     */
    public Map<String, Object> getProperties(UUID id) {
        Objects.requireNonNull(id);
        Map<String, Object> computed = properties.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        return new HashMap<>(computed);
    }

    /**
     * Merges the partial map into the stored one; a key given with a null value is removed, so
     * {a:1,b:2} merged with {b:null,c:3} gives {a:1,c:3}.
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

    /**
     * Returns whether a property map existed for the id.
     */
    public boolean deleteProperties(UUID id) {
        Objects.requireNonNull(id);
        return properties.remove(id) != null;
    }

    /**
     * Returns all requested ids, whether or not they had properties.
     */
    public Set<UUID> deleteProperties(Collection<UUID> ids) {
        Objects.requireNonNull(ids);
        properties.keySet().removeAll(ids);
        return new HashSet<>(ids);
    }

    /**
     * Matches rings through Ring.includes; a device in no ring yields a present Optional holding
     * an empty set.
     */
    public Optional<Collection<Ring>> findRedundancyByMemberId(UUID id) {
        return Optional.ofNullable(rings.values().stream().filter(ring -> ring.includes(id)).collect(Collectors.toSet()));
    }

    /**
     * Returns the union of the ids of rings changed by removing each device.
     */
    public Set<UUID> deleteMembers(Collection<UUID> ids) {
        return ids.stream().flatMap(id -> deleteMember(id).stream()).collect(Collectors.toSet());
    }

    /**
     * Changes the stored ring objects in place, not clones, so later reads see the new manager and
     * clients.
     */
    public Set<UUID> deleteMember(UUID id) {
        // update rings that contain device with id
        Set<Ring> affectedRings = rings.values().stream().filter(r -> r.getMembers().contains(id)).collect(Collectors.toSet());

        // For an MRP ring the member index entry is removed, and a removed manager is replaced by
        // the first client the set's iterator yields, which is then removed from the clients.
        return affectedRings.stream().map(ring -> {
            if (ring instanceof MRPRing mrpRing) {
                memberToRedundancy.remove(id);
                if (mrpRing.getManager().compareTo(id) == 0) {
                    // find a new manager for this MRP Ring
                    UUID newManager = ring.getClients().iterator().next();
                    mrpRing.setManager(newManager);
                    Set<UUID> clients = new HashSet<>(ring.getClients());
                    clients.remove(newManager);
                    ring.setClients(clients);
                } else if (ring.getClients().contains(id)) {
                    Set<UUID> clients = new HashSet<>(ring.getClients());
                    clients.remove(id);
                    ring.setClients(clients);
                }

            } else if (ring.getClients().contains(id)) {
                Set<UUID> clients = new HashSet<>(ring.getClients());
                clients.remove(id);
                ring.setClients(clients);
            }
            return ring.getId();
        }).collect(Collectors.toSet());
    }
}
