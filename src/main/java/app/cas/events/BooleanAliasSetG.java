/*
 * Holds Boolean.TRUE under five chained names plus Boolean.FALSE. Each alias refers to an earlier
 * field, so they all resolve to the same instance.
 */
package app.cas.events;

public final class BooleanAliasSetG {
	public static final Boolean trueValue = Boolean.TRUE;
	public static final Boolean firstTrueAlias = BooleanAliasSetG.trueValue;
	public static final Boolean secondTrueAlias = BooleanAliasSetG.firstTrueAlias;
	public static final Boolean thirdTrueAlias = BooleanAliasSetG.secondTrueAlias;
	public static final Boolean falseValue = Boolean.FALSE;
	public static final Boolean fourthTrueAlias = BooleanAliasSetG.thirdTrueAlias;
}
