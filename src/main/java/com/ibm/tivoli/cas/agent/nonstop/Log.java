/*
 * Holds one shared logger for this package, named after the package.
 */
package com.ibm.tivoli.cas.agent.nonstop;

import com.ibm.logging.icl.Logger;
import com.ibm.logging.icl.LoggerFactory;

class Log {

    static final Logger logger = LoggerFactory.getLogger(
        "com.ibm.tivoli.cas.agent.nonstop"
    );

}
