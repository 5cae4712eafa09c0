/*
 * Serializable holder of a single Integer id, with no accessors.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Smartcard implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
}
