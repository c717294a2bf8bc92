// Stands in for the licensing runtime's persistence-init context (the lspmgmtclean LsPmgmtContext's
// twin with create instead of repair/reset), calling the library LsPmgmtAPI loads.
package com.fenrora.lspmgmtinit;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;

public class LsPmgmtContext
{
	private static final int SNTL_PERSISTENCE_SUCCESS = 0;

	private long ptrNativeValue;

	/**
	 * @param attribute native attribute handle, or null for none
	 */
	public LsPmgmtContext(int deviceClass, Pointer attribute) throws LsPmgmtException, UnsupportedEncodingException
	{
		PointerByReference outHandle = new PointerByReference();
		int ret = LsPmgmtAPI.getInstance().sntl_persistence_context_new(deviceClass, attribute, outHandle);
		if (ret != SNTL_PERSISTENCE_SUCCESS)
			throw new LsPmgmtException(ret, "sntl_persistence_context_new failed");
		ptrNativeValue = Pointer.nativeValue(outHandle.getValue());
	}

	public void create(String scope) throws LsPmgmtException, UnsupportedEncodingException
	{
		int ret = LsPmgmtAPI.getInstance().sntl_persistence_create(new Pointer(ptrNativeValue), scope);
		if (ret != SNTL_PERSISTENCE_SUCCESS)
			throw new LsPmgmtException(ret, "sntl_persistence_create failed");
	}

	public void dispose() throws LsPmgmtException
	{
		if (ptrNativeValue != 0)
		{
			LsPmgmtAPI.getInstance().sntl_persistence_context_delete(new Pointer(ptrNativeValue));
			ptrNativeValue = 0;
		}
	}
}
