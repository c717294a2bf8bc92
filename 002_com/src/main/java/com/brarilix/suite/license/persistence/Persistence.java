/*
 * Runs one persistence-context operation chosen by a single command-line flag: -c creates, -r
 * repairs and -t resets. The flag is parsed into the static opType. main then sets the
 * library-name properties, builds the matching context with deviceType and runs the operation.
 * Status-code failures go to printError, which ends the process. The finally block runs cleanup
 * for both APIs, setting each one's library property first.
 */
package com.brarilix.suite.license.persistence;

import com.fenrora.licgen.parser.LicgenContext;
import com.fenrora.licgen.parser.LicgenException;
import com.fenrora.lspmgmtclean.LsPmgmtAPI;
import com.fenrora.lspmgmtclean.LsPmgmtContext;
import com.fenrora.lspmgmtclean.LsPmgmtException;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("unused") public class Persistence {

    enum OperationType {
        CREATE, REPAIR, RESET, CURRENTLY_UNASSIGNED
    }

    /**
     * Passed as the first argument to every context constructor and never reassigned here.
     */
    private static int deviceType = 1;
    private static OperationType opType = OperationType.CURRENTLY_UNASSIGNED;
    /**
     * Scope XML given to repair; SCOPE_RESET adds a persistenceCleanOperation with operationType
     * "time-tamper" for reset.
     */
    private static final String SCOPE_REPAIR = "<persistenceScope>  <productVersion>10.0.0</productVersion></persistenceScope>";

    private static final String SCOPE_RESET = "<persistenceScope>  <productVersion>10.0.0"
            + "</productVersion>  <persistenceCleanOperation operationType = \"time-tamper\"></persistenceCleanOperation></persistenceScope>";

    public static void main(String[] args) {
        boolean isValidArgs = true;

        // The arity check comes first, so args[0] is read only when exactly one argument exists.
        if (args.length != 1) {
            isValidArgs = false;
            System.out.println("Invalid number of arguments");
        } else if (!get_request_type_from_command_line_arg(args)) {
            isValidArgs = false;
            System.out.println("Invalid command line option");
        }

        // Both failure paths print a reason, then the usage text, and return before the try, so
        // neither API is touched and no cleanup runs.
        if (!isValidArgs) {
            usage();
            return;
        }

        try {
            LsPmgmtContext lsPmgmtContextClean = null;
            com.fenrora.lspmgmtinit.LsPmgmtContext lsPmgmtContextInit = null;

            // Each case points the library properties at the family of the context it builds: init
            // for CREATE, clean for REPAIR and RESET; create gets null while the others get a
            // scope string.
            switch (opType) {
                case CREATE:
                    setInitDllProperty();
                    lsPmgmtContextInit = new com.fenrora.lspmgmtinit.LsPmgmtContext(deviceType, null);
                    System.out.println("Create persistence:");

                    lsPmgmtContextInit.create(null);
                    System.out.println(" Successful.\n");
                    break;

                case REPAIR:
                    setCleanDllProperty();
                    lsPmgmtContextClean = new LsPmgmtContext(deviceType, null);
                    System.out.println("Repairing persistence:");

                    lsPmgmtContextClean.repair(SCOPE_REPAIR);
                    System.out.println(" Successful.\n");
                    break;

                case RESET:
                    System.out.println("Reset persistence:");
                    setCleanDllProperty();
                    lsPmgmtContextClean = new LsPmgmtContext(deviceType, null);
                    lsPmgmtContextClean.reset(SCOPE_RESET);
                    System.out.println(" Successful.\n");
                    break;
                case CURRENTLY_UNASSIGNED:
                    break;
            }

            // Only the context built in the chosen case is non-null, so at most one dispose runs.
            if (lsPmgmtContextClean != null) {
                lsPmgmtContextClean.dispose();
            }
            if (lsPmgmtContextInit != null) {
                lsPmgmtContextInit.dispose();
            }
        } catch (LsPmgmtException e)
        {
            // Both exception families carry a numeric status code that printError maps to an exit
            // code.
            printError(e.getStatusCode());
        } catch (com.fenrora.lspmgmtinit.LsPmgmtException e)
        {
            printError(e.getStatusCode());
        } catch (UnsupportedEncodingException e) {
            System.out.println("[Exception]    " + e.getMessage() + "\n");
        } finally {
            // Cleanup runs for both APIs whichever was used, each after its own property is set;
            // the properties end up naming lspmgmtinit.
            setCleanDllProperty();
            LsPmgmtAPI.cleanup();
            setInitDllProperty();
            com.fenrora.lspmgmtinit.LsPmgmtAPI.cleanup();
        }
    }

    /**
     * Never returns: 510007 exits with 1, 510009 with 2, any other code prints a blank line and
     * exits with 3. For example, 510009 prints "Context already exists" and exits 2.
     */
    private static void printError(int statusCode) {
        System.err.println(" Failed with status " + statusCode);
        if (statusCode == 510007) {
            System.err.println(" Insufficient permissions: Must be run with elevated rights");
            System.exit(1);
        } else if (statusCode == 510009) {
            System.err.println(" Context already exists");
            System.exit(2);
        }
        System.err.println();
        System.exit(3);
    }

    private static void setCleanDllProperty() {
        System.setProperty("sntl.pmgmt.win.library.name", "lspmgmtclean");
        System.setProperty("sntl.pmgmt.unix.library.name", "lspmgmtclean");
    }

    private static void setInitDllProperty() {
        System.setProperty("sntl.pmgmt.win.library.name", "lspmgmtinit");
        System.setProperty("sntl.pmgmt.unix.library.name", "lspmgmtinit");
    }


    /**
     * Returns true and stores the operation in opType when args[0] is -c, -r or -t; any other
     * value returns false and leaves opType unchanged.
     */
    private static boolean get_request_type_from_command_line_arg(String[] args) {
        boolean isInvalidOption = true;

        switch (args[0]) {
            case "-c":
                opType = OperationType.CREATE;
                break;
            case "-r":
                opType = OperationType.REPAIR;
                break;
            case "-t":
                opType = OperationType.RESET;
                break;
            default:
                isInvalidOption = false;
                break;
        }

        return isInvalidOption;
    }

    private static boolean usage() {
        System.out.println("Usage:");
        System.out.println("[Command]    thales-persistence-context <Option>");
        System.out.println("[Option]     -c: Create the Thales persistence context");
        System.out.println("             -r: Repair the Thales persistence context");
        System.out.println("             -t: Reset the Thales persistence context");
        System.out.println("");
        return true;
    }

    /**
     * Parses the given license key using the Licgen parser.
     *
     * @return License data as String.
     */
    public String parseKey(String key) throws UnsupportedEncodingException, LicgenException {
        // Builds a fresh parser context per call and returns the parser's output unchanged.
        LicgenContext licgencontext = new LicgenContext();
        String licInfo = licgencontext.parse(key);
        return licInfo;
    }
}
