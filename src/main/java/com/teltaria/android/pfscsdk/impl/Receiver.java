package com.teltaria.android.pfscsdk.impl;

/**
 * Holder a method fills to hand back a value besides its result.
 */
public class Receiver<T> {

    public T value;
}
