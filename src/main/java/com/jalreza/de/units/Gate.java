package com.jalreza.de.units;

public class Gate {
    private Object mWait = new Object();
    private boolean mIsOpen = false;

    /**
     * Opens the gate and wakes a thread currently waiting in {@link #await()}.
     */
    public void open() {
        synchronized (mWait) {
            mIsOpen = true;
            mWait.notify();
        }
    }

    /**
     * Blocks until the gate has been opened. Interruptions are ignored
     * and the wait is retried.
     */
    public void await() {
        while (true) {
            try {
                synchronized (mWait) {
                    while (!mIsOpen) {
                        mWait.wait();
                    }
                }
                break;
            } catch (InterruptedException ex) {
            }
        }
    }
}
