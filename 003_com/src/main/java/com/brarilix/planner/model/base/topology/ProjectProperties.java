/*
 * Carries a project's date and its unsupported-features flag.
 */
package com.brarilix.planner.model.base.topology;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProjectProperties {
    @Builder.Default
    @DateTimeFormat(pattern="yyyy-MM-dd")
    private LocalDate date = LocalDate.now();
    private Boolean unsupportedFeatures;
}
