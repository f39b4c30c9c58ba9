/*
 * The two pages the dock switches between: the left half of the dock selects HOME and the right
 * half ABOUT.
 */
package app.update;

public enum PageMode {
    HOME,
    ABOUT;
}
