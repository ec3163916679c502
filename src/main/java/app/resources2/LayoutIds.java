package app.resources2;

/**
 * Constant layout resource ids; the values must match the generated resource table.
 */
public final class LayoutIds {
	public static final int mainLayout = 2130968624;
	public static final int detailLayout = 2130969271;
}
