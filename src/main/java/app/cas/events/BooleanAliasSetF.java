/*
 * Exposes Boolean.TRUE under two names; the alias reads the field above it.
 */
package app.cas.events;

public final class BooleanAliasSetF {
	public static final Boolean trueValue = Boolean.TRUE;
	public static final Boolean trueAlias = BooleanAliasSetF.trueValue;
}
