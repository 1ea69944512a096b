/*
 * Contract for running a command-line command with a session ID and token, and for returning help
 * text for a command.
 */
package com.ibm.tivoli.cas.agent.utils;

import java.rmi.RemoteException;

public interface CLIProvider {

    public String[] handleCLICommand(String sessionID, String[] args, 
                                     String token)
        throws RemoteException;


    public String[] handleCLIHelp(String cmd)  throws RemoteException;


}
