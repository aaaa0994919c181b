/*
 * Runs schema and data statements on a SQLite database for the Table and AbstractCursorTable
 * types. It builds CREATE TABLE and CREATE INDEX text from a Table's columns, drops or empties
 * tables by name, and streams a query's rows into a reader.
 */
package com.Dorvadex.Shared.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class TableUtils {
    private TableUtils() {
    }

    /**
     * Creates the table and an index for each column marked IndexType.Index.
     */
    public static void createTable(SQLiteDatabase db, Table table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table.getName() + " (");
        for (int i = 0; i < table.getColumns().size(); i++) {
            Column column = table.getColumns().get(i);
            // Columns are joined by ", " with no leading separator; e.g. id as PrimaryKey and name
            // as Text give "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT,
            // name TEXT)".
            sql.append(i == 0 ? "" : ", ").append(column.getName()).append(' ').append(column.getType().getSqlType());
        }
        db.execSQL(sql.append(")").toString());
        for (Column column : table.getColumns()) {
            if (column.getIndex() == SchemaTypes.IndexType.Index) {
                // Index names are table_column, e.g. t_name, and IF NOT EXISTS lets createTable
                // run again on an existing schema without failing.
                db.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_" + column.getName()
                        + " ON " + table.getName() + " (" + column.getName() + ")");
            }
        }
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public static void deleteAll(SQLiteDatabase db, String tableName) {
        // The null where clause deletes every row but keeps the table and its indexes, unlike
        // dropTable.
        db.delete(tableName, null, null);
    }

    /**
     * Runs a whole SELECT statement and hands every row to the reader.
     */
    public static void queryAll(SQLiteDatabase db, String sql, AbstractCursorTable<?> reader) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // The cursor starts before the first row, so the loop visits each row once and does
            // nothing for an empty result.
            while (cursor.moveToNext()) {
                reader.read(cursor);
            }
        } finally {
            // Closing in finally frees the cursor even when mapRow throws, for instance on an
            // unknown column name.
            cursor.close();
        }
    }
}
