package com.fenrora.licensing;

/**
 * All the constants used in Sentinel LDK Java API are listed here
 *
 */
public class LicensingConstants {

	/**
	 * List of error codes
	 *
	 */
	/** Successful completion */
	public static final int SNTL_SUCCESS=0;
	/** Client could not find any running servers */
	public static final int SNTL_NO_SERVER_RUNNING=210005;
    /** Invalid XML string */
    public static final int SNTL_BAD_SERVER_MESSAGE=210025;
    /** Syntax or input error */
    public static final int SNTL_CALLING_ERROR=210011;
    /** Client details (either host or IP) are not found by server */
    public static final int SNTL_UNKNOWN_SHARED_ID=210016;
    /** Feature is not found on server */
    public static final int SNTL_NO_SUCH_FEATURE=210018;
    /** The SessionScope is currently being used */
    public static final int SNTL_ACTIVE_HANDLE=210041;
    /** Client ID is not found in server's memory */
    public static final int SNTL_NO_SUCH_CLIENT=210044;
    /** Client is excluded from licensing */
    public static final int SNTL_USER_EXCLUDED=210015;
    /** License could not be added because of invalid input XML */
    public static final int SNTL_INVALID_LICENSE=210092;
    /** License could not be added because operation is ambiguous */
    public static final int SNTL_DUPLICATE_LICENSE=210093;
    /** License could not be added because operation is cancelled by user */
    public static final int SNTL_ADD_LIC_CANCELLED_BY_USER=210185;
    /** License could not be removed because it could not be found */
    public static final int SNTL_NO_SUCH_LICENSE=210140;
    /** License could not be refreshed, transferred or returned because operation is being called in an unauthorized
     *  context.
     */
    public static final int SNTL_NOT_AUTHORIZED=210027;
    /** Retry the operation. Development or technical support must geneate SnapshotView. */
    public static final int SNTL_INTERNAL_ERROR=210012;
    /** If development or tech support get this error, it means you must re-install or remove duplicate Sentinel
     *  Runtime installations.
     */
    public static final int SNTL_BADHANDLE=214097;
    /** Too many clients are currently logged into the network server */
    public static final int SNTL_INSUFFICIENTUNITS=214098;
    /** A time-limited technical error occurred during checkout process */
    public static final int SNTL_LICENSESYSNOTAVAILABLE=214099;
    /** The server crashed */
    public static final int SNTL_LICENSETERMINATED=214100;
    /** Request timed out after TCP/IP's specific interval elapsed. */
    public static final int SNTL_NO_SERVER_RESPONSE=210014;
    /** A server error occurred */
    public static final int SNTL_NOLICENSESAVAILABLE=214102;
    /** Memory allocation failed. Client cannot be logged into the server */
    public static final int SNTL_NORESOURCES=214103;
    /** TCP/IP service is not available or not installed */
    public static final int SNTL_NO_NETWORK=214104;
    /** Server crashed. No connection */
    public static final int SNTL_SERVER_NOT_PRESENT=210049;
    /** Error in parsing returned XML data from server to client */
    public static final int SNTL_BUFFER_TOO_SMALL=214110;
    /** Local license is not found */
    public static final int SNTL_NO_LICENSE_GIVEN=210001;
    /** Client running on a blocked node is trying to connect to the server. */
    public static final int SNTL_APP_NODE_LOCKED=210006;
    /** License could not be removed because its license life exceeds the maximum limit. */
    public static final int SNTL_EXCEEDS_LICENSE_LIFE=210087;
    /**Server cannot be contacted */
    public static final int SNTL_NO_SERVER_FILE=210004;
    /**Server cannot be reached because its IP Address is unresolved */
    public static final int SNTL_UNRESOLVED_IP_ADDRESS=210056;
    /**Server cannot be reached because its host name is unresolved */
    public static final int SNTL_UNRESOLVED_HOSTNAME=210057;
    /**IP Address mentioned in the configuration file is incorrect */
    public static final int SNTL_INVALID_IP_ADDRESS=210058;

    /**Non-cloud license added on a cloud License Manager */
    public static final int SNTL_NONCLOUD_LIC_ADDED_ON_CLOUD_LM=210261;
    
    // Handle states
    /** Queued handle */
    public static final int SNTL_QUEUED_HANDLE=210040;

    /** No matching feature is found */
    public static final int SNTL_NOAUTHORIZATIONAVAILABLE=214101;
    /** No message text is available for the error */
    public static final int SNTL_NO_MSG_TEXT=214105;
    /** Unknown status */
    public static final int SNTL_UNKNOWN_STATUS=214106;
    /** Bad index */
    public static final int SNTL_BAD_INDEX=214107;
    /** Tried to check out more license units than what's present */
    public static final int SNTL_NO_MORE_UNITS=214108;
    /** License has expired */
    public static final int SNTL_LICENSE_EXPIRED=214109;
    /** Unable to start grace mode */
    public static final int SNTL_GRACE_INVALID_STATE=214113;

