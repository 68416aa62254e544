/*
 * An empty package-private class; it declares no fields, constructors or methods.
 */
package app.connection;

class HttpMethodSwitchMap {
}
