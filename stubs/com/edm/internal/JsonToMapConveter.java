// Stand-in for the maker's library com.edm.internal, which can't be had: only the members that
// Back end calls. It runs them on the MariaDB database that metadatabase.properties names.
package com.edm.internal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class JsonToMapConveter {

	private static final String FILE = "metadatabase.properties";

	private static Connection connect() throws Exception {
		CommonLib library = new CommonLib();
		String url = "jdbc:mariadb://" + library.getMDBProperty("host", FILE) + ":" + library.getMDBProperty("port", FILE) + "/" + library.getMDBProperty("database", FILE);
		return DriverManager.getConnection(url, library.getMDBProperty("username", FILE), library.getMDBProperty("password", FILE));
	}

	private static PreparedStatement prepare(Connection connection, String sql, LinkedHashMap<Integer, Object> params) throws Exception {
		PreparedStatement statement = connection.prepareStatement(sql);
		if (params != null) {
			for (Map.Entry<Integer, Object> param : params.entrySet()) {
				statement.setObject(param.getKey(), param.getValue());
			}
		}
		return statement;
	}

	/**
	 * Runs a query and returns one map a row, keyed by column label.
	 */
	public static List<Map<String, Object>> getQueryResult(Logger jdbclogger, Logger filelogger, int task_id, int attemptno, int step, String description, String sql, LinkedHashMap<Integer, Object> params, int service_no) {
		filelogger.info(task_id + "," + attemptno + "," + step + "," + description);
		List<Map<String, Object>> rows = new LinkedList<Map<String, Object>>();
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		catch (Exception e) {
			jdbclogger.error(task_id + "," + attemptno + "," + step + "," + description + "," + e);
			throw new RuntimeException(e.getMessage(), e);
		}
		return rows;
	}

	public static void execUpdateSQL(Logger jdbclogger, Logger filelogger, int task_id, int attemptno, int step, String description, String sql, LinkedHashMap<Integer, Object> params, int service_no) {
		filelogger.info(task_id + "," + attemptno + "," + step + "," + description);
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		}
		catch (Exception e) {
			jdbclogger.error(task_id + "," + attemptno + "," + step + "," + description + "," + e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Records a task's final status: "Success" gives code 100 and clears the error text, any
	 * other status code 25 with the message.
	 */
	public static void updateTaskDetails(Logger logger, String status, int task_id, String task_type, String message, int service_no) {
		logger.info(task_id + "," + task_type + "," + status + "," + message);
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		if ("Success".equals(status)) {
			params.put(1, task_id);
			execUpdateSQL(logger, logger, task_id, 0, 0, status, "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=100, bdi_attrib_572 = null where bdi_attrib_560=?", params, service_no);
		}
		else {
			params.put(1, message);
			params.put(2, task_id);
			execUpdateSQL(logger, logger, task_id, 0, 0, status, "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=25, bdi_attrib_572=? where bdi_attrib_560=?", params, service_no);
		}
	}
}
