/*
 * Parses an application's database configuration file into an immutable IConfiguration, whose
 * dbURI ConnectionManagerUtil.initDBPool uses.
 */
package com.ca.arcserve.edge.app.base.db;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Configuration implements IConfiguration
{
    private final String dbURI;
    private final String validateSql;

    private Configuration(String dbURI, String validateSql)
    {
        this.dbURI = dbURI;
        this.validateSql = validateSql;
    }

    // reads <dbURI> and <validateSql> of an application's db_configuration.xml
    public static IConfiguration getInstance(String file) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
        // Only the first dbURI and validateSql elements count, with their text trimmed. A missing
        // element makes item(0) null, and getTextContent then throws NullPointerException.
        return new Configuration(doc.getElementsByTagName("dbURI").item(0).getTextContent().trim(),
                doc.getElementsByTagName("validateSql").item(0).getTextContent().trim());
    }

    public String getDbURI()
    {
        return dbURI;
    }

    public String getValidateSql()
    {
        return validateSql;
    }
}
