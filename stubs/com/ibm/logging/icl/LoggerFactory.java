// Stand-in for the com.ibm.logging.icl logging library, which no registry serves: hands out a
// Logger over the java.util.logging logger of the same name.
package com.ibm.logging.icl;

public class LoggerFactory {

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
