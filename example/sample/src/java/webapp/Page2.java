/*
 * Empty backing class of the sample Page2 form, which one test deletes together with its page.
 */
package webapp;

public class Page2 {
}
