/*
 * Holds a start and end as ints, both 0 at first. getDuration returns end minus start, which is
 * negative if end is below start.
 */
package com.talsanor.videocropmaster.custom;

public class TrimRange {

    private int offset = 0;
    private int start = 0;
    private int end = 0;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getDuration() {
        return end - start;
    }

}
