package com.dassault_systemes.i3dx.appsmodel.model;

/**
 * A computing environment business object: a platform or a WU environment.
 */
public class ComputingEnvironment
{
	/** The business type of the environments. */
	public static final String TYPE = "Computing Environment";

	/** The kinds of environment, held in the attribute of the same name. */
	public enum Type
	{
		Platform, WU
	}

	private final String name;
	private final String revision;
	private final Type type;
	private final String linkedEnvironment;
	private String displayName;

	/**
	 * @param linkedEnvironment the name of the WU environment a platform links, or empty
	 */
	public ComputingEnvironment(String name, String revision, Type type, String linkedEnvironment)
	{
		this.name = name;
		this.revision = revision;
		this.type = type;
		this.linkedEnvironment = linkedEnvironment;
	}

	/** The name. */
	public String getName()
	{
		return name;
	}

	/** The revision. */
	public String getRevision()
	{
		return revision;
	}

	/** The kind. */
	public Type getType()
	{
		return type;
	}

	/** Whether this is a platform environment. */
	public boolean isPlatform()
	{
		return type == Type.Platform;
	}

	/** The name of the linked WU environment, or empty. */
	public String getLinkedEnvironment()
	{
		return linkedEnvironment;
	}

	/** The display name, null until set. */
	public String getDisplayName()
	{
		return displayName;
	}

	/** Sets the display name, written by Matrix.update. */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
