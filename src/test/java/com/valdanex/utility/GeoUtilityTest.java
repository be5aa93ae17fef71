package com.valdanex.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.valdanex.utility.GeoUtility.Location;

class GeoUtilityTest {

    @Test
    void locationsParsePrintAndCompareLongitudeFirst() {
        Location parsed = Location.parseLocation("(10.75,59.91)");
        assertEquals(59.91, parsed.getLatitude());
        assertEquals(10.75, parsed.getLongitude());
        assertEquals("point(10.750000,59.910000)", parsed.toString());
        assertEquals(parsed, Location.parseRequestPointToLocation(parsed.toString()));
        assertNotEquals(new Location(10.75, 59.91), parsed);
    }

    @Test
    void distanceFromOsloToBergenIsAbout305Km() {
        double km = GeoUtility.getDistanceBetween(Location.parseLocation("(10.75,59.91)"),
                Location.parseLocation("(5.32,60.39)"));
        assertEquals(305, km, 5);
    }
}
