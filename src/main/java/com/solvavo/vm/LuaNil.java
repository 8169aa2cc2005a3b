package com.solvavo.vm;

/**
 * The script's nil.
 */
public final class LuaNil {

    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }
}
