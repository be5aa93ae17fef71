/*
 * Runs PostgreSQL reads and writes against one schema, opening a new connection through
 * getConnection for each call. The read methods return result sets wrapped by closingConnection,
 * so closing a result set also closes its connection. The write methods build an INSERT or UPDATE
 * as a prepared statement that holds its own open connection until executePreparedStatement runs
 * it and closes that connection. Table and column names pass through quoteIdentifier before being
 * formatted into SQL, while values are bound as parameters.
 */
package com.valdanex.database;

import com.valdanex.utility.Utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SpringSQLConnection {

	private String JDBC_URL = "jdbc:postgresql://%s:%s/%s";
	private String CONN_URL = null;
	
	private String host;
	private String port;
	private String dbName;
	private String dbUser;
	private String dbPassword;
	private String dbSchemaName;
	
	@SuppressWarnings("unused")
	private DataSource datasource;
	
	public SpringSQLConnection(String host, String port, String dbName, String dbUser, String dbPassword, String dbSchemaName){
		this.host = host;
		this.port = port;
		this.dbName = dbName;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbSchemaName = dbSchemaName;	
		this.CONN_URL = String.format(JDBC_URL, this.host, this.port, this.dbName);
	}

	/**
	 * There is no pooling: each call builds a new data source and opens a new connection. Setting
	 * the schema makes unqualified table names resolve inside dbSchemaName.
	 */
	private Connection getConnection() throws ClassNotFoundException, SQLException{		
		DriverManagerDataSource dataSource = new DriverManagerDataSource();
		dataSource.setDriverClassName("org.postgresql.Driver");
		dataSource.setUrl(CONN_URL);
		dataSource.setUsername(dbUser);
		dataSource.setPassword(dbPassword);
		Connection conn = dataSource.getConnection();
		conn.setSchema(dbSchemaName);
		return conn;
	}

	private ResultSet executeQueryInternal(String query) throws SQLException, ClassNotFoundException{
		Connection connection = getConnection();
		PreparedStatement statement = connection.prepareStatement(query);
		// The connection stays open here and is handed to the proxy, which closes it when the
		// caller closes the result set.
		return closingConnection(statement.executeQuery(), connection);
	}
	
	private ResultSet executeQueryInternal(String query, String[] queryParams) throws SQLException, ClassNotFoundException{
		Connection connection = getConnection();
		PreparedStatement statement = connection.prepareStatement(query);
		int parameterIndex = 1;
		for (String param : queryParams){
			// JDBC indices start at 1, and parameters are bound in array order. Every value is
			// bound as a string, so the server must convert it to the column's type.
			statement.setString(parameterIndex++, param);
		}
		return closingConnection(statement.executeQuery(), connection);
	}

	private ResultSet executeQueryInternal(String query, String queryParam) throws SQLException, ClassNotFoundException{
		Connection connection = getConnection();
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setString(1, queryParam);
		return closingConnection(statement.executeQuery(), connection);
	}

	/**
	 * The rows are read on the open connection, which closes when the returned result set is closed.
	 */
	private static ResultSet closingConnection(ResultSet tableData, Connection connection) {
		// Every ResultSet call is forwarded to tableData by reflection.
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (proxy, method, args) -> {
			try {
				return method.invoke(tableData, args);
			} catch (InvocationTargetException e) {
				// Unwrapping the reflection wrapper lets callers see the driver's original
				// SQLException.
				throw e.getCause();
			} finally {
				// The finally block runs even when the forwarded close throws, so the connection
				// is closed either way.
				if (method.getName().equals("close")) {
					connection.close();
				}
			}
		});
	}

	public ResultSet getTable(String tableName) throws SQLException, ClassNotFoundException {
		String query = String.format("SELECT * FROM %s", quoteIdentifier(tableName));
		return executeQueryInternal(query);
	}

	public ResultSet getTableRowById(String tableName, String idToSearchFor) throws SQLException{
		String query = String.format("SELECT * FROM %s WHERE ID = ?", quoteIdentifier(tableName));
		try{
			// If the driver class is missing, the error is printed and null is returned, so
			// callers must check for null.
			return executeQueryInternal(query, idToSearchFor);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public ResultSet getTableRowByColumnName(String tableName, String columnIdentifier, String searchTerm) throws SQLException, ClassNotFoundException{
		String query = String.format("SELECT * FROM %s WHERE %s = ?", quoteIdentifier(tableName), quoteIdentifier(columnIdentifier));
		return executeQueryInternal(query, new String[]{searchTerm});
	}

	public ResultSet getTableRowsByListSearch(String tableName, String columnIdentifier, ArrayList<String> compareList) throws ClassNotFoundException, SQLException {
		// compareList must not be empty. With three items, repeat gives "?,?," and the trailing
		// "?" completes "?,?,?".
		String formatHelper = StringUtils.repeat("?,", compareList.size()-1) + "?";
		String query = String.format("SELECT * FROM %s WHERE %s IN (%s)", quoteIdentifier(tableName), quoteIdentifier(columnIdentifier), formatHelper);
		return executeQueryInternal(query, compareList.toArray(new String[compareList.size()]));
	}

	public PreparedStatement getPreparedStatement(String insertStatement) throws SQLException, ClassNotFoundException {
		Connection connection = getConnection();
		// The caller owns this statement and its open connection. Passing it to
		// executePreparedStatement closes that connection.
		return connection.prepareStatement(insertStatement);
	}

	public PreparedStatement preparePostStatement(ArrayList<String> params, List<String> paramNames, String tableName) throws SQLException {
		String preparedStatementFormatHelper = "";
		// params and paramNames must have the same length and order. With three params this yields
		// "?,?,?".
		preparedStatementFormatHelper = StringUtils.repeat("?,", params.size()-1);
		preparedStatementFormatHelper = preparedStatementFormatHelper + "?";
		String columnNames = "(";
		columnNames = columnNames + paramNames.stream().map(SpringSQLConnection::quoteIdentifier).collect(Collectors.joining(",")) + ")";
		// For example, table users with names [name, age] gives INSERT INTO users(name,age)
		// values(?,?).
		String insertStatement = String.format("INSERT INTO %s%s values(%s)", quoteIdentifier(tableName), columnNames, preparedStatementFormatHelper);
		Connection connection = null;
		try {
			connection = getConnection();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		PreparedStatement ps = connection.prepareStatement(insertStatement);
		int parameterIndex = 1;
		for (String value : params){
			// Unlike the update path, each value here is typed by setPreparedStatementValue
			// instead of being bound as a plain string.
			setPreparedStatementValue(ps, value, parameterIndex++);
		}
		return ps;
	}
	
	public PreparedStatement prepareUpdateStatement(ArrayList<String> params, List<String> columns, String idToUpdate, String tableName) throws SQLException, ClassNotFoundException {
		String preparedStatementFormatHelper = "";
		String columnsFormatHelper = "";
		// Only non-null values get a column and a placeholder. params and columns are paired by
		// index, so they must be in the same order and columns must be at least as long as params.
		// For example, [a, null, c] gives set (col0,col2) = ROW(?,?) where id = ?; ROW() lets a
		// single column through as well.
		for (int i=0; i<params.size(); i++){
			if (params.get(i) != null){
				preparedStatementFormatHelper += "?,";
				columnsFormatHelper += quoteIdentifier(columns.get(i)) + ",";
			}
		}
		// This removes the single trailing comma left by the loop, so "?,?," becomes "?,?".
		preparedStatementFormatHelper = preparedStatementFormatHelper.replaceAll(",$", "");
		columnsFormatHelper = columnsFormatHelper.replaceAll(",$", "");
		String updateStatement = String.format("update %s set (%s) = ROW(%s) where id = ?", quoteIdentifier(tableName), columnsFormatHelper, preparedStatementFormatHelper);
		Connection connection = getConnection();
		PreparedStatement ps = connection.prepareStatement(updateStatement);
		int parameterIndex = 1;
		for (String param : params) {
			if (param != null){
				ps.setString(parameterIndex++, param);
			}
		}
		// The id takes the index after the last bound value. With two non-null params, it is bound
		// at index 3.
		ps.setString(parameterIndex, idToUpdate);
		return ps;
	}

	public int executePreparedStatement(PreparedStatement ps) throws SQLException, ClassNotFoundException {
		try {
			return ps.executeUpdate();
		} finally {
			// The connection is closed whether the update succeeds or throws, so the statement
			// cannot run again afterwards.
			ps.getConnection().close();
		}
	}

	public int prepareAndExecutePostStatement(ArrayList<String> params, List<String> paramNames,
			String tableName) throws SQLException {
		PreparedStatement ps = preparePostStatement(params, paramNames, tableName);
		// The value stays -1 only when the driver class is missing and the update never ran.
		int status = -1;
		try {
			status = executePreparedStatement(ps);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public int prepareAndExecuteUpdateStatement(ArrayList<String> params, List<String> columns, String idToUpdate,
			String tableName) throws SQLException, ClassNotFoundException {
		// A null or empty id is rejected before any connection is opened.
		if (idToUpdate != null && !idToUpdate.isEmpty()){
			PreparedStatement ps = prepareUpdateStatement(params, columns, idToUpdate, tableName);
			return executePreparedStatement(ps);
		}
		else {
			throw new SQLException("Must provide ID of row to update.");
		}
	}

	/**
	 * A null value is bound as SQL NULL. Each other value is tried as a date first, then an int,
	 * then the exact literals true or false, and otherwise falls back to a string. "42" is bound as
	 * an int, while "True" stays a string.
	 */
	private void setPreparedStatementValue(PreparedStatement ps, String value, int position) throws SQLException {
		if (value == null){
			// untyped, so the server takes the column's type
			ps.setNull(position, Types.NULL);
			return;
		}
		try {
			if (Utility.isValidDate(value)){
				// This sets the default time zone for the whole JVM, not just this statement, so
				// it affects every later default-zone conversion in the process.
				TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
				ps.setTimestamp(position, new Timestamp(Utility.getDate(value).getMillis()));
				return;
			}
		}
		catch (ParseException e){
		}
		
		// A value that is not a date, or that fails to parse as one, reaches this step. An
		// out-of-range number such as "3000000000" throws NumberFormatException and is bound as a
		// string.
		try {
			ps.setInt(position, Integer.parseInt(value));
		}
		catch (NumberFormatException e){
			// if it's a boolean
			if (value.equals("true") || value.equals("false")){
				ps.setBoolean(position, Boolean.parseBoolean(value));
			}
			else {
				ps.setString(position, value);
			}
		}
	}

	public void clearTable(String tableName) throws ClassNotFoundException, SQLException {
		// CASCADE also truncates the tables whose foreign keys reference this one. The DELETE that
		// follows runs on the same connection.
		String truncateStatement = String.format("TRUNCATE %s CASCADE", quoteIdentifier(tableName));
		Connection connection = getConnection();
		PreparedStatement truncatePS = connection.prepareStatement(truncateStatement);
		truncatePS.executeUpdate();
		String deleteStatement = String.format("DELETE FROM %s", quoteIdentifier(tableName));
		PreparedStatement deletePS = connection.prepareStatement(deleteStatement);
		deletePS.executeUpdate();
		connection.close();
	}

	private static String quoteIdentifier(String identifier) {
		// A plain identifier, optionally dotted like public.users, is left unquoted, so PostgreSQL
		// folds it to lowercase: "Users" matches users. Any other name is double-quoted and keeps
		// its case, with inner quotes doubled, so my"t becomes "my""t".
		if (identifier.matches("[\\p{L}_][\\p{L}\\p{N}_$]*(\\.[\\p{L}_][\\p{L}\\p{N}_$]*)*")) {
			return identifier;
		}
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
