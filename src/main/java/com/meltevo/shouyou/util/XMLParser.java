/*
 * Declares a class with no members, so it does no work.
 */
package com.meltevo.shouyou.util;

public class XMLParser {
}
