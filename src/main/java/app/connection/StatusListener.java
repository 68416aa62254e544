/*
 * Single-method callback that receives an integer status code.
 */
package app.connection;

public interface StatusListener {

	void onStatusChanged(int statusCode);

}
