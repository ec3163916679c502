/*
 * Exposes Boolean.TRUE and Boolean.FALSE, each with one alias that refers to the field above it.
 */
package app.cas.events;

public final class BooleanAliasSetH {
	public static final Boolean trueValue = Boolean.TRUE;
	public static final Boolean trueAlias = BooleanAliasSetH.trueValue;
	public static final Boolean falseValue = Boolean.FALSE;
	public static final Boolean falseAlias = BooleanAliasSetH.falseValue;
}
