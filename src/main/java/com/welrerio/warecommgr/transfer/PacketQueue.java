/*
 * Priority buffer of outgoing packets shared by producer threads and the consumer handler. The
 * capacity of 100 is only the blocking queue's initial size; the limit holds because producers
 * test isFull() before enqueue(). dequeue() holds this object's lock while it waits, so enqueue()
 * cannot run until it returns. The consumer calls it only after isEmpty() is false.
 */
package com.welrerio.warecommgr.transfer;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class PacketQueue {

	private PriorityBlockingQueue<DataPacket> queue;

	private Comparator<DataPacket> comparator = new PacketComparator(this);

	public PacketQueue() {
		queue = new PriorityBlockingQueue<DataPacket>(100, comparator);
	}

	public synchronized void enqueue(DataPacket packet) {
		queue.put(packet);
	}

	public boolean isEmpty() {
		return queue.size() == 0;
	}

	public boolean isFull() {
		return queue.size() == 100;
	}

	public synchronized DataPacket dequeue() {

		DataPacket packet = null;

		try {
			packet = queue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return packet;
	}
}
