package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.licenses.Availability;
import com.dassault_systemes.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.dassault_systemes.i3dx.appsmodel.licenses.DSLS;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.set.ProductSet;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.util.MatrixException;

/**
 * Reads the product catalog and the products of the environments.
 */
public final class ProductUtil
{
	private ProductUtil()
	{
	}

	/**
	 * The product catalog by name.
	 * 
	 * @param licensedOnly keep only the products with licences on some environment
	 * @param inUseOnly keep only the products with licences in use on some environment
	 */
	public static Map<String, Product> fetch(Matrix matrix, boolean licensedOnly, boolean inUseOnly) throws MatrixException
	{
		final Map<String, Product> catalog = new TreeMap<String, Product>();

		/* A line a product: its name and title separated by a tab */
		for (final String line : MQLCommand.execute(matrix.getContext(), new MQLStatement("list product select title")).split("\n"))
		{
			final String[] fields = line.split("\t", 2);

			if(!fields[0].isEmpty())
			{
				catalog.put(fields[0], new Product(fields[0], fields.length > 1 ? fields[1] : ""));
			}
		}

		final AvailabilityEnvironment all = new AvailabilityEnvironment("*");
		final Availability none = new Availability(0, 0);

		if(licensedOnly || inUseOnly)
		{
			all.hydrate(DSLS.environment(matrix, "*"));
		}

		catalog.keySet().removeIf(name -> licensedOnly && all.get().getOrDefault(name, none).getTotal() == 0);
		catalog.keySet().removeIf(name -> inUseOnly && all.get().getOrDefault(name, none).getInuse() == 0);

		return catalog;
	}

	/**
	 * Those of the named products that are assigned to the environment: those the server holds
	 * licence counts for there.
	 */
	public static ProductSet getProducts(Matrix matrix, Set<String> names, String environment) throws MatrixException
	{
		final AvailabilityEnvironment assigned = new AvailabilityEnvironment(environment);
		final ProductSet products = new ProductSet();

		assigned.hydrate(DSLS.environment(matrix, environment));
		products.addAll(assigned.get().keySet());
		products.retainAll(names);

		return products;
	}
}
