package com.fenrora.lspmgmtclean;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;

/**
 * This class pertains to the functions and properties which helps developer to create Attributes and set values to particular attribute keys.
 */
public class LsPmgmtAttribute
{
	/**
	 * Raw native handle address; 0 means not created or already released.
	 */
	private long ptrNativeValue;

	static {
		LsPmgmtAPI.getInstance();
    }

	protected Pointer getPointer()
	{
		// A new wrapper on every call; after dispose it wraps address 0.
		return new Pointer(ptrNativeValue);
	}

	/**
	 * Create a new attribute for persistence context creation.
	 *
	 * @throws LsPmgmtException   in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public LsPmgmtAttribute()  throws LsPmgmtException, UnsupportedEncodingException
	{
		PointerByReference outHandle = new PointerByReference();
		int ret = LsPmgmtAPI.getInstance().sntl_persistence_attr_new(outHandle);

		if (ret != LsPmgmtConstants.SNTL_PERSISTENCE_SUCCESS)
			throw new LsPmgmtException(ret, "sntl_persistence_attr_new failed");

		// Stored only after a successful status. If the constructor throws, this stays 0 and the
		// finalizer does nothing.
		ptrNativeValue = Pointer.nativeValue(outHandle.getValue());
	}

	/**
	 * Sets attribute key with attribute value.
	 *
	 * @param attrKey   attribute key.
	 * @param attrValue attribute value.
	 * @throws LsPmgmtException   in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public void set(String attrKey, String attrValue)  throws LsPmgmtException, UnsupportedEncodingException
	{
		int ret = LsPmgmtAPI.getInstance().sntl_persistence_attr_set(getPointer(), attrKey, attrValue);

		if (ret != LsPmgmtConstants.SNTL_PERSISTENCE_SUCCESS)
			throw new LsPmgmtException(ret, "sntl_persistence_attr_set failed");
	}

	/**
	 * Release the attribute
	 *
	 * @throws LsPmgmtException   in error cases
	 */
	public void dispose() throws LsPmgmtException
	{
		if (ptrNativeValue != 0)
		{
			LsPmgmtAPI.getInstance().sntl_persistence_attr_delete(getPointer());
			// Zeroing means repeated dispose calls, or the finalizer after an explicit dispose,
			// delete the handle only once.
			ptrNativeValue = 0;
		}
	}

	/**
	 * Finalizer
	 */
	@Override
	protected void finalize()
	{
		try {
			// Releases the handle for objects that were never disposed explicitly.
			dispose();
		} catch (LsPmgmtException e) {
			/* ignore any finalize errors */
		}
	}
}
