package dk.ralvenex.util;

import java.util.LinkedList;

/**
 * A queue with maximum size ...
 */
public class LimitedQueue {
    private int maxSize;
    private LinkedList queue;

    /**
     * Creates a Queue with the specified maximal length.
     */
    public LimitedQueue(int maxSize) {
        this.maxSize = maxSize;
        this.queue = new LinkedList();
    }

    /**
     * Adds an object to the Queue blocking until the object has been added (space is available
     * in the queue).
     *
     * @exception InterrruptedException Thrown if the thread waiting for the ability to add the
     * object is interrupted.
     */
    public synchronized void addBlocking(Object o) throws InterruptedException {
        // Capacity is checked again after every wake-up, since another producer may already have
        // taken the freed slot.
        while (true) {
            int size = queue.size();
            if (size < maxSize) {
                queue.addLast(o);
                // Consumers only wait on an empty queue, so only the 0 to 1 step needs to wake
                // them; all are woken, and each looks again.
                if (size == 0) {
                    notifyAll();
                }
                return;
            } else {
                // Woken by remove taking from a full queue or by clear on a full queue. With
                // maxSize 0 or less this never returns.
                wait();
            }
        }
    }

    /**
     * Adds an object to the Queue without blocking.
     *
     * @return <code>true</code> if the object was added and <code>false</code> if the queue
     * was full.
     *
     * @see #addNonBlocking
     */
    public boolean add(Object o) {
        return addNonBlocking(o);
    }


    /**
     * Adds an object to the queue if the queue is not already full with the maximum number
     * of objects.
     *
     * @return <code>true</code> if the object was added and <code>false</code> if the object
     * was not added due to the queue being full.
     */
    public synchronized boolean addNonBlocking(Object o) {
        int size = queue.size();
        boolean returnvalue = false;
        if (size < maxSize) {
            queue.addLast(o);
            if (size == 0) {
                notifyAll();
            }
            returnvalue = true;
        }
        return returnvalue;
    }

    /**
     * Empties the Queue for all objects.
     */
    public synchronized void clear() {
        // The size is taken before clearing, to tell whether producers may be waiting.
        int size = queue.size();
        queue.clear();
        // Producers only wait when the queue is full; every slot is now free, so all of them are
        // woken.
        if (size == maxSize) {
            notifyAll();
        }
    }

    /**
     * Gets an object from the Queue (blocking).
     *
     * @exception InterrruptedException Thrown if the thread waiting for an object is
     * interrupted.
     */
    public synchronized Object remove() throws InterruptedException {
        return remove(0);
    }


    /** Removes an object, waiting for the specified period of time if necessary.
     * The method invoked with <code>millis</code> zero (0)) will only return if an
     * object is available, but this call will only block if the
     * queue is empty upon invocation.
     * @param millis the time to wait (in milliseconds).
     * @return an object removed from the queue or <code>null</code> if none was available
     * @throws InterruptedException - if any thread has interrupted the current thread. The
     * interrupted status of the current thread is cleared when this exception is thrown.
     */
    public synchronized Object remove(long millis) throws InterruptedException {
        // Waits while the queue is empty, until an object comes or millis have passed; only the
        // timeout returns null.
        Object returnvalue;
        long end = System.currentTimeMillis() + millis;

        //The purpose of this method is to only wait if the queue actually is empty or
        //in case of a delay. In other words we only have a wait in this method body
        //if the queue IS (actually, was when this code was run ...) empty on entry
        while (queue.size() == 0) {
            // millis 0 waits with no timeout; a positive value bounds the wait.
            long left = end - System.currentTimeMillis();
            if (millis != 0 && left <= 0) {
                break;
            }
            wait(millis == 0 ? 0 : left);
        }

        // Counts again after the wait, since a producer may have added an object meanwhile.
        int size = queue.size();
        if (size == 0) {
            returnvalue = null;
        } else {
            returnvalue = queue.removeFirst();
            // A producer can only be waiting when the queue was full, so only a removal from a
            // full queue wakes them; all are woken, and each looks again.
            if (size == maxSize) {
                notifyAll();
            }
        }
        return returnvalue;
    }

    /**
     * Returns the number of objects in the Queue.
     */
    public synchronized int size() {
        return queue.size();
    }

    /**
     * Is the Queue empty?
     */
    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }
}
