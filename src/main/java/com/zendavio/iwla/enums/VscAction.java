/*
 * What a virtual card swipe does: the default, only open, or only close.
 */
package com.zendavio.iwla.enums;

public enum VscAction {
	Default, OnlyOpen, OnlyClose
}
