package com.dassault_systemes.i3dx.appsmodel.set;

import java.util.TreeSet;

/**
 * A set of product names.
 */
public class ProductSet extends TreeSet<String>
{
	private static final long serialVersionUID = 1L;
}
