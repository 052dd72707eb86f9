/*
 * Empty class with no fields or methods.
 */
package com.meltevo.shouyou.bean;

public class GameOperateInfo {
}