    // Further status codes
    public static final int SNTL_APP_UNNAMED = 210002;
    /**
     * These status codes are compile-time int constants, so javac copies their values into every
     * class that reads them. A changed number reaches already compiled callers only after those
     * callers are rebuilt. This block fills the gaps between the documented codes above. For
     * example, 210002 and 210003 sit between SNTL_NO_LICENSE_GIVEN (210001) and
     * SNTL_NO_SERVER_FILE (210004). Values are not assigned in one run: 2100xx and 2102xx codes
     * are interleaved with 2141xx ones, and 214097 is the value of both SNTL_BADHANDLE and
     * SNTL_INVALID_LOGIN_SESSION. Before adding a code, search the whole class for the number,
     * because a switch with two case labels of equal value does not compile.
     */
    public static final int SNTL_HOST_UNKNOWN = 210003;
    public static final int SNTL_NO_KEY_TO_RETURN = 210007;
    public static final int SNTL_RETURN_FAILED = 210008;
    public static final int SNTL_NO_MORE_CLIENTS = 210009;
    public static final int SNTL_NO_MORE_FEATURES = 210010;
    public static final int SNTL_SEVERE_INTERNAL_ERROR = 210013;
    public static final int SNTL_NO_RESPONSE_TO_BROADCAST = 210017;
    public static final int SNTL_ADD_LIC_FAILED = 210019;
    public static final int SNTL_DELETE_LIC_FAILED = 210020;
    public static final int SNTL_LOCAL_UPDATE = 210021;
    public static final int SNTL_REMOTE_UPDATE = 210022;
    public static final int SNTL_VENDORIDMISMATCH = 210023;
    public static final int SNTL_MULTIPLE_VENDORID_FOUND = 210024;
    public static final int SNTL_CLK_TAMP_FOUND = 210026;
    /**
     * No constant in this class uses 210029 to 210033, so the next code after this one is 210034.
     */
    public static final int SNTL_INVALID_DOMAIN = 210028;
    public static final int SNTL_LOG_FILE_NAME_NOT_FOUND = 210034;
    public static final int SNTL_LOG_FILE_NAME_NOT_CHANGED = 210035;
    public static final int SNTL_FINGERPRINT_MISMATCH = 210036;
    public static final int SNTL_TRIAL_LIC_EXHAUSTED = 210037;
    public static final int SNTL_NO_UPDATES_SO_FAR = 210038;
    public static final int SNTL_ALL_UNITS_RELEASED = 210039;
    /**
     * 210040 and 210041 are SNTL_QUEUED_HANDLE and SNTL_ACTIVE_HANDLE, declared with the handle
     * states above; this code continues that run at 210042.
     */
    public static final int SNTL_AMBIGUOUS_HANDLE = 210042;
    public static final int SNTL_NOMORE_QUEUE_RESOURCES = 210043;
    /**
     * This is a different number from SNTL_NOT_AUTHORIZED (210027), so a check against one of the
     * two names never matches the other.
     */
    public static final int SNTL_CLIENT_NOT_AUTHORIZED = 210045;
    /**
     * No constant here uses 210046. 210049 is SNTL_SERVER_NOT_PRESENT, declared with the
     * documented codes above.
     */
    public static final int SNTL_LEADER_NOT_PRESENT = 210047;
    public static final int SNTL_SERVER_ALREADY_PRESENT = 210048;
    public static final int SNTL_FILE_OPEN_ERROR = 210050;
    public static final int SNTL_BAD_HOSTNAME = 210051;
    public static final int SNTL_DIFF_LIB_VER = 210052;
    public static final int SNTL_NON_REDUNDANT_SRVR = 210053;
    public static final int SNTL_MSG_TO_LEADER = 210054;
    public static final int SNTL_CONTACT_FAILOVER_SERVER = 210055;
    /**
     * 210056 to 210058 are the unresolved-address and invalid-IP codes declared above; this
     * continues after them.
     */
    public static final int SNTL_SERVER_FILE_SYNC = 210059;
    public static final int SNTL_POOL_FULL = 210060;
    public static final int SNTL_ONLY_SERVER = 210061;
    public static final int SNTL_FEATURE_INACTIVE = 210062;
    public static final int SNTL_MAJORITY_RULE_FAILURE = 210063;
    public static final int SNTL_CONF_FILE_ERROR = 210064;
    public static final int SNTL_NON_REDUNDANT_FEATURE = 210065;
    public static final int SNTL_NO_TRIAL_INFO = 210066;
    public static final int SNTL_TRIAL_INFO_FAILED = 210067;
    /**
     * No constant in this class uses 210068.
     */
    public static final int SNTL_NOT_LINKED_TO_INTEGRATED_LIBRARY = 210069;
    public static final int SNTL_CLIENT_COMMUTER_CODE_DOES_NOT_EXIST = 210070;
    /**
     * No constant in this class uses 210071.
     */
    public static final int SNTL_NO_MORE_COMMUTER_CODE = 210072;
    public static final int SNTL_GET_COMMUTER_INFO_FAILED = 210073;
    public static final int SNTL_UNABLE_TO_UNINSTALL_CLIENT_COMMUTER_CODE = 210074;
    public static final int SNTL_ISSUE_COMMUTER_CODE_FAILED = 210075;
    public static final int SNTL_UNABLE_TO_ISSUE_COMMUTER_CODE_OR_NON_COMM_LICENSE = 210076;
    public static final int SNTL_NOT_ENOUGH_COMMUTER_KEYS_AVAILABLE = 210077;
    public static final int SNTL_INVALID_INFO_FROM_CLIENT = 210078;
    public static final int SNTL_CLIENT_ALREADY_EXIST = 210079;
    /**
     * No constant in this class uses 210080.
     */
    public static final int SNTL_COMMUTER_CODE_ALREADY_EXIST = 210081;
    public static final int SNTL_SERVER_SYNC_IN_PROGRESS = 210082;
    public static final int SNTL_REMOTE_CHECKOUT = 210083;
    public static final int SNTL_UNABLE_TO_INSTALL_COMMUTER_CODE = 210084;
    public static final int SNTL_UNABLE_TO_GET_MACHINE_ID_STRING = 210085;
    public static final int SNTL_INVALID_MACHINEID_STR = 210086;
    /**
     * 210087 is SNTL_EXCEEDS_LICENSE_LIFE, declared above. SNTL_RDP_SESSION_FOUND (210234) is a
     * separate number, so a test for this one does not cover it.
     */
    public static final int SNTL_TERMINAL_SERVER_FOUND = 210088;
    public static final int SNTL_NOT_APPROPRIATE_LIBRARY_OR_NOT_SUPPORTED_IN_NET_ONLY_MODE = 210089;
    public static final int SNTL_INVALID_FILETYPE = 210090;
    public static final int SNTL_NOT_SUPPORTED = 210091;
    /**
     * 210092 and 210093 are SNTL_INVALID_LICENSE and SNTL_DUPLICATE_LICENSE above. No constant
     * uses 210094 to 210096.
     */
    public static final int SNTL_CANNOT_DELETE_UPGRADED_LIC = 210097;
    public static final int SNTL_UPGRADE_NOT_ALLOWED = 210098;
    public static final int SNTL_FEATURE_MARKED_FOR_DELETION = 210099;
    /**
     * No constant in this class uses 210100 or 210101.
     */
    public static final int SNTL_NETWORK_SRVR = 210102;
    public static final int SNTL_PERPETUAL_OR_REPOSITORY_LICENSE = 210103;
    public static final int SNTL_COMMUTER_CHECKOUT = 210104;
    /**
     * The SNTL_REVOKE_ERR_ codes run from 210105 to 210124 with 210122 skipped. A range test over
     * that span still needs the other revoke codes (SNTL_REVOKE_LIC_DATA_INCONSISTENT,
     * SNTL_REVOKE_EXPIRED_LIC_FOUND), which lie far outside it.
     */
    public static final int SNTL_REVOKE_ERR_NO_FEATURE = 210105;
    public static final int SNTL_REVOKE_ERR_CORRUPT_MESSAGE = 210106;
    public static final int SNTL_REVOKE_ERR_OUT_VALID_RANGE = 210107;
    public static final int SNTL_REVOKE_ERR_MD5_PLUGIN_LOAD_FAIL = 210108;
    public static final int SNTL_REVOKE_ERR_MD5_PLUGIN_EXEC_FAIL = 210109;
    public static final int SNTL_REVOKE_ERR_INSUFFICIENT_FEATURE_LICENSES = 210110;
    public static final int SNTL_REVOKE_ERR_INSUFFICIENT_DEFAULT_GROUP = 210111;
    public static final int SNTL_REVOKE_ERR_INSUFFICIENT_FREE_IN_DEFAULT = 210112;
    public static final int SNTL_REVOKE_ERR_INVALID_SESSION_ID = 210113;
    public static final int SNTL_REVOKE_ERR_INVALID_PASSWORD = 210114;
    public static final int SNTL_REVOKE_ERR_INTERNAL_SERVER = 210115;
    public static final int SNTL_REVOKE_ERR_INFINITE_GRP_DIST = 210116;
    public static final int SNTL_REVOKE_ERR_INFINITE_LIC_IN_USE = 210117;
    public static final int SNTL_REVOKE_ERR_INFINITE_LIC_FINITE_REQ = 210118;
    public static final int SNTL_REVOKE_ERR_TICKET_GENERATION = 210119;
    public static final int SNTL_REVOKE_ERR_CODGEN_VERSION_UNSUPPORTED = 210120;
    public static final int SNTL_REVOKE_ERR_RDNT_LIC_UNSUPPORED = 210121;
    /**
     * 210122 has no name in this class; the run resumes here.
     */
    public static final int SNTL_REVOKE_ERR_UNEXPECTED_AUTH_CHLG_PKT = 210123;
    public static final int SNTL_REVOKE_ERR_TRIAL_LIC_UNSUPPORED = 210124;
    public static final int SNTL_REQUIRED_LOCK_FIELDS_NOT_FOUND = 210125;
    public static final int SNTL_NOT_ENOUGH_LOCK_FIELDS = 210126;
    public static final int SNTL_REMOTE_CHECKOUT_NOT_ALLOWED_FOR_PERPETUAL_OR_REPOSITORY = 210127;
    public static final int SNTL_GRACE_LIC_INSTALL_FAIL = 210128;
    public static final int SNTL_NOT_SUPPORTED_IN_NONET_LIBRARY_OR_MODE = 210129;
    public static final int SNTL_NO_ACTIVE_HANDLE = 210130;
    public static final int SNTL_LIBRARY_NOT_INITIALIZED = 210131;
    public static final int SNTL_LIBRARY_ALREADY_INITIALIZED = 210132;
    public static final int SNTL_RESOURCE_LOCK_FAILURE = 210133;
    public static final int SNTL_INSTALL_STORE_NOT_SET = 210134;
    public static final int SNTL_NO_MORE_LICENSE_STORES = 210135;
    public static final int SNTL_NO_SUCH_LICENSE_STORE = 210136;
    public static final int SNTL_LICENSE_STORE_FULL = 210137;
    public static final int SNTL_STORE_SIZE_TOO_SMALL = 210138;
    public static final int SNTL_NO_MORE_LICENSES = 210139;
    /**
     * 210140 is SNTL_NO_SUCH_LICENSE, declared with the documented codes above.
     */
    public static final int SNTL_LICENSE_IN_USE = 210141;
    public static final int SNTL_SET_LICENSE_PRECEDENCE_FAILED = 210142;
    public static final int SNTL_STORE_ACCESS_ERROR = 210143;
    public static final int SNTL_STORE_DATA_INCONSISTENT = 210144;
    public static final int SNTL_STORE_OPEN_ERROR = 210145;
    public static final int SNTL_LICENSE_STORE_QUERY_FAILED = 210146;
    public static final int SNTL_LOCK_SELECTOR_INVALID = 210147;
    public static final int SNTL_LOCK_CODE_NOT_SUPPORTED = 210148;
    public static final int SNTL_LOCK_CODE_VER_INVALID = 210149;
    public static final int SNTL_LOCK_CODE_INVALID = 210150;
    public static final int SNTL_NO_AVAILABLE_MACHINE_ID = 210151;
    public static final int SNTL_CODE_GENERATOR_LIBRARY_FAILED = 210152;
    public static final int SNTL_TRIAL_LIC_DATA_ACCESS_ERROR = 210153;
    public static final int SNTL_TRIAL_LIC_DATA_INCONSISTENT = 210154;
    public static final int SNTL_TRIAL_LIC_DATE_RESTRICTED = 210155;
    public static final int SNTL_TRIAL_LIC_NOT_ACTIVATED = 210156;
    public static final int SNTL_CALL_SEQUENCE_ERROR = 210157;
    public static final int SNTL_RECORD_NOT_FOUND = 210158;
    public static final int SNTL_NO_MORE_RECORDS = 210159;
    public static final int SNTL_LICENSE_NOT_PROCESSED = 210160;
    public static final int SNTL_CONFIGURATION_NOT_ALLOWED = 210161;
    public static final int SNTL_EXCEEDS_MAX_SIZE = 210162;
    public static final int SNTL_VALUE_OUT_OF_RANGE = 210163;
    public static final int SNTL_PERSISTENCE_CONFIGURATION_ERROR = 210164;
    public static final int SNTL_NONET_LIBRARY = 210165;
    public static final int SNTL_STORE_ALREADY_EXISTS = 210166;
    public static final int SNTL_BACKUP_CONFIGURATION_ERROR = 210167;
    public static final int SNTL_RECORD_CORRUPT = 210168;
    public static final int SNTL_LICENSE_RECORD_EMPTY = 210169;
    public static final int SNTL_SAVE_LICENSE_FILE_WRITE_ERROR = 210170;
    public static final int SNTL_SAVE_LICENSE_FILE_ALREADY_EXISTS = 210171;
    public static final int SNTL_PERSISTENCE_STORE_FULL = 210172;
    /**
     * SNTL_CLEAN_ codes occupy 210173 to 210179 without gaps. None of them equals SNTL_SUCCESS,
     * including the ones whose names report a repair that was not needed or was completed.
     */
    public static final int SNTL_CLEAN_REPAIR_NOT_REQUIRED = 210173;
    public static final int SNTL_CLEAN_REPAIR_ATTEMPTED = 210174;
    public static final int SNTL_CLEAN_NOT_RECOVERABLE = 210175;
    public static final int SNTL_CLEAN_WRONG_FILE = 210176;
    public static final int SNTL_CLEAN_REPAIR_FAIL = 210177;
    public static final int SNTL_CLEAN_REPAIR_COMPLETE_LOSS = 210178;
    public static final int SNTL_CLEAN_REPAIR_WITH_LOSS = 210179;
    public static final int SNTL_LICENSE_NOT_LOCKED = 210180;
    public static final int SNTL_LICENSE_NOT_EXPIRED_AND_HAS_VALID_LOCK_CODE = 210181;
    public static final int SNTL_LOCK_CODE_MISMATCH = 210182;
    public static final int SNTL_HANDLER_ALREADY_REGISTERED = 210183;
    public static final int SNTL_NON_TRIAL_LICENSE = 210184;
    /**
     * 210185 is SNTL_ADD_LIC_CANCELLED_BY_USER above. Like every code here except SNTL_SUCCESS,
     * this value is nonzero, so a caller that treats any nonzero status as failure treats this one
     * as failure too.
     */
    public static final int SNTL_NO_UPDATE_REQUIRED = 210186;
    public static final int SNTL_LICENSE_ALREADY_REVOKED = 210187;
    public static final int SNTL_LICENSE_START_DATE_NOT_REACHED = 210188;
    /**
     * No constant uses 210189 to 210192. The SNTL_REHOST_ codes then run without gaps from 210193
     * to 210209.
     */
    public static final int SNTL_REHOST_BUFFER_TOO_SMALL = 210193;
    public static final int SNTL_REHOST_BUFFER_TOO_SMALL_UNEXPECTED = 210194;
    public static final int SNTL_REHOST_PARAMETERS_ERROR = 210195;
    public static final int SNTL_REHOST_UNSUPPORTED_ALGO = 210196;
    public static final int SNTL_REHOST_INVALID_DATA_FORMAT = 210197;
    public static final int SNTL_REHOST_INVALID_REQUEST_DATA = 210198;
    public static final int SNTL_REHOST_UNSUPPORTED_OPERATION_TYPE = 210199;
    public static final int SNTL_REHOST_ALLOCATE_MEMORY_FAILURE = 210200;
    public static final int SNTL_REHOST_TAG_NOT_FOUND = 210201;
    public static final int SNTL_REHOST_DIFFERENT_LOCK_INFO = 210202;
    public static final int SNTL_REHOST_LICENSE_IN_USE = 210203;
    public static final int SNTL_REHOST_UNEXPECTED_ERROR = 210204;
    public static final int SNTL_REHOST_HAVE_BEEN_REVOKED_BEFORE = 210205;
    public static final int SNTL_REHOST_REVOKE_OVER_TOTAL = 210206;
    public static final int SNTL_REHOST_LICENSE_EXIST = 210207;
    /**
     * Spelled CANCELED here but CANCELLED in SNTL_ADD_LIC_CANCELLED_BY_USER (210185) and
     * SNTL_CANCELLED_FROM_CLIENT (210254). A text search on one spelling misses the others, and
     * all three are distinct numbers.
     */
    public static final int SNTL_REHOST_CANCELED_BY_USER = 210208;
    public static final int SNTL_REHOST_STATUS_NOT_DEFINED = 210209;
    /**
     * This grace code sits in the 2102xx range, away from the 2141xx grace codes (214112 to
     * 214114). A numeric range test over either block alone misses the other.
     */
    public static final int SNTL_GRACE_CODE_LENGTH_OVERFLOW_ERROR = 210210;
    public static final int SNTL_ERROR_NO_MORE_ITEMS_OR_NO_MORE_FINGERPRINT = 210211;
    public static final int SNTL_ERROR_FILE_NOT_FOUND_OR_FINGERPRINT_NOT_FOUND = 210212;
    public static final int SNTL_LICENSE_DELETION_NOT_ALLOWED = 210213;
    /**
     * No constant in this class uses 210214.
     */
    public static final int SNTL_EXPIRED_COMMUTER_CODE = 210215;
    public static final int SNTL_COMMUTER_CODE_DATE_RESTRICTED = 210216;
    /**
     * Nonzero like every status other than SNTL_SUCCESS, although the name reports a finding
     * rather than an error.
     */
    public static final int SNTL_NEW_RECORD_FOUND = 210217;
    public static final int SNTL_NO_RECORDS_FOUND = 210218;
    public static final int SNTL_OPERATION_NOT_SUCCESSFUL = 210219;
    public static final int SNTL_ERROR_READING_SERVER_CONFIG_FILE = 210220;
    public static final int SNTL_CHECKOUT_NOT_ALLOWED_FROM_NONPRIMARY_LEADER = 210221;
    /**
     * A REHOST code outside the 210193 to 210209 run, as is SNTL_REHOST_UNSUPPORTED_PT_VERSION
     * (210236). A range test over that run does not catch either of them.
     */
    public static final int SNTL_REHOST_LIC_VERSION_NOT_SUPPORTED = 210222;
    public static final int SNTL_USAGE_FILE_TAMPERED = 210223;
    public static final int SNTL_NO_MATCH_FOUND = 210224;
    public static final int SNTL_INVALID_TCPIP_VERSION = 210225;
    public static final int SNTL_VIRTUAL_MACHINE_IS_DETECTED = 210226;
    public static final int SNTL_GRACE_LIC_TIME_TAMPER_INIT_FAIL = 210227;
    public static final int SNTL_REVOKE_LIC_DATA_INCONSISTENT = 210228;
    public static final int SNTL_TOO_MANY_OPERATIONS_IN_SINGLE_PT = 210229;
    public static final int SNTL_PT_ALREADY_EXECUTED_FOR_THIS_OPERATION = 210230;
    public static final int SNTL_PT_VENDOR_ID_MISMATCH = 210231;
    public static final int SNTL_REVOKE_EXPIRED_LIC_FOUND = 210232;
    public static final int SNTL_COMMUTER_CHECKOUT_NOT_ALLOWED = 210233;
    public static final int SNTL_RDP_SESSION_FOUND = 210234;
    public static final int SNTL_NOT_ENOUGH_COMMUTER_KEYS_FOR_DURATION = 210235;
    public static final int SNTL_REHOST_UNSUPPORTED_PT_VERSION = 210236;
    /**
     * Despite SUCCESS in the name, this value is not SNTL_SUCCESS (0), so comparing a status with
     * SNTL_SUCCESS reports it as unequal.
     */
    public static final int SNTL_DEFERRED_REVOCATION_SUCCESS = 210237;
    public static final int SNTL_LIC_ALREADY_SCHEDULED_FOR_DEFERRED_REVOKE = 210238;
    public static final int SNTL_OPERATION_NOT_ALLOWED_AFTER_DEFERRED_REVOCATION = 210239;
    public static final int SNTL_DEFERRED_REVOCATION_NOT_ALLOWED = 210240;
    public static final int SNTL_USAGE_LOG_BACKUP_DISABLED = 210241;
    public static final int SNTL_COMMUTER_DATA_INCONSISTENT = 210242;
    public static final int SNTL_NON_INTENDED_SERVER_CONTACTED = 210243;
    public static final int SNTL_OPERATION_ONLY_ALLOWED_ON_LEADER_SERVER = 210244;
    public static final int SNTL_LICENSE_UPGRADE_DENIED = 210245;
    /**
     * No constant in this class uses 210246 or 210247.
     */
    public static final int SNTL_LOWER_SIGNING_KEYINDEX_IN_LIC = 210248;
    /**
     * No constant in this class uses 210249.
     */
    public static final int SNTL_INCOMPATIBLE_COMMUTER_CODE = 210250;
    public static final int SNTL_COMMUTER_CODE_TOO_OLD = 210251;
    public static final int SNTL_LEASE_LICENSE_CANCELLED = 210252;
    public static final int SNTL_LEASE_INPROGRESS = 210253;
    public static final int SNTL_CANCELLED_FROM_CLIENT = 210254;
    public static final int SNTL_SCC_COMMUNICATION_FAILED = 210255;
    public static final int SNTL_ZOMBIE_LOGIN_SESSION = 210256;
    public static final int SNTL_USER_SESSION_TERMINATED = 210257;
    public static final int SNTL_SCC_MACHINE_FINGERPRINT_CHANGED = 210258;
    public static final int SNTL_SCC_MACHINE_NOT_FOUND = 210259;
    public static final int SNTL_SCC_CUSTOMER_NOT_FOUND = 210260;
    /**
     * 210261 is SNTL_NONCLOUD_LIC_ADDED_ON_CLOUD_LM, declared with the documented codes above.
     */
    public static final int SNTL_NOT_SUPPORTED_IN_CLOUDLM_MODE = 210262;
    public static final int SNTL_CLOUDLM_MODE_NOT_SUPPORTED_IN_NONSCP_LIBRARY = 210263;
    public static final int SNTL_CLOCK_SKEW_ERROR = 210264;
    /**
     * Resumes the 2141xx run declared above, which ends at SNTL_BUFFER_TOO_SMALL (214110).
     * Nonzero, and so distinct from SNTL_SUCCESS.
     */
    public static final int SNTL_NO_SUCCESS = 214111;
    public static final int SNTL_GRACE_EXPIRED = 214112;
    /**
     * 214113 is SNTL_GRACE_INVALID_STATE above. Together with 214112 and this code, it forms the
     * 2141xx grace group. The other grace codes (210128, 210210, 210227) sit in the 2102xx range.
     */
    public static final int SNTL_GRACE_HOURS_EXHAUSTED = 214114;
    /**
     * With this code the 2141xx values run from 214097 to 214115 without gaps. 214097 carries two
     * names, SNTL_BADHANDLE and SNTL_INVALID_LOGIN_SESSION.
     */
    public static final int SNTL_INSUFFICIENTUNITS_ON_FOLLOWER = 214115;
    
