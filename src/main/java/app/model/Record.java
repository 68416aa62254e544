/*
 * Empty class that is passed as the record argument of Observer.onRecord.
 */
package app.model;

public class Record {
}
