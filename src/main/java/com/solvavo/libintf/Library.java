package com.solvavo.libintf;

/**
 * A script library: its methods are called by index into getMethods().
 */
public interface Library {

    Library[] getClasses();

    Object[] execute(int index, Object[] args);

    String[] getMethods();

    String getNameSpace();
}
