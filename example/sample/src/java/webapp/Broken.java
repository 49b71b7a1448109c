/*
 * Empty backing class of the sample Broken page, which the tests open as a page with errors.
 */
package webapp;

public class Broken {
}
