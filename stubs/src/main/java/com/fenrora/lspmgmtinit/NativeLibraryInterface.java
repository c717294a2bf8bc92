// Stands in for the licensing runtime's interface to the liblspmgmtinit persistence library (its
// stand-in is stubs/src/main/c/persistence.c): the calls LsPmgmtAPI's users make.
package com.fenrora.lspmgmtinit;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface NativeLibraryInterface extends Library {

    int sntl_persistence_context_new(int deviceClass, Pointer attr, PointerByReference context);

    int sntl_persistence_create(Pointer context, String scope);

    int sntl_persistence_context_delete(Pointer context);

    int sntl_persistence_cleanup();
}
