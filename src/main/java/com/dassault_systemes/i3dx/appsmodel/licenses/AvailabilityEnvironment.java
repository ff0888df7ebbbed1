package com.dassault_systemes.i3dx.appsmodel.licenses;

import com.dassault_systemes.i3dx.appsmodel.set.ProductSet;

import java.util.Map;
import java.util.TreeMap;

/**
 * The licence availability of the products of one environment.
 */
public class AvailabilityEnvironment
{
	/* The environment the counts are of */
	private final String environment;
	private final Map<String, Availability> availabilities = new TreeMap<String, Availability>();

	/**
	 * @param environment the environment name
	 */
	public AvailabilityEnvironment(String environment)
	{
		this.environment = environment;
	}

	/**
	 * Adds the counts of DSLS' answer for this environment; counts of the same product add up.
	 */
	public void hydrate(String answer)
	{
		for (final String line : answer.split("\n"))
		{
			final String[] fields = line.split("\t");

			if(fields.length == 3)
			{
				availabilities.merge(fields[0], new Availability(Integer.parseInt(fields[1]), Integer.parseInt(fields[2])),
					(a, b) -> new Availability(a.getTotal() + b.getTotal(), a.getInuse() + b.getInuse()));
			}
		}
	}

	/**
	 * Keeps the products of the set only.
	 */
	public void hydrate(ProductSet products)
	{
		availabilities.keySet().retainAll(products);
	}

	/**
	 * The availability of each product, by product name.
	 */
	public Map<String, Availability> get()
	{
		return availabilities;
	}
}
