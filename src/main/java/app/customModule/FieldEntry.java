package app.customModule;

/** One field of a custom module's table, as FieldList reads it from `shareddatabase_fields`. */
public class FieldEntry {
    public final FieldList list;
    public String name;
    public String label;
    public int dataType;
    public String typeName;
    public String listValues;
    public String hint;
    public String group;
    public int displayOrder;
    public boolean required;
    public boolean editable;
    public boolean searchable;
    public boolean shownInView;
    public int index;

    /**
     * list is fixed at construction; every other field is public and stays writable, so the reader
     * fills it in afterwards.
     */
    public FieldEntry(FieldList list) {
        this.list = list;
    }
}
