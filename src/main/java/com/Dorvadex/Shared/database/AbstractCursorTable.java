package com.Dorvadex.Shared.database;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Turns the rows of a query into objects: TableUtils.queryAll feeds each row to read, and mapRow
 * looks its columns up through getColumnIndex on the row being read.
 */
public abstract class AbstractCursorTable<T> {
    private final ArrayList<T> rows = new ArrayList<T>();
    private Cursor cursor;

    protected abstract T mapRow(Cursor cursor);

    protected int getColumnIndex(String columnName) {
        return cursor.getColumnIndexOrThrow(columnName);
    }

    void read(Cursor cursor) {
        this.cursor = cursor;
        rows.add(mapRow(cursor));
    }

    public ArrayList<T> getRows() {
        return rows;
    }
}
