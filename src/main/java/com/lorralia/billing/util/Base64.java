/*
 * Passes the string to android.util.Base64 with DEFAULT flags and rethrows its
 * IllegalArgumentException as the checked Base64DecoderException, keeping only the message.
 */
package com.lorralia.billing.util;

/** Base64 decoding for keys and signatures, handed on to the platform's Base64. */
public class Base64
{

	public static byte[] decode(String source) throws Base64DecoderException
	{

		try
		{
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
