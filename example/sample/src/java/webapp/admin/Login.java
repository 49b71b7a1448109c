/*
 * Empty backing class of the sample admin/Login form, in a subpackage of webapp.
 */
package webapp.admin;

public class Login {
}
