// Stand-in for the com.ibm.logging.icl logging library, which no registry serves: the kinds of
// trace record.
package com.ibm.logging.icl;

public enum TraceType {
    ENTER, EXIT, NOTE
}
