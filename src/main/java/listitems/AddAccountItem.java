package listitems;

/**
 * The "add account" row of the account list; the adapter picks the row type from the item class.
 */
public class AddAccountItem {
}
