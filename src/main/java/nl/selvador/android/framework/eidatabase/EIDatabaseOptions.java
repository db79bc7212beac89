package nl.selvador.android.framework.eidatabase;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class EIDatabaseOptions {
    Map<String, String> mMap = new HashMap();
    EIDatabase mDatabase;
    private boolean mTableChecked;
    private boolean mDataLoaded;

    /**
     * Constructor
     *
     * @param db
     */
    public EIDatabaseOptions(EIDatabase db) {
        this.mDatabase = db;

        // Make sure the database has the option table
        loadData();
    }

    /**
     * Creates the table required to store options
     */
    private void createTable() {
        if (!mTableChecked) {
            String q = "CREATE TABLE IF NOT EXISTS %s (  key VARCHAR PRIMARY KEY  NOT NULL  UNIQUE ,   value VARCHAR)";
            q = String.format(q, EIDatabase.OPTION_TABLE);
            mDatabase.executeQuery(q);
            mTableChecked = true;
        }
    }

    /**
     * Load mMap with data
     */
    private void loadData() {

        // Create the table
        createTable();

        // Load its values
        if (!mDataLoaded) {
            String q = "SELECT * FROM %s";
            q = String.format(q, EIDatabase.OPTION_TABLE);
            Cursor c = mDatabase.executeQuery(q);
            c.moveToFirst();

            if (c.getCount() > 0) {
                do {
                    mMap.put(c.getString(c.getColumnIndex("key")), c.getString(c.getColumnIndex("value")));
                } while (c.moveToNext());
            }

            // And clean up
            c.deactivate();
            c.close();
            mDataLoaded = true;
        }
    }

    /**
     * Debug dump to stdout of the map
     */
    public void dump() {
        System.out.println("CONFIG: " + mMap.toString());
    }

    /**
     * Return value for key
     *
     * @param aKey
     * @return
     */
    public String getValue(String aKey) {
        String o = null;
        if (mMap.containsKey(aKey)) {
            o = mMap.get(aKey);
        }

        return o;
    }

    /**
     * Add or update an option
     *
     * @param aKey
     * @param aValue
     */
    public void putValue(String aKey, String aValue) {
        // Put it in the database
        String q = "REPLACE INTO %s (key, value) VALUES (?, ?)";
        q = String.format(q, EIDatabase.OPTION_TABLE);
        String[] theArgs = {aKey, aValue};
        mDatabase.executeQuery(q, theArgs);

        // Also update the map
        mMap.put(aKey, aValue);
    }

}
