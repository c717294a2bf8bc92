/*
 * Holds one Suite value, mapped under the JSON key suite.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

class ActivationSuite {
    @JsonProperty
    Suite suite;
}
