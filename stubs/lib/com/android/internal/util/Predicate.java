package com.android.internal.util;

/**
 * Stand-in for the framework interface that ACRA 4.9.2 implements; SDK 35 no longer has it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
