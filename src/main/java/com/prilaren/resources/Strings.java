package com.prilaren.resources;

/**
 * Strings used by the feedback screens, by the same numbers as StringIds.
 */
public final class Strings {
    public static final int network_error = StringIds.network_error;
}
