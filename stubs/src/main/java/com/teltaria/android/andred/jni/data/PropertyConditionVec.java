package com.teltaria.android.andred.jni.data;

import java.util.LinkedHashMap;

/**
 * Conditions selecting change log entries (stand-in for the native PF sync engine's filter):
 * field name ("luid", "guid", "status") to the value it must have. Empty selects every entry.
 */
public class PropertyConditionVec extends LinkedHashMap<String, String> {
}
