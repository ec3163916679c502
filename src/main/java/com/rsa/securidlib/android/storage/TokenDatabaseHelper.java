/*
 * Creates and migrates the "securidDB" SQLite database through one shared SQLiteOpenHelper. The
 * tokens table holds one row per token keyed by serial number, and the datas table holds three
 * nullable blobs, one per device identifier. After creating or upgrading the tables, the helper
 * passes the database to the registered DeviceKeyStore listener so that device identifier data can
 * be written or restored. The listener must be set before the database is first opened, or that
 * step is skipped.
 */
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

class TokenDatabaseHelper extends SQLiteOpenHelper {
    private static TokenDatabaseHelper instance = null;

    private DeviceKeyStore listener = null;
    
    private TokenDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Keeps the Context from the first call, and later calls return the same helper.
     */
    static TokenDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TokenDatabaseHelper(context);
        }
        return instance;
    }
    
    void setListener(DeviceKeyStore listener) {
    	this.listener = listener;
    }

    /**
     * Runs on the first open, when the database does not yet exist. Every tokens column is
     * declared not null, so an insert that leaves any column empty fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String serialNumber, nickname, expiryDate, pinType, prnPeriod, prnLength, rootSeed, otpMode, deviceBindingData, hashNubmer;
                
        serialNumber = TokenColumn.SERIAL_NUMBER.getColumnName();
        nickname = TokenColumn.NICKNAME.getColumnName();
        expiryDate = TokenColumn.EXPIRATION_DATE.getColumnName();
        pinType = TokenColumn.PIN_TYPE.getColumnName();
        prnPeriod = TokenColumn.PRN_PERIOD.getColumnName();
        prnLength =	TokenColumn.PRN_LENGTH.getColumnName();
        rootSeed = TokenColumn.ROOT_SEED.getColumnName();
        otpMode =  TokenColumn.OTP_MODE.getColumnName();
        deviceBindingData = TokenColumn.DEVICE_BINDING_DATA.getColumnName();
        hashNubmer = TokenColumn.TOKEN_HASH.getColumnName();
        
        db.execSQL("create table tokens ("+ serialNumber+ " "+ TokenColumn.SERIAL_NUMBER.getSqlType()+ " primary key not null,"
        		+ nickname+ " "+ TokenColumn.NICKNAME.getSqlType()+ " not null,"
        		+ expiryDate+ " "+ TokenColumn.EXPIRATION_DATE.getSqlType()+ " not null,"
        		+ pinType+ " "+ TokenColumn.PIN_TYPE.getSqlType()+ " not null,"
        		+ prnPeriod+ " "+ TokenColumn.PRN_PERIOD.getSqlType()+ " not null,"
        		+ prnLength+ " "+ TokenColumn.PRN_LENGTH.getSqlType()+ " not null,"
        		+ rootSeed+ " "+ TokenColumn.ROOT_SEED.getSqlType()+ " not null,"
        		+ otpMode+ " "+ TokenColumn.OTP_MODE.getSqlType()+ " not null,"
        		+ deviceBindingData+ " "+ TokenColumn.DEVICE_BINDING_DATA.getSqlType()+ " not null,"
        		+ hashNubmer+ " "+ TokenColumn.TOKEN_HASH.getSqlType()+ " not null);");
        
        db.execSQL("create table datas (KEYVALUEIMEI blob  null,KEYVALUEMAC blob  null,KEYVALUEALTIMEI blob  null);");
        
        // A DeviceIDInaccessibleException from the listener is swallowed, so the tables are still
        // created even when identifiers cannot be read.
        if(listener != null) {
        	try {
        		listener.ensureDeviceIds(db);
        	}
        	catch(DeviceIDInaccessibleException e){
        		//ignore
        	}
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Only the move from version 1 to version 2 is handled; any other pair of versions leaves
    	// the schema unchanged.
    	if(oldVersion == 1 && newVersion == 2) {
    		// move the single-column datas table into the three-column layout
    		String createTemp = "create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);";
    		db.execSQL(createTemp);
    		// The old single DATAVALUE column goes into the IMEI slot, with the MAC and alternate
    		// IMEI slots left null. For example, a row holding X becomes (X, null, null).
    		String copyValues = "insert into datas_temp select DATAVALUE,null,null from datas;";
    		db.execSQL(copyValues);
    		// The old table is dropped and recreated because its columns differ, and the temporary
    		// copy carries the data across that step.
    		db.execSQL("drop table datas;");
    		db.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");
    		db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;");    		
    		db.execSQL("drop table datas_temp;");
    		if(listener != null) {
    			try {
    				// restoreDeviceIds runs only after the new layout exists, and its
    				// DeviceIDInaccessibleException is ignored, as in onCreate.
    				listener.restoreDeviceIds(db);
        		}
        		catch(DeviceIDInaccessibleException e){
        			//ignore
        		}
    		}
    	}
    }

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version and this
     * one.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "securidDB";
}
