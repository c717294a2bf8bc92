package com.fenrora.licgen.parser;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Interface to define the APIs to extract from LicgenAPI.
 */
public interface NativeLibraryInterface extends Library
{
	/**
	 * ******************************************************************************************
	 * Method name		:	sntl_licgen_parse
	 * Description		:	This API parses the license request and returns the response.
	 * Parameters		:	ctx(IN) - context pointer
	 *                      licreq(IN) - licreq string
	 *                      licresp(OUT) - licresp string pointer
	 * Return type		:	int
	 ********************************************************************************************
	 */
	public int sntl_licgen_parse(Pointer ctx, String licreq, PointerByReference licresp);

	/**
	 * ******************************************************************************************
	 * Method name		:	sntl_licgen_free
	 * Description		:	This API will free the pointer for the allocated memory for licresp
	 * Parameters		:	ptr(IN) - licresp string pointer
	 * Return type		:	void
	 ********************************************************************************************
	 */
	public void sntl_licgen_free(Pointer ptr);
}
