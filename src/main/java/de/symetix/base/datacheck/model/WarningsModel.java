/*
 * Stores data-usage warning thresholds in a "warnings" table through one shared static EIDatabase
 * handle, and wraps each row as an instance holding id, type and amount. Static methods run the
 * SQL for insert, update, delete, select and timestamp changes. The instance methods saveWarning
 * and removeWarning pass the instance's own fields to those static methods. updateDayWarningsAbove
 * and updateMonthWarningsAbove map a roaming flag to a type code and stamp lastFireDate on the
 * matching thresholds. The database handle is resolved lazily on the first query.
 */
package de.symetix.base.datacheck.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import nl.selvador.android.framework.eidatabase.EIDatabase;

public class WarningsModel {

	/**
	 * Codes stored in the type column: day or month, each with a roaming variant, selected by
	 * updateDayWarningsAbove and updateMonthWarningsAbove.
	 */
	public static int WARNING_DAY = 0;
	public static int WARNING_MONTH = 1;
	public static int WARNING_DAY_ROAMING = 2;
	public static int WARNING_MONTH_ROAMING = 3;

	public static String WARNING_TYPE_ROAMING = "WARNING_TYPE_ROAMING";

	/**
	 * An id of 0 means the row is not stored yet, so saveWarning inserts it and removeWarning does
	 * nothing.
	 */
	private int id = 0;
	private int amount = 0;
	private int type = 0;
	private static EIDatabase mDb;

	public WarningsModel( int type, int amount ) {
		this.type = type;
		this.amount = amount;
	}

	public WarningsModel( int id, int type, int amount ) {
		this.id = id;
		this.type = type;
		this.amount = amount;
	}

	public static void setDatabase( EIDatabase database ) {
		mDb = database;
	}

	public static EIDatabase getDb() {
		return getDb(null);
	}

	/**
	 * Tries EIDatabase.getInstance() first; if that throws, opens "database.db" with the given
	 * context. After the first success, the cached handle is returned on every call.
	 */
	public static EIDatabase getDb(Context context) {
		if ( mDb == null ) {
			try {
				EIDatabase database = EIDatabase.getInstance();
				setDatabase( database );
			} catch ( Exception e ) {
				mDb = new EIDatabase(context, "database.db");
			}
		}
		return mDb;
	}

	public static void createWarning( int type, int amount ) {
		String query = "INSERT INTO warnings (type, amount)" +
				"VALUES (?, ?)";

		getDb().executeQuery(query, new String[] {
				type + "",
				amount + ""
		} );
	}

	/**
	 * Also resets lastFireDate to NULL, the same column that updateWarningsAbove and
	 * updateLastFireDate set.
	 */
	public static void updateWarning( int warningId, int type, int amount ) {
		String query = "UPDATE warnings SET type=?, amount=?, lastFireDate = NULL WHERE id=?";

		getDb().executeQuery(query, new String[] {
				type + "",
				amount + "",
				warningId + ""
		} );

	}

	/**
	 * Returns the rows sorted by ascending amount as a raw list of WarningsModel; the list is
	 * empty when the cursor is null or has no rows.
	 */
	public static ArrayList getWarnings() {
		String query =  "SELECT * FROM warnings ORDER BY amount";

		Cursor c = getDb().executeQuery(query);
		ArrayList< WarningsModel > warningsArray = new ArrayList< WarningsModel >();

		if ( c != null ) {
			c.moveToFirst();
			// The count check keeps the do/while from reading a row when the table is empty.
			if(c.getCount() > 0) {
				do{
					warningsArray.add(
							new WarningsModel(
									c.getInt(c.getColumnIndex("id")),
									c.getInt(c.getColumnIndex("type")),
									c.getInt(c.getColumnIndex("amount"))
							)
					);
				}while(c.moveToNext());
			}
			c.deactivate();
			c.close();
		}
		return warningsArray;
	}

	public static void deleteWarning( int warningId ){
		String query =  "DELETE FROM warnings WHERE id = " + warningId;
		getDb().executeQuery(query);
	}

	public void removeWarning(){
		if (id > 0){
			deleteWarning(id);
		}
	}

	/**
	 * Stores the current time as Unix seconds cast to int.
	 */
	public static void updateLastFireDate( int id ){
		String query = "UPDATE warnings SET lastFireDate = ? WHERE id = ?";
		getDb().executeQuery(query,
				new String[ ] {
						Integer.toString( ( int ) ( Calendar.getInstance().getTimeInMillis() / 1000 ) ),
						Integer.toString( id )
				} );

	}

	public static void updateDayWarningsAbove( float amount, boolean isRoaming ){
		int type = isRoaming ? WARNING_DAY_ROAMING : WARNING_DAY;

		updateWarningsAbove( type, amount );
	}

	public static void updateMonthWarningsAbove( float amount, boolean isRoaming ){
		int type = isRoaming ? WARNING_MONTH_ROAMING : WARNING_MONTH;

		updateWarningsAbove( type, amount );
	}

	/**
	 * Stamps every warning of this type whose threshold is at or below the given usage. With
	 * amount 150.5 and thresholds 100 and 200, only the 100 row is stamped.
	 */
	private static void updateWarningsAbove( int type, float amount ){
		String query = "UPDATE warnings " +
				"SET lastFireDate = ? " +
				"WHERE type = ? AND amount <= ?";
		getDb().executeQuery(query,
				new String[ ] {
						Integer.toString( ( int ) ( Calendar.getInstance().getTimeInMillis() / 1000 ) ),
						Integer.toString( type ),
						Float.toString( amount )
				} );	}

	/**
	 * A positive id updates the existing row; otherwise a new row is inserted, and this instance's
	 * id stays 0.
	 */
	public void saveWarning(){
		if ( id > 0 ) {
			updateWarning( id, type, amount );
		} else {
			createWarning( type, amount );
		}
	}

	public int getAmount() {
		return amount;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public void setAmount( int amount ) {
		this.amount = amount;
	}

	public void setId( int id ) {
		this.id = id;
	}

	public void setType( int type ) {
		this.type = type;
	}
}
