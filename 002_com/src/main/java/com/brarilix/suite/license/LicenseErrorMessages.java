/*
 * Enumerates license failure cases, each pairing a short key with a more specific message string
 * that callers read through the two getters.
 */
package com.brarilix.suite.license;

public enum LicenseErrorMessages
{

    DUPLICATE_KEY("duplicate-key", "already-installed"),
    INVALID_LICENSE("invalid-license", "invalid-license-key"),
    EXPIRED_LICENSE("license-expired", "expired-license"),
    UNKNOWN_ERROR("unknown-error", "unknown-error"),
    INVALID_LOCK_CODE("lock-code-invalid", "invalid-lock-code"),
    /**
     * Three constants share the key "network-error", so only the message, not the key, tells these
     * cases apart.
     */
    COULD_NOT_GET_ACTIVATIONS("network-error", "error-getting-activations"),
    COULD_NOT_ADD_ACTIVATIONS("network-error", "error-adding-activations"),
    COULD_NOT_GET_ENTITLEMENT("network-error", "error-getting-entitlement-details"),
    NO_LOCK_CODE("lock-code", "no-lock-code"),
    NO_AVAILABLE_PRODUCTS("no-available-product", "no-available-product"),
    ACTIVATION_FAILED("activation-failed", "activation-failed");

    /**
     * Both strings are fixed per constant by the constructor and never change afterwards.
     */
    private final String key, message;

    LicenseErrorMessages(String key, String message)
    {
        this.key = key;
        this.message = message;
    }

    public String getKey()
    {
        return key;
    }

	public String getMessage() {
		return message;
	}

}
