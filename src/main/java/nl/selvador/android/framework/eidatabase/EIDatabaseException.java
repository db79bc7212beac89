package nl.selvador.android.framework.eidatabase;

/**
 * Custom exceptions thrown by nl.selvador.android.framework.eidatabase.EIDatabase
 */
public class EIDatabaseException extends Exception {

    /**
     * Constructor
     *
     * @param aMessage
     */
    public EIDatabaseException(String aMessage) {
        // Only a message is kept; no underlying cause is chained.
        super(aMessage);
    }
}
