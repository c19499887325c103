/*
 * Receives a tid, a code and a message; GlobalConfig supplies a do-nothing callback when none is
 * set.
 */
package com.transsion.athena.data;

public interface StepCallBack {
    void step(int tid, int code, String msg);
}
