/*
 * Holds the five duration ids that frame metrics use, and a table naming every duration id by its
 * index.
 */
package com.pelvaro.client.module.vd.euem;

/** Names of the duration ids that EUEM packets carry, for the log. */
public final class EuemVcConstants {
	public static final int DURATION_EUEM_TRIGGER = 0;
	public static final int DURATION_FIRST_DRAW = 1;
	public static final int DURATION_FRAME_CUT = 2;
	public static final int DURATION_FRAME_SEND = 3;
	public static final int DURATION_WD_TRIGGER = 4;

	/**
	 * Indexed by duration id, so durationIds[DURATION_FRAME_CUT] is "FRAME_CUT"; entries 0 to 4
	 * match the constants above.
	 */
	public static final String[] durationIds = { "EUEM_TRIGGER", "FIRST_DRAW", "FRAME_CUT", "FRAME_SEND",
			"WD_TRIGGER", "DURATION_5", "DURATION_6", "DURATION_7", "DURATION_8", "DURATION_9", "DURATION_10",
			"DURATION_11", "DURATION_12", "DURATION_13", "START_SCD_TIME_HIGH", "START_SCD_TIME_LOW",
			"CLIENT_TIME_HIGH", "CLIENT_TIME_LOW" };

	private EuemVcConstants() {
	}
}
