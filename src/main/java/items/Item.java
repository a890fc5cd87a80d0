/*
 * The element type that io.buffer.ArrayCursor holds in its Item arrays. Nothing else in the app names it
 * and no caller reads a member of it, so it declares none.
 */
package items;

public interface Item {
}
