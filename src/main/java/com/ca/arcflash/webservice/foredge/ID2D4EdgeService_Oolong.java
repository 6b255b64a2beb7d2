/*
 * Web service contract an agent exposes; D2DConnection builds a client proxy for it so a protocol
 * change can be reported to the agent.
 */
package com.ca.arcflash.webservice.foredge;

import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import javax.jws.WebService;

@WebService
public interface ID2D4EdgeService_Oolong
{
    // protocol: 1 = HTTP, 2 = HTTPS; returns 1 when done
    int edgeChangeToProtocol(String edgeHostName, String edgeUUID, ApplicationType type, int protocol) throws EdgeServiceFault;
}
