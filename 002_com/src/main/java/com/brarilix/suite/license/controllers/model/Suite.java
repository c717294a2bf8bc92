/*
 * Package-private JSON holder for a suite id and its nameVersion object.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

class Suite {
    @JsonProperty
    String id;
    @JsonProperty
    NameVersionDTO nameVersion;
}
