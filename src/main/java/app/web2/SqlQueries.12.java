package app.web2;

import java.util.Map;

public class SqlQueries {
  public static String buildServiceQuery(Map<String,String> params){
    String query="  `services`.*, `services_cust`.*,`categories`.`Name` as `Category`,IF(`services`.`Barcode` IS NULL or `services`.`Barcode` = '', concat('S',LPAD(`services`.`ID`,6,'0')), `services`.`Barcode`)  as `BarcodeG` FROM `services`,`services_cust`, `categories` WHERE `services`.`ID` = `services_cust`.`__ID` and `services`.`CategoryID` = `categories`.`CategoryID` and `services`.`ID` >0"+
    (( params!=null && params.containsKey("ID") )?" and `services`.`ID`='"+params.get("ID")+"'":"")+
    (( params!=null && params.containsKey("LocationID") )?" and `services`.`LocationID`='"+params.get("LocationID")+"'":"")+
    ( params!=null &&  params.containsKey("CategoryID") ?" and `services`.`CategoryID`='"+params.get("CategoryID")+"'" : "")+
    ( params!=null &&  params.containsKey("Status") ?" and `services`.`Status`='"+params.get("Status")+"'" : "")+
    (( params!=null &&  params.containsKey("Price") )?" and `services`.`Price` LIKE '%"+params.get("Price")+"%'":"")+
    (( params!=null &&  params.containsKey("Name") )?" and `services`.`Name` LIKE '%"+params.get("Name")+"%'":"")+
    (( params!=null &&  params.containsKey("Description") )?" and `services`.`Description` LIKE '%"+params.get("Description")+"%'":"")+
    ( params!=null && 
            params.containsKey("LocationIDOpt") ?" and (`services`.`LocationID`='"+params.get("LocationIDOpt")+"' OR `services`.`LocationID`=0 )" : "")+
    (( params!=null &&  params.containsKey("Barcode") )?new StringBuilder().append(" and  (`services`.`Barcode` = '").append(params.get("Barcode")).append("'").append( " OR ( `services`.`Barcode` = '' AND concat('S',LPAD(`services`.`ID`,6,'0')) = '").append(params.get("Barcode")).append("' )" ).append(" )").toString():"")+
    (( params!=null &&  params.containsKey("BarcodeSID") )?new StringBuilder().append(" and  ( `services`.`ID`='").append(params.get("BarcodeSID")).append("'").append(" OR  `services`.`Barcode` = '").append(params.get("BarcodeSID")).append("'").append( " OR ( `services`.`Barcode` = '' AND concat('S',LPAD(`services`.`ID`,6,'0')) = '").append(params.get("BarcodeSID")).append("' )" ).append(" )").toString():"")+
    ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      return query;   
  }
  
