/*
 * Holds one message row read from a local database cursor and exposes it through read-only
 * getters.
 */
package com.ralviren.brucha.models;

import android.database.Cursor;

/**
 * One row of the local messages table: flag 1 is outgoing, 0 incoming; status 1 is not yet seen.
 */
public class Message {
    private String im;
    private long imTime;
    private int flag;
    private int status;

    /**
     * The cursor must be on a row and have columns named im, im_time, flag and status. Each column
     * is looked up by name, so their order does not matter.
     */
    public static Message fromCursor(Cursor c) {
        Message message = new Message();
        message.im = c.getString(c.getColumnIndex("im"));
        message.imTime = c.getLong(c.getColumnIndex("im_time"));
        message.flag = c.getInt(c.getColumnIndex("flag"));
        message.status = c.getInt(c.getColumnIndex("status"));
        return message;
    }

    public String getIm() {
        return im;
    }

    public long getImTime() {
        return imTime;
    }

    public int getFlag() {
        return flag;
    }

    public int getStatus() {
        return status;
    }
}
