package com.ixnovia.xedutil.model;

import com.ixnovia.ndfa.Token;
import com.ixnovia.ndfa.impl.TokenImpl;

/**
 * A suggestion object contains a suggested token and reason why it is 
 * suggested.
 */
public class Suggestion implements Comparable<Suggestion>
{

	private final Token token;

	/**
	 * These are independent flags; the suggestion counts as disabled while any one is true.
	 */
	private boolean disabledByContainer, disabledByBefore, disabledByContent, disabledByAfter, disabledByFilter;


	public Suggestion( String tokenName )
	{

		this( new TokenImpl( tokenName ) );

	}


	public Suggestion( Token token )
	{

		this.token = token;
		// A new suggestion starts disabled by container and by before, so it stays disabled until
		// those checks clear it or enable is called.
		this.disabledByContainer = true;
		this.disabledByBefore = true;
		this.disabledByContent = false;
		this.disabledByAfter = false;
		this.disabledByFilter = false;

	}


	/**
	 * Manually enables the suggestion. All disablers are cleared.
	 */
	public void enable()
	{

		this.disabledByContainer = false;
		this.disabledByBefore = false;
		this.disabledByContent = false;
		this.disabledByAfter = false;
		this.disabledByFilter = false;

	}


	/**
	 * Constructs a simple suggestion with only the token name set.
	 * The disabledByContainer and disabledByBefore are set true by default.
	 * All other attributes are false.
	 * 
	 * @param text token name, used to construct the token
	 * @return constructed suggestion object
	 */
	public static Suggestion valueOf( String text )
	{

		final Suggestion sugg = new Suggestion( text );
		return sugg;

	}


	public Token getToken()
	{
		return token;
	}


	public String getTokenName()
	{
		// Null-safe, but toString and compareTo call through without this guard.
		return token == null ? null : token.getName();
	}


	/**
	 * Is the suggestion disabled by any disabler.
	 * 
	 * @return true if any of the disablers is active
	 */
	public boolean isDisabled()
	{
		return isDisabledByContainer() || isDisabledByBefore() || isDisabledByContent() || isDisabledByAfter()
			|| isDisabledByFilter();
	}


	public boolean isDisabledByContainer()
	{
		return disabledByContainer;
	}


	public void setDisabledByContainer( boolean disabledByContainer )
	{
		this.disabledByContainer = disabledByContainer;
	}


	public boolean isDisabledByAfter()
	{
		return disabledByAfter;
	}


	public void setDisabledByAfter( boolean disableByAfter )
	{
		this.disabledByAfter = disableByAfter;
	}


	public boolean isDisabledByBefore()
	{
		return disabledByBefore;
	}


	public void setDisabledByBefore( boolean disableByBefore )
	{
		this.disabledByBefore = disableByBefore;
	}


	public boolean isDisabledByContent()
	{
		return disabledByContent;
	}


	public void setDisabledByContent( boolean disableByContent )
	{
		this.disabledByContent = disableByContent;
	}


	public boolean isDisabledByFilter()
	{
		return disabledByFilter;
	}


	public void setDisabledByFilter( boolean disableByFilter )
	{
		this.disabledByFilter = disableByFilter;
	}


	@Override
	public String toString()
	{
		return getToken().getName();
	}


	public int compareTo( Suggestion o )
	{
		// Sorts by token name; a null name makes this throw NullPointerException.
		return getTokenName().compareTo( o.getTokenName() );
	}


	/**
	 * Returns true if the current token name if the same as the given text.
	 * ! can deal with nulls !
	 * 
	 * @param text text to compare with
	 * @return true if strings are the same
	 */
	public boolean isSame( String text )
	{
		final String name = getTokenName();
		if ( text == null ) return name == null;
		return text.equals( name );
	}


	@Override
	public boolean equals( Object obj )
	{
		if ( obj == null ) return false;
		// Throws ClassCastException for a non-Suggestion argument; equality delegates to the
		// tokens.
		return getToken().equals( ((Suggestion) obj).getToken() );
	}


	@Override
	public int hashCode()
	{
		final String name = getTokenName();
		return name == null ? 0 : name.hashCode();
	}


}
