/*
 * Describes one table column for TableUtils.createTable: its name, its SQL type and whether it
 * gets an index of its own.
 */
package com.Dorvadex.Shared.database;

public class Column {
    private final String name;
    private final SchemaTypes.ColumnType type;
    private final SchemaTypes.IndexType index;

    /**
     * A column built without an index type gets IndexType.None, so createTable makes no index for
     * it.
     */
    public Column(String name, SchemaTypes.ColumnType type) {
        this(name, type, SchemaTypes.IndexType.None);
    }

    public Column(String name, SchemaTypes.ColumnType type, SchemaTypes.IndexType index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public SchemaTypes.ColumnType getType() {
        return type;
    }

    public SchemaTypes.IndexType getIndex() {
        return index;
    }
}
