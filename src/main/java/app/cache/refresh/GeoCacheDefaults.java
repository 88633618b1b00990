/*
 * An empty public class with no fields, constructors or methods.
 */
package app.cache.refresh;

public class GeoCacheDefaults {
}
