/*
 * Two priority values, Normal ordered before High.
 */
package com.pelvaro.auth;

public enum PriorityLevel {
    Normal, High
}
