/*
 * Application kinds a caller names when telling an agent of a protocol change.
 */
package com.ca.arcflash.webservice.edge.d2dreg;

public enum ApplicationType
{
    CentralManagement, VirtualConversionManager, vShpereManager
}