    /** Invalid session for logout, refresh, id logout, or transfer operations */
    public static final int SNTL_INVALID_LOGIN_SESSION=214097;
    /** invalid application context handle */
    public static final int SNTL_INVALID_APP_CONTEXT = 220001;
    /** Invalid usage attribute key */
    public static final int SNTL_INVALID_ATTR_KEY = 220002;
    /** Invalid usage attribute value */
    public static final int SNTL_INVALID_ATTR_VALUE = 220003;
    /** The attribute used is deprecated */
    public static final int SNTL_DEPRECATED_ATTR = 220004;

    /** After Logoff call , context instance is reused */
    public static final int SNTL_ACTIVE_LOGIN_SESSION_EXIST = 220005;
    /** Max. Feature name length, excluding null character */
    public static final int SNTL_MAX_FEATURE_NAME_LEN = 25;
    /** Max. Feature version length, excluding null character */
    public static final int SNTL_MAX_FEATURE_VERSION_LEN = 12;
    /** Max. server name length, excluding null character */
    public static final int SNTL_MAX_SERVER_NAME_LEN = 64;
    /** Max. vendor usage data length, excluding null character */
    public static final int SNTL_MAX_VENDOR_USAGE_DATA_LEN = 255;
    /** Max. challenge data length, excluding null character */
    public static final int SNTL_MAX_CHAL_DATA_LEN = 30;
    /** Max. response length, excluding null character */
    public static final int SNTL_MAX_RESP_DATA_LEN = 16;
    /** Max. vendor identifier length, excluding null character */
    public static final int SNTL_MAX_VENDOR_IDENTIFIER_LEN = 25;
    /** Max. custom hostname length, excluding null character */
    public static final int SNTL_MAX_CUSTOM_HOSTNAME_LEN = 31;
    /** Max. identity username length, excluding null character */
    public static final int SNTL_MAX_IDENTITY_USERNAME_LEN = 31;
    /** Max. file path length, excluding null character */
    public static final int SNTL_MAX_FILE_PATH_LEN = 256;

