/*
 * An immutable success flag passed to every billing callback; no other detail of the call is kept.
 */
package com.lorralia.billing.util;

/** The outcome of a billing call. */
public class IabResult
{

	private final boolean success;

	public IabResult(boolean success)
	{
		this.success = success;
	}

	public boolean isSuccess()
	{
		return success;
	}
}
