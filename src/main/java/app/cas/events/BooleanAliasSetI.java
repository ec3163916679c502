/*
 * Exposes Boolean.TRUE under a base name and three chained aliases, and Boolean.FALSE once; every
 * alias resolves to Boolean.TRUE.
 */
package app.cas.events;

public final class BooleanAliasSetI {
	public static final Boolean trueValue = Boolean.TRUE;
	public static final Boolean firstTrueAlias = BooleanAliasSetI.trueValue;
	public static final Boolean secondTrueAlias = BooleanAliasSetI.firstTrueAlias;
	public static final Boolean thirdTrueAlias = BooleanAliasSetI.secondTrueAlias;
	public static final Boolean falseValue = Boolean.FALSE;
}
