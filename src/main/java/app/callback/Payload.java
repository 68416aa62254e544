/*
 * Empty class that is passed as the group argument of ItemListener.onItemChanged.
 */
package app.callback;

public class Payload {
}
