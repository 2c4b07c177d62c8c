/*
 * Keeps a send queue of Packets plus a history of every packet added since the last clear. poll
 * consumes only the queue, while requeue refills it from history in add order so the whole
 * sequence can be sent again.
 */
package com.sl.fnble;

import java.util.LinkedList;
import java.util.Queue;

public class PacketQueue {

	private Queue<Packet> queue;
	private Queue<Packet> history;

	public PacketQueue() {
		if (queue == null)
			queue = new LinkedList<>();

		if (history == null)
			history = new LinkedList<>();

		history.clear();
	}

	public Packet findByCmd(byte cmd) {
		
		// Searches only the pending queue and returns the first packet with that cmd.
		for(Packet pk:queue) {
			if(pk.getCmd() == cmd) return pk;
		}
		return null;	
	}
	
	public Packet poll() {

		return queue.poll();
	}

	public void requeue() {

		queue.clear();
		for (Packet p : history) {
			queue.add(p);
		}
	}

	public int size() {
		return queue.size();
	}

	public void add(Packet p) {
		queue.add(p);
		history.add(p);
	}

	public void clear() {

		queue.clear();
		history.clear();
	}
}
