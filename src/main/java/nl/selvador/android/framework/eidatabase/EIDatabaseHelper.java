package nl.selvador.android.framework.eidatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SQLite database file of an EIDatabase.
 * The tables come from the structure file that EIDatabase applies, not from this helper.
 */
public class EIDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constructor
     *
     * @param aContext
     * @param aName
     * @param aFactory
     * @param aVersion
     */
    public EIDatabaseHelper(Context aContext, String aName, SQLiteDatabase.CursorFactory aFactory, int aVersion) {
        super(aContext, aName, aFactory, aVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase aDb) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
    }
}