    /**
     * A compile-time String constant, so its text is copied into callers at build time. The value
     * starts with two spaces, has a line break inside, and ends with two line breaks. Printing it
     * with println therefore leaves two blank lines after it, unless the caller trims it.
     */
    public static final String SNTL_COPYRIGHT_STR = "  Copyright (C) 2023 EXAMPLE CORP\n       All Rights Reserved.\n\n";

    /** "yes" is user-defined string for boolean data type attributes
     *  @see LM_ATTR Example:  SNTL_ATTR_APPCONTEXT_CONTACT_SERVER */
    public static final String SNTL_ATTR_YES = "yes";

    /** "no" is user-defined string for boolean data type attributes
     * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_CONTACT_SERVER */
    public static final String SNTL_ATTR_NO = "no";

    /** Callback type for custom fingerprinting. When current callback type is this string,
     * Callback is invoked with SNTL_BUTYPE_USER_FINGERPRINTING bubble type. */
    public static final String SNTL_CALLBACK_TYPE_CUSTOM_FINGERPRINT = "customFingerprint";

    /** Callback type for custom trace writer. When current callback type is this string,
     * Callback is invoked with SNTL_BUTYPE_USER_TRACEWRITER bubble type. */
    public static final String SNTL_CALLBACK_TYPE_CUSTOM_TRACE_WRITER = "customTraceWriter";

    /** Terminal services and remote desktop services can be disabled; so in this mode, client application will
     * continue to execute when connected through terminal services or remote desktop and not be restricted by
     * Sentinel LDKNET.
     * @see LM_ATTR SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION Example:
     * <pre>
     * context.setAttribute(SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION,
     *                   SNTL_CONTROL_REMOTE_NONE);
     * </pre> */
    public static final String SNTL_CONTROL_REMOTE_NONE = "allow-terminal-allow-rdp";

    /** Terminal services and remote desktop services can be enabled; so in this mode, client will not be able to log
     * into server when connected through terminal services or remote desktop.
     * @see LM_ATTR SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION Example:
     * <pre>
     * context.setAttribute(SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION,
     *                   SNTL_CONTROL_REMOTE_BOTH_TYPES);
     * </pre> */
    public static final String SNTL_CONTROL_REMOTE_BOTH_TYPES = "disallow-terminal-disallow-rdp";

    /** Terminal services is allowed and remote desktop services is disabled; so in this mode, client will not be
     * able to log in if it is accessed through remote desktop services
     * @see LM_ATTR SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION Example:
     * <pre>
     * context.setAttribute(SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION,
     *                   SNTL_CONTROL_REMOTE_ONLY_TERMINAL);
     * </pre> */
    public static final String SNTL_CONTROL_REMOTE_ONLY_TERMINAL = "disallow-terminal-allow-rdp";

    /** Signing index for RSA */
    public static final String SNTL_RSA_SIGNING_KEY_INDEX = "1";
    /** Default signing index
     * @see LM_ATTR SNTL_ATTR_APPCONTEXT_MINIMUM_SIGNING_KEY_INDEX */
    public static final String SNTL_DEFAULT_SIGNING_KEY_INDEX = SNTL_RSA_SIGNING_KEY_INDEX;
    /** Signing index for AES */
    public static final String SNTL_AES_SIGNING_KEY_INDEX = "0";

    /** This loopback address connects to cloud based Sentinel License Manager (Sentinel License Manager) server
     * @see LM_ATTR SNTL_ATTR_APPCONTEXT_CONTACT_SERVER */
    public static final String SNTL_CLOUDLM = "sntl-cloudlm";

    // Possible values of the error file setting

    /**
     * To indicate that error file value will be set to no files.
     */
    public static final String SNTL_ERROR_FILE_NONE = "none";
    /**
     * To indicate that error file value will be set to stdout.
     */
    public static final String SNTL_ERROR_FILE_STDOUT = "stdout";
    /**
     * To indicate that error file value will be set to stderr.
     */
    public static final String SNTL_ERROR_FILE_STDERR = "stderr";

    /** This string specifies if client should check for an active Sentinel License Manager server when calling
     * context.login().
     * @see #login() */
    public static final String SNTL_ATTR_APPCONTEXT_CONTACT_SERVER = "appcontext_contact_server";

    /**
     * This string specifies the timeout in milliseconds for TCP connections with the network server used in all
     * licensing functions (Login/Logout/Transfer/etc.). If TCP connection doesn't respond within the specified
     * timeout, operation will be aborted and an error like "No server running" will be reported to the
     * user application.
     * @see #login()
     * @see #transfer()
     * @see #logout()
     */
    public static final String SNTL_ATTR_APPCONTEXT_NETWORK_TIMEOUT = "appcontext_network_timeout";

    /**
     * This string specifies if client should prevent the user application from running on a terminal server or
     * through remote desktop services when calling context.login()
     * @see #login() */
    public static final String SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION = "appcontext_control_remote_session";

    /**
     * This string specifies if grace mode is requested by the client when calling LM_HANDLE
     *  ::login and start the grace feature session if available
     * @see #login() */
    public static final String SNTL_ATTR_APPCONTEXT_REQUEST_GRACE = "appcontext_request_grace";

    /**
     * This string specifies whether the client is allowed to renew licensing information during the check-in
     * or check-out request. Allowed values are yes and no, where yes specifies that the client can refresh the
     * licensing information during the check-out or check-in request.
     * @see LM_ATTR Example:  SNTL_ATTR_APPCONTEXT_ENABLE_LOCAL_RENEWAL,
     * @see #logout()
     * @see #login() */
    public static final String SNTL_ATTR_APPCONTEXT_ENABLE_LOCAL_RENEWAL =
                                       "appcontext_enable_local_renewal";
    
    /**
     * Attribute to set any arbitrary hostname on the client. This arbitrary hostname is registered with the server and
     * used for all licensing operations.
     * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_HOSTNAME
     */
    public static final String SNTL_ATTR_APPCONTEXT_HOSTNAME = "appcontext_hostname";

    /**
     * Attribute used to set the server port on client.
     * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_SERVER_PORT
     */
    public static final String SNTL_ATTR_APPCONTEXT_SERVER_PORT = "appcontext_server_port";

    /**
     * This parameter controls broadcast interval in seconds.
     * @see LM_ATTR  SNTL_ATTR_APPCONTEXT_BROADCAST_INTERVAL
     */
    public static final String SNTL_ATTR_APPCONTEXT_BROADCAST_INTERVAL = "appcontext_broadcast_interval";

