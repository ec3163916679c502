package listitems;

/**
 * The placeholder row of an account list with no accounts.
 */
public class NoAccountItem {
}
