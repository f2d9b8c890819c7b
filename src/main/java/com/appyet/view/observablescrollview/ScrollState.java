/*
 * STOP is chosen when a gesture ends at the same summed offset it started from.
 */
package com.appyet.view.observablescrollview;

/**
 * Which way the content moved during one touch gesture: UP when it scrolled towards the end,
 * DOWN towards the start, STOP when it did not move.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
