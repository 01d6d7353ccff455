/*
 * Declares a class that has no fields or methods.
 */
package com.evnenex.util;

public class ButtonsUtil {
}