  public static String buildPettyCashQuery(Map<String,String> params){
    String query=" `pettycash`.*, `off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` FROM `pettycash`,`users`,`staff`, `off_locations` ,`depts` WHERe `pettycash`.`UserID`=`users`.`UID` and `users`.`StaffID`=`staff`.`ID` and `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID` "+
    ((params!=null && params.containsKey("Enabled"))? " and `users`.`Enabled`='"+params.get("Enabled")+"'":"")+
    (( params!=null && params.containsKey("UID") )?" and `users`.`UID`='"+params.get("UID")+"'":"")+
    (( params!=null && params.containsKey("UIDs") )?" and `users`.`UID` in ("+params.get("UIDs")+")":"")+    
    (( params!=null && params.containsKey("StaffID") )?" and `users`.`StaffID` ='"+params.get("StaffID")+"'":"")+    
    (( params!=null && params.containsKey("DeptID") )?" and `staff`.`DeptID`='"+params.get("DeptID")+"'":"")+  
    (( params!=null && params.containsKey("Level") )?" and `staff`.`Level`='"+params.get("Level")+"'":"")+
    (( params!=null && params.containsKey("LocationID") )?" and `staff`.`LocationID`='"+params.get("LocationID")+"'":"")+
    ( ( params!=null && params.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+params.get("LocationID")+"'":"")+
    ( ( params!=null && params.containsKey("LocationIDs"))?" and `off_locations`.`ID` in ( "+params.get("LocationIDs")+" )":"")+
    (( params!=null && params.containsKey("MobileNumber") )?" and `staff`.`MobileNumber`  LIKE '%"+params.get("MobileNumber")+"%'":"")+ 
    (( params!=null && params.containsKey("FirstName") )?" and `staff`.`FirstName`  LIKE '%"+params.get("FirstName")+"%'":"")+
    (( params!=null && params.containsKey("LastName") )?" and `staff`.`LastName`  LIKE '%"+params.get("LastName")+"%'":"")+
    (( params!=null && params.containsKey("ExMail") )?" and `staff`.`ExMail`  LIKE '%"+params.get("ExMail")+"%'":"")+      
    ((params!=null && params.containsKey("orderby"))?" order by `pettycash`.`UserID` asc":"");
      return query;   
  }
  
  public static String buildEditablePettyCashItemQuery(String expenseEditDays, Map<String, String> params) {
      return buildPettyCashItemQuery(true, expenseEditDays, params);
  }

  public static String buildPettyCashItemQuery(boolean includeEditable, String expenseEditDays, Map<String, String> params) {
      String query = " " + 
              ( includeEditable ?
              " `pettycashitem`.*, DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL "+expenseEditDays+" DAY)>=UTC_TIMESTAMP() as `Editable`"+expenseSubCategoryColumns()+" ,`off_locations`.`Name` as `OfficeLocation`" : "") + " FROM `pettycashitem`, "+expenseTables()+" ,`off_locations` WHERE  `expense_subcategory`.`ID`=`pettycashitem`.`SubCategoryID` and `pettycashitem`.`LocationID`=`off_locations`.`ID`"+expenseJoinClause()+ (( params!=null && params.containsKey("ID") ) ? " and `pettycashitem`.`ID`='"+params.get("ID")+"'" : "") +
      (( params!=null && params.containsKey("CategoryID") )? " and `pettycashitem`.`CategoryID`='"+params.get("CategoryID")+"'": "")+
      (( params!=null && params.containsKey("SubCategoryID")) ?" and `pettycashitem`.`SubCategoryID`='"+params.get("SubCategoryID")+"'":"")+
      ( ( params!=null && params.containsKey("Type") )? " and `pettycashitem`.`Type`='"+params.get("Type")+"'" :"")+      
      ( ( params!=null && params.containsKey("UserID"))? " and `pettycashitem`.`UserID`='"+params.get("UserID")+"'" :"")+      
      ( ( params!=null && params.containsKey("LocationID"))? " and `pettycashitem`.`LocationID`='"+params.get("LocationID")+"'":"")+
      ( ( params!=null && params.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+params.get("LocationID")+"'":"")+
      ( ( params!=null && params.containsKey("LocationIDs"))?" and `off_locations`.`ID` in ( "+params.get("LocationIDs")+" )":"")+
      ( ( params!=null && params.containsKey("Currency"))? " and `pettycashitem`.`Currency`='"+params.get("Currency")+"'" :"")+      
      (( params!=null && params.containsKey("LastUpdate") )? " and `pettycashitem`.`DateTime`>=DATE(FROM_UNIXTIME("+params.get("LastUpdate")+")) and `pettycashitem`.`DateTime_`>=TIME(FROM_UNIXTIME("+params.get("LastUpdate")+"))":"")+ 
      (( params!=null && params.containsKey("startDate"))? " and `pettycashitem`.`Date` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+ 
      (( params!=null && params.containsKey("Purpose") )?" and `pettycashitem`.`Purpose`  LIKE '%"+params.get("Purpose")+"%'":"")+          
      (( params!=null && params.containsKey("Editable") )?" and DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL "+expenseEditDays+" DAY)>=UTC_TIMESTAMP()":"")+      
      ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      return query;
  }
  public static String buildScheduledPayrollItemQuery(Map<String, String> params) {
      String query = "  `payrollscheduleditems`.*,`payrollitems`.`Name`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollscheduleditems`,`payrollitems`,`staff`  WHERE   `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`"+
      (( params!=null && params.containsKey("Status") )?" and `payrollscheduleditems`.`Status`='"+params.get("Status")+"'":"")+
      (( params!=null && params.containsKey("ItemID") )?" and `payrollscheduleditems`.`ItemID`='"+params.get("ItemID")+"'":"")+
      (( params!=null && params.containsKey("StaffID") )?" and `payrollscheduleditems`.`StaffID`='"+params.get("StaffID")+"'":"")+
      (( params!=null && params.containsKey("UserID") )?" and `payrollscheduleditems`.`UserID`='"+params.get("UserID")+"'":"")+
      (( params!=null && params.containsKey("startDate"))? " and `payrollscheduleditems`.`"+params.get("DateObject")+"` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+
      (( params!=null && params.containsKey("LastUpdate") )? " and `payrollscheduleditems`.`DateTime`>=DATE(FROM_UNIXTIME("+params.get("LastUpdate")+")) and `payrollscheduleditems`.`DateTime_`>=TIME(FROM_UNIXTIME("+params.get("LastUpdate")+"))":"")+
      ((params!=null && params.containsKey("Remark"))?" and `payrollscheduleditems`.`Remark`  LIKE '%"+params.get("Remark")+"%'":"")+      
      (( params!=null && params.containsKey("Level") )?" and `staff`.`Level`='"+params.get("Level")+"'":"")+
      (( params!=null && params.containsKey("LocationID") )?" and `staff`.`LocationID`='"+params.get("LocationID")+"'":"")+
      ( ( params!=null && params.containsKey("LocationIDs") )?" and `staff`.`LocationID` in ( "+params.get("LocationIDs")+" )":"")+
      ( ( params!=null && params.containsKey("MobileNumber") )?" and `staff`.`MobileNumber`  LIKE '%"+params.get("MobileNumber")+"%'":"")+
      ( ( params!=null && params.containsKey("FirstName") )?" and `staff`.`FirstName`  LIKE '%"+params.get("FirstName")+"%'":"")+
      ( ( params!=null && params.containsKey("LastName") )?" and `staff`.`LastName`  LIKE '%"+params.get("LastName")+"%'":"")+
      ( ( params!=null && params.containsKey("ExMail") )?" and `staff`.`ExMail`  LIKE '%"+params.get("ExMail")+"%'":"")+  
      ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      
      return query;
  }
  
  public static String buildPayrollScheduleQuery(Map<String, String> params) {
      String query = "  `payrollschedules`.*  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollschedules`,`staff`  WHERE   `payrollschedules`.`StaffID`=`staff`.`ID`"+
      (( params!=null && params.containsKey("UserID") )?" and `payrollschedules`.`UserID`='"+params.get("UserID")+"'":"")+
      (( params!=null && params.containsKey("StaffID") )?" and `payrollschedules`.`StaffID`='"+params.get("StaffID")+"'":"")+
      (( params!=null && params.containsKey("startDate"))? " and `payrollschedules`.`DateTime` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+
      (( params!=null &&  params.containsKey("LastUpdate") )? " and `payrollschedules`.`DateTime`>=DATE(FROM_UNIXTIME("+params.get("LastUpdate")+")) and `payrollschedules`.`DateTime_`>=TIME(FROM_UNIXTIME("+params.get("LastUpdate")+"))":"")+    
      ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      
      return query;
  }
  
  public static String buildActivityLogQuery(Map<String, String> params){
    String query=" `act_log`.*, TIME_TO_SEC(TIMEDIFF(`act_log`.`FinishTime`,`act_log`.`StartTime`)) as `Duration`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`"+
    (params!=null && params.containsKey("getgeo")?",concat(`l`.`streetno`,', ',`l`.`area`,', ',`l`.`region`,' (',`l`.`lat`/10000 , ',' ,`l`.`lon`/10000,')') as `AreaCity`":"")+      
    " FROM `act_log`,`users`,`staff` "+
    (params!=null && params.containsKey("getgeo")?",`erprev_geoloc`.`location` as `l`":"")+
    " where `act_log`.`UserID`=`users`.`UID` and  `users`.`StaffID`=`staff`.`ID`"+  
    (params!=null && params.containsKey("getgeo")?" and `act_log`.`GeoLocID`=`l`.`id`":"")+
    (( params!=null && params.containsKey("LocationID") )?" and `act_log`.`LocationID`='"+params.get("LocationID")+"'":"")+
    ( ( params!=null && params.containsKey("LocationIDs") )?" and `act_log`.`LocationID` in ( "+params.get("LocationIDs")+" )":"")+
    (( params!=null && params.containsKey("UserID") )?" and `act_log`.`UserID`='"+params.get("UserID")+"'":"")+
    ((params!=null && params.containsKey("Event") )?" and `act_log`.`Event`  LIKE '%"+params.get("Event")+"%'":"")+ 
    ((params!=null && params.containsKey("IP") )?" and `act_log`.`IP`  LIKE '%"+params.get("IP")+"%'":"")+    
    ((params!=null && params.containsKey("SystemName") )?" and `act_log`.`SystemName`  LIKE '%"+params.get("SystemName")+"%'":"")+   
    ((params!=null && params.containsKey("nolg"))?" and   `act_log`.`Event` NOT LIKE '%Logged In%' and   `act_log`.`Event` NOT LIKE '%Logged Out%'":"")+  
    (( params!=null && params.containsKey("startDate"))? " and `act_log`.`DateTime` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+    
    ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      return query;   
  }
  public static String buildProductRequirementQuery(Map<String, String> params) {
      String query = " `prodrequirements`.*,`products`.`Name`,`products`.`Measure`  FROM `prodrequirements`,`products` where   `products`.`ID`=`prodrequirements`.`ProductID`"+
      ( ( params!=null && params.containsKey("ProductID") ) ? " and `prodrequirements`.`ProductID`='"+params.get("ProductID")+"'" :"")+         
          (( params!=null && params.containsKey("Name") )?" and `products`.`Name`  LIKE '%"+params.get("Name")+"%'":"")+
          (( params!=null && params.containsKey("CategoryID") )?" and `products`.`CategoryID`='"+params.get("CategoryID")+"'":"")+
          (( params!=null && params.containsKey("ClassID") )?" and `products`.`ClassID`='"+params.get("ClassID")+"'":"")+               ((params!=null && params.containsKey("orderby"))?" order by `ProductID` asc":"");
      
      return query;
  }
  public static String buildServiceRequirementQuery(Map<String, String> params) {
      String query = " `servicerequirements`.*,`services`.`Name` FROM `servicerequirements`,`services` where   `services`.`ID`=`servicerequirements`.`ServiceID`"+
      ( ( params!=null && params.containsKey("ServiceID") ) ? " and `servicerequirements`.`ServiceID`='"+params.get("ServiceID")+"'" :"")+         
          (( params!=null && params.containsKey("Name") )? " and `services`.`Name`  LIKE '%"+params.get("Name")+"%'":"")+
          ((params!=null && params.containsKey("orderby"))?" order by `ServiceID` asc":"");
          
      return query;
  }
  public static String buildServiceRequirementProdQuery(Map<String, String> params) {
      String query = " `servicerequirementsprod`.*,`services`.`Name` FROM `servicerequirementsprod`,`services` where   `services`.`ID`=`servicerequirementsprod`.`ServiceID`"+
      ( ( params!=null && params.containsKey("ServiceID") ) ? " and `servicerequirementsprod`.`ServiceID`='"+params.get("ServiceID")+"'" :"")+         
          (( params!=null && params.containsKey("Name") )? " and `services`.`Name`  LIKE '%"+params.get("Name")+"%'":"")+
          ((params!=null && params.containsKey("orderby"))?" order by `ServiceID` asc":"");
          
      return query;
  }  
  public static String buildAccountJournalQuery(Map<String, String> params) {
      String query = "  `account_journal`.* FROM `account_journal` WHERE 1"+
          ( ( params !=null && params.containsKey("ID") ) ? " and `account_journal`.`ID`='"+params.get("ID")+"'" :"")+  
          (( params !=null && params.containsKey("JournalType") )? " and `account_journal`.`JournalType`='"+params.get("JournalType")+"'" :"")+
          (( params !=null && params.containsKey("Description") )? " and `account_journal`.`Description` LIKE '%"+params.get("Description")+"%'" :"")+
          (( params !=null && params.containsKey("startDate"))? " and `account_journal`.`"+params.get("DateObject")+"` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+" 23:59:59'":"")+
          ((params!=null && params.containsKey("orderby"))?" order by `ValueDate` asc,`ID` asc ":"");
          
      return query;
  }
  
  public static String buildLoanQuery(Map<String, String> params) {
       String query="  `loans`.*,(YEAR(UTC_DATE())-YEAR(`DateLoaned`)) as `YearsSpent`,DATEDIFF(UTC_DATE(),`DateLoaned`) as `DaysSpent`,PERIOD_DIFF(DATE_FORMAT(UTC_DATE(),'%Y%m'),DATE_FORMAT(`DateLoaned`,'%Y%m')) as `MonthsSpent` FROM `loans` where 1 "+
       ( (params!=null && params.containsKey("ID"))?" and `loans`.`ID`='"+params.get("ID")+"'":"")+
       ( (params!=null && params.containsKey("IDs"))?" and `loans`.`ID` in ("+params.get("IDs")+")":"")+
       ( (params!=null && params.containsKey("Status"))?" and `loans`.`Status`='"+params.get("Status")+"'":"")+
       (( params!=null && params.containsKey("Source") )?" and `loans`.`Source`  LIKE '%"+params.get("Source")+"%'":"")+
       (( params!=null && params.containsKey("DateLoaned") )?" and `loans`.`DateLoaned`  LIKE '%"+params.get("DateLoaned")+"%'":"")+
       (( params!=null && params.containsKey("RepaymentPeriodYears") )?" and `loans`.`RepaymentPeriodYears`  LIKE '%"+params.get("RepaymentPeriodYears")+"%'":"")+
       ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");       
      
       return query;
  }
  public static String buildStaffAttendanceQuery(Map<String, String> params) {
      String query = "  `staffattendance` . * , (`staffattendance`.`Date_`=CURDATE()) as `IsToday`  ,concat(`staff`.`LastName`,' ',`staff`.`FirstName`,IFNULL(concat(' ',`staff`.`MiddleName`),'')  ) as `StaffName` FROM `staffattendance` ,`staff` WHERE  `staffattendance`.`StaffID` = `staff`.`ID`"+
           (( params!=null && params.containsKey("stopDate") )? " and `staffattendance`.`Date_` <='"+params.get("stopDate")+"'":"")+
           (( params!=null && params.containsKey("Date") )?" and `staffattendance`.`Date_`='"+params.get("Date")+"'":"")+
           (( params!=null && params.containsKey("StaffID") )?" and `staffattendance`.`StaffID`='"+params.get("StaffID")+"'":"")+
           (( params!=null && params.containsKey("LocationID") )?" and `staff`.`LocationID` = '"+params.get("LocationID")+"'":"")+
           (( params!=null && params.containsKey("UserID") )?" and `staffattendance`.`UserID` = '"+params.get("UserID")+"'":"")+
           (( params!=null && params.containsKey("Type") )?" and `staffattendance`.`Type`='"+params.get("Type")+"'":"")+
           ( (params!=null && params.containsKey("StaffName") )?" and (`staff`.`FirstName` LIKE '%"+params.get("StaffName")+"%' OR `staff`.`MiddleName` LIKE '%"+params.get("StaffName")+"%' OR `staff`.`LastName` LIKE '%"+params.get("StaffName")+"%' )":"")+
           (( params!=null && params.containsKey("startDate"))? " and `staffattendance`.`Date_` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+
           (( params!=null && params.containsKey("startTime"))? " and  TIMESTAMP(`staffattendance`.`Date_`,`staffattendance`.`Time_`)  BETWEEN '"+params.get("startDate")+" "+params.get("startTime")+"' AND '"+params.get("stopDate")+" "+params.get("stopTime")+"'":"")+
           (( params!=null && params.containsKey("orderby") ) ? " order by `Date_` asc,`StaffID` asc":"")+ 
           (( params!=null && params.containsKey("orderbymode") ) ? " order by `Date_` "+params.get("orderbymode")+",`StaffID` "+params.get("orderbymode")+"":"");
           
       return query;
  }
}
