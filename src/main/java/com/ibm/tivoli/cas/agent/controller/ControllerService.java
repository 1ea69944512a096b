package com.ibm.tivoli.cas.agent.controller;

/**
 * Controller carries out both calls on a separate thread after a delay.
 */
public interface ControllerService {

    /**
     * stop the agent
     */
    public void stopEndpoint();


    /**
     * restart the agent
     */
    public void restartEndpoint();

}
