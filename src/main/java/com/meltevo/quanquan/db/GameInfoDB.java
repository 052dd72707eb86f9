/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.meltevo.quanquan.db;

public class GameInfoDB {
}
