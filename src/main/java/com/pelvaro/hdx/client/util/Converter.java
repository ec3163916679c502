/*
 * Turns a value of one type into a value of another.
 */
package com.pelvaro.hdx.client.util;

public interface Converter<TFrom, TTo> {
    TTo apply(TFrom from);
}
