/*
 * Stand-in for the licensing runtime's license-key parser library (libdecod), loaded through JNA by
 * com.fenrora.licgen.parser.LicgenAPI. It holds no vendor keys, so it can read no key: every parse
 * fails with a status and hands back no result.
 */
#include <stdlib.h>

#define SNTL_LICGEN_DECRYPT_FAIL 310020
#define SNTL_LICGEN_INVALID_INPUT 310030

int sntl_licgen_parse(void *ctx, const char *licreq, char **licresp)
{
    if (licresp != NULL)
        *licresp = NULL;
    if (licreq == NULL || *licreq == '\0')
        return SNTL_LICGEN_INVALID_INPUT;
    return SNTL_LICGEN_DECRYPT_FAIL;
}

void sntl_licgen_free(void *ptr)
{
    free(ptr);
}
