/* Stand-in for the IDE's component class of a <jsp:directive.include> in a page. */
package com.sun.jsfcl.xhtml;

public class Jsp_Directive_Include {
}
