/*
 * Builds the settings file path under the install path's Configuration folder; it does not check
 * whether the file exists.
 */
package com.ca.arcserve.edge.app.base.webservice.gateway.settings;

import com.ca.arcserve.edge.app.base.util.CommonUtil;

public class ConsoleMessageServiceSettings
{
    public static String getMessageServiceSettingFilePath()
    {
        return CommonUtil.getInstallPath() + "Configuration\\ConsoleMessageServiceSettings.xml";
    }
}
