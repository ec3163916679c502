package com.pelvaro.client.module.vd.euem;

import java.util.ArrayList;
import java.util.List;

/** A round-trip result as the EUEM channel sends it: the round trip, its sequence and its parts. */
public class FrameMetricsIcaResult {
	/** One measured duration and its id (an index of EuemVcConstants.durationIds). */
	public static class duration {
		private final int id;
		private final long durationLength;

		public duration(int id, long durationLength) {
			this.id = id;
			this.durationLength = durationLength;
		}

		public int getId() {
			return id;
		}

		public long getDurationLength() {
			return durationLength;
		}
	}

	private final long roundTripDuration;
	private final int sequenceId;
	private final List<duration> durationarray = new ArrayList<>();

	public FrameMetricsIcaResult(long roundTripDuration, int sequenceId) {
		this.roundTripDuration = roundTripDuration;
		this.sequenceId = sequenceId;
	}

	public long getRoundTripDuration() {
		return roundTripDuration;
	}

	public int getSequenceId() {
		return sequenceId;
	}

	public List<duration> getDurationarray() {
		return durationarray;
	}
}
