package tangram.services;

/**
 * Varovanie pre pouzivatela zariadenia, na rozdiel od chyby.
 */
public class ExceptionWarning extends Exception {
    private static final long serialVersionUID = 1L;

    public ExceptionWarning(String message) {
        super(message);
    }
}
