/* Template of a page's backing class */
public class Page {
}
