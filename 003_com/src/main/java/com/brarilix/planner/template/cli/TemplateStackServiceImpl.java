/*
 * Keeps template stacks in memory by id, along with a reverse index from each member device id to
 * the stack that holds it. Create, update and patch convert DTOs with the mapper and check that
 * members exist in the topology through checkMembersIntegrity. They then check name uniqueness
 * (TemplateStack equality is by name) and that no member already belongs to another stack, using
 * deviceToTemplateStack, before writing both maps. Device lookups such as findByDeviceId scan the
 * member sets in templateStacks, while deleteMember and deleteDevicesOfTemplateStack go through
 * the reverse index. Every method that writes one map also writes the other, so the two stay in
 * step.
 */
package com.brarilix.planner.template.cli;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.services.TopologyService;
import com.brarilix.planner.template.cli.model.TemplateStack;
import com.brarilix.planner.template.cli.model.TemplateStackDto;
import com.brarilix.planner.template.cli.model.TemplateStackMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateStackServiceImpl implements TemplateStackService {

    @Autowired
    TemplateStackMapper templateStackMapper;

    @Autowired
    private TopologyService topo;

    /**
     * Stacks by id in insertion order; getAllTemplateStacks returns them in this order.
     */
    private Map<UUID, TemplateStack> templateStacks = new LinkedHashMap<>();
    /**
     * Reverse index keyed by member device id with the holding stack as value; deleteMember
     * mutates these stack values and then re-puts them into templateStacks.
     */
    private Map<UUID, TemplateStack> deviceToTemplateStack = new LinkedHashMap<>();

    /**
     * Message keys and default texts passed to ConstraintViolation; each *_MSG text belongs to the
     * key declared just above it.
     */
    private static final String UNIQUE_NAME_CONSTRAINT = "template-stack.unique-name-constraint";
    private static final String CONSTRAINT_VIOLATION = "constraint-violation";
    private static final String MEMBERS_ALREADY_MAPPED =  "template-stack.members.already-mapped";
    private static final String MEMBERS_ALREADY_MAPPED_MSG =  "Members are already mapped to other template stack";
    private static final String TEMPLATE_STACK_ALREADY_EXISTS = "template-stack.exists.already";
    private static final String TEMPLATE_STACK_ALREADY_EXISTS_MSG = "The template stack exists already";
    private static final String TEMPLATE_STACK_MEMBERS_UNKNOWN = "template-stack.members.unknown";
    private static final String TEMPLATE_STACK_MEMBERS_UNKNOWN_MSG = "Members of template stack does not exists";

    /**
     * Checks run in order: known id, then taken name, then unknown members, then members held
     * elsewhere. The id is assigned and both maps are written only after every check passes, so a
     * rejected request leaves the maps unchanged.
     */
    @Override
    public Optional<TemplateStackDto> createTemplateStack(TemplateStackDto stackDto) {
        TemplateStack templateStack = templateStackMapper.toTemplateStack(stackDto);
        if (templateStacks.containsKey(templateStack.getId())) {
            throw new ConstraintViolation(templateStack.getId(), TEMPLATE_STACK_ALREADY_EXISTS,
                    TEMPLATE_STACK_ALREADY_EXISTS_MSG
            );
        }
        // containsValue uses TemplateStack.equals, which compares names, so a new stack named
        // "core" is rejected if any stored stack is named "core", whatever its id.
        if (templateStacks.containsValue(templateStack)) {
            throw new ConstraintViolation(templateStack, "", null, CONSTRAINT_VIOLATION,
                    UNIQUE_NAME_CONSTRAINT);
        }

        // A null member set is treated as empty for the checks below; the stack object itself
        // keeps its null value.
        Set<UUID> members = templateStack.getMembers() == null ?
                Collections.emptySet() : templateStack.getMembers();
        checkMembersIntegrity(members);

        // Maps.filterKeys gives a view of the index limited to these members; a non-empty view
        // means at least one member already points to some stack.
        Map<UUID, TemplateStack> alreadyMapped = Maps.filterKeys(deviceToTemplateStack, members::contains);
        if (!alreadyMapped.isEmpty()) {
            throw new ConstraintViolation(templateStack, "", null, MEMBERS_ALREADY_MAPPED,
                    MEMBERS_ALREADY_MAPPED_MSG);
        }
        // The random id is set before indexing so that the index and the stack map both use the
        // final id.
        initStack(templateStack);

        deviceToTemplateStack.putAll(mapTemplateStackToDeviceMapping(templateStack));
        templateStacks.put(templateStack.getId(), templateStack);
        // Returns a fresh DTO so the caller sees the id, including one generated just above.
        return Optional.of(templateStackMapper.toTemplateStackDto(templateStack));
    }

    @Override
    public Collection<TemplateStackDto> getAllTemplateStacks() {
        // Each stored stack is mapped to a new DTO; Stream.toList returns an unmodifiable list.
        return templateStacks.values().stream().map(templateStackMapper::toTemplateStackDto).toList();
    }

    @Override
    public Optional<TemplateStackDto> getStackById(UUID id) {
        TemplateStack templateStack = templateStacks.get(id);
        if (templateStack == null) {
            return Optional.empty();
        }
        return Optional.of(templateStackMapper.toTemplateStackDto(templateStack));
    }

    /**
     * An unknown id gives empty without any check. Otherwise the DTO is applied, and the caller's
     * own DTO object is returned as it was passed in.
     */
    @Override
    public Optional<TemplateStackDto> updateTemplateStack(TemplateStackDto stackDto) {
        if (!templateStacks.containsKey(stackDto.getId())) {
            return Optional.empty();
        }
        updateTemplateProps(stackDto);

        return Optional.of(stackDto);
    }

    @Override
    public Optional<UUID> deleteTemplateStack(UUID id) {
        if (templateStacks.get(id) == null) {
            return Optional.empty();
        }
        // Index entries of every member are removed before the stack itself, so no device is left
        // pointing at a deleted stack.
        templateStacks.get(id).getMembers().forEach(t -> deviceToTemplateStack.remove(t));
        templateStacks.remove(id);
        return Optional.of(id);
    }

    /**
     * Linear scan that stops at the first stack whose ordered template set contains the id.
     */
    @Override
    public boolean isUsed(UUID templateId) {
        Optional<TemplateStack> templateStack = templateStacks.values().stream()
                .filter(ts -> ts.getTemplates().contains(templateId))
                .findFirst();
        return templateStack.isPresent();
    }

    @Override
    public void deleteAllTemplateStack() {
        deviceToTemplateStack.clear();
        templateStacks.clear();
    }

    private void initStack(TemplateStack templateStack) {
        if (templateStack.getId() == null) {
            templateStack.setId(UUID.randomUUID());
        }
    }

    /**
     * Finds a stored stack with the same name. A match under another id is a name clash. The
     * stored stack under the same id is then re-indexed, and any member held by a different stack
     * rejects the update.
     */
    private void updateTemplateProps(TemplateStackDto stackDto) {
        // The mapper copies members, templates and properties into new collections, so the stored
        // stack shares no container with the caller's DTO.
        TemplateStack newTemplate = templateStackMapper.toTemplateStack(stackDto);
        Optional<TemplateStack> existingTemplate = templateStacks.values().stream()
                .filter(newTemplate::equals)
                .findFirst();

        // A stored stack with the same name but a different id is a name clash; the same id with
        // the same name is the normal case.
        existingTemplate.ifPresent(t -> {
            if (!t.getId().equals(newTemplate.getId())) {
                throw new ConstraintViolation(stackDto, "", null, CONSTRAINT_VIOLATION,
                        UNIQUE_NAME_CONSTRAINT);
            }
        });
        checkMembersIntegrity(newTemplate.getMembers());
        // Passes the currently stored stack as the old state and moveMembers false, so a member
        // held by another stack rejects the update instead of being moved.
        updateDeviceToTemplateStack(templateStacks.get(newTemplate.getId()), newTemplate, false);
        // replace writes only because updateTemplateStack has already confirmed the id is present.
        templateStacks.replace(newTemplate.getId(), newTemplate);
    }

    @Override
    public Optional<LinkedHashSet<UUID>> getDeviceTemplateIds(UUID deviceId)  {
        Optional<TemplateStack> stack = templateStacks.values().stream()
                .filter(ts -> ts.getMembers().contains(deviceId))
                .findFirst();

        return stack.map(TemplateStack::getTemplates);
    }

    /**
     * Puts each given stack into both maps, overwriting entries with the same id, and keeps stored
     * stacks that are not listed. The stack map and the index receive separate mapper copies, so
     * index values are not the instances held in templateStacks. An empty collection swaps in new
     * empty maps, and null changes nothing.
     */
    @Override
    public void setDefaultTemplateStack(Collection<TemplateStackDto> tempStacks) {
        if (tempStacks != null) {
            tempStacks.forEach(tempStack -> {
                templateStacks.put(tempStack.getId(), templateStackMapper.toTemplateStack(tempStack));
                deviceToTemplateStack.putAll(mapTemplateStackToDeviceMapping(
                    templateStackMapper.toTemplateStack(tempStack)));
                }
            );
            if (tempStacks.isEmpty()) {
                templateStacks = new LinkedHashMap<>();
                deviceToTemplateStack = new LinkedHashMap<>();
            }
        }
    }

    @Override
    public Optional<TemplateStack> findByDeviceId(UUID id) {
        // Returns the stored stack object itself, the first in insertion order whose members
        // contain the id.
        return templateStacks.values().stream().filter(stacks -> stacks.getMembers().contains(id)).findFirst();
    }

    @Override
    public Optional<TemplateStackDto> findTemplateStackByMemberId(UUID id) {
        return findByDeviceId(id)
                .map(templateStack -> templateStackMapper.toTemplateStackDto(templateStack))
                .or(Optional::empty);
    }

    /**
     * Each device is detached through deleteMember; the set holds the ids of the stacks that were
     * touched. A device with no stack contributes null, so with d1 and d2 in stack S and d3
     * unmapped, the result is {S, null}.
     */
    @Override
    public Set<UUID> deleteDevicesOfTemplateStack(Collection<UUID> ids) {
        return ids.stream()
                .map(this::deleteMember)
                .map(o -> o.orElse(null))
                .collect(Collectors.toSet());
    }

    /**
     * Adds members without removing any. The addition is made to a clone so that the index update
     * can compare the stored member set with the grown one. moveMembers true takes devices away
     * from other stacks instead of rejecting them.
     */
    @Override
    public Optional<TemplateStackDto> patchMembers(UUID id, Collection<UUID> updatedMembers) {
        TemplateStack existingTemplate = templateStacks.get(id);
        if (existingTemplate == null) {
            return Optional.empty();
        }

        TemplateStack updatedTemplate = templateStackMapper.clone(existingTemplate);
        updatedTemplate.getMembers().addAll(updatedMembers);

        checkMembersIntegrity(updatedTemplate.getMembers());
        updateDeviceToTemplateStack(existingTemplate, updatedTemplate, true);
        templateStacks.put(updatedTemplate.getId(), updatedTemplate);
        return Optional.of(templateStackMapper.toTemplateStackDto(updatedTemplate));
    }

    private void updateDeviceToTemplateStack(TemplateStack existingTemplate, TemplateStack updatedTemplate,
            boolean moveMembers) {
        // Collects index entries for new members that currently point to a stack with another name
        // and another id, meaning devices owned by a different stack.
        Set<UUID> members = updatedTemplate.getMembers();
        // equals compares names, so entries already pointing at a stack of the same name or the
        // same id are not treated as moves.
        Map<UUID, TemplateStack> templateStackToBeUpdated = deviceToTemplateStack.entrySet().stream()
                .filter(e -> members.contains(e.getKey()) && !e.getValue().equals(updatedTemplate)
                        && !e.getValue().getId().equals(updatedTemplate.getId()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // During an update, for example, if device d is in the new members but indexed to stack B,
        // the request is rejected and nothing has been changed yet.
        if (!moveMembers && !templateStackToBeUpdated.isEmpty()) {
            throw new ConstraintViolation(updatedTemplate, "", null, MEMBERS_ALREADY_MAPPED,
                    MEMBERS_ALREADY_MAPPED_MSG);
        }

        // move devices from previous member of another template stack to new one
        templateStackToBeUpdated.entrySet().stream()
                .collect(Collectors.groupingBy(
                        Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toSet())
                ))
                // from previous stack, remove ids of moved members
                // replace in templateStacks
                .forEach((s, ids) -> {
                    // Mutates the other stack's member set in place and re-puts it under its id,
                    // so templateStacks reflects the move.
                    s.getMembers().removeAll(ids);
                    templateStacks.put(s.getId(), s);
                });
        // update devices to be moved to new template stack
        deviceToTemplateStack.keySet().removeAll(templateStackToBeUpdated.keySet());


        // update deviceToTemplateStack with property mapping
        Set<UUID> oldMembers = existingTemplate.getMembers();
        // Copy of the new members, used as the base for the set difference.
        Set<UUID> newMembers = new HashSet<>(members);
        // Live view of old members missing from the new set: old {a,b,c} and new {b,c,d} give {a}.
        Set<UUID> removed = Sets.difference(oldMembers, newMembers);

        // if removed devices, then remove them from old template list.
        // if a device was moved before in new template stack, then don't delete
        deviceToTemplateStack.keySet().removeAll(removed);
        // Points every new member at updatedTemplate, replacing entries that referred to the
        // previous instance of the same stack.
        deviceToTemplateStack.putAll(mapTemplateStackToDeviceMapping(updatedTemplate));

    }

    /**
     * Removes the device from the index and, if it was mapped, from that stack's members, then
     * re-puts the stack; the result is that stack's id, or empty if the device was unmapped.
     */
    public Optional<UUID> deleteMember(UUID id) {
        return Optional.ofNullable(deviceToTemplateStack.remove(id))
                .map(s -> {
                    s.getMembers().remove(id);
                    templateStacks.put(s.getId(), s);
                    return s.getId();
                });
    }

    private void checkMembersIntegrity(Set<UUID> members) {
        // The returned set is treated as the ids the topology does not know; any entry rejects the
        // whole request before anything is written.
        Set<UUID> unknownMembers = topo.containsDevices(members);
        if (!unknownMembers.isEmpty()) {
            throw new ConstraintViolation("", "", null, TEMPLATE_STACK_MEMBERS_UNKNOWN,
                    TEMPLATE_STACK_MEMBERS_UNKNOWN_MSG);
        }
    }

    private Map<UUID, TemplateStack> mapTemplateStackToDeviceMapping(TemplateStack tempStack) {
        // Maps.asMap gives a view keyed by the member set with this stack as every value; callers
        // copy it with putAll.
        return Maps.asMap(tempStack.getMembers(), id -> tempStack);
    }

}
