package com.solnodor.eureka;

/**
 * Contains the version string of the Eureka library
 */
public class EurekaVersion {

    // Server version code
    private static final int SERVER_VERSION = 3;

    // Operating system identifier
    private static final String OS_ID = "AND";

    // Used to separate elements of the version string
    private static final char DELIMITER = '-';

    public static final int UNKNOWN_VERSION_CODE = 0;  // Client version code used when none is given

    // Eureka version string in the following form:
    // AND-<client version code>-<server version code>
    // Example, version 2 is "AND-2-3"
    public final String versionString;


    /**
     * EurekaVersion constructors
     */
    public EurekaVersion() {
        // Example: no client code gives "AND-0-3".
        versionString = OS_ID + DELIMITER + UNKNOWN_VERSION_CODE + DELIMITER + SERVER_VERSION;
    }
    public EurekaVersion(int versionCode) {
        // The code is placed as given, so a negative code such as -1 gives "AND--1-3", which
        // splits ambiguously on the delimiter.
        versionString = OS_ID + DELIMITER + versionCode + DELIMITER + SERVER_VERSION;
    }

} // class EurekaVersion
