/*
 * Lists the backend modules as Spring Security authorities, each carrying a releasable flag that
 * every constant here sets to true.
 */
package com.brarilix.suite;

import org.springframework.security.core.GrantedAuthority;

public enum BrarilixBackendModule implements GrantedAuthority
{
    LICENSING(true),
    PROJECT(true),
    TOPOLOGY(true),
    VLAN(true),
    SUBNET(true),
    REDUNDANCY(true),
    EXPORT_CONFIGURATION(true),
    TEMPLATE(true),
    TEMPLATE_STACK(true),
    DEVICE_CATALOG(true),
    DISCOVERY(true),
    TOPOLOGY_DISCOVERY(true),
    CONFIGURATION(true),
    TEST(true),
    GLOBAL_SETTINGS(true);

    final boolean releasable;

    private BrarilixBackendModule(boolean releasable) {
        this.releasable = releasable;
    }

    public boolean isReleasable() {
        return releasable;
    }

    @Override
    public String getAuthority() {
        // Prefixing the constant name, so TOPOLOGY yields the authority string MODULE_TOPOLOGY.
        return "MODULE_" + this.name();
    }
}
