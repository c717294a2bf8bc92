package com.fenrora.lspmgmtclean;

/**
 * Class to define constants
 */
public class LsPmgmtConstants
{
    public static final String SNTL_PMGMT_COPYRIGHT_STR = "  Copyright (C) 2023 EXAMPLECORP\n" +
                        "       All Rights Reserved.\n\n";

    /* **********************************
         Return codes from API
     * **********************************
     */

    public static final int SNTL_PERSISTENCE_SUCCESS = 0; /**< @brief Indicates that persistence API was successful */
    /**
     * Failure codes run from 510001 to 510049, and 0 is the only success value. The wrapper
     * methods throw on any other value.
     */
    public static final int SNTL_PERSISTENCE_NO_SUCCESS = 510001; /**< @brief Indicates that persistence API was not successful */

    public static final int SNTL_PERSISTENCE_RESOURCE_LOCK_FAILURE = 510002; /**< @brief Indicates that persistence API failed to lock resources */
    public static final int SNTL_PERSISTENCE_NOT_SUPPORTED = 510003; /**< @brief Indicates that particular persistence feature is not supported */
    public static final int SNTL_PERSISTENCE_CALLING_ERROR = 510004; /**< @brief Indicates that persistence API was called in an incorrect manner */
    public static final int SNTL_PERSISTENCE_NO_RESOURCES = 510005; /**< @brief Indicates that persistence API failed to get the resources needed for operation */

    public static final int SNTL_PERSISTENCE_INVALID_CONTEXT = 510006; /**< @brief Indicates that persistence API was called with invalid context handle */
    public static final int SNTL_PERSISTENCE_INSUFFICIENT_PERMISIONS = 510007; /**< @brief Indicates that user have insufficient permissions for persistence operations */
    /**
     * Same value, 510007, as SNTL_PERSISTENCE_INSUFFICIENT_PERMISIONS, so the two cannot both be
     * case labels in one switch.
     */
    public static final int SNTL_PERSISTENCE_INSUFFICIENT_PERMISSIONS = SNTL_PERSISTENCE_INSUFFICIENT_PERMISIONS; /**< @brief Indicates that user have insufficient permissions for persistence operations */

    public static final int SNTL_PERSISTENCE_CONFIG_FAIL = 510008; /**< @brief Indicates that persistence file based configuration read failed */

    /**
     * This code is non-zero even though it describes a valid file, so any wrapper that compares
     * against SNTL_PERSISTENCE_SUCCESS raises it as an exception.
     */
    public static final int SNTL_PERSISTENCE_FILE_INFO_EXISTS = 510009; /**< @brief Indicates that required file exists and is valid */
    public static final int SNTL_PERSISTENCE_FILE_READ_FAIL = 510010; /**< @brief Indicates that required file read failure */
    public static final int SNTL_PERSISTENCE_FILE_WRITE_FAIL = 510011; /**< @brief Indicates that required file write failure */
    public static final int SNTL_PERSISTENCE_FILE_OPEN_FAIL = 510012; /**< @brief Indicates that required file open failure */
    public static final int SNTL_PERSISTENCE_LOCK_ERROR = 510013; /**< @brief Indicates that required file has write lock from other application */
    public static final int SNTL_PERSISTENCE_FILE_NOT_FOUND = 510014; /**< @brief Indicates that required file was not found */

    public static final int SNTL_PERSISTENCE_INTERNAL_ERROR = 510015; /**< @brief Indicates that error in library */
    public static final int SNTL_PERSISTENCE_LIBRARY_NOT_INITIALIZED = 510016; /**< @brief Indicates that library is not initialized */
    public static final int SNTL_PERSISTENCE_INVALID_ATTR_KEY = 510017; /**< @brief Indicates that Invalid Attribute key */
    public static final int SNTL_PERSISTENCE_VENDOR_ID_ERROR = 510018; /**< @brief Indicates that Invalid vendor id */

    public static final int SNTL_PERSISTENCE_DEVICE_NOT_SUPPORTED = 510019; /**< @brief Indicates that device is not supported */
    public static final int SNTL_PERSISTENCE_FILE_TAMPERED = 510020; /**< @brief Indicates that Persistence file tampered */
    public static final int SNTL_PERSISTENCE_UNABLE_TO_WRITE = 510021; /**< @brief Indicates that Unable to write persistence data */
    public static final int SNTL_PERSISTENCE_FILE_ACCESS_ERROR = 510022; /**< @brief Indicates that Error in accessing the persistence file */

