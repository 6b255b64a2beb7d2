/*
 * Process-wide holder of the running application's type. It is null until setApplicationType runs,
 * and CommonUtil.retrieveCurrentAppUUID reads it.
 */
package com.ca.arcserve.edge.app.base.webservice;

import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

public class EdgeWebServiceContext
{
    private static EdgeApplicationType applicationType;

    public static void setApplicationType(EdgeApplicationType type)
    {
        applicationType = type;
    }

    public static EdgeApplicationType getApplicationType()
    {
        return applicationType;
    }
}
