import com.dassault_systemes.i3dx.appsmodel.licenses.Availability;
import com.dassault_systemes.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.dassault_systemes.i3dx.appsmodel.licenses.DSLS;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.ProductUtil;
import com.dassault_systemes.i3dx.appsmodel.set.ProductSet;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fetch statistics about the current MyApps POD. Generate an XML
 * 
 * High level process description:
 *   - List Catalog Products
 *   - For each platform environment, count the users and get the licenses
 *   - Count the users on the WU environments not linked to a platform
 * 
 * TODO Count of connected user last week 
 * 
 * @app=MyApps
 * @script
 */
public class MyAppsStats_mxJPO
{
	/* Represent a tenant with products associations */
	public class TenantStats
	{
		/**
		 * Orphan WU environments keep an empty product list, so generateXML writes no products
		 * element for them.
		 */
		public ComputingEnvironment environment;
		public int users;
		public List<ProductStats> products;
		
		public TenantStats(ComputingEnvironment environment, int users)
		{
			this.environment = environment;
			this.users = users;
			this.products = new ArrayList<ProductStats>();
		}
	}
	
	/* Represent a product with licenses usages */
	public class ProductStats
	{
		public Product product;
		public int total;
		public int inuse;
		public int free;

		public ProductStats(Product product, int total, int inuse, int free)
		{
			this.product = product;
			this.total = total;
			this.inuse = inuse;
			this.free = free;
		}
	}

	/* Option */
	public boolean trace = false;

	/**
	 * Trace helper
	 * @param message
	 */
	private void log(String message)
	{
		if(trace){System.out.println(message);}
	}

	/**
	 * Fetch the count of users on each computing environment. Fetch the products catalog. For each
	 * computing environment, fetch the DSLS values and associate the products. Generate the
	 * corresponding XML Structure.
	 */
	public int mxMain(final Context context, final String[] args) throws Exception
	{
		/* Manage options: -v for verbose mode */
		if(args.length > 0)
		{
			// Only the first argument is read. Any value other than "-v" leaves tracing off.
			trace = args[0].equals("-v");

			log("Verbose mode enabled");
		}
		
		/* Init matrix */
		Matrix matrix = new Matrix(context);

		/* Open a transaction in read only mode */
		matrix.beginTransactionReadOnly();
		
		log("Transaction started");
		
		/* Fetch all computing environments Platform and WUs */
		final List<ComputingEnvironment> ec = ComputingEnvironmentUtil.fetchAll(matrix);
		// Orphan detection at the end compares these map keys with platform linked-environment
		// names, so both must use the same naming.
		final Map<String, ComputingEnvironment> wus = ComputingEnvironmentUtil.filter(ComputingEnvironmentUtil.toMap(ec), ComputingEnvironment.Type.WU);
		
		log("Environments fetched");
		
		/* Fetch all products. This is the full catalog not limited to licensed product */
		final Map<String, Product> catalog = ProductUtil.fetch(matrix, false, false);

		/* Get the connected linkedCE of this platform. Use for filter orphan WUs at the end */
		Set<String> linkedEnvironments = new HashSet<String>();
		
		log("Products fetched");
		
		/* Make stats */
		final List<TenantStats> tenantsStats = new ArrayList<TenantStats>();
		
		// Only platforms produce stats in this loop. WU environments are reported later, and only
		// if no platform links them.
		for (final ComputingEnvironment environment : ec)
		{
			log("Handle environment " + environment);
			
			if(environment.isPlatform())
			{
				log("\tThis is a platform environment");
				log("\tCount users on platform "+environment);
				
				/* Count people in platform environment */
				int users = countUsers(matrix, environment);

				log("\tCounted "+users+" on this platform");
				log("\tFetch license assignation in MyApps");
				
				/* Fetch catalog products associated on the tenant environment */
				final ProductSet products = ProductUtil.getProducts(matrix, catalog.keySet(), environment.getName());
				
				log("\tLicenses assignation in MyApps fetched");
				log("\tFetch license availability from DSLS");
				
				final AvailabilityEnvironment dsls = new AvailabilityEnvironment(environment.getName());
				
				/* Fetch DSLS data */
				dsls.hydrate(DSLS.environment(matrix, environment.getName()));				
				  
				/* Associate DSLS data to our products whose are assigned to the tenant */
				dsls.hydrate(products);                    
				
				log("\tFetched license availability from DSLS");

				final TenantStats tenantStats = new TenantStats(environment, users);
				
				tenantsStats.add(tenantStats);			
				
				/* Create the associated product for this environment and create an output map */
				for (final Map.Entry<String, Availability> pa : dsls.get().entrySet())
				{
					final String productName = pa.getKey();
					final Availability a = pa.getValue();
				
					final ProductStats ps = new ProductStats(catalog.get(productName), a.getTotal(), a.getInuse(), a.getFree());
					
					tenantStats.products.add(ps);
				}
				
				/* Memorize the link environment WU if defined */
				if(environment.getLinkedEnvironment() != null && !environment.getLinkedEnvironment().isEmpty())
				{
					// A WU whose name is recorded here is not reported again as an orphan.
					linkedEnvironments.add(environment.getLinkedEnvironment());
				}
			}

			log("Done environment "+environment);
		}
		
		/* Treat the orphan WU environment that have no tenant environment */
		for (final Map.Entry<String, ComputingEnvironment> wu : wus.entrySet())
		{
			final String keyName = wu.getKey();
			final ComputingEnvironment environment = wu.getValue();
			
			// A WU linked by at least one platform is skipped here, so its users count only
			// through the platform.
			if(!linkedEnvironments.contains(keyName))
			{
				log("Handle orphan wu environment " + environment);

				log("\tCount users on wu environment " + environment);
				
				/* Count people in wu environment */
				int users = countUsers(matrix, environment);
				
				log("\tCounted "+users+" on this wu");
				
				/* Add this environment to the result */
				tenantsStats.add( new TenantStats(environment, users));
								
				log("\tDone orphan wu environment " + environment);
			}
		}
		
		/* Close the read only transaction */
		matrix.commit();
		
		log("Transaction committed");
		
		/* Dump in XML */
		generateXML(tenantsStats);
			  
		return 0;
	}

