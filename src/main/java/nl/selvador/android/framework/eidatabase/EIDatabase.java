package nl.selvador.android.framework.eidatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EIDatabase {

    private static EIDatabase sharedInstance;
    private SQLiteDatabase mDb;
    private EIDatabaseHelper mDbHelper;
    private EIDatabaseOptions mDbOptions;
    private Context mContext;
    private String mFilename;
    private int mVersion;

    final static String VERSION_OPTION_KEY = "database.version";
    final static String OPTION_TABLE = "eidatabase_options";

    /**
     * Constructor
     *
     * @param aContext
     */
    public EIDatabase(Context aContext, String aFilename) {
        mContext = aContext;
        mFilename = aFilename.substring(0, aFilename.lastIndexOf(".")) + ".xml";

        mDbHelper = new EIDatabaseHelper(aContext, aFilename, null, 1);
        // For updates on the database we open a writeable sql db
        mDb = mDbHelper.getWritableDatabase();

        // Load the options
        mDbOptions = new EIDatabaseOptions(this);

        sharedInstance = this;

        // Get the database version and update if applicable
        mDbOptions.dump();
        setVersion(mDbOptions.getValue(VERSION_OPTION_KEY));

        updateDatabase();
    }

    public static synchronized EIDatabase getInstance() throws EIDatabaseException {
        if (sharedInstance == null)
            throw new EIDatabaseException("nl.selvador.android.framework.eidatabase.EIDatabase is not instantiated yet!");
        return sharedInstance;
    }

    /**
     * Prefer executeQuery for queries or other manipulations.
     * If you need a reference to the open database, use getDb.
     *
     * @return the database
     */
    public SQLiteDatabase getDb() {
        return mDb;
    }

    /**
     * Set database version
     *
     * @param aOption
     */
    public void setVersion(String aOption) {
        if (aOption == null)
            mVersion = 0;
        else
            mVersion = Integer.parseInt(aOption);
    }

    /**
     * Set database version
     *
     * @param aVersion
     */
    public void setVersion(int aVersion) {
        mVersion = aVersion;
    }

    /**
     * Get database version
     *
     * @return
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Update the database
     */
    public void updateDatabase() {
        EIDatabaseStructureParser s = new EIDatabaseStructureParser(mContext, mFilename);
        List<EIDatabaseStructureItem> list = s.parse();

        for (EIDatabaseStructureItem i : list) {
            if (i.getVersion() == getVersion() + 1) {
                ArrayList<String> statements = i.getStatements();
                for (String q : statements) {
                    mDb.execSQL(q);
                }
                setVersion(i.getVersion());
            }
        }

        // We also store the "final" version of the update to the options
        mDbOptions.putValue(VERSION_OPTION_KEY, Integer.toString(getVersion()));
    }

    public Cursor executeQuery(final String aQuery) {
        return executeQuery(aQuery, null);
    }

    /**
     * Get the database options
     *
     * @return
     */
    public EIDatabaseOptions getOptions() {
        return mDbOptions;
    }

    /**
     * Begin a transaction
     */
    public void beginTransaction() {
        if (!mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        mDb.beginTransaction();
    }

    /**
     * Mark the current transaction as successful
     */
    public void setTransactionSuccessful() {
        if (!mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        mDb.setTransactionSuccessful();
    }

    /**
     * End the current transaction
     */
    public void endTransaction() {
        if (!mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        mDb.endTransaction();
    }


    /**
     * Executes a query and returns a cursor
     *
     * @param aQuery
     * @param theArgs
     * @return
     * @throws RuntimeException
     */
    public Cursor executeQuery(final String aQuery, String[] theArgs) throws RuntimeException {
        Cursor c = null;
        if (!mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }

        // Starts with select?
        if (aQuery.trim().substring(0, 6).equalsIgnoreCase("SELECT")) {
            c = mDb.rawQuery(aQuery, theArgs);
        } else // Or other queries that just need to be executed
        {
            try {
                if (theArgs == null)
                    mDb.execSQL(aQuery);
                else
                    mDb.execSQL(aQuery, theArgs);
            } catch (RuntimeException e) {
                throw e;
            }
        }

        return c;
    }

    /**
     * Closes the database and the db helper.
     */
    public void close() {
        mDb.close();
        mDbHelper.close();
    }
}
