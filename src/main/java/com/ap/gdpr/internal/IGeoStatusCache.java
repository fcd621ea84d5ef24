/*
 * Lets a check reuse a stored country result instead of detecting the country again.
 */
package com.ap.gdpr.internal;

/**
 * Keeps one of GeoHelper's COUNTRY_ codes.
 */
public interface IGeoStatusCache {
    int getGeoStatus();

    void putGeoStatus(int geoStatus);
}
