/*
 * Pairs a room's message list with a flag telling whether it may contain a gap; the list is stored
 * as given, not copied.
 */
package jp.co.obbetec.konnect;

import java.util.List;

class LatestMsgsOfRoom {
	private List<Msg> msgs;
	private boolean withMayBeGap;

	public LatestMsgsOfRoom(final List<Msg> msgs, final boolean containsMayBeGap) {
		this.msgs = msgs;
		this.withMayBeGap = containsMayBeGap;
	}

	public List<Msg> getMsgs() {
		return msgs;
	}

	public boolean containsMayBeGap() {
		return withMayBeGap;
	}
}
