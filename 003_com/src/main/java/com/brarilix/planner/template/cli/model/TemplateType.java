/*
 * The supported template kinds, each carrying a display label; one kind is defined.
 */
package com.brarilix.planner.template.cli.model;

public enum TemplateType {
    /**
     * HiOS like CLI template
     */
    HIOS_CLI("HiOS CLI");

    private final String displayName;

    TemplateType(String id){
        displayName = id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
