/*
 * Describes the columns of a user-defined table. The constructor turns each row of a
 * field-definition result set into a FieldEntry, placed after a fixed ID entry that always
 * occupies list position 0. Each entry's dataType is a numeric code shared by two lookups:
 * typeNames gives its display label, some built from the session's configurable entity labels, and
 * sqlColumnType gives the column definition for that code. The accessors read entries by a
 * one-based position, so position 1 is the ID entry, and count() includes it.
 */
package app.customModule;

import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import java.util.ArrayList;
import java.util.List;

public class FieldList  {

/**
 * Holds entries in creation order; each entry's index equals its position in this list.
 */
public List<FieldEntry> fields = new ArrayList<> ( );

/**
 * The array position is the dataType code, so typeNames(settings)[8] is "Number". Code 16 has an
 * empty label, and codes 17 to 26 join the session's configured label with "-ID"; a customer label
 * of "Client" gives "Client-ID". A new array is built on every call.
 */
public static String[] typeNames(SessionSettings settings){
    return new String[]{
        "Money" //0
        ,"Text" //1
        ,"Large Text" //2
        ,"HTML Formated Text" //3
        ,"List" //4
        ,"Time" //5
        ,"Date" //6
        ,"DateTime" //7
        ,"Number" //8
        ,"Decimal" //9
        ,"Email" //10
        ,"Mobile Number"  //11
        ,"Boolean (Yes/No)"  //12
        ,"Three States"  //13
        ,"Picture"  //14
        ,"Check List" //15
        ,""         //16
        ,settings.getCustomerLabel() + "-ID" //17
        ,settings.getSupplierLabel() + "-ID" //18
        ,settings.getWareHouseLabel() + "-ID" //19
        ,settings.getOfficeLocationLabel() + "-ID" //20
        ,settings.getStaffLabel() + "-ID"//21
        ,settings.getUserLabel() + "-ID"//22
        ,settings.getProductLabel() + "-ID"//23
        ,settings.getMaterialLabel() + "-ID"//24
        ,"Bank-Account-ID" //25
        ,settings.getServiceLabel() + "-ID"//26
    };

}

/**
 * Maps the same codes as typeNames to a column definition. Codes 0 and 9 both give DECIMAL(16,2),
 * and 17 to 26 all give INT. A code outside 0 to 26 matches no case and returns the initial empty
 * string.
 */
public static String sqlColumnType(int dataType){
    String typeStr = "";
    switch (dataType){
        case 0: typeStr = "DECIMAL(16,2) "; //Money
            break;
        case 1:typeStr = "VARCHAR(150)"; //Text
            break;
        case 2:typeStr = "TEXT"; //Large Text
            break;
        case 3: //HTML Formated Text
            typeStr = "MEDIUMTEXT";
            break;
        case 4:typeStr = "VARCHAR(30)";//List, fixed length
            break;
        case 5:typeStr = "TIME";  //Time
            break;
        case 6:typeStr = "DATE";  //Date
            break;
        case 7:typeStr = "DATETIME";  //DateTime
            break;
        case 8: //Number
            typeStr = "INT";
            break;
        case 9: //Decimal
            typeStr = "DECIMAL(16,2)";
            break;
        case 10:typeStr = "VARCHAR(50)"; //Email
            break;
        case 11: typeStr = "VARCHAR(20)";  //Mobile Number
            break;
        case 12: typeStr = "TINYINT( 1 ) NOT NULL DEFAULT '0'"; //Boolean (Yes/No)
            break;
        // Same column as code 12, but its default is -1 instead of 0.
        case 13: typeStr = "TINYINT( 1 ) NOT NULL DEFAULT '-1'";
            break;
        case 14: typeStr = "VARCHAR(20)"; //picture
            break;
        case 15: typeStr = "VARCHAR(60)";//Check List
            break;
        case 16: typeStr = "VARCHAR(2)";//place holder
            break;
        case 17: typeStr = "INT";//Customer ID
            break;
        case 18: typeStr = "INT";//Supplier ID
            break;
        case 19: typeStr = "INT";//Warehouse ID
            break;
        case 20: typeStr = "INT";//OfficeLocation ID
            break;
        case 21: typeStr = "INT";//staff ID
            break;
        case 22: typeStr = "INT";//User ID
            break;
        case 23: typeStr = "INT";//Product ID
            break;
        case 24: typeStr = "INT";//material ID
            break;
        case 25: typeStr = "INT";//Account ID
            break;
        case 26: typeStr = "INT";//Service ID
            break;
    }
    return typeStr;
}



/**
 * Reads every remaining row of rs, expecting the columns FieldName, FieldLabel, DataType,
 * ListValues, FieldHint, FieldGroup, DisplayOrder, Required, Editable, Searchable and ShowinView.
 */
public  FieldList( ResultSetWrapper rs, SessionSettings settings   ){
    // The ID entry is built here rather than read, so a result set with no rows still yields a
    // list of one: a required, read-only, searchable Number field.
    var pk = new FieldEntry(this);
    pk.name ="ID";
    pk.label ="ID";
    pk.dataType = 8; //number
    pk.hint ="";
    pk.group = "";
    pk.listValues = "";
    pk.displayOrder = 0;
    pk.required =true;
    pk.editable = false;
    pk.searchable = true;
    pk.shownInView = true;
    pk.typeName =  typeNames(settings)[pk.dataType];
    pk.index = 0; //zero field
    this.fields.add(pk);

try {
            while (rs.next()) {
                FieldEntry f = new FieldEntry(this);

                f.name = rs.getString("FieldName");
                f.label = rs.getString("FieldLabel");
                f.dataType = rs.getInt("DataType");
                f.listValues = rs.getString("ListValues");
                f.hint = rs.getString("FieldHint");
                f.group = rs.getString("FieldGroup");
                f.displayOrder = rs.getInt("DisplayOrder");
                // Only a stored value of exactly 1 sets a flag; 0 or any other byte leaves it
                // false.
                f.required = rs.getByte("Required") == 1;
                f.editable = rs.getByte("Editable") == 1;
                f.searchable = rs.getByte("Searchable") == 1;
                f.shownInView = rs.getByte("ShowinView") == 1;
                // A DataType outside 0 to 26 indexes past the label array and throws at this
                // point.
                f.typeName = typeNames(settings)[f.dataType];
                f.index = this.fields.size(); //index is already zero based, since ID is default

                this.fields.add(f);
            }
        }
        catch(Exception ex){

        }
    rs.refreshRows();
}

/**
 * Includes the built-in ID entry, so a table with three defined fields reports 4.
 */
public int count(){
    return this.fields.size();
}

/**
 * Positions are one-based: getListValues(1) reads the ID entry at list position 0, and the last
 * valid argument equals count(). An argument of 0 or above count() throws
 * IndexOutOfBoundsException, and every accessor below follows the same rule.
 */
public String getListValues(int idx){
    return   fields.get(idx-1).listValues;
}

public String getHint(int idx){
    return   fields.get(idx-1).hint;
}

    public String getGroup(int idx){
        return   fields.get(idx-1).group;
    }

public String getLabel(int idx){
    return   fields.get(idx-1).label;
}
public String getName(int idx){
    return   fields.get(idx-1).name;
}
public int getDataType(int idx){
    return   fields.get(idx-1).dataType;
}

/**
 * Returns the display name from typeNames, not the sqlColumnType definition; for the ID entry that
 * is "Number".
 */
public String getSqlType(int idx){
    return   fields.get(idx-1).typeName;
}


public boolean isEditable(int idx){
    return   fields.get(idx-1).editable;
}
public boolean isRequired(int idx){
    return   fields.get(idx-1).required;
}
public boolean isSearchable(int idx){
    return   fields.get(idx-1).searchable;
}

public boolean isShownInView(int idx){
    return   fields.get(idx-1).shownInView;
}

}
