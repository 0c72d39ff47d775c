/*
 * Describes one target field of an import: its database column name, which is also the mapping
 * form's select name, its display label, a type string matched by the importer's empty-value
 * defaults, a default value shown in the field table, and a required flag shown as YES. The four
 * constructors differ only in whether they set defaultValue and required; when not given, these
 * stay "" and false.
 */
package app.web2;

public class ImportColumn
{

    public String columnName;
    public String label;
    public String type;
    public String defaultValue;
    public boolean required;
    /**
     * The importer that created this column, fixed at construction.
     */
    final CsvDataImport owner;

    /**
     * Basic form: defaultValue is "" and required is false.
     */
    public ImportColumn(CsvDataImport importer, String columnName,String label,String type)
    {
        owner = importer;
        this.columnName = null;
        this.label = null;
        this.type = null;
        defaultValue = "";
        required = false;
        this.columnName = columnName;
        this.label = label;
        this.type = type;
    }

    //Constructor with default value
    public ImportColumn(CsvDataImport importer, String columnName,String label,String type,String defaultValue)
    {
        owner = importer;
        this.columnName = null;
        this.label = null;
        this.type = null;
        this.defaultValue = "";
        required = false;
        this.columnName = columnName;
        this.label = label;
        this.type = type;
        this.defaultValue = defaultValue;
    }

   //Constructor for required
   public ImportColumn(CsvDataImport importer, String columnName,String label,String type,boolean required)
   {
      owner = importer;
      this.columnName = null;
      this.label = null;
      this.type = null;
      defaultValue = "";
      this.required = false;
      this.columnName = columnName;
      this.label = label;
      this.type = type;
      this.required = required;
   }

   //Constructor for default value and required
   public ImportColumn(CsvDataImport importer, String columnName,String label,String type,String defaultValue, boolean required)
   {
      owner = importer;
      this.columnName = null;
      this.label = null;
      this.type = null;
      this.defaultValue = "";
      this.required = false;
      this.columnName = columnName;
      this.label = label;
      this.type = type;
      this.defaultValue = defaultValue;
      this.required = required;
   }

}
