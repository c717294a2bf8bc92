/*
 * Loads the native persistence-management library once per JVM through JNA and exposes the
 * resulting binding. getInstance runs the private loading constructor under a double-checked lock,
 * and the constructor stores the binding in a static field. LsPmgmtAttribute and LsPmgmtContext
 * call getInstance in their static initializers and before each native call. cleanup goes through
 * the same path, so it loads the library first if needed.
 */
package com.fenrora.lspmgmtclean;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;

/**
 * Class to load the Library.
 */
public class LsPmgmtAPI
{
	/**
	 * Acts only as a marker that loading was attempted; the callable binding is held in
	 * nativeLibInstance.
	 */
	private static volatile LsPmgmtAPI instance = null;
	private static NativeLibraryInterface nativeLibInstance = null;
	private static Object mutex = new Object();


	/**
	 * This method is used to load the LsPmgmtAPI Library specific for the given OS arch
	 * and return the loaded native library.
	 * @return  - the loaded native library interface.
	 */
	public static NativeLibraryInterface getInstance()
	{
		LsPmgmtAPI localInstance = instance;
		if (localInstance == null) {
			synchronized (mutex) {
				localInstance = instance;
				if (localInstance == null) {
					// Loading happens inside this constructor call. On failure the error is
					// printed, nativeLibInstance stays null, and because instance is already set,
					// no later call retries.
					instance = localInstance = new LsPmgmtAPI(0);
				}
			}
		}
		return nativeLibInstance;
	}

	private boolean arch_32bit = System.getProperties().getProperty("os.arch").equals("x86") || System.getProperties().getProperty("os.arch").equals("i386") || System.getProperty("sun.arch.data.model") != null && System.getProperty("sun.arch.data.model").indexOf("32") >= 0;

	private static boolean HPUX = System.getProperty("os.name").toUpperCase().equals("HP-UX");

	private static boolean AIX = System.getProperty("os.name").toUpperCase().equals("AIX");

	String LibraryName = "";

	String LibraryNameProperty = "";

	String propertyKey = "";

	/**
	 * Ensures the library is loaded.
	 */
	public LsPmgmtAPI(){
		// Public entry that only triggers the shared load; the loading constructor is private, so
		// a second load cannot be started from outside.
		getInstance();
	}

	/**
	 * Library loading constructor
	 */
	private LsPmgmtAPI(int i){
		try{
			// Platform checks run in this order. If none matches, LibraryName stays empty, and the
			// default becomes the canonical path of the working directory unless the property is
			// set.
			if(Platform.isWindows())
		    {
				LibraryName = arch_32bit ? "./lspmgmtclean32" : "./lspmgmtclean64";
				propertyKey = "sntl.pmgmt.win.library.name";
		    }
			else if(Platform.isLinux())
		    {
				LibraryName = arch_32bit ? "./liblspmgmtclean.so" : "./liblspmgmtclean64.so";
				propertyKey = "sntl.pmgmt.unix.library.name";
		    }
			else if(Platform.isSolaris())
			{
				LibraryName = arch_32bit ? "./liblspmgmtclean.so" : "./liblspmgmtclean64.so";
				propertyKey = "sntl.pmgmt.solaris.library.name";
			}
			else if(Platform.isMac())
			{
				LibraryName = arch_32bit ? "./liblspmgmtclean.dylib" : "./liblspmgmtclean64.dylib";
				propertyKey = "sntl.pmgmt.mac.library.name";
			}
			else if(Platform.isAndroid())
			{
				LibraryName = System.getProperties().getProperty("os.arch").equals("aarch64") ? "lspmgmtclean64" : "lspmgmtclean" ;
			 	propertyKey = "sntl.pmgmt.android.library.name";
			}
			else if (HPUX || AIX)
		    {
		    	String platformDir = System.getProperty("os.name") + "-" + System.getProperty("os.arch");

		        // Example: os.name "HP-UX" and os.arch "IA64N" give
		        // AdditionalPlatforms/HP-UX-IA64N and select liblspmgmtclean.sl.
		        System.setProperty("jna.boot.library.path", "AdditionalPlatforms" + "/" + platformDir);
		        if (HPUX)
		        {
		        	LibraryName = System.getProperties().getProperty("os.arch").equals("IA64N")?  "./liblspmgmtclean.sl" : "./liblspmgmtclean64.sl";
		        	propertyKey = "sntl.pmgmt.hpux.library.name";
				}
		        else if (AIX)
		        {
		        	LibraryName = System.getProperties().getProperty("os.arch").equals("ppc")?  "./liblspmgmtclean.so" : "./liblspmgmtclean64.so";
		        	propertyKey = "sntl.pmgmt.aix.library.name";
		        }
			}

			File file = new File(LibraryName);
			if(Platform.isAndroid())
			{
			    LibraryNameProperty = System.getProperty(propertyKey,LibraryName);
			}
			else
			{
			    // Resolves "./liblspmgmtclean64.so" against the working directory, e.g. /srv gives
			    // /srv/liblspmgmtclean64.so. Android keeps the bare name for JNA's name-based
			    // lookup.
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
			// Failures are printed rather than rethrown, so callers of getInstance receive null.
			e.printStackTrace();
		}
	}

	/**
	 * This method will be used for cleanup purpose.
	 */
	public static void cleanup()
	{
		// Goes through getInstance, so the library is loaded before the native cleanup entry point
		// is called.
		LsPmgmtAPI.getInstance().sntl_persistence_cleanup();
	}
}
