/*
 * Class with no members; its private constructor prevents instances.
 */
package com.velmebex.googlemapsapi;

public final class MapsUtils {
    private MapsUtils() {
    }
}
