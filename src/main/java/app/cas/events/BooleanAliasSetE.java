/*
 * Holds public Boolean constants, each one Boolean.TRUE or Boolean.FALSE. Aliases are reached
 * through chains of earlier fields, so every alias ends up as the same shared instance as its base
 * value.
 */
package app.cas.events;

public final class BooleanAliasSetE {
	public static final Boolean trueValue = Boolean.TRUE;
	public static final Boolean firstTrueAlias = BooleanAliasSetE.trueValue;
	public static final Boolean secondTrueAlias = BooleanAliasSetE.firstTrueAlias;
	public static final Boolean thirdTrueAlias = BooleanAliasSetE.secondTrueAlias;
	public static final Boolean falseValue = Boolean.FALSE;
	/**
	 * This still refers back to an earlier field, so static initialization in declaration order
	 * never reads an unset null.
	 */
	public static final Boolean fourthTrueAlias = BooleanAliasSetE.thirdTrueAlias;
	public static final Boolean firstFalseAlias = BooleanAliasSetE.falseValue;
	public static final Boolean fifthTrueAlias = BooleanAliasSetE.fourthTrueAlias;
	public static final Boolean secondFalseAlias = BooleanAliasSetE.firstFalseAlias;
}
