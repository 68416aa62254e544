/*
 * Holds one shared constant, REFRESH_INTERVAL, a boxed Integer equal to 10 * 60 = 600.
 */
package app.config;

public class AppConstants {
    public static final Integer REFRESH_INTERVAL = 10 * 60;
}
