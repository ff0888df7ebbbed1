package com.dassault_systemes.i3dx.appsmodel.licenses;

/**
 * The licence counts of a product.
 */
public class Availability
{
	private final int total;
	private final int inuse;

	/**
	 * @param total the licences
	 * @param inuse those in use
	 */
	public Availability(int total, int inuse)
	{
		this.total = total;
		this.inuse = inuse;
	}

	/** The licences. */
	public int getTotal()
	{
		return total;
	}

	/** The licences in use. */
	public int getInuse()
	{
		return inuse;
	}

	/** The licences not in use. */
	public int getFree()
	{
		return total - inuse;
	}
}
