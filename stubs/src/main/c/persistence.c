/*
 * Stand-in for the licensing runtime's persistence libraries (liblspmgmtclean and liblspmgmtinit,
 * both built from this file), loaded through JNA by com.fenrora.lspmgmtclean.LsPmgmtAPI and
 * com.fenrora.lspmgmtinit.LsPmgmtAPI. It supports no persistence device: every call that reports a
 * status refuses, and no handle is ever handed out.
 */
#include <stdlib.h>

#define SNTL_PERSISTENCE_NOT_SUPPORTED 510003

static int refuse(void **out)
{
    if (out != NULL)
        *out = NULL;
    return SNTL_PERSISTENCE_NOT_SUPPORTED;
}

int sntl_persistence_attr_new(void **attr) { return refuse(attr); }
int sntl_persistence_attr_set(void *attr, const char *key, const char *value) { return refuse(NULL); }
int sntl_persistence_attr_delete(void *attr) { return refuse(NULL); }
int sntl_persistence_context_new(int device_class, void *attr, void **context) { return refuse(context); }
int sntl_persistence_context_delete(void *context) { return refuse(NULL); }
int sntl_persistence_create(void *context, const char *scope) { return refuse(NULL); }
int sntl_persistence_repair(void *context, const char *scope) { return refuse(NULL); }
int sntl_persistence_reset(void *context, const char *scope) { return refuse(NULL); }
int sntl_persistence_get_info(void *context, const char *scope, const char *query, char **info) { return refuse((void **) info); }
void sntl_persistence_free(void *ptr) { free(ptr); }
int sntl_persistence_cleanup(void) { return refuse(NULL); }
