/*
 * Exposes one fixed int view id as a compile-time constant.
 */
package app.resources.views;

public final class ViewIds {
	public static final int contentView = 2131362923;
}
