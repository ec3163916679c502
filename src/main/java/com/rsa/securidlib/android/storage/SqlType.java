/*
 * Names the SQLite storage classes; their labels are written into the table definitions built from
 * TokenColumn.
 */
package com.rsa.securidlib.android.storage;

enum SqlType {
	
	SQL_NULL("null"),
	SQL_INTEGER("integer"),
	SQL_REAL("real"),
	SQL_TEXT("text"),
	SQL_BLOB("blob");
	
	private SqlType(String label){
		this.label = label;
	}
	
	public String getLabel(){
		return label;
	}
	
	private final String label;

}
