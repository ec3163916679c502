/*
 * Principal carrying a display name and a handle, where identity rests solely on the handle.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.security.Principal;

public class CitrixPrincipal implements Principal
{

	private String name;
	private String handle;

	CitrixPrincipal(String iName, String iHandle)
	{
		name = iName;
		handle = iHandle;
		if (CCK.isDebugEnabled())
		{
			Debug.logd("principal created with name=[%s] handle=[%s]", (iName == null) ? "None" : iName,
					(iHandle == null) ? "None" : iHandle);
		}
	}

	@Override
	public boolean equals(Object inObject)
	{
		if (inObject instanceof CitrixPrincipal)
		{
			CitrixPrincipal otherPrincipal = (CitrixPrincipal) inObject;

			// Two principals are equal only when both handles are non-null and equal; the name is
			// never compared.
			if (handle != null && otherPrincipal.handle != null)
			{
				return handle.equals(otherPrincipal.handle);
			}
		}
		return false;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		// Uses only the handle, matching equals.
		return (handle == null) ? 0 : handle.hashCode();
	}

	@Override
	public String toString()
	{
		// Returns the handle, which may be null.
		return handle;
	}

}