    public static final int SNTL_PERSISTENCE_NOT_RECOVERABLE = 510023; /**< @brief Indicates that the records stored in persistence database cannot be recovered */
    public static final int SNTL_PERSISTENCE_WRONG_FILE = 510024; /**< @brief Indicates that Wrong header for backup or SQL file */
    public static final int SNTL_PERSISTENCE_BAD_RECORD_SIZE = 510025; /**< @brief Indicates that the Backup secured record does not match the size of the same in database */
    /**
     * Also non-zero, so LsPmgmtContext.repair throws with this code when there was nothing to
     * repair.
     */
    public static final int SNTL_PERSISTENCE_REPAIR_NOT_PERFORMED = 510026; /**< @brief Indicates that Persistence database not corrupted */
    public static final int SNTL_PERSISTENCE_REPAIR_FAIL = 510027; /**< @brief Indicates that Failure in repairing the persistence database */
    public static final int SNTL_PERSISTENCE_REPAIR_COMPLETE_LOSS = 510028; /**< @brief Indicates that Persistence database repaired with complete loss */
    /**
     * A repair that finishes with loss still returns a non-zero code. repair() turns it into an
     * exception, so callers only see it by catching that.
     */
    public static final int SNTL_PERSISTENCE_REPAIR_WITH_LOSS = 510029; /**< @brief Indicates that Persistence database repaired with partial loss */
    public static final int SNTL_PERSISTENCE_MISMATCH_FILES = 510030; /**< @brief Indicates that Backup and SQL files does not match. */
    public static final int SNTL_PERSISTENCE_REPAIR_ATTEMPTED = 510031; /**< @brief Indicates that Persistence database repair is attempted previously. */
    public static final int SNTL_PERSISTENCE_PATH_ACCESS_ERROR = 510032; /**< @brief Indicates that Error in accessing the path. */
    public static final int SNTL_PERSISTENCE_DB_NOT_INITILIZED = 510033; /**< @brief Indicates that Persistence database not initialized. */
    /**
     * Same value, 510033, as SNTL_PERSISTENCE_DB_NOT_INITILIZED, so only one of the two may label
     * a case.
     */
    public static final int SNTL_PERSISTENCE_DB_NOT_INITIALIZED = 510033; /**< @brief Indicates that Persistence database not initialized. */
    public static final int SNTL_PERSISTENCE_DB_NOT_SECURED = 510034; /**< @brief Indicates that Persistence database not secured. */
    public static final int SNTL_PERSISTENCE_RECORD_NOT_FOUND = 510035; /**< @brief Indicates that Persistence record not found in DB. */

    public static final int SNTL_PERSISTENCE_INTERNAL_PARAMETER_ERROR = 510036; /**< @brief Indicates that the input parameters are incorrect. */
    public static final int SNTL_PERSISTENCE_ALREADY_SECURED = 510037; /**< @brief Indicates that the record is already secured. */
    public static final int SNTL_PERSISTENCE_AUTH_DATA_ERROR = 510038; /**< @brief Indicates that the authorization data for the record is not correct. */
    public static final int SNTL_PERSISTENCE_MAX_LIMIT_REACHED_ERROR = 510039; /**< @brief Indicates that max allowed limit is reached. */
    public static final int SNTL_PERSISTENCE_MAX_RESOURCE_LIMIT_ERROR = 510040; /**< @brief Indicates that max allowed resource limit is reached. */

    public static final int SNTL_PERSISTENCE_FILE_HANDLE_ERROR = 510041; /**< @brief Indicates that an error occurred while getting file handle. */
    public static final int SNTL_PERSISTENCE_PATH_TOO_LONG = 510042; /**< @brief Indicates that the DB path is too long. */
    public static final int SNTL_PERSISTENCE_SECTION_ACCESS_ERROR = 510043; /**< @brief Indicates that a section access error occurred. */
    public static final int SNTL_PERSISTENCE_INVALID_SECTION = 510044; /**< @brief Indicates that an invalid section is found. */
    public static final int SNTL_PERSISTENCE_INVALID_SECTION_VERSION = 510045; /**< @brief Indicates that an invalid section version is found . */
    public static final int SNTL_PERSISTENCE_DATA_INCONSISTENT = 510046; /**< @brief Indicates that data is inconsistent in the database . */
    public static final int SNTL_PERSISTENCE_DB_DOES_NOT_EXIST = 510047; /**< @brief Indicates that Persistence database does not exist. */
    public static final int SNTL_PERSISTENCE_NO_COMMUTER_FEATURE_VERSION_IN_USE = 510048; /**< @brief Indicates that no commuter feature versions is in use. */
    public static final int SNTL_PERSISTENCE_NO_RECORDS_FOUND = 510049; /**< @brief Indicates that no records are found for the feature versions in use. */

    /* **********************************************
     Different persistence devices on which the data is intended to save
     * ***********************************************
     */
    public static class sntl_persistence_device {
    	/**
    	 * Values for the deviceClass argument of LsPmgmtContext; they are passed to the native
    	 * call unchanged.
    	 */
    	public static final int SNTL_PERSISTENCE_NO_DEVICE = 0;
    	public static final int SNTL_PERSISTENCE_STANDALONE_DEVICE = 1;
        public static final int SNTL_PERSISTENCE_NETWORK_DEVICE = 2;
        public static final int SNTL_PERSISTENCE_STANDALONE_CUSTOM_DEVICE = 3;
        public static final int SNTL_PERSISTENCE_NETWORK_CUSTOM_DEVICE = 4;
	}
    /*****************************************
     Predefined queries
     ******************************************
     */

    public static String  SNTL_PRS_QUERY_ERR_INFO_VERSION(String version)
    {
        // version is inserted without escaping, so it must not contain a double quote, and null
        // yields version="null". For "1.0" the result is <persistenceQuery query="lastErrorInfo"
        // version="1.0"/>.
        return "<persistenceQuery query=\"lastErrorInfo\" version="+"\""+version+"\""+"/>";
    }

    /**
     * Built once at class initialization: the "1.0" query string shown above.
     */
    public static final String   SNTL_PRS_QUERY_ERR_INFO_LATEST = SNTL_PRS_QUERY_ERR_INFO_VERSION("1.0");
}
