package com.wellato.sdkcommons.Network.Utils;

/**
 * Values of the NetworkTrustConfig property.
 */
public enum KNYNetworkTrustConfigEnum {
    ALLOW_PINNED;

    /**
     * The constant that the string names, else null.
     */
    public static KNYNetworkTrustConfigEnum get(String name) {
        for (KNYNetworkTrustConfigEnum value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
