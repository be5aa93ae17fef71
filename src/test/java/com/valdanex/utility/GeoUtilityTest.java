/*
 * Checks Location parsing, printing and equality, the distance between two cities, and geocoding.
 * The geocoding test launches stubs/GeocodingStub.java in a separate JVM on a free port, waits
 * until it accepts connections, points GeoUtility at it through system properties, and stops it
 * afterwards.
 */
package com.valdanex.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.valdanex.utility.GeoUtility.Location;

class GeoUtilityTest {

    @Test
    void locationsParsePrintAndCompareLongitudeFirst() {
        Location parsed = Location.parseLocation("(10.75,59.91)");
        assertEquals(59.91, parsed.getLatitude());
        assertEquals(10.75, parsed.getLongitude());
        // toString prints six decimals in "point(lng,lat)" form, and parseRequestPointToLocation
        // reads it back to an equal Location.
        assertEquals("point(10.750000,59.910000)", parsed.toString());
        assertEquals(parsed, Location.parseRequestPointToLocation(parsed.toString()));
        // The constructor takes latitude first, while the strings give longitude first, so the
        // same two numbers make a different point.
        assertNotEquals(new Location(10.75, 59.91), parsed);
    }

    @Test
    void distanceFromOsloToBergenIsAbout305Km() {
        double km = GeoUtility.getDistanceBetween(Location.parseLocation("(10.75,59.91)"),
                Location.parseLocation("(5.32,60.39)"));
        // The 5 km tolerance accepts anything from 300 to 310 km.
        assertEquals(305, km, 5);
    }

    @Test
    void geocodingAsksTheServiceNamedInTheSettings() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS, and the socket is closed so the stub can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Uses the java binary of the running JDK and its single-file source launcher; the
        // relative path requires the project root as the working directory.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/GeocodingStub.java", String.valueOf(port)).inheritIO().start();
        try {
            // Tries up to 101 connects, 200 ms apart (about 20 s), and rethrows the last failure
            // if the server never opens the port.
            for (int tries = 0; ; tries++) {
                try (Socket open = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (tries == 100) throw notYet;
                    Thread.sleep(200);
                }
            }
            System.setProperty("google.maps.apiKey", "AIzaStandInKeyForTests");
            System.setProperty("google.maps.baseUrl", "http://127.0.0.1:" + port);
            // The expected coordinates are in latitude, longitude order, as the constructor takes
            // them; an address the service cannot find gives null.
            assertEquals(new Location(59.9128, 10.744), GeoUtility.convertAddressToGeoLocation("Karl Johans gate 1, Oslo"));
            assertNull(GeoUtility.convertAddressToGeoLocation("Nowhere 0, Oslo"));
        } finally {
            // Stopping the stub in finally keeps its JVM from outliving a failed assertion.
            stub.destroy();
        }
    }
}
