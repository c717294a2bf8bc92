/*
 * Plain data carrier for a template layer with an explicit id; Lombok supplies accessors,
 * toString, equals and hashCode over all four fields, and both a no-argument and an all-arguments
 * constructor.
 */
package com.brarilix.planner.template.cli;

import com.brarilix.planner.template.cli.model.CliDetailDto;
import com.brarilix.planner.template.cli.model.TemplateDto;
import com.brarilix.planner.template.cli.model.TemplateStackDto;

import java.util.Collection;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class TemplateLayerDto {
	
	private UUID id;
	
	private Collection<TemplateStackDto> templateStacks;

	private Collection<TemplateDto> templates;

	private Collection<CliDetailDto> customCliOfDevice;
}
