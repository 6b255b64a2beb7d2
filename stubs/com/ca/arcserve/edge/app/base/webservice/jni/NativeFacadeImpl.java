// Stand-in for the JNI facade of the console's native libraries, which the DAOs are handed; none of it is called here.
package com.ca.arcserve.edge.app.base.webservice.jni;

public class NativeFacadeImpl
{
}
