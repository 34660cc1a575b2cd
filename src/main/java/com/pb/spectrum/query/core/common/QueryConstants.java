/*
 * Holds the shared names the query code uses for access-control entity types, dataflow options and
 * the internal export job, plus two lookup tables. One table maps a criteria operator to the
 * format that wraps a parameter value, and the other maps a date or time field type to its text
 * pattern.
 */
package com.pb.spectrum.query.core.common;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.query.vqb.entities.Operator;

import java.util.HashMap;
import java.util.Map;

public class QueryConstants
{
    public static final String QUERY_CONFIGURATION_ACE_TYPE = "Metadata Insights.Query";
    public static final String PLATFORM_ACE_TYPE = "Platform.Job";
    public static final String DATAFLOW_OPTION_RFDB_CONNECTION = "Connection";
    public static final String DATAFLOW_OPTION_RFDB_SQLSTATEMENT = "sqlStatement";
    public static final String WRITE_TO_FILE_STAGE_NAME = "Write to File";
    public static final String DATAFLOW_OPTION_RFDB_SCHEMA_FIELDS = "internal_fields";
    
    public static final String FILE_SCHEMA_TYPE = "delimited";
    
    public static final String SERVER_TEMP_DIR = "g1.server.tmp.dir";

    public static final String QUERY_DATA_EXPORT_JOB_NAME = "QueryDataExportJobInternal";

    public static final String QUERY_DATA_EXPORT_JOB_TEMPLATE_NAME = "QueryDataExportJobInternal.df";

    public static Map<String, String> CRITERIA_FORMATS = new HashMap<String, String>();

    public static Map<String, String> TEIID_DATETIME_FORMATS;

    static
    {
        // Each format takes three arguments: opening quote, value, closing quote. "%%" prints a
        // literal "%" wildcard, so CONTAINS with quote "'" and value "abc" gives "'%abc%'",
        // STARTSWITH gives "'abc%'" and ENDSWITH gives "'%abc'". The keys are OperatorType
        // strings, matched against an operator id.
        CRITERIA_FORMATS.put(Operator.OperatorType.CONTAINS.toString(), "%s%%%s%%%s");
        CRITERIA_FORMATS.put(Operator.OperatorType.NOTCONTAINS.toString(), "%s%%%s%%%s");
        CRITERIA_FORMATS.put(Operator.OperatorType.STARTSWITH.toString(), "%s%s%%%s");
        CRITERIA_FORMATS.put(Operator.OperatorType.NOTSTARTSWITH.toString(), "%s%s%%%s");
        CRITERIA_FORMATS.put(Operator.OperatorType.ENDSWITH.toString(), "%s%%%s%s");
        CRITERIA_FORMATS.put(Operator.OperatorType.NOTENDSWITH.toString(), "%s%%%s%s");
        // Operators without an entry of their own use this format, which gives just the quoted
        // value, e.g. "'abc'" or, unquoted, "42".
        CRITERIA_FORMATS.put("Default", "%s%s%s");

        // Each field type maps to a date pattern: date only, date with time, or time only.
        TEIID_DATETIME_FORMATS = new HashMap<>();
        TEIID_DATETIME_FORMATS.put(Field.TYPE_DATE, "yyyy-MM-dd");
        TEIID_DATETIME_FORMATS.put(Field.TYPE_DATETIME, "yyyy-MM-dd HH:mm:ss");
        TEIID_DATETIME_FORMATS.put(Field.TYPE_TIME, "HH:mm:ss");
        
    }
}
