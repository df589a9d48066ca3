/*
 * Declares two no-argument callbacks, update and notUpdate, for an update decision.
 */
package com.alletia.updatepoc;

public interface ICheckUpdateListener {
    void update();

    void notUpdate();
}
