/*
 * Project record built on BaseId, with a format version that defaults to CURRENT_VERSION, a date
 * that defaults to the day the object is built, and a flag for unsupported features.
 */
package com.brarilix.planner.model.base.topology;

import com.brarilix.planner.model.base.BaseId;

import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
public class Project extends BaseId {
    public static final Integer CURRENT_VERSION = 3;

    private Integer version = CURRENT_VERSION;

    @DateTimeFormat(pattern="yyyy-MM-dd")
    private LocalDate date = LocalDate.now();
    private Boolean unsupportedFeatures;

    public Project() {
    }

    public Project(UUID id) {
        super(id);
    }

    /**
     * Equality and hashing defer to BaseId rather than comparing version, date or the flag here.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
