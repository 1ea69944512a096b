// Stand-in for the com.ibm.logging.icl logging library, which no registry serves: the levels that
// this bundle traces at, each tied to its java.util.logging level.
package com.ibm.logging.icl;

public enum Level {
    FINE(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
