/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package app.display;

public final class EmptyHolderG {
}
