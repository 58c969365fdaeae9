/*
 * Part of the stand-in for qtrac-web (see StubServer): writes the gzip'd SQLite database files that its
 * /sdr/<table>/getLatest paths serve, with the SQLite JDBC driver.
 */
package qtrac.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

class SqliteFile {

	/**
	 * A gzip'd SQLite database holding one table: columns are "NAME TYPE" (e.g. "ID INTEGER"), and each row is an
	 * object whose fields are named by the columns' names (a missing field is NULL).
	 */
	static byte[] gzip(String table, String[] columns, JsonArray rows) throws IOException {
		File file = File.createTempFile(table, ".db");
		try {
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (String column : columns) {
				names.append(names.length() == 0 ? "" : ", ").append(column);
				marks.append(marks.length() == 0 ? "?" : ", ?");
			}
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
				db.createStatement().execute("CREATE TABLE " + table + " (" + names + ")");
				PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
				for (JsonElement row : rows) {
					for (int i = 0; i < columns.length; i++) {
						JsonElement value = row.getAsJsonObject().get(columns[i].split(" ")[0]);
						insert.setObject(i + 1, value == null || value.isJsonNull() ? null
								: value.getAsJsonPrimitive().isNumber() ? value.getAsNumber() : value.getAsString());
					}
					insert.executeUpdate();
				}
			} catch (SQLException e) {
				throw new IOException(e);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
				gzip.write(Files.readAllBytes(file.toPath()));
			}
			return out.toByteArray();
		} finally {
			file.delete();
		}
	}
}