	/**
	 * Returns current locale formatted date
	 */
	public String getCurrentDate()
	{
		final Date now = new Date();
		
		return DateFormat.getDateTimeInstance()
  	    	.format(now);
	}
	
	/**
	 * Count people in given member name environment
	 *
	 * @throws MatrixException
	 */
	public int countUsers(final Matrix matrix, final ComputingEnvironment environment) throws MatrixException
	{
		final MQLFactory factory = new MQLFactory();
		
		// Counts the objects reached from the environment through "Has Members" connections.
		final MQLStatement statement = factory.evaluate()
				.expression("count TRUE")
				.on()
				.criteria()
				.expand(
					factory.expand()
						.businessobject(factory.businessobject(environment))
						.from()
						.relationship("Has Members")
				).build();
		
		final String result = MQLCommand.execute(matrix.getContext(), statement);
		
		try
		{
			// Integer.parseInt accepts no surrounding whitespace. Any such output, or a
			// non-number, yields 0, which looks the same as an empty environment.
			return Integer.parseInt(result);
		}
		catch(final NumberFormatException e)
		{
			System.out.println("Unable to parse count result "+e.getMessage());
			
			return 0;
		}
	}
	
	/**
	 * Generate the XML document, formatted it and dump it into a temp file
	 */
	public void generateXML(List<TenantStats> tenants) 
	{
		// Only parser and transformer failures are caught and printed. Any other exception
		// propagates to mxMain.
		try
		{
			/* Format stats */
			if(tenants.isEmpty())
			{
				// An empty list is only logged. The file is still written, with tenants total="0".
				log("Database contains no tenant");
			}
			
			 /* Creates the DOM Document */
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        Document document = documentBuilder.newDocument();
	        
	        Element root = document.createElement("metrics");
	        root.setAttribute("pod", "MyApps");
	        document.appendChild(root);
	        
	        Element elTenants = document.createElement("tenants");

			/* Tenants count */
			Attr attr = document.createAttribute("total");
	            // Counts platforms plus orphan WU environments.
	            attr.setValue(String.valueOf(tenants.size()));

			elTenants.setAttributeNode(attr);   
	        
            root.appendChild(elTenants);
	        
            /* Tenants */
	        for (TenantStats tenant : tenants)
			{
	            Element elTenant = document.createElement("tenant");

	            /* Tenants name */
	            attr = document.createAttribute("name");
	            attr.setValue(tenant.environment.getName());

	            elTenant.setAttributeNode(attr);   
	            
	            elTenants.appendChild(elTenant);

	            /* Declared user count */
	            Element elUsers = document.createElement("users");

				attr = document.createAttribute("declared");
	            attr.setValue(Integer.toString(tenant.users));
	            elUsers.setAttributeNode(attr);   
	            
                elTenant.appendChild(elUsers);
	            
	            // The products element is omitted when empty, as for orphan WUs.
	            if(!tenant.products.isEmpty())
				{
					/* Associated products */
		            Element elProducts = document.createElement("products");

		            elTenant.appendChild(elProducts);

					attr = document.createAttribute("total");
		            attr.setValue(String.valueOf(tenant.products.size()));
		            elProducts.setAttributeNode(attr);   

					for (ProductStats ps : tenant.products)
					{
			            Element elProduct = document.createElement("product");

						/* Product title */
			            attr = document.createAttribute("description");
			            attr.setValue(ps.product.getTitle());
			            elProduct.setAttributeNode(attr);	            	            

	            	    /* Enrolled count */
			            attr = document.createAttribute("enrolled");
			            attr.setValue(Integer.toString(ps.total));
			            elProduct.setAttributeNode(attr);

	            	    /* Usages count */
			            attr = document.createAttribute("inuse");
			            attr.setValue(Integer.toString(ps.inuse));
			            elProduct.setAttributeNode(attr);

	            	    /* Associated count, taken from the usages count */
			            attr = document.createAttribute("associated");
			            attr.setValue(Integer.toString(ps.inuse));
			            elProduct.setAttributeNode(attr);
			            
						/* Product name */
			            attr = document.createAttribute("name");
			            attr.setValue(ps.product.getName());
			            elProduct.setAttributeNode(attr);	            	            
			            
		                elProducts.appendChild(elProduct);
					}
				}
			}
	        
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(document);
	        // The path is fixed, so each run overwrites the previous file.
	        StreamResult streamResult =  new StreamResult(new File("/tmp/MyAppsStats.xml"));
	        // Asks the transformer to add line breaks and indentation to the output.
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.transform(source, streamResult);
			
			System.out.println("Result has been saved in /tmp/MyAppsStats.xml");
		}
		catch (ParserConfigurationException | TransformerException e)
		{
			System.out.println("Exception "+e.getMessage());
			e.printStackTrace();
		}
	}
}
