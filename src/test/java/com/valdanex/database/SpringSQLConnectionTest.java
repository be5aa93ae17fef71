/*
 * Exercises SpringSQLConnection against a live database. Before each test, people_test is dropped,
 * recreated and filled with p1 (Ann, Oslo) and p2 (Bob, Bergen), so every test starts from the
 * same two rows. Reads go through the getTable* methods and are usually reduced to name lists by
 * names(), which also closes the result set. Writes go through insert, update and raw prepared
 * statements and are checked by reading the rows back. The assertions pin down the expected
 * binding of string values: number-like, boolean-like and date-like strings land as typed column
 * values, null lands as SQL NULL, and closing a result set closes its connection.
 */
package com.valdanex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpringSQLConnectionTest {

    /**
     * JUnit Jupiter makes a new test instance per test method by default, so each test gets its
     * own connection object.
     */
    private final SpringSQLConnection db = new SpringSQLConnection("127.0.0.1", "5432", "test", "postgres", "", "public");

    @BeforeEach
    void createPeople() throws Exception {
        // Dropping first lets the schema be recreated from scratch and removes rows left by an
        // earlier test or run.
        db.executePreparedStatement(db.getPreparedStatement("DROP TABLE IF EXISTS people_test"));
        db.executePreparedStatement(db.getPreparedStatement(
                "CREATE TABLE people_test (id varchar PRIMARY KEY, name text, age int, active boolean, born timestamp, city text)"));
        insert("p1", "Ann", "30", "true", "2020-05-01T10:00:00", "Oslo");
        insert("p2", "Bob", "41", "false", "1985-12-24T18:30:00", "Bergen");
    }

    /**
     * Values follow the column order id, name, age, active, born, city, and all of them are
     * strings. Arrays.asList is used because it accepts the nulls that
     * postStatementBindsNullAsNull passes, which List.of would reject. The result is the row count
     * reported by the insert.
     */
    private int insert(String... values) throws SQLException {
        return db.prepareAndExecutePostStatement(new ArrayList<>(Arrays.asList(values)),
                List.of("id", "name", "age", "active", "born", "city"), "people_test");
    }

    /**
     * Drains and closes the rows; the close matters because the connection test below expects
     * closing to release the connection.
     */
    private static List<String> names(ResultSet rows) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rows.next()) {
            names.add(rows.getString("name"));
        }
        rows.close();
        return names;
    }

    @Test
    void getTableReadsEveryRow() throws Exception {
        assertEquals(List.of("Ann", "Bob"), names(db.getTable("people_test")));
    }

    @Test
    void getTableRowByIdReadsOneRow() throws Exception {
        assertEquals(List.of("Bob"), names(db.getTableRowById("people_test", "p2")));
    }

    @Test
    void postStatementBindsNumbersBooleansAndDatesAsTheirTypes() throws Exception {
        // "True" as name and "42" as city check that text columns keep strings that merely look
        // like a boolean or a number.
        assertEquals(1, insert("p3", "True", "42", "true", "2021-02-03T04:05:06", "42"));
        ResultSet row = db.getTableRowById("people_test", "p3");
        assertTrue(row.next());
        assertEquals("True", row.getString("name"));
        // The expected value is boxed to Integer, so this passes only if the driver returns an
        // Integer for the int column, not a Long.
        assertEquals(42, row.getObject("age"));
        assertEquals(Boolean.TRUE, row.getObject("active"));
        assertEquals("2021-02-03 04:05:06", row.getString("born"));
        assertEquals("42", row.getString("city"));
    }

    @Test
    void postStatementBindsNullAsNull() throws Exception {
        // Only id is set; every other column gets null, and age is expected to read back as SQL
        // NULL (getObject gives null).
        assertEquals(1, insert("p3", null, null, null, null, null));
        ResultSet row = db.getTableRowById("people_test", "p3");
        assertTrue(row.next());
        assertNull(row.getObject("age"));
    }

    @Test
    void resultsStayReadableUntilClosedAndThenReleaseTheirConnection() throws Exception {
        for (ResultSet rows : List.of(db.getTable("people_test"), db.getTableRowById("people_test", "p1"),
                db.getTableRowByColumnName("people_test", "name", "Ann"))) {
            // Column 1 is id, the primary key, so columnNoNulls shows that metadata is still
            // readable while the rows are open.
            assertEquals(ResultSetMetaData.columnNoNulls, rows.getMetaData().isNullable(1));
            // The connection is taken before close, because afterwards it is expected to be closed
            // along with the result set.
            Connection connection = rows.getStatement().getConnection();
            rows.close();
            assertTrue(connection.isClosed());
        }
    }

    @Test
    void searchByColumnFindsOnlyMatchingRows() throws Exception {
        assertEquals(List.of("Ann"), names(db.getTableRowByColumnName("people_test", "name", "Ann")));
    }

    @Test
    void searchByListFindsTheNamedRowsOnly() throws Exception {
        // A third row in Stavanger gives the IN-list search a row it must leave out.
        insert("p3", "Cid", "25", "true", "2000-01-01T00:00:00", "Stavanger");
        assertEquals(List.of("Ann", "Bob"), names(db.getTableRowsByListSearch("people_test", "city",
                new ArrayList<>(List.of("Oslo", "Bergen")))));
    }

    @Test
    void updateOfOneColumnIsReadBack() throws Exception {
        assertEquals(1, db.prepareAndExecuteUpdateStatement(new ArrayList<>(List.of("Bobby")), List.of("name"), "p2", "people_test"));
        assertEquals(List.of("Bobby"), names(db.getTableRowById("people_test", "p2")));
    }

    @Test
    void updateSetsTheNonNullValuesOfOneRow() throws Exception {
        // The null age is expected to leave 30 in place. Null values are skipped on update, unlike
        // on insert, and the p2 check below shows that only the row with id p1 changes.
        int updated = db.prepareAndExecuteUpdateStatement(new ArrayList<>(Arrays.asList("Annie", null, "Bergen")),
                List.of("name", "age", "city"), "p1", "people_test");
        assertEquals(1, updated);
        ResultSet row = db.getTableRowById("people_test", "p1");
        assertTrue(row.next());
        assertEquals("Annie", row.getString("name"));
        assertEquals(30, row.getInt("age"));
        assertEquals("Bergen", row.getString("city"));
        assertEquals(List.of("Bob"), names(db.getTableRowById("people_test", "p2")));
    }

    @Test
    void updateRefusesAnEmptyId() {
        // An empty id must throw, not silently update no rows or every row.
        assertThrows(SQLException.class, () -> db.prepareAndExecuteUpdateStatement(
                new ArrayList<>(List.of("Annie")), List.of("name"), "", "people_test"));
    }

    @Test
    void callersOwnStatementRuns() throws Exception {
        // The caller binds the placeholder itself; only Ann lives in Oslo, so the update count is
        // 1.
        PreparedStatement ps = db.getPreparedStatement("DELETE FROM people_test WHERE city = ?");
        ps.setString(1, "Oslo");
        assertEquals(1, db.executePreparedStatement(ps));
        assertEquals(List.of("Bob"), names(db.getTable("people_test")));
    }

    @Test
    void clearTableEmptiesIt() throws Exception {
        db.clearTable("people_test");
        // An empty table gives a result set whose first next() is false.
        assertFalse(db.getTable("people_test").next());
    }
}
