/*
 * Holds one database version number together with the ordered SQL statement strings for that
 * version. It starts at version 0 with an empty list, and only same-package code can construct it.
 */
package nl.selvador.android.framework.eidatabase;

import java.util.ArrayList;

/**
 * This is a class that holds all SQL statements for a database version.
 */
public class EIDatabaseStructureItem {

    private int mVersion = 0;

    private ArrayList<String> mStatements = new ArrayList<String>();

    EIDatabaseStructureItem() {
    }

    @Override
    public String toString() {
        return "nl.selvador.android.framework.eidatabase.EIDatabaseStructureItem{" +
                "mVersion=" + mVersion +
                ", mStatements=" + mStatements +
                '}';
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int aVersion) {
        this.mVersion = aVersion;
    }

    /**
     * Returns the live list, so a caller that adds statements changes this item directly.
     */
    public ArrayList<String> getStatements() {
        return mStatements;
    }

    /**
     * Stores the given reference as is, without copying.
     */
    public void setStatements(ArrayList<String> aStatements) {
        this.mStatements = aStatements;
    }
}