    /** Attribute to configure the default error handler */
    public static final String SNTL_ATTR_APPCONTEXT_DEFAULT_ERROR_HANDLER = "appcontext_default_error_handler";

    /**
     * This string, if set to yes, specifies that the client can refresh the licensing information from the
     * server at regular intervals automatically.
     */
    public static final String SNTL_ATTR_APPCONTEXT_AUTO_REFRESH = "appcontext_auto_refresh";

    /** Attribute to set the friendly display name for ethernet network (as returned by Win32 API GetAdaptersInfo() )
        to be used for generating the machine ID */
    /**
     * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_XDISPLAYNAME
     */
    public static final String SNTL_ATTR_APPCONTEXT_XDISPLAYNAME = "appcontext_xdisplayname";

    /**Attribute for clients to provide an alternate string for sharing a license across multiple clients.
    * for lock type SNTL_LOCK_VENDORID, lock data does not need to provide a value, it is provided dynamically through this setting
    * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_VENDOR_DEFINED_SHARINGID
    */
    public static final String SNTL_ATTR_APPCONTEXT_VENDOR_DEFINED_SHARINGID = "appcontext_vendor_defined_sharingid";
    /**
     * Attribute setting to enforce that client is able to work with non-RSA algorithm like AES.
     * @see #setAttribute(String key, String value)
     *
     * @see LM_ATTR  SNTL_ATTR_APPCONTEXT_MINIMUM_SIGNING_KEY_INDEX
     */
    public static final String SNTL_ATTR_APPCONTEXT_MINIMUM_SIGNING_KEY_INDEX =
        "appcontext_minimum_signing_key_index";

    /**
     * This attribute setting holds a valid IP address/hostname in string format (null-terminated) and can be used to
     * configure a list of pre-determined servers to use for network operations. Setting this value has no effect on
     * the local operations.
     * For example: "127.0.0.1, localhost".At the time of login, client would try to
     * contact network defined by SNTL_ATTR_APPCONTEXT_CONTACT_SERVER_LIST first.If anything found on network, then
     * client would use servers from network containing the server information. If broadcast is not supported, then in
     * cases where SNTL_ATTR_APPCONTEXT_CONTROL_REMOTE_SESSION is not configured, or is configured with a value other
     * than APPCONTEXT_RDP_NONE  client would use this list to contact. Broadcast request would be made by client
     * purely based on list of server provided in this attribute setting. A failover server is selected, one which
     * responds back to the broadcast request. In cases where local operations are supported and are operation types,
     * setting this value has no effect on those local operations.
     * <b> Warning: This property should not be modified directly after login.</b>
     * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_CONTACT_SERVER_LIST
     */
    public static final String SNTL_ATTR_APPCONTEXT_CONTACT_SERVER_LIST= "appcontext_contact_server_list";

    /**
    * This attribute setting controls whether exhaustive broadcast is sent by client at the time
    * client contacts a server and on subsequent logins.
    * Sending exhaustive broadcast can be useful in configurations where Sentinel License Manager servers might be
    * located on multiple different segments with multiple different sub-net masks.
    * <b>Note:</b>Exhaustive broadcast requests consume CPU and network resources on shared network environments
    * and so this should be only enabled as a last resort to connect with Sentinel License Manager servers in clients.
    * @see LM_ATTR Example: SNTL_ATTR_APPCONTEXT_ENABLE_EXHAUSTIVE_BROADCAST
    */
    public static final String SNTL_ATTR_APPCONTEXT_ENABLE_EXHAUSTIVE_BROADCAST = "appcontext_enable_exhaustive_broadcast";

    /**
     * Attribute setting for client to set the feature version and report it to the Sentinel License Manager
     * server when calling context.login().
     * @see #login()
     */
    public static final String SNTL_ATTR_LOGIN_FEATURE_VERSION = "login_feature_version";

    /**
     * Attribute setting for client to set the value and report it to the Sentinel License Manager server when calling context.login().
     * @see #login()
     */
    public static final String SNTL_ATTR_LOGIN_UNITS_REQUIRED = "login_units_required";

    /**
     * Attribute setting for client to set the value opaque and extensible and report it to the Sentinel License Manager server
     * in a encrypted form when calling login.
     * @see #setAttribute(String key, String value)
     *
     * @see LM_ATTR  SNTL_ATTR_LOGIN_VENDOR_USAGE_DATA Example: context.setAttribute(SNTL_ATTR_LOGIN_VENDOR_USAGE_DATA,"Helloworld");
     */
    public static final String SNTL_ATTR_LOGIN_VENDOR_USAGE_DATA = "login_vendor_usage_data";

    /**
     * Attribute setting for client, which requires secrets to be challenged for the login request.
     * @see #login()
     */
    public static final String SNTL_ATTR_LOGIN_CHALLENGE_SECRET = "login_challenge_secret";

    /**
     * Attribute setting for client to set challenge data associated with challenge secret when calling
     *
     * context.login().
     * @see #login()
     */
    public static final String SNTL_ATTR_LOGIN_CHALLENGE_DATA = "login_challenge_data";

    /**
     * With shared usage and static locks enabled on system and user space NLTs, client can specify an isolation
     * tag which establishes a logical isolation on a shared NLT which prevents interference from other non-matching
     * clients.
     * Attribute setting for client to use when calling context.login(), This string should match with the corresponding
     * NLT property or NLT sharing will be denied.
     * <b> Warning: This property should not be modified directly after login. </b>
     * @see #login()
     * @see LM_ATTR  SNTL_ATTR_LOGIN_VENDOR_ISOLATION_IDENTIFIER
     * Example: context.setAttribute(SNTL_ATTR_LOGIN_VENDOR_ISOLATION_IDENTIFIER, "HELLOWORLD");
     */

    public static final String SNTL_ATTR_LOGIN_VENDOR_ISOLATION_IDENTIFIER =
        "login_vendor_isolation_identifier";

    /**
     * Attribute setting for client to ignore grace error when calling LM_HANDLE::login and start the grace feature
     * session if available
     * @see #login()
     */
    public static final String SNTL_ATTR_LOGIN_IGNORE_GRACE_ERROR = "login_ignore_grace_error";

    /**
     * With shared usage enabled on NLTs, session specific identifies are required to retrieve license information.
     * This setting helps in retrieving units that have checked out this identify string.
     * Attribute setting for client to use when calling context.login(), This string can be shown the online report
     * for reporting.
     * @see #login()
     * @see LM_ATTR  SNTL_ATTR_LOGIN_IDENTITY_STRING
     * Example: context.setAttribute(SNTL_ATTR_LOGIN_IDENTITY_STRING, "HELLOWORLD");
     */

    public static final String SNTL_ATTR_LOGIN_IDENTITY_STRING =
        "login_identity_string";

    /**
     * Attribute setting for client to set the multiplier value for calculating the usage report units count.
     * @see #login()
     * @see #refresh()
     * @see #transfer()
     * @see #logout()

     * @see LM_ATTR  SNTL_ATTR_LOGIN_USAGE_COUNT_MULTIPLIER
     * Example: context.setAttribute(SNTL_ATTR_LOGIN_USAGE_COUNT_MULTIPLIER, "0");
     */
    public static final String SNTL_ATTR_LOGIN_USAGE_COUNT_MULTIPLIER = "login_usage_count_multiplier";

    /**
     * Attribute setting for client to disable the grace mode broadcast.
     * @see #login()
     * @see #logout()
     * @see LM_ATTR SNTL_ATTR_LOGIN_DISABLE_GRACE_BROADCAST
     * Example: context.setAttribute(SNTL_ATTR_LOGIN_DISABLE_GRACE_BROADCAST, "yes");
     */
    public static final String SNTL_ATTR_LOGIN_DISABLE_GRACE_BROADCAST = "login_disable_grace_broadcast";

    /**
     * Attribute setting for client to indicate that user application is a zombie session.
     * @see #login()
     * @see #logout()
     * @see LM_ATTR SNTL_ATTR_LOGIN_ZOMBIE_SESSION
     * Example: context.setAttribute(SNTL_ATTR_LOGIN_ZOMBIE_SESSION, true);
     */
    public static final String SNTL_ATTR_LOGIN_ZOMBIE_SESSION = "login_zombie_session";


    /**
     * Attribute setting for client to specify identifiers to consider the user session as duplicate during login.
     * Possible Values for this field are hostname, username, machine fingerprint or combination of these. We can use
     * bitwise ‘or’ of all possible values. If ‘0’ value will be used then user application session will not be
     * considered as a duplicate.
     * @see #login()
     * @see #logout()
     * @see LM_ATTR SNTL_ATTR_LOGIN_ZOMBIE_SESSION_IDENTIFIER_MASK
     * Example: context.setAttribute(SNTL_ATTR_LOGIN_ZOMBIE_SESSION_IDENTIFIER_MASK,IDENTIFIER_HOSTNAME|IDENTIFIER_USERNAME);
     */
    public static final String SNTL_ATTR_LOGIN_ZOMBIE_SESSION_IDENTIFIER_MASK = "login_zombie_session_identifier_mask";

    // Predefined values for attribute SNTL_ATTR_LOGIN_ZOMBIE_SESSION_IDENTIFIER_MASK
    /**
     * For SetAttribute()
     */
    public static final int SNTL_ZOMBIE_SESSION_IDENTIFIER_HOSTNAME = 0x01;

