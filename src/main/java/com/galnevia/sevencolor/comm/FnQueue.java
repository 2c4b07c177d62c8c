/*
 * A FIFO queue of objects, with an optional parallel FIFO of message strings. add(item, msg)
 * appends to both lists, while add(item) appends only the object. Items and messages therefore
 * stay paired only when every item is added with a message.
 */
package com.galnevia.sevencolor.comm;

import java.util.LinkedList;

/**
 * 简易的队列
 */
public class FnQueue {
    private LinkedList list = new LinkedList();
    private LinkedList<String> msgList = new LinkedList<String>();

    public void clear() {
        list.clear();
        msgList.clear();
    }

    public boolean queueEmpty() {
        return list.isEmpty();
    }

    public void add(Object item, String msg) {
        list.addLast(item);
        msgList.add(msg);
    }

    public void add(Object item) {
        list.addLast(item);
    }

    /**
     * Returns null when the queue is empty; otherwise it removes the head item and also drops the
     * head message, if there is one.
     */
    public Object get() {
        if (list.isEmpty()) {
            return null;
        } else {
            if (!msgList.isEmpty())
                msgList.removeFirst();
            return list.removeFirst();
        }
    }

    /**
     * Returns "" when there are no items. If there are items but no messages, getFirst throws
     * NoSuchElementException.
     */
    public String getFirstMsg() {
        if (list.isEmpty()) {
            return "";
        } else
            return msgList.getFirst();
    }

    public int length() {
        return list.size();
    }

    /**
     * Unlike get, an empty queue makes this throw NoSuchElementException instead of returning
     * null.
     */
    public Object peek() {
        return list.getFirst();
    }
}
