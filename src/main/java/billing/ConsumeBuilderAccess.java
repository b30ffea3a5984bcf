package billing;

/**
 * Marker type of a package-private constructor argument: only code of this package names it.
 */
final class ConsumeBuilderAccess {
    private ConsumeBuilderAccess() {
    }
}
