/*
 * Backing class of the sample Page1 form, with one action handler that returns a constant outcome.
 */
package webapp;

public class Page1 {

    /**
     * Returns the constant outcome "login". The tests read it as the handler's outcome, and
     * renaming that link rewrites this literal.
     */
    public String button2_action() {
        return "login";
    }
}
