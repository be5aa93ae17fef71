/*
 * Turns addresses into coordinates through a lazily built, shared Google Maps client, and parses
 * and prints coordinates in a "point(longitude,latitude)" text form. It also measures great-circle
 * distance in kilometres between two locations with the haversine formula.
 */
package com.valdanex.utility;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.GeocodingApiRequest;
import com.google.maps.model.GeocodingResult;

public class GeoUtility {
    private static GeoApiContext googleMapsContext;

    /**
     * Synchronized so that concurrent first calls build only one context. The API key and optional
     * base URL are read from system properties on the first call only, and later property changes
     * are ignored.
     */
    public static synchronized GeoApiContext getMapsContext() {
        if (googleMapsContext == null)
        {
            GeoApiContext.Builder builder = new GeoApiContext.Builder()
                    .apiKey(System.getProperty("google.maps.apiKey", "YOUR_GOOGLE_MAPS_API_KEY"));
            String baseUrl = System.getProperty("google.maps.baseUrl");
            if (baseUrl != null)
                builder.baseUrlOverride(baseUrl);
            googleMapsContext = builder.build();
        }
        return googleMapsContext;
    }

    /**
     * The radius is in kilometres, so getDistanceBetween returns kilometres.
     */
    private static final int earthRadius = 6371; // Approx Earth radius in KM

    public static class Location {
        public double latitude;

        public double longitude;

        public Location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Location() {
        }

        public double getLatitude(){
            return this.latitude;
        }

        public double getLongitude(){
            return this.longitude;
        }

        /**
         * Expects "(lon,lat)" with longitude first; it drops the first character of the first part
         * and the last of the second. For example, "(2.5,48.8)" gives longitude 2.5 and latitude
         * 48.8. Malformed text throws rather than returning null.
         */
        public static Location parseLocation(String location){
            if (location == null)
                return null;

            String[] splitLocation = location.split(",");
            double longitude = Double.parseDouble(splitLocation[0].substring(1, splitLocation[0].length()));
            double latitude = Double.parseDouble(splitLocation[1].substring(0, splitLocation[1].length() - 1));
            return new Location(latitude, longitude);
        }

        public static Location parseRequestPointToLocation(String point) {
            if (point == null)
                return null;

            // Splitting "point(2.5,48.8)" on "point" yields an empty string and "(2.5,48.8)", so
            // index 1 holds the coordinates.
            String[] pointSplit = point.split("point");
            return Location.parseLocation(pointSplit[1]);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Location)) return false;
            Location loc = (Location) o;
            // Uses exact double comparison, so values that differ in any bit are treated as
            // unequal.
            return (loc.latitude == this.latitude && loc.longitude == this.longitude) ;
        }

        @Override
        public String toString() {
            // Longitude is written first, matching parseLocation, and %f keeps six decimals.
            return String.format("point(%f,%f)",this.longitude,this.latitude);
        }
    }

    /**
     * Uses only the first geocoding result and returns null when there are no results or any
     * exception is thrown.
     */
    public static Location convertAddressToGeoLocation(String address) {

        try {
            GeocodingApiRequest geocoder = GeocodingApi.geocode(getMapsContext(), address);
            GeocodingResult[] results = geocoder.await();
            if (results.length > 0) {
                GeocodingResult firstResult = results[0];
                double latitude = firstResult.geometry.location.lat;
                double longitude = firstResult.geometry.location.lng;
                return new Location(latitude, longitude);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }


    /* General helper for calculating distance between two geolocations */
    public static double getDistanceBetween(Location origin, Location target) {
        // For example, points one degree of latitude apart on one meridian give a central angle of
        // about 0.01745 radians, which is about 111.2 km.
        double latDistance = toRad(origin.latitude-target.latitude);
        double lonDistance = toRad(origin.longitude-target.longitude);
        double haversine = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                Math.cos(toRad(origin.latitude)) * Math.cos(toRad(target.latitude)) *
                        Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double centralAngle =  2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        return earthRadius * centralAngle;
    }
    private static Double toRad(Double value) {
        return value * Math.PI / 180;
    }
}
