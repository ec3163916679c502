/*
 * Describes each column of the tokens table: its name, its position and the SQLite type label used
 * when the table is created. The index values 0 to 9 follow the order in which
 * TokenDatabaseHelper.onCreate declares the columns. TokenRecordMapper reads cursor fields by
 * these indexes, so a query must return every column in that order for each value to land in the
 * right field.
 */
package com.rsa.securidlib.android.storage;

public enum TokenColumn {

    SERIAL_NUMBER("SERIALNUMBER", 0, SqlType.SQL_TEXT.getLabel()),
    NICKNAME("NICKNAME", 1, SqlType.SQL_TEXT.getLabel()), 
    EXPIRATION_DATE("EXPIRATIONDATE", 2,SqlType.SQL_TEXT.getLabel()), 
    PIN_TYPE("PINTYPE", 3,SqlType.SQL_INTEGER.getLabel()), 
    PRN_PERIOD("PRNPERIOD", 4,SqlType.SQL_INTEGER.getLabel()), 
    PRN_LENGTH("PRNLENGTH", 5,SqlType.SQL_INTEGER.getLabel()), 
    ROOT_SEED("ROOTSEED", 6,SqlType.SQL_BLOB.getLabel()), 
    OTP_MODE("OTPMODE", 7, SqlType.SQL_INTEGER.getLabel()),
    DEVICE_BINDING_DATA("DEVICEBINDINGDATA", 8,SqlType.SQL_TEXT.getLabel()),
    TOKEN_HASH("TOKENHASH", 9,SqlType.SQL_BLOB.getLabel());

    private TokenColumn(String columnName, int index, String sqlType) {
        this.columnName = columnName;
        this.index = index;
        this.sqlType = sqlType;
    }

    public int getIndex() {
        return index;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getSqlType() {
        return sqlType;
    }

    private final String columnName;

    private final int index;

    private final String sqlType;

}
