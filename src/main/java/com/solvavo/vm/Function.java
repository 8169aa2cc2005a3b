package com.solvavo.vm;

/**
 * A script function that the script host hands in.
 */
public interface Function {

    void executeAsync(Object[] args);
}
