/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.brarilix.suite.license.controllers.model;

class ActivationProductKey {
}
