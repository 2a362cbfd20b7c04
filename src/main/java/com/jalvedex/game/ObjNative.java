package com.jalvedex.game;

/**
 * A handle of a script function or object, made by the native script engine and handed back to
 * it in calls.
 */
public class ObjNative {
}