    /**
     * For SetAttribute()
     */
    public static final int SNTL_ZOMBIE_SESSION_IDENTIFIER_USERNAME = 0x02;

    /**
     * For SetAttribute()
     */
    public static final int SNTL_ZOMBIE_SESSION_IDENTIFIER_MACHINE_FINGERPRINT = 0x04;

    /**
     * For SetAttribute()
     */
    public static final int SNTL_ZOMBIE_SESSION_IDENTIFIER_ALL = SNTL_ZOMBIE_SESSION_IDENTIFIER_HOSTNAME
            | SNTL_ZOMBIE_SESSION_IDENTIFIER_USERNAME | SNTL_ZOMBIE_SESSION_IDENTIFIER_MACHINE_FINGERPRINT;

	/**
     * Attribute setting for client to set the value opaque and extensible and report it to the Sentinel License Manager
     * server in a encrypted form when calling refresh.
     * @see #setAttribute(String key, String value)
     *
     * @see LM_ATTR  SNTL_ATTR_REFRESH_VENDOR_USAGE_DATA Example: context.setAttribute(SNTL_ATTR_REFRESH_VENDOR_USAGE_DATA,"Helloworld");
     */
    public static final String SNTL_ATTR_REFRESH_VENDOR_USAGE_DATA = "refresh_vendor_usage_data";

    /**
     * Attribute setting for client, which requires secrets to be challenged for the refresh request.
     * @see #refresh()
     */
    public static final String SNTL_ATTR_REFRESH_CHALLENGE_SECRET = "refresh_challenge_secret";

    /**
     * Attribute setting for client to set challenge data associated with challenge secret when calling
     * context.refresh().
     * @see #refresh()
     */
    public static final String SNTL_ATTR_REFRESH_CHALLENGE_DATA = "refresh_challenge_data";

    /**
     * To turn it on without explicitly logging out, set SNTL_ATTR_REFRESH_GRACE_SWITCH_TIME attribute by passing value
     * as number of minutes after which switch to grace session should occur. This needs to be used along with
     * LM_ATTR SNTL_ATTR_APPCONTEXT_REQUEST_GRACE attribute for grace session to start.  During every refresh,
     * SNTL_ATTR_REFRESH_GRACE_SWITCH_TIME value can be modified, and if set to 0, then grace session will not be
     * started until SNTL_ATTR_REFRESH_GRACE_SWITCH_TIME attribute is again set for switching.
     *
     * @see #refresh()
     *
     * @see LM_ATTR  SNTL_ATTR_REFRESH_GRACE_SWITCH_TIME
     * Example: context.setAttribute(SNTL_ATTR_REFRESH_GRACE_SWITCH_TIME, "60");
     */
    public static final String SNTL_ATTR_REFRESH_GRACE_SWITCH_TIME = "refresh_grace_switch_time";

    /**
	 * Attribute setting for client to renew the licenses without having an active client session as of now with the
     * server by specifying the units required.
     * @see #refresh()
	 */
	public static final String SNTL_ATTR_REFRESH_UNITS_REQUIRED = "refresh_units_required";

    /**
     * Attribute setting for client to set the multiplier value for calculating the usage report units count.
     * @see #login()
     * @see #refresh()
     * @see #transfer()
     * @see #logout()

     * @see LM_ATTR  SNTL_ATTR_REFRESH_USAGE_COUNT_MULTIPLIER
     * Example: context.setAttribute(SNTL_ATTR_REFRESH_USAGE_COUNT_MULTIPLIER, "0");
     */
    public static final String SNTL_ATTR_REFRESH_USAGE_COUNT_MULTIPLIER = "refresh_usage_count_multiplier";

    /**
     * Attribute setting for client to set the value opaque and extensible and report it to the Sentinel License Manager
     * server in a encrypted form when calling logout.
     * @see #setAttribute(String key, String value)
     *
     * @see LM_ATTR SNTL_ATTR_LOGOUT_VENDOR_USAGE_DATA Example: context.setAttribute(SNTL_ATTR_LOGOUT_VENDOR_USAGE_DATA,"Helloworld");
     */
    public static final String SNTL_ATTR_LOGOUT_VENDOR_USAGE_DATA = "logout_vendor_usage_data";

    /**
     * Attribute setting to indicate number of license units that needs to be logged out.
     * @see #setAttribute(String key, String value)
     *
     * @see LM_ATTR SNTL_ATTR_LOGOUT_UNITS_TO_RELEASE Example: context.setAttribute(SNTL_ATTR_LOGOUT_UNITS_TO_RELEASE,0);
     */
    public static final String SNTL_ATTR_LOGOUT_UNITS_TO_RELEASE = "logout_units_to_release";

    /**
     * Attribute setting for client to set the multiplier value for calculating the usage count.
     * @see #logout()
     * @see LM_ATTR SNTL_ATTR_LOGOUT_USAGE_COUNT_MULTIPLIER Example: context.setAttribute(SNTL_ATTR_LOGOUT_USAGE_COUNT_MULTIPLIER, "0");
     */
    public static final String SNTL_ATTR_LOGOUT_USAGE_COUNT_MULTIPLIER = "logout_usage_count_multiplier";
    
    // User and System name attribute 
    /**
     * @see #setAttribute(String key, String value)
     *
     * @see LM_ATTR SNTL_ATTR_IDENTITY_USERNAME
     */
    public static final String SNTL_ATTR_IDENTITY_USERNAME = "identity_username";
    
    // Bit masks for LM_MAC_CORE_DATAS
    public static final int SNTL_LOCK_ID_PROM = 0x01;
    /**
     * Each lock mask is one distinct bit, so masks combine with | and are tested with &. For
     * example, SNTL_LOCK_IP_ADDR | SNTL_LOCK_HOSTNAME is 0x02 | 0x08 = 0x0A, and (mask &
     * SNTL_LOCK_HOSTNAME) != 0 tests a single field.
     */
    public static final int SNTL_LOCK_IP_ADDR = 0x02;
    public static final int SNTL_LOCK_DISK_ID = 0x04;
    public static final int SNTL_LOCK_HOSTNAME = 0x08;
    public static final int SNTL_LOCK_ETHERNET = 0x10;
    /**
     * No constant in this class uses bits 0x20 or 0x40, so this mask jumps from 0x10 to 0x80.
     */
    public static final int SNTL_LOCK_PORTABLE_SERV = 0x80;
    public static final int SNTL_LOCK_CUSTOM = 0x0100;
    /**
     * No constant in this class uses bit 0x200.
     */
    public static final int SNTL_LOCK_CUSTOMEX = 0x0400;
    public static final int SNTL_LOCK_HARD_DISK_SERIAL = 0x0800;
    public static final int SNTL_LOCK_CPU_INFO = 0x1000;
    public static final int SNTL_LOCK_UUID = 0x2000;
    /**
     * The union of the eleven masks above: 0x1F | 0x80 | 0x100 | 0x400 | 0x800 | 0x1000 | 0x2000 =
     * 0x3D9F (15775). Because the masks share no bits, this also equals their sum. A new mask must
     * be added here by hand, or it is left out of this value. The field must stay below every mask
     * it names, since Java rejects a forward reference to a static field in an initializer. (x &
     * ~SNTL_LOCK_ALL) != 0 is true exactly when x has a bit that none of these masks name.
     */
    public static final int SNTL_LOCK_ALL = (SNTL_LOCK_ID_PROM|SNTL_LOCK_IP_ADDR|SNTL_LOCK_DISK_ID|SNTL_LOCK_HOSTNAME|SNTL_LOCK_ETHERNET|SNTL_LOCK_CUSTOM|SNTL_LOCK_PORTABLE_SERV|SNTL_LOCK_CUSTOMEX|SNTL_LOCK_HARD_DISK_SERIAL|SNTL_LOCK_CPU_INFO|SNTL_LOCK_UUID);

    /**
     * Attribute setting for client to set the value and request the Sentinel License Manager server to transfer the
     * licenses to another Sentinel License Manager server when calling context.transfer().
     * @see #transfer()
	 */
	public static final String SNTL_ATTR_TRANSFER_UNITS_REQUIRED = "transfer_units_required";

	/**
     * Attribute setting for client to transfer the type of named user licenses to another client based on the lockmask
     * value.
     * @see #transfer()
	 */
	public static final String SNTL_ATTR_TRANSFER_LOCK_MASK = "transfer_lock_mask";

	/**
     * Attribute setting for client to set the extension date of transferred licenses to the client during the
     * server-to-server transfer request.
     * @see #transfer()
	 */
	public static final String SNTL_ATTR_TRANSFER_EXTENSION_IN_DAYS = "transfer_extension_in_days";

	/**
     * Attribute setting for client to set the opaque and extensible value that reports to the Sentinel License Manager
     * server when calling transfer.
     * @see #transfer()
	 */
	public static final String SNTL_ATTR_TRANSFER_VENDOR_USAGE_DATA = "transfer_vendor_usage_data";

	/**
     * Attribute setting for client to set the identity string and report it to the Sentinel License Manager server
     * when calling context.transfer().
     * @see #transfer()
     */
    public static final String SNTL_ATTR_TRANSFER_IDENTITY_STRING  =  "transfer_identity_string";

