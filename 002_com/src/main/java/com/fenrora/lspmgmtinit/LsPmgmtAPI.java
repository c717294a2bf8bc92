/*
 * Loads a platform-specific native library through JNA once and hands out the resulting
 * NativeLibraryInterface proxy. getInstance uses double-checked locking on a shared mutex, so only
 * the first caller runs the private constructor. That constructor picks a library file name and a
 * system-property key by OS and bitness, then loads the library into the static proxy field. The
 * public constructor and cleanup both go through getInstance, so the load is attempted before any
 * native call.
 */
package com.fenrora.lspmgmtinit;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;

public class LsPmgmtAPI {

	private volatile static LsPmgmtAPI instance;

	private static NativeLibraryInterface nativeLibInstance;
	private static Object mutex = new Object();
	/**
	 * True when os.arch is x86 or i386, or when sun.arch.data.model contains "32"; as an instance
	 * field it is set before the constructor body reads it.
	 */
	private boolean arch_32bit = System.getProperties().getProperty("os.arch").equals("x86")
			|| System.getProperties().getProperty("os.arch").equals("i386")
			|| (System.getProperty("sun.arch.data.model") != null
					&& System.getProperty("sun.arch.data.model").indexOf("32") >= 0);

	private static boolean HPUX = System.getProperty("os.name").toUpperCase().equals("HP-UX") ? true : false;
	private static boolean AIX = System.getProperty("os.name").toUpperCase().equals("AIX") ? true : false;
	String LibraryName = "";
	String LibraryNameProperty = "";
	String propertyKey = "";

	public static NativeLibraryInterface getInstance() {
        LsPmgmtAPI result = instance;
        if (result == null)
        {
            synchronized (mutex)
            {
                result = instance;
                if (result == null) {instance = result = new LsPmgmtAPI(0);}
            }
        }
        // Returns the static proxy rather than the holder object; if loading threw in the
        // constructor, the exception was only printed and this value is null.
        return nativeLibInstance;
    }

	// Ensures the shared native library is loaded.
	public LsPmgmtAPI() {
		getInstance();
	}

	private LsPmgmtAPI(int i) {
		try {
			if (Platform.isWindows()) {
				LibraryName = arch_32bit ? "./lspmgmtinit32" : "./lspmgmtinit64";
				propertyKey = "sntl.pmgmt.win.library.name";
			} else if (Platform.isLinux()) {
				LibraryName = arch_32bit ? "./liblspmgmtinit.so" : "./liblspmgmtinit64.so";
				propertyKey = "sntl.pmgmt.unix.library.name";
			} else if (Platform.isSolaris()) {
				LibraryName = arch_32bit ? "./liblspmgmtinit.so" : "./liblspmgmtinit64.so";
				propertyKey = "sntl.pmgmt.solaris.library.name";
			} else if (Platform.isMac()) {
				LibraryName = arch_32bit ? "./liblspmgmtinit.dylib" : "./liblspmgmtinit64.dylib";
				propertyKey = "sntl.pmgmt.mac.library.name";
			} else if (Platform.isAndroid()) {
				LibraryName = System.getProperties().getProperty("os.arch").equals("aarch64") ? "lspmgmtinit64" : "lspmgmtinit";
				propertyKey = "sntl.pmgmt.android.library.name";
			} else if (HPUX || AIX) {
				String tempstr = System.getProperty("os.name") + "-" + System.getProperty("os.arch");
				// On HP-UX and AIX, JNA's boot library path points at a per-OS-and-arch
				// subdirectory, for example AdditionalPlatforms/AIX-ppc64.
				System.setProperty("jna.boot.library.path", "AdditionalPlatforms/" + tempstr);
				if (HPUX) {
					LibraryName = System.getProperties().getProperty("os.arch").equals("IA64N") ? "./liblspmgmtinit.sl"
							: "./liblspmgmtinit64.sl";
					propertyKey = "sntl.pmgmt.hpux.library.name";
				} else if (AIX) {
					LibraryName = (System.getProperties().getProperty("os.arch").equals("ppc")) ? "./liblspmgmtinit.so"
							: "./liblspmgmtinit64.so";
					propertyKey = "sntl.pmgmt.aix.library.name";
				}
			}
			
			// A system property under propertyKey overrides the default name. Off Android, the
			// default is the canonical path resolved against the working directory, while Android
			// keeps the bare name for the system loader.
			File file = new File(LibraryName);
			if(Platform.isAndroid()) {
				LibraryNameProperty = System.getProperty(propertyKey, LibraryName);
			} else {
				String absolutePath = file.getCanonicalPath();
				LibraryNameProperty = System.getProperty(propertyKey, absolutePath);
			}
            
			nativeLibInstance = (NativeLibraryInterface) Native.load(LibraryNameProperty, NativeLibraryInterface.class);
			System.setProperty("jna.encoding", "UTF-8");

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void cleanup() {
		// Calls sntl_persistence_cleanup on the shared proxy, loading the library first if no
		// instance exists yet.
		LsPmgmtAPI.getInstance().sntl_persistence_cleanup();
	}

}
