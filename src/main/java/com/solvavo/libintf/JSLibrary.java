package com.solvavo.libintf;

/**
 * A library that the script host loads under its namespace.
 */
public abstract class JSLibrary implements Library {
}
