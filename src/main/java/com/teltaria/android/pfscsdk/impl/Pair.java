/*
 * Mutable holder with two public fields and no equals or hashCode of its own.
 */
package com.teltaria.android.pfscsdk.impl;

/**
 * Two values, either may be null.
 */
public class Pair<F, S> {

    public F first;
    public S second;
}
