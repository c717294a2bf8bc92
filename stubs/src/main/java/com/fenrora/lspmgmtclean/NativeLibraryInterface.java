// Stands in for the licensing runtime's interface to the liblspmgmtclean persistence library (its
// stand-in is stubs/src/main/c/persistence.c): the calls LsPmgmtAPI's users make.
package com.fenrora.lspmgmtclean;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface NativeLibraryInterface extends Library {

    int sntl_persistence_attr_new(PointerByReference attr);

    int sntl_persistence_attr_set(Pointer attr, String key, String value);

    int sntl_persistence_attr_delete(Pointer attr);

    int sntl_persistence_context_new(int deviceClass, Pointer attr, PointerByReference context);

    int sntl_persistence_context_delete(Pointer context);

    int sntl_persistence_repair(Pointer context, String scope);

    int sntl_persistence_reset(Pointer context, String scope);

    int sntl_persistence_get_info(Pointer context, String scope, String query, PointerByReference info);

    void sntl_persistence_free(Pointer ptr);

    int sntl_persistence_cleanup();
}
