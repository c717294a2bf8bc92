/*
 * Loads the native license-request parser library once per JVM through JNA and hands out its bound
 * NativeLibraryInterface. getInstance uses double-checked locking on a volatile field. The first
 * caller runs the loading constructor, which picks a platform- and word-size-specific file name,
 * lets a system property override it, and stores the binding in a static field. LicgenContext
 * calls getInstance in its static initializer and before each native call.
 */
package com.fenrora.licgen.parser;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;

/**
 * Class to load the Library of License generation vendor specific data enclave.
 */
public class LicgenAPI
{
	private static volatile LicgenAPI instance = null;
	private static NativeLibraryInterface nativeLibInstance = null;
	private static Object mutex = new Object();


	/**
	 * This method is used to load the LicgenAPI Library specific for the given OS arch
	 * and return the loaded native library.
	 * @return  - the loaded native library interface.
	 */
	public static NativeLibraryInterface getInstance()
	{
		LicgenAPI localInstance = instance;
		if (localInstance == null) {
			synchronized (mutex) {
				localInstance = instance;
				if (localInstance == null) {
					// The constructor fills nativeLibInstance as a side effect. If loading threw,
					// the error was printed, this still returns null, and later calls do not retry
					// because instance is already set.
					instance = localInstance = new LicgenAPI(0);
				}
			}
		}
		return nativeLibInstance;
	}

	/**
	 * Instance field, so it is set before the constructor body reads it. Example: os.arch "amd64"
	 * with sun.arch.data.model "64" gives false and selects the 64-bit names.
	 */
	private boolean arch_32bit = System.getProperties().getProperty("os.arch").equals("x86") || System.getProperties().getProperty("os.arch").equals("i386") || System.getProperty("sun.arch.data.model") != null && System.getProperty("sun.arch.data.model").indexOf("32") >= 0;

	private static boolean HPUX = System.getProperty("os.name").toUpperCase().equals("HP-UX");

	private static boolean AIX = System.getProperty("os.name").toUpperCase().equals("AIX");

	String LibraryName = "";

	String LibraryNameProperty = "";

	String propertyKey = "";

	/**
	 * Ensures the library is loaded.
	 */
	public LicgenAPI() {
		// Only triggers the shared load. The int constructor is public here, so calling it
		// directly loads again and replaces nativeLibInstance.
		getInstance();
	}

	/**
	 * Library loading constructor
	 */
	public LicgenAPI(int i) {
		try{
			if(Platform.isWindows())
		    {
				LibraryName = arch_32bit ? "./lsdcod32" : "./lsdcod64";
				propertyKey = "sntl.licgenparser.win.library.name";
		    }
			else if(Platform.isLinux())
		    {
				LibraryName = arch_32bit ? "./libdecod.so" : "./libdecod64.so";
				propertyKey = "sntl.licgenparser.unix.library.name";
		    }
			else if(Platform.isSolaris())
			{
				LibraryName = arch_32bit ? "./libdecod.so" : "./libdecod64.so";
				propertyKey = "sntl.licgenparser.solaris.library.name";
			}
			else if(Platform.isMac())
			{
				LibraryName = arch_32bit ? "./libdecod.dylib" : "./libdecod64.dylib";
				propertyKey = "sntl.licgenparser.mac.library.name";
			}
			else if(Platform.isAndroid())
			{
				LibraryName = System.getProperties().getProperty("os.arch").equals("aarch64") ? "decod64" : "decod" ;
			 	propertyKey = "sntl.licgenparser.android.library.name";
			}
			else if (HPUX || AIX)
		    {
		    	String platformDir = System.getProperty("os.name") + "-" + System.getProperty("os.arch");

		        // Example: os.name "AIX" and os.arch "ppc64" give AdditionalPlatforms/AIX-ppc64,
		        // set before the Native.load call below.
		        System.setProperty("jna.boot.library.path", "AdditionalPlatforms" + "/" + platformDir);
		        if (HPUX)
		        {
		        	LibraryName = System.getProperties().getProperty("os.arch").equals("IA64N")?  "./libdecod.sl" : "./libdecod64.sl";
		        	propertyKey = "sntl.licgenparser.hpux.library.name";
				}
		        else if (AIX)
		        {
		        	LibraryName = System.getProperties().getProperty("os.arch").equals("ppc")?  "./libdecod.so" : "./libdecod64.so";
		        	propertyKey = "sntl.licgenparser.aix.library.name";
		        }
			}

			File file = new File(LibraryName);
			if(Platform.isAndroid())
			{
			    LibraryNameProperty = System.getProperty(propertyKey,LibraryName);
			}
			else
			{
			    // Resolves the relative default against the working directory, e.g. /opt/app gives
			    // /opt/app/libdecod64.so. A value in the per-platform property takes precedence.
			    LibraryNameProperty = System.getProperty(propertyKey,file.getCanonicalPath());
			}
			nativeLibInstance =
				(NativeLibraryInterface)Native.load(LibraryNameProperty,NativeLibraryInterface.class);
			/* setting the encoding to UTF-8 so that the conversion done by JNA/JNI
			* java to use UTF-8
			*/
			System.setProperty("jna.encoding", "UTF-8");
		}
		catch (Exception e){
			// Errors are printed, not rethrown, so callers see a failure only as a null binding.
			e.printStackTrace();
		}
	}
}
