package com.Dorvadex.Shared.database;

/**
 * The column and index types that Table definitions are built from.
 */
public final class SchemaTypes {
    public enum ColumnType {
        PrimaryKey("INTEGER PRIMARY KEY AUTOINCREMENT"),
        Number("INTEGER"),
        Text("TEXT"),
        // Dates are stored as epoch milliseconds.
        Date("INTEGER"),
        Enum("TEXT"),
        Bool("INTEGER");

        private final String sqlType;

        ColumnType(String sqlType) {
            this.sqlType = sqlType;
        }

        public String getSqlType() {
            return sqlType;
        }
    }

    public enum IndexType {
        None,
        Index
    }
}
