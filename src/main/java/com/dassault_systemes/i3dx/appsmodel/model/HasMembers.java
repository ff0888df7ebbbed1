package com.dassault_systemes.i3dx.appsmodel.model;

/**
 * A "Has Members" connection from an environment to a person, with the person's role.
 */
public class HasMembers
{
	/** The relationship name. */
	public static final String RELATIONSHIP = "Has Members";

	/** The roles of a member, held in the Role attribute. */
	public enum Role
	{
		ADMIN, MEMBRE, DENIED
	}

	private final Person person;
	private final ComputingEnvironment environment;
	private Role role;

	/**
	 * @param person the member
	 * @param environment the environment
	 */
	public HasMembers(Person person, ComputingEnvironment environment)
	{
		this.person = person;
		this.environment = environment;
	}

	/** The member. */
	public Person getPerson()
	{
		return person;
	}

	/** The environment. */
	public ComputingEnvironment getEnvironment()
	{
		return environment;
	}

	/** The role, null when unset. */
	public Role getRole()
	{
		return role;
	}

	/** Sets the role. */
	public void setRole(Role role)
	{
		this.role = role;
	}
}