    /**
     * Attribute setting for client to generate trace on this file if setTrace() API is used to turn on the trace.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_TRACE_WRITER_FILE = "config_trace_writer_file";

    /**
     * Attribute setting for client to set the trace level by passing a pipe-delimited string of the trace options to
     * this variable.
     * <pre>
     * Allowed values for trace_function :
     *     all, entry, exit
     * Allowed value for trace_error:
     *     all, fatal, errors, warnings, info, debug
     *
     * Example:  context.setAttribute(SNTL_ATTR_CONFIG_TRACE_LEVEL,
     *               SNTL_ATTR_CONFIG_TRACE_FUNCTION + "=all"
     *             + "|"
     *             + SNTL_ATTR_CONFIG_TRACE_ERROR + "=fatal"
     *               );
     *
     * or
     *
     * context.setAttribute(SNTL_ATTR_CONFIG_TRACE_LEVEL,
     *             SNTL_ATTR_CONFIG_TRACE_FUNCTION + "=entry"
     *             + "|"
     *             + SNTL_ATTR_CONFIG_TRACE_FUNCTION + "=exit"
     *             + "|"
     *              + SNTL_ATTR_CONFIG_TRACE_ERROR + "=fatal"
     *             + "|"
     *             + SNTL_ATTR_CONFIG_TRACE_ERROR + "=error"
     *          );
     *
     * </pre>
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_TRACE_LEVEL = "config_trace_level";

    /**
     * Attribute setting for client to set the filename so that the client can use it as the "lservrc" file name. Local
     * features are the default targets of the lservrc file.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_LSERVRC_FILE = "config_lservrc_file";
    
    /**
     * Attribute setting for client to enable Sentinel Cloud Connector as configured by the config file(lserver.xml). If
     * set, this will allow Sentinel Cloud Connector parameters as set using lservrc only on the first Sentinel Cloud Connector
     * initialization.
     *
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_USE_CONFIG_FILE = "config_scp_use_config_file";
    
    /**
     * Attribute setting for client to set specific YPS address for Sentinel Cloud Connector connection, along with the protocol. If no
     * protocol is specified then HTTPS is used.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_YPS_ADDRESS = "config_scp_yps_address";
    
    /**
     * Attribute setting for client to set specific SCC cloud URL for Sentinel Cloud Connector connection, along with the protocol. If no
     * protocol is specified then HTTPS is used.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_TENANT_HOST_ADDRESS = "config_scp_tenant_host_address";
    
    /**
     * Attribute setting for client to set specific fingerprint friendly name if not provided using setMachineName or
     * setProperty interface.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_FINGERPRINT_FRIENDLYNAME = "config_scp_fingerprint_friendlyname";

    /**
     * Attribute setting for client to set the timeout for YPS communication
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_CONNECTION_TIMEOUT = "config_scp_connection_timeout";

    /**
     * Attribute setting for client to set the retry count for connection to YPS
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_CONNECTION_RETRY_COUNT = "config_scp_connection_retry_count";

    /**
     * Attribute setting for client to set the proxy mode.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PROXY_MODE = "config_scp_proxy_mode";

    /**
     * Attribute setting for client to set the proxy host for Sentinel Cloud Connector connection
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PROXY_HOST = "config_scp_proxy_host";

    /**
     * Attribute setting for client to set the proxy user for Sentinel Cloud Connector connection
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PROXY_USER = "config_scp_proxy_user";

    /**
     * Attribute setting for client to set the password for the provided proxy user for Sentinel Cloud Connector connection
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PROXY_PASSWORD = "config_scp_proxy_password";

    /**
     * Attribute setting for client to set the proxy port for Sentinel Cloud Connector connection
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PROXY_PORT = "config_scp_proxy_port";

    /**
     * Attribute setting for client to set the path to PAC file
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PROXY_PAC = "config_scp_proxy_pac";

    /**
     * Attribute setting for client to use provided pkey id for cloudlm registration with EMS
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PKID = "config_scp_pkid";

    /**
     * Attribute setting for client to set the product variant to be used for Sentinel Cloud Connector
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PRODUCT_VARIANT = "config_scp_product_variant";

    /**
     * Attribute setting for client to set the product qunatity to be used for Sentinel Cloud Connector
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PRODUCT_QUANTITY = "config_scp_product_quantity";

    /**
     * Attribute setting for client to set the customer ID to be used for Sentinel Cloud Connector
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_CUSTOMERID = "config_scp_customerid";

    /**
     * Attribute setting for client to set the registration token to be used for Sentinel Cloud Connector
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_REGISTRATION_TOKEN = "config_scp_registration_token";

    /**
     * Attribute setting for client to set product offer ID that can be shared publicly.
     * Example:"Axzmzkzmz". This would make product, which will be available for all customers.
     * Example:"AXzmzkzmz1,AXzmzkzmz2,AXzmzkzmz3" This would make 3 different product offer available for all customers.
     * Incase of invalid product offer ID, library initialization would fail to compose supported product list.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_PRODUCT_KEY_LIST = "config_scp_product_key_list";

    /**
     * Attribute setting for client to set specific customer or list of customer IDs supported(private or public product).
     * Example: SC-Z12345678, SC-Z87654321
     * Incase of invalid Customer ID, library initialization would fail to compose supported product list.
     * @see #setAttribute(String key, String value)
     */
    public static final String SNTL_ATTR_CONFIG_SCP_CUSTOMER_LIST = "config_scp_customer_key_list";

    /**
     * Attribute value to check if setTrace() function entry/exit traces are turned on.
     * This is the value string for SNTL_ATTR_CONFIG_TRACE_LEVEL.
     * Example: context.getAttribute(SNTL_ATTR_CONFIG_TRACE_LEVEL,
     *               SNTL_ATTR_CONFIG_TRACE_FUNCTION)
     * @see #getAttribute(String key)
     */
    public static final String SNTL_ATTR_CONFIG_TRACE_FUNCTION = "trace_function";

    /**
     * Atribute value to check if setTrace() function error traces are turned on.
     * This is The value string for SNTL_ATTR_CONFIG_TRACE_LEVEL.
     * Example: context.getAttribute(SNTL_ATTR_CONFIG_TRACE_LEVEL,
     *               SNTL_ATTR_CONFIG_TRACE_ERROR)
     * @see #getAttribute(String key)
     */

    public static final String SNTL_ATTR_CONFIG_TRACE_ERROR = "trace_error";

    /**
     * Get general information related to the server, client, client thread, features and locks in session.
     *  <p> For example, list of features currently acquired by the client, library, etc.
     *  Server information includes server hostname,server address, server version and stacks supported.
     *  Application information includes client (host) authorized feature list, vendor usage data, application process ID,
     *  application thread ID, and client hostname. 
     *  Locks are user and system specific information chosen and keyed by Sentinel LDK library internally based on 
     *  machine and network information. 
     * 
     * @see #SNTL_SESSIONINFO_LATEST
     * @see #SNTL_SESSIONINFO
     * @see #SNTL_SESSIONINFO_VERSION(String)
     */

    /** Default SNTL_SESSIONINFO query string with no version number */
    public static final String SNTL_SESSIONINFO = "<sentinelQuery query=\"sessionInfo\"/>";

    /**
     *<p> This function does the same operation as SNTL_SESSIONINFO with version number support
     *
     * @see #SNTL_SESSIONINFO_LATEST
     * @see #SNTL_SESSIONINFO_VERSION(String)
     * </p>
     */
    public static String SNTL_SESSIONINFO_VERSION(String version){
        // The version goes in between double quotes as given, without escaping. For example, "1.1"
        // gives <sentinelQuery query="sessionInfo" version="1.1"/>, which is
        // SNTL_SESSIONINFO_LATEST. A null version becomes the text "null" through string
        // concatenation, and a version holding a double quote or < produces malformed XML. The
        // string is built at run time, so fields set from this method are not compile-time
        // constants and cannot be used as case labels in a String switch.
        return("<sentinelQuery query=\"sessionInfo\" version=\"" + version + "\"/>");
    }

    /** Latest SNTL_SESSIONINFO query version */
    public static final String SNTL_SESSIONINFO_LATEST = SNTL_SESSIONINFO_VERSION("1.1");

    /** Get feature related information */
    public static final String SNTL_QUERY_FEATURE_INFO = "<sentinelQuery query=\"featureInfo\"/>";

    /** Get information on the licenses installed on the machine, which match the user-provided scope parameter */
    public static final String SNTL_QUERY_LICENSE_INFO = "<sentinelQuery query=\"licenseInfo\"/>";

    /** Get information on the licenses installed on the machine, which match the scope parameter and have
    *  at least one entitlement */
    public static final String SNTL_QUERY_CLIENT_INFO = "<sentinelQuery query=\"clientInfo\"/>";

    /** Get library specific related information */
    public static final String SNTL_QUERY_LIBRARY_INFO = "<sentinelQuery query=\"libraryInfo\"/>";

    /** Get information on all the recipients that were added in the library using the addRecipient command */
    public static final String SNTL_QUERY_RECIPIENT_INFO = "<sentinelQuery query=\"recipientInfo\"/>";

    /** Get information on the system related parameters including OS, Memory, CPU frequency
    *  information, etc., used internally by the Sentinel LDK-EMS License Manager for deciding the fingerprint friendly
    *  name for the machine.
    */
    public static final String SNTL_QUERY_FINGERPRINT_INFO = "<sentinelQuery query=\"fingerprintInfo\"/>";

    /** Get information on the licenses installed on the machine which match the user-provided scope parameter
    *  and at least one  entitlement.
    */
    public static final String SNTL_QUERY_APPCONTEXT_INFO = "<sentinelQuery query=\"appContextInfo\"/>";

