package nl.selvador.android.framework.eidatabase;

/**
 * Custom exceptions thrown by nl.selvador.android.framework.eidatabase.EIDatabase
 */
public class EIDatabaseException extends Exception {

    /**
     * Constructor
     *
     * @param S
     */
    public EIDatabaseException(String S) {
        super(S);
    }
}
