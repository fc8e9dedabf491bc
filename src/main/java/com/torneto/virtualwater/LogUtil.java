/*
 * Provides a static log method whose body ignores the message.
 */
package com.torneto.virtualwater;

public class LogUtil {

    public static final void log(String string) {
    }
}
