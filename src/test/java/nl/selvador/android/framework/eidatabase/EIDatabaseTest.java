/*
 * Opens database.db twice through EIDatabase. The first open creates the schema and writes a row,
 * and the reopened database must still hold that row, with the version kept in its options table.
 */
package nl.selvador.android.framework.eidatabase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EIDatabaseTest {

    @Test
    public void appSchemaIsCreatedOnceAndKeptOnReopening() {
        Application app = RuntimeEnvironment.getApplication();
        EIDatabase first = new EIDatabase(app, "database.db");
        // A new database starts at version 1.
        assertEquals(1, first.getVersion());
        // The warnings table is already there from the app schema.
        first.executeQuery("INSERT INTO warnings (type, amount) VALUES (1, 80)");
        first.close();

        EIDatabase reopened = new EIDatabase(app, "database.db");
        // The options table keeps the version as a string.
        assertEquals("1", reopened.getOptions().getValue("database.version"));
        Cursor c = reopened.executeQuery("SELECT COUNT(*) FROM warnings");
        c.moveToFirst();
        // The row written before close() is still there, so reopening keeps the schema and its
        // data.
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
