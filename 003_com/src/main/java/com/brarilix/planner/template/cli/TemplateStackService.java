/*
 * Declares operations on template stacks and their device members. CliTemplateServiceImpl calls
 * isUsed before it deletes a template. TemplateLayer reads stacks with getAllTemplateStacks and
 * loads them with setDefaultTemplateStack.
 */
package com.brarilix.planner.template.cli;

import com.brarilix.planner.template.cli.model.TemplateStack;
import com.brarilix.planner.template.cli.model.TemplateStackDto;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface TemplateStackService {

    Optional<TemplateStackDto> createTemplateStack(TemplateStackDto templateStackDto);

    Collection<TemplateStackDto> getAllTemplateStacks();

    Optional<TemplateStackDto> getStackById(UUID id);

    Optional<TemplateStackDto> updateTemplateStack(TemplateStackDto templateStackDto);

    Optional<UUID> deleteTemplateStack(UUID id);

    /**
     * CliTemplateServiceImpl passes a template id here and refuses deletion when this returns
     * true.
     */
    boolean isUsed(UUID id);

    void deleteAllTemplateStack();

    /**
     * The LinkedHashSet return type keeps the order of the template ids.
     */
    Optional<LinkedHashSet<UUID>> getDeviceTemplateIds(UUID id);

    void setDefaultTemplateStack(Collection<TemplateStackDto> templateStacks);

    Optional<TemplateStack> findByDeviceId(UUID deviceId);
    
    Set<UUID> deleteDevicesOfTemplateStack(Collection<UUID> deviceIds);
    
    Optional<TemplateStackDto> patchMembers(UUID id, Collection<UUID> deviceIds);

	Optional<TemplateStackDto> findTemplateStackByMemberId(UUID deviceId);
}
