package com.fenrora.licgen.parser;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;

/**
 * Class to parse license generation requests.
 * Below APIs are used.
 * sntl_licgen_parse()
 * sntl_licgen_free()
 */
public class LicgenContext
{
    static
    {
        // Runs once at class initialization so the native library is loaded before the first
        // parse.
        LicgenAPI.getInstance();
    }

    /**
     * This method is used to parse the XML string and returns resultant XML string
     *
     * @param licreq - Input XML string
     * @return string - returns XML string
     *
     * @throws LicgenException if sntl_licgen_parse API fails.
     * @throws NullPointerException if XML result string is obtained as NULL from the sntl_licgen_parse API.
     * @throws UnsupportedEncodingException if unsupported encoding is used.
     */
    public String parse(String licreq) throws LicgenException, UnsupportedEncodingException
    {
        PointerByReference licresp = new PointerByReference();
        // A null context pointer is passed. On a non-zero status licresp is never read, so nothing
        // has to be freed.
        int status = LicgenAPI.getInstance().sntl_licgen_parse(null, licreq, licresp);

        if (status != 0 )
        {
            // Failed to parse the licreq XML string.
            throw new LicgenException(status,"sntl_licgen_parse failed");
        }

        Pointer ptrLicResp = licresp.getValue();

        if (ptrLicResp != null)
        {
            // The text is read into a Java string before sntl_licgen_free releases the native
            // memory it came from.
            String licrespValue = new String(ptrLicResp.getString(0));

            // freeing of resources which are allocated by sntl_licgen_parse()
            LicgenAPI.getInstance().sntl_licgen_free(ptrLicResp);
            return licrespValue;
        }
        else
        {
            // License Gen libraries failed to create a response.
            throw new NullPointerException("NULL pointer returned by sntl_licgen_parse API");
        }
    }
}
