/*
 * Declares an empty abstract type with no members, so it cannot be instantiated.
 */
package app.installer;

public abstract class Marker {
}
