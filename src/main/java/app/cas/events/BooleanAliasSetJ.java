/*
 * Exposes Boolean.TRUE as the single public constant trueValue.
 */
package app.cas.events;

public final class BooleanAliasSetJ {
	public static final Boolean trueValue = Boolean.TRUE;
}