    /** Get information on the servers finger printed on the machine */
    public static final String SNTL_QUERY_SERVER_INFO = "<sentinelQuery query=\"serverInfo\"/>";

    /** In a metered environment, utilization for a feature may be measured across all the terminal and non-terminal
    *  sessions served by it, on a daily basis depending on the processor level metering type. The trial component
    *  of such features has a cumulative trial lock which is used to keep the track of the trial utilization
    *  across all the sessions served in a day.
    */
    public static final String SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO = "<sentinelQuery query=\"featureCumulativeTrialInfo\"/>";

    /** Information about servers in the same VM farm pool as the client. */
    public static final String SNTL_QUERY_SERVERPOOL_INFO = "<sentinelQuery query=\"serverPoolInfo\"/>";

    /**
     * @note  Used by XMLQueryParser internally
     *
     * @return      Formatted version string for query support
     */
    public static String SNTL_QUERY_FEATURE_INFO_VERSION(String version){
        // Same text as SNTL_QUERY_FEATURE_INFO, with version="…" inserted before the closing "/>".
        // The query name must match that constant letter for letter. "1.1" gives the value held in
        // SNTL_QUERY_FEATURE_INFO_LATEST.
        return("<sentinelQuery query=\"featureInfo\" version=\"" + version + "\"/>");
    }

    /**
     * @note  Used by XMLQueryParser internally
     *
     * @return      Formatted version string for query support
     */
    public static String SNTL_QUERY_LICENSE_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_LICENSE_INFO. The query name here and in that constant must
        // stay identical. "1.1" gives <sentinelQuery query="licenseInfo" version="1.1"/>, the
        // value of SNTL_QUERY_LICENSE_INFO_LATEST.
        return("<sentinelQuery query=\"licenseInfo\" version=\"" + version + "\"/>");
    }

    /** @note  Used by XMLQueryParser internally */
    public static String SNTL_QUERY_CLIENT_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_CLIENT_INFO. The version is inserted unescaped, and a null
        // version becomes "null". "1.1" gives SNTL_QUERY_CLIENT_INFO_LATEST.
        return("<sentinelQuery query=\"clientInfo\" version=\"" + version + "\"/>");
    }

    /** Formatted version string for query support */
    public static String SNTL_QUERY_LIBRARY_INFO_VERSION(String version){
        // The extra space before the closing "\"/>" lies outside the string literal, so the output
        // has the same layout as the other builders. "1.0" gives <sentinelQuery
        // query="libraryInfo" version="1.0"/>, the value of SNTL_QUERY_LIBRARY_INFO_LATEST.
        return("<sentinelQuery query=\"libraryInfo\" version=\"" + version +  "\"/>");
    }

    /** Formatted version string for the recipient info query */
    public static String SNTL_QUERY_RECIPIENT_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_RECIPIENT_INFO. "1.0" gives
        // SNTL_QUERY_RECIPIENT_INFO_LATEST.
        return("<sentinelQuery query=\"recipientInfo\" version=\"" + version + "\"/>");
    }

    /** @note  Used by XMLQueryParser internally */
    public static String SNTL_QUERY_FINGERPRINT_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_FINGERPRINT_INFO. "1.1" gives <sentinelQuery
        // query="fingerprintInfo" version="1.1"/>, the value of
        // SNTL_QUERY_FINGERPRINT_INFO_LATEST.
        return("<sentinelQuery query=\"fingerprintInfo\" version=\"" + version +  "\"/>");
    }

    /** @note  Used by XMLQueryParser internally */
    public static String SNTL_QUERY_APPCONTEXT_INFO_VERSION(String version){
        // The query name is spelled with a capital C, as in SNTL_QUERY_APPCONTEXT_INFO; keep the
        // two spellings the same. "1.0" gives SNTL_QUERY_APPCONTEXT_INFO_LATEST.
        return("<sentinelQuery query=\"appContextInfo\" version=\"" + version +  "\"/>");
    }

    /** @note  Used by XMLQueryParser internally */
    public static String SNTL_QUERY_SERVER_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_SERVER_INFO. "1.0" gives <sentinelQuery query="serverInfo"
        // version="1.0"/>.
        return("<sentinelQuery query=\"serverInfo\" version=\"" + version + "\"/>");
    }

    /** @note  Used by XMLQueryParser internally
     ** @return      Formatted version string for query support
    */
    public static String SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO, with the same camel-case
        // query name. "1.0" gives SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO_LATEST.
        return("<sentinelQuery query=\"featureCumulativeTrialInfo\" version=\"" + version + "\"/>");
    }

    /** @note Used by XMLQueryParser internally */
    public static String SNTL_QUERY_SERVERPOOL_INFO_VERSION(String version){
        // Versioned form of SNTL_QUERY_SERVERPOOL_INFO. The query name has a capital P in both
        // places. "1.0" gives SNTL_QUERY_SERVERPOOL_INFO_LATEST.
        return("<sentinelQuery query=\"serverPoolInfo\" version=\"" + version + "\"/>");
    }

    /** @note Used by XMLQueryParser internally */
    public static String SNTL_QUERY_SYNC_LICENSE_JOB_INFO_VERSION(String version){
        // This query has no unversioned constant in this class, so this builder and
        // SNTL_QUERY_SYNC_LICENSE_JOB_INFO_LATEST ("1.0") are the only sources of its text.
        return("<sentinelQuery query=\"syncLicenseJobInfo\" version=\"" + version + "\"/>");
    }

    /** @note Used by XMLQueryParser internally */
    public static String SNTL_QUERY_LOCK_CODE_INFO_VERSION(String version){
        // Like the sync-job query, this one has no unversioned constant here. "1.0" gives
        // <sentinelQuery query="lockCodeInfo" version="1.0"/>, the value of
        // SNTL_QUERY_LOCK_CODE_INFO_LATEST.
        return("<sentinelQuery query=\"lockCodeInfo\" version=\"" + version + "\"/>");
    }

   /** @note Used by XMLQueryParser internally */
    public static String SNTL_QUERY_USAGE_INFO_VERSION(String version){
        // No unversioned constant exists here for this query either. "1.0" gives
        // SNTL_QUERY_USAGE_INFO_LATEST, and a null version becomes the text "null".
        return("<sentinelQuery query=\"usageInfo\" version=\"" + version + "\"/>");
    }

    /* Put the most recent version of the query strings here */

    /** Latest version for SNTL_QUERY_FEATURE_INFO */
    public static String SNTL_QUERY_FEATURE_INFO_LATEST = SNTL_QUERY_FEATURE_INFO_VERSION("1.1");

    /** Latest version for SNTL_QUERY_LICENSE_INFO */
    public static String SNTL_QUERY_LICENSE_INFO_LATEST =SNTL_QUERY_LICENSE_INFO_VERSION("1.1");

    /** Latest version for SNTL_QUERY_CLIENT_INFO */
    public static String SNTL_QUERY_CLIENT_INFO_LATEST = SNTL_QUERY_CLIENT_INFO_VERSION("1.1");

    /** Latest version for SNTL_QUERY_LIBRARY_INFO */
    public static String SNTL_QUERY_LIBRARY_INFO_LATEST = SNTL_QUERY_LIBRARY_INFO_VERSION("1.0");

    /** Latest version for SNTL_QUERY_RECIPIENT_INFO */
    public static String SNTL_QUERY_RECIPIENT_INFO_LATEST = SNTL_QUERY_RECIPIENT_INFO_VERSION("1.0");

    /** Latest version for SNTL_QUERY_FINGERPRINT_INFO */
    public static String SNTL_QUERY_FINGERPRINT_INFO_LATEST = SNTL_QUERY_FINGERPRINT_INFO_VERSION("1.1");

    /** Latest version for SNTL_QUERY_APPCONTEXT_INFO */
    public static String SNTL_QUERY_APPCONTEXT_INFO_LATEST = SNTL_QUERY_APPCONTEXT_INFO_VERSION("1.0");

    /** Latest version for SNTL_QUERY_SERVER_INFO */
    public static String SNTL_QUERY_SERVER_INFO_LATEST = SNTL_QUERY_SERVER_INFO_VERSION("1.0");

    /** Latest version for SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO */
    public static String SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO_LATEST = SNTL_QUERY_FEATURE_CUMULATIVE_TRIAL_INFO_VERSION("1.0");

    /** Latest version for SNTL_QUERY_SERVERPOOL_INFO */
    public static String SNTL_QUERY_SERVERPOOL_INFO_LATEST = SNTL_QUERY_SERVERPOOL_INFO_VERSION("1.0");

     /** Latest version for SNTL_QUERY_SYNC_LICENSE_JOB_INFO */
    public static String SNTL_QUERY_SYNC_LICENSE_JOB_INFO_LATEST = SNTL_QUERY_SYNC_LICENSE_JOB_INFO_VERSION("1.0");
    
    /** Latest version for SNTL_QUERY_LOCK_CODE_INFO */
    public static String SNTL_QUERY_LOCK_CODE_INFO_LATEST = SNTL_QUERY_LOCK_CODE_INFO_VERSION("1.0");

    /** Latest version for SNTL_QUERY_USAGE_INFO */
    public static String SNTL_QUERY_USAGE_INFO_LATEST = SNTL_QUERY_USAGE_INFO_VERSION("1.0");

    /** No query-string constant used for functions that need a scope-parameter, but do not need any scope in particular */
    public static final String SNTL_QUERY_SCOPE_NONE = "<sentinelScope/>";
}
