/*
 * Serves only as a parameter type, and its private constructor blocks instantiation.
 */
package billing;

/**
 * Marks the package-private constructors of ConsumeParams; no instance is ever made.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
