/*
 * Shows the library as a caller uses it. It recreates example_people, inserts two rows as plain
 * strings, and prints the whole table, one row, the table after an update and the table after
 * clearTable. It then parses two locations, prints their distance in kilometres and geocodes one
 * address.
 */
package com.valdanex.example;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.valdanex.database.SpringSQLConnection;
import com.valdanex.utility.GeoUtility;
import com.valdanex.utility.GeoUtility.Location;

/** Uses the library as a caller would, against the local PostgreSQL database "test". */
public class Example {

    public static void main(String[] args) throws Exception {
        SpringSQLConnection db = new SpringSQLConnection("127.0.0.1", "5432", "test", "postgres", "", "public");
        // Dropping first lets the example run repeatedly against the same database.
        db.executePreparedStatement(db.getPreparedStatement("DROP TABLE IF EXISTS example_people"));
        db.executePreparedStatement(db.getPreparedStatement(
                "CREATE TABLE example_people (id varchar PRIMARY KEY, name text, age int, active boolean, born timestamp, city text)"));
        List<String> columns = List.of("id", "name", "age", "active", "born", "city");
        // Age, the boolean and the date-time are passed as strings, so their conversion is left to
        // the library.
        db.prepareAndExecutePostStatement(new ArrayList<>(List.of("p1", "Ann", "30", "true", "1994-05-01T10:00:00", "Oslo")), columns, "example_people");
        db.prepareAndExecutePostStatement(new ArrayList<>(List.of("p2", "Bob", "41", "false", "1985-12-24T18:30:00", "Bergen")), columns, "example_people");
        print("whole table", db.getTable("example_people"));
        print("row p2", db.getTableRowById("example_people", "p2"));
        // The values pair up with the columns by position (Annie is the name, Trondheim the city),
        // and p1 selects the row.
        db.prepareAndExecuteUpdateStatement(new ArrayList<>(List.of("Annie", "Trondheim")), List.of("name", "city"), "p1", "example_people");
        print("after updating p1", db.getTable("example_people"));
        db.clearTable("example_people");
        print("after clearTable", db.getTable("example_people"));

        // The first number is the longitude: 10.75 east, 59.91 north. parseRequestPointToLocation
        // reads the "point(lng,lat)" form that toString writes.
        Location oslo = Location.parseLocation("(10.75,59.91)");
        Location bergen = Location.parseRequestPointToLocation("point(5.32,60.39)");
        System.out.printf("%s to %s: %.1f km%n", oslo, bergen, GeoUtility.getDistanceBetween(oslo, bergen));
        // Set -Dgoogle.maps.apiKey and -Dgoogle.maps.baseUrl to reach the stand-in in stubs/.
        System.out.println("Karl Johans gate 1, Oslo is at " + GeoUtility.convertAddressToGeoLocation("Karl Johans gate 1, Oslo"));
    }

    /**
     * getInt gives 0 for a NULL age, per JDBC. The rows are closed at the end, which the tests
     * expect to release the connection.
     */
    private static void print(String title, ResultSet rows) throws SQLException {
        System.out.println(title + ":");
        while (rows.next()) {
            System.out.printf("  %s %s %d %b %s %s%n", rows.getString("id"), rows.getString("name"), rows.getInt("age"),
                    rows.getBoolean("active"), rows.getTimestamp("born"), rows.getString("city"));
        }
        rows.close();
    }
}
