/*
 * Checked fault that edgeChangeToProtocol declares for its callers.
 */
package com.ca.arcserve.edge.app.base.serviceexception;

public class EdgeServiceFault extends Exception
{
    private static final long serialVersionUID = 1L;
}
