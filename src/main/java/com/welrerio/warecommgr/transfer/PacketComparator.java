/*
 * Orders packets by ascending priority value, so the queue hands out the lowest value first. A
 * null on either side compares as greater.
 */
package com.welrerio.warecommgr.transfer;

import java.util.Comparator;

class PacketComparator implements Comparator<DataPacket> {

	final PacketQueue outer;

	PacketComparator(PacketQueue outer) {
		this.outer = outer;
	}

	public int compare(DataPacket x, DataPacket y) {
		if (x == null || y == null) {
			return 1;
		}

		return x.getPriority() - y.getPriority();
	}
}
