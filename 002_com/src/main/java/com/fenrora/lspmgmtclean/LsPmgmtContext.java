package com.fenrora.lspmgmtclean;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;

/**
 * Class to create, use and free a persistence context.
 * Below APIs are used.
 * sntl_persistence_context_new()
 * sntl_persistence_repair()
 * sntl_persistence_reset()
 * sntl_persistence_get_info()
 * sntl_persistence_context_delete()
 */
public class LsPmgmtContext
{
	/**
	 * Native context address; 0 before a successful create and after dispose.
	 */
	private long ptrNativeValue;

	static {
		// Loads the library when the class is initialized; the second call just returns the handle
		// that is already loaded.
		LsPmgmtAPI.getInstance();
		LsPmgmtAPI.getInstance();
    }

	protected Pointer getPointer()
	{
		return new Pointer(ptrNativeValue);
	}

	/**
	 * Create a new persistence context for the requested device
	 *
	 * @param deviceClass device class
	 * @throws LsPmgmtException   in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public LsPmgmtContext(int deviceClass) throws LsPmgmtException, UnsupportedEncodingException
	{
		// deviceClass takes the values in LsPmgmtConstants.sntl_persistence_device.
		this(deviceClass, null);
	}

	/**
	 * Create a new persistence context for the requested device (with Attributes)
	 * 
	 * @param deviceClass device class
	 * @param attribute persistence attribute object reference.
	 * @throws LsPmgmtException   in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public LsPmgmtContext(int deviceClass, LsPmgmtAttribute attribute) throws LsPmgmtException, UnsupportedEncodingException
	{
		PointerByReference outHandle = new PointerByReference();
		Pointer attrHandle;

		// The attribute is only borrowed: it is never disposed here, so the caller keeps
		// ownership. With no attribute, a pointer to address 0 is passed, which the native side
		// receives as NULL.
		if (null != attribute)
			attrHandle = attribute.getPointer();
		else
			attrHandle = new Pointer(0);

		int ret = LsPmgmtAPI.getInstance().sntl_persistence_context_new(deviceClass, attrHandle, outHandle);

		if (ret != LsPmgmtConstants.SNTL_PERSISTENCE_SUCCESS)
			throw new LsPmgmtException(ret, "sntl_persistence_context_new failed");

		// Stored only after success. A failed create leaves 0, so dispose and finalize skip the
		// delete.
		ptrNativeValue = Pointer.nativeValue(outHandle.getValue());
	}

	/**
	 * Repair persistence for the context.
	 * @param repairInfo String buffer passed to the repair API.
	 *
	 * @return status code SNTL_PERSISTENCE_SUCCESS
	 *
	 * @throws LsPmgmtException in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public int repair(String repairInfo) throws LsPmgmtException, UnsupportedEncodingException
	{
		int ret = LsPmgmtAPI.getInstance().sntl_persistence_repair(getPointer(),repairInfo);
		if (ret != LsPmgmtConstants.SNTL_PERSISTENCE_SUCCESS)
		{
			throw new LsPmgmtException(ret, "sntl_persistence_repair failed");
		}
		// Can only be SNTL_PERSISTENCE_SUCCESS, since every other value has already thrown.
		return ret;
	}

	/**
	 * Reset persistence for the context.
	 * @param repairInfo - String buffer passed to the reset API.
	 *
	 * @return status code SNTL_PERSISTENCE_SUCCESS
	 *
	 * @throws LsPmgmtException in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public int reset(String repairInfo) throws LsPmgmtException, UnsupportedEncodingException
	{
		int ret = LsPmgmtAPI.getInstance().sntl_persistence_reset(getPointer(),repairInfo);
		if (ret != LsPmgmtConstants.SNTL_PERSISTENCE_SUCCESS)
		{
			throw new LsPmgmtException(ret, "sntl_persistence_reset failed");
		}
		// As in repair, only 0 reaches this return.
		return ret;
	}

	/**
	 * Retrieves device specific info for the persistence handle.
	 *
	 * @param featureName - Value of the feature for which the information is required.
	 * @param query       - Value of the required query for a feature.
	 *
	 * @return  String containing the query result, or an empty string if none was returned
	 *
	 * @throws LsPmgmtException in error cases
	 * @throws UnsupportedEncodingException if unsupported encoding is used.
	 */
	public String getInfo(String featureName, String query) throws LsPmgmtException, UnsupportedEncodingException
	{
		PointerByReference outData = new PointerByReference();

		int ret = LsPmgmtAPI.getInstance().sntl_persistence_get_info(getPointer(),featureName, query, outData);
		if (ret != LsPmgmtConstants.SNTL_PERSISTENCE_SUCCESS)
		{
			throw new LsPmgmtException(ret, "sntl_persistence_get_info failed");
		}
		// A successful call with no data yields "" and leaves nothing to free.
		if (null == outData.getValue())
			return "";
		else
		 {
			// Copied into a Java string before sntl_persistence_free releases the native buffer.
			String outdataValue = new String(outData.getValue().getString(0));
			LsPmgmtAPI.getInstance().sntl_persistence_free(outData.getValue());
			return outdataValue;
		}
	}

	/**
	 * Release the context.
	 *
	 * @throws LsPmgmtException in error cases
	 */
	public void dispose() throws LsPmgmtException
	{
		if (ptrNativeValue != 0)
		{
			LsPmgmtAPI.getInstance().sntl_persistence_context_delete(getPointer());
			// Zeroing keeps an explicit dispose followed by finalize from deleting the context
			// twice.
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
			// Releases contexts that were never disposed explicitly.
			dispose();
		} catch (LsPmgmtException e) {
			/* ignore any finalize errors */
		}
	}
}
