/*
 * Stand-in for the native PF sync engine's library (libpfsengine.so).
 * PFSyncService calls System.loadLibrary("pfsengine"); the engine itself is the Java
 * stand-in under stubs/src/main/java/com/teltaria/android/andred/jni, so this library
 * holds no code.
 */
