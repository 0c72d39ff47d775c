package app.web2;

import java.util.Map;

// SQL query builders for birthdays, customer lists, bank transfers, withdrawals and banked cash,
// raw materials, products and fixed assets. Each builder returns the part of a SELECT statement
// that follows the SELECT keyword.
public class SqlQueries {
    public static String birthdayQuery(Map<String, String> data) {
        return " `ID` " +
                ",TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName`" +
                ",`CompanyName` as `ClassName`" +
                ",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`" +
                ",DAYOFMONTH(`DateOfBirth`) as `Day` " +
                "from `customers`" +
                " where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" + data.get("Month") + "-%'" +
                " and `DateOfBirth` not like  '%-" + data.get("MonthDay") + "%'" +
                (data != null && data.containsKey("ID") ? " and `customers`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("UserID") ? " and `customers`.`UserID`='" + data.get("UserID") + "'" : "") +
                (data != null && data.containsKey("Status") ? " and `customers`.`Status`='" + data.get("Status") + "'" : "") +
                " order by `Day` asc";
    }

    public static String customerListQuery(Map<String, String> data) {
        return " `ID` " +
                " ,`customers`.`Title`" +
                " ,`customers`.`FirstName`" +
                " ,`customers`.`MiddleName`" +
                " ,`customers`.`LastName`" +
                " ,`customers`.`CompanyName`" +
                " ,`customers`.`MobileNumber`" +
                " ,`customers`.`Email`" +
                " ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName`" +
                " ,`CompanyName` as `ClassName`" +
                ",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`" +
                ",DAYOFMONTH(`DateOfBirth`) as `Day` " +
                "from `customers`" +
                " where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" + data.get("MonthDay") + "'" +
                (data != null && data.containsKey("ID") ? " and `customers`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("UserID") ? " and `customers`.`UserID`='" + data.get("UserID") + "'" : "") +
                (data != null && data.containsKey("Status") ? " and `customers`.`Status`='" + data.get("Status") + "'" : "") +
                " order by `Day` asc";
    }

    public static String bankTransfersQuery(String EditInterval, Map<String, String> data) {
        return " `banktransfers` . * " +
                ",DATE_ADD(`banktransfers`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType` FROM `banktransfers` , `bankacc` WHERE `banktransfers`.`BankAccID` = `bankacc`.`ID`" +
                ( data!=null && data.containsKey("ID") ? " and `banktransfers`.`ID`='"+data.get("ID")+"'":"" ) +
                ( data!=null && data.containsKey("BankAccID") ? " and `banktransfers`.`BankAccID`='"+data.get("BankAccID")+"'":"" ) +
                ( data!=null && data.containsKey("UserID")? " and `banktransfers`.`UserID`='"+data.get("UserID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationID")? " and `banktransfers`.`LocationID`='"+data.get("LocationID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationIDs")? " and `banktransfers`.`LocationID` in ( "+data.get("LocationIDs")+" )":"" ) +
                ( data!=null && data.containsKey("Currency")? " and `banktransfers`.`Currency`='"+data.get("Currency")+"'":"" ) +
                ( data!=null && data.containsKey("LastUpdate") ? " and `banktransfers`.`DateTime`>=DATE(FROM_UNIXTIME("+data.get("LastUpdate")+")) and `banktransfers`.`DateTime_`>=TIME(FROM_UNIXTIME("+data.get("LastUpdate")+"))":"" ) +
                ( data!=null && data.containsKey("startDate") ?" and `banktransfers`.`"+data.get("DateObject")+"` BETWEEN '"+data.get("startDate")+"' AND '"+data.get("stopDate")+"'":"")+
                ( data!=null && data.containsKey("Amount") ? " and `banktransfers`.`Amount`  LIKE '%"+data.get("Amount")+"%'":"")+
                ( data!=null && data.containsKey("Notes") ? " and `banktransfers`.`Notes`  LIKE '%"+data.get("Notes")+"%'":"")+
                ( data!=null && data.containsKey("RefNo")?" and `banktransfers`.`RefNo`  LIKE '%"+data.get("RefNo")+"%'":"" )+
                ( data!=null && data.containsKey("Editable")?" and DATE_ADD(`banktransfers`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()":"" )+
                ( data!=null && data.containsKey("orderby") ? " order by `ID` asc" :"");
    }
    public static String bankWithdrawsQuery(String EditInterval, Map<String, String> data) {
        return " `bankwithdraws` . * " +
                ",DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType` FROM `bankwithdraws` , `bankacc` " +
                "WHERE `bankwithdraws`.`BankAccID` = `bankacc`.`ID`" +
                ( data!=null && data.containsKey("ID") ? " and `bankwithdraws`.`ID`='"+data.get("ID")+"'":"" ) +
                ( data!=null && data.containsKey("BankAccID") ? " and `bankwithdraws`.`BankAccID`='"+data.get("BankAccID")+"'":"" ) +
                ( data!=null && data.containsKey("UserID")? " and `bankwithdraws`.`UserID`='"+data.get("UserID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationID")? " and `bankwithdraws`.`LocationID`='"+data.get("LocationID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationIDs")? " and `bankwithdraws`.`LocationID` in ( "+data.get("LocationIDs")+" )":"" ) +
                ( data!=null && data.containsKey("Currency")? " and `bankwithdraws`.`Currency`='"+data.get("Currency")+"'":"" ) +
                ( data!=null && data.containsKey("LastUpdate") ? " and `bankwithdraws`.`DateTime`>=DATE(FROM_UNIXTIME("+data.get("LastUpdate")+")) and `bankwithdraws`.`DateTime_`>=TIME(FROM_UNIXTIME("+data.get("LastUpdate")+"))":"" )+
                ( data!=null && data.containsKey("startDate") ?" and `bankwithdraws`.`"+data.get("DateObject")+"` BETWEEN '"+data.get("startDate")+"' AND '"+data.get("stopDate")+"'":"")+
                ( data!=null && data.containsKey("Amount") ? " and `bankwithdraws`.`Amount`  LIKE '%"+data.get("Amount")+"%'":"")+
                ( data!=null && data.containsKey("Notes") ? " and `bankwithdraws`.`Notes`  LIKE '%"+data.get("Notes")+"%'":"")+
                ( data!=null && data.containsKey("Beneficiary") ? " and `bankwithdraws`.`Beneficiary`  LIKE '%"+data.get("Beneficiary")+"%'":"")+
                ( data!=null && data.containsKey("RefNo") ? " and `bankwithdraws`.`RefNo`  LIKE '%"+data.get("RefNo")+"%'":"" )+
                ( data!=null && data.containsKey("Editable") ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()" :"" )+
                ( data!=null && data.containsKey("Editable") ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()" :"" )+
                ( data!=null && data.containsKey("orderby") ? " order by `ID` asc" :"");
    }

    public static String bankedCashQuery(String EditInterval, Map<String, String> data) {
        return " `bankedcash` . * " +
                ", DATE_ADD(`bankedcash`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType` " +
                "FROM `bankedcash` , `bankacc` " +
                "WHERE `bankedcash`.`BankAccID` = `bankacc`.`ID`" +
                ( data!=null && data.containsKey("ID") ? " and `bankedcash`.`ID`='"+data.get("ID")+"'":"" ) +
                ( data!=null && data.containsKey("IDs") ? " and `bankedcash`.`ID` in ("+data.get("IDs")+")":"" )+
                ( data!=null && data.containsKey("BankAccID") ? " and `bankedcash`.`BankAccID`='"+data.get("BankAccID")+"'":"" ) +
                ( data!=null && data.containsKey("UserID")? " and `bankedcash`.`UserID`='"+data.get("UserID")+"'":"" ) +
                ( data!=null && data.containsKey("RegBy") ? " and `bankedcash`.`RegBy`='"+data.get("RegBy")+"'":"" ) +
                ( data!=null && data.containsKey("LocationID")? " and `bankedcash`.`LocationID`='"+data.get("LocationID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationIDs")? " and `bankedcash`.`LocationID` in ( "+data.get("LocationIDs")+" )":"" ) +
                ( data!=null && data.containsKey("Currency")? " and `bankedcash`.`Currency`='"+data.get("Currency")+"'":"" ) +
                ( data!=null && data.containsKey("LastUpdate") ? " and `bankedcash`.`DateTime`>=DATE(FROM_UNIXTIME("+data.get("LastUpdate")+")) and `bankedcash`.`DateTime_`>=TIME(FROM_UNIXTIME("+data.get("LastUpdate")+"))":"" ) +
                ( data!=null && data.containsKey("startDate") ?" and `bankedcash`.`"+data.get("DateObject")+"` BETWEEN '"+data.get("startDate")+"' AND '"+data.get("stopDate")+"'":"")+
                ( data!=null && data.containsKey("Amount") ? " and `bankedcash`.`Amount`  LIKE '%"+data.get("Amount")+"%'":"")+
                ( data!=null && data.containsKey("Notes") ? " and `bankedcash`.`Notes`  LIKE '%"+data.get("Notes")+"%'":"")+
                ( data!=null && data.containsKey("RefNo") ? " and `bankedcash`.`RefNo`  LIKE '%"+data.get("RefNo")+"%'":"" )+
                ( data!=null && data.containsKey("Approved") ? " and `bankedcash`.`Approved`='"+data.get("Approved")+"'":"" )+
                ( data!=null && data.containsKey("BankBranch") ? " and `bankedcash`.`BankBranch`  LIKE '%"+data.get("BankBranch")+"%'":"" )+
                ( data!=null && data.containsKey("Depositor") ? " and `bankedcash`.`Depositor`  LIKE '%"+data.get("Depositor")+"%'":"" )+
                ( data!=null && data.containsKey("Editable") ? " and DATE_ADD(`bankedcash`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()" :"" )+
                ( data!=null && data.containsKey("orderby") ? " order by `"+data.get("orderby")+"` asc" :"");
    }

    public static String rawMaterialsQuery(Map<String, String> data) {
        return " `rawmaterials` . * , `rawmaterials_cust`.*," +
                "`categories`.`Name` as `Category`," +
                "IF(`rawmaterials`.`Barcode` IS NULL or `rawmaterials`.`Barcode` = '', concat('R',LPAD(`rawmaterials`.`ID`,6,'0')), `rawmaterials`.`Barcode`)  as `BarcodeG` " +
                "FROM `rawmaterials`,`rawmaterials_cust`, `categories` " +
                "WHERE `rawmaterials`.`ID` = `rawmaterials_cust`.`__ID` and `rawmaterials`.`CategoryID` = `categories`.`CategoryID`" +
                (data != null && data.containsKey("ID") ? " and `rawmaterials`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `rawmaterials`.`LocationID`='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("CategoryID") ? " and `rawmaterials`.`CategoryID`='" + data.get("CategoryID") + "'" : "") +
                (data != null && data.containsKey("MaterialIDs") ? " and `rawmaterials`.`ID` in(" + data.get("MaterialIDs") + ")" : "") +
                (data != null && data.containsKey("Status") ? " and `rawmaterials`.`Status`='" + data.get("Status") + "'" : "") +
                (data != null && data.containsKey("Taxable") ? " and `rawmaterials`.`Taxable`='" + data.get("Taxable") + "'" : "") +
                (data != null && data.containsKey("Price") ? " and `rawmaterials`.`Price` LIKE '%" + data.get("Price")+"%'"  : "") +
                (data != null && data.containsKey("Name") ? " and `rawmaterials`.`Name` LIKE '%" + data.get("Name")+"%'"  : "") +
                (data != null && data.containsKey("Barcode") ? " and  (`rawmaterials`.`Barcode` = '"+data.get("Barcode")+"'"+
                        " OR ( `rawmaterials`.`Barcode` = '' AND concat('R',LPAD(`rawmaterials`.`ID`,6,'0')) = '" + data.get("Barcode")+ "' )"+
                        " )" : "") +
                (data != null && data.containsKey("BarcodeMID") ? " and  ( `rawmaterials`.`ID`='"+data.get("BarcodeMID")+"'"  +
                        " OR  `rawmaterials`.`Barcode` = '"+data.get("BarcodeMID")+"'"  +
                        " OR ( `rawmaterials`.`Barcode` = '' AND concat('R',LPAD(`rawmaterials`.`ID`,6,'0')) = '" + data.get("BarcodeMID")+ "' )"+
                        " )" : "") +
                (data != null && data.containsKey("LocationIDOpt") ? " and (`rawmaterials`.`LocationID`='" + data.get("LocationIDOpt") + "' OR `rawmaterials`.`LocationID`=0 )" : "") +
                (data != null && data.containsKey("Description") ? " and `rawmaterials`.`Description` LIKE '%" + data.get("Description")+"%'"  : "") +
                (data != null && data.containsKey("orderby") ? " order by `ID` asc" : "");
    }

    public static String productsQuery(Map<String, String> data) {
        return " `products` . * , `products_cust`.*," +
                "`categories`.`Name` as `Category`," +
                "`class`.`Name` as `Class`," +
                "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `BarcodeG` " +
                "FROM `products`,`products_cust`, `categories`,`class` " +
                "WHERE `products`.`ID` = `products_cust`.`__ID` and `products`.`CategoryID` = `categories`.`CategoryID` and `products`.`ClassID` = `class`.`ClassID`" +
                (data != null && data.containsKey("ID") ? " and `products`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `products`.`LocationID`='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("CategoryID") ? " and `products`.`CategoryID`='" + data.get("CategoryID") + "'" : "") +
                (data != null && data.containsKey("ClassID") ? " and `products`.`ClassID`='" + data.get("ClassID") + "'" : "") +
                (data != null && data.containsKey("ProductIDs") ? " and `products`.`ID` in(" + data.get("ProductIDs") + ")" : "") +
                (data != null && data.containsKey("Status") ? " and `products`.`Status`='" + data.get("Status") + "'" : "") +
                (data != null && data.containsKey("Taxable") ? " and `products`.`Taxable`='" + data.get("Taxable") + "'" : "") +
                (data != null && data.containsKey("Price") ?  " and `products`.`Price` LIKE '%" + data.get("Price")+"%'" : "") +
                (data != null && data.containsKey("Name") ? " and `products`.`Name` LIKE '%" + data.get("Name")+"%'" : "") +
                (data != null && data.containsKey("Barcode") ? " and  (`products`.`Barcode` = '"+data.get("Barcode")+"'"  +
                        " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + data.get("Barcode")+ "' )"+
                        " OR `products`.`BarcodeVaried` like '%" + data.get("Barcode")+ "%' "+
                        " )" : "") +
                (data != null && data.containsKey("BarcodePID") ? " and  ( `products`.`ID`='"+data.get("BarcodePID")+"'"  +
                        " OR  `products`.`Barcode` = '"+data.get("BarcodePID")+"'"  +
                        " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + data.get("BarcodePID")+ "' )"+
                        " OR `products`.`BarcodeVaried` like '%" + data.get("BarcodePID")+ "%' "+
                        " )" : "") +
                (data != null && data.containsKey("LocationIDOpt") ? " and (`products`.`LocationID`='" + data.get("LocationIDOpt") + "' OR `products`.`LocationID`=0 )" : "") +
                (data != null && data.containsKey("Description") ? " and `products`.`Description` LIKE '%" + data.get("Description")+"%'" : "")+
                (data != null && data.containsKey("orderby") ? " order by `ID` asc":"");
    }

    public static String fixedAssetsQuery(Map<String, String> data) {
        return "  `fixedassets`.*" +
                ",(YEAR(UTC_DATE())-YEAR(`DatePurchased`)) as `YearsSpent`" +
                ",DATEDIFF(UTC_DATE(),`DatePurchased`) as `DaysSpent`" +
                ",PERIOD_DIFF(DATE_FORMAT(UTC_DATE(),'%Y%m'),DATE_FORMAT(`DatePurchased`,'%Y%m')) as `MonthsSpent`" +
                ",`off_locations`.`Name` as `OfficeLocation`" +
                ", `depts`.`Name` as `Depts`  " +
                "FROM `fixedassets`, `off_locations` ,`depts` where `fixedassets`.`LocationID` = " +
                "`off_locations`.`ID` and `fixedassets`.`DeptID`=`depts`.`ID` " +
                (data != null && data.containsKey("ID") ? " and `fixedassets`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("IDs") ? " and `fixedassets`.`ID` in (" + data.get("IDs") + ")" : "") +
                (data != null && data.containsKey("Status") ? " and `fixedassets`.`Status`='" + data.get("Status") + "'" : "") +
                (data != null && data.containsKey("DeptID") ? " and `fixedassets`.`DeptID`='" + data.get("DeptID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `fixedassets`.`LocationID`='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( " + data.get("LocationIDs") + " )" : "")+

                (data != null && data.containsKey("MakeModel") ? " and `fixedassets`.`MakeModel`  LIKE '%" + data.get("MakeModel") + "%'" : "") +
                (data != null && data.containsKey("DatePurchased") ? " and `fixedassets`.`DatePurchased`  LIKE '%" + data.get("DatePurchased") + "%'" : "") +
                (data != null && data.containsKey("UsefullLIfeSpanYears") ? " and `fixedassets`.`UsefullLIfeSpanYears`  LIKE '%" + data.get("UsefullLIfeSpanYears") + "%'" : "") +
                (data != null && data.containsKey("CatalogNo") ? " and `fixedassets`.`CatalogNo`  LIKE '%" + data.get("CatalogNo") + "%'" : "") +
                (data != null && data.containsKey("orderby") ? " order by `ID` asc" : "");
    }
}
