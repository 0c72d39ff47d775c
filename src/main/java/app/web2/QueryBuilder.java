/*
 * Builds the text of SQL queries over API hit logs, online payments, room usage logs and bookings.
 * Each joins its main table to related tables and narrows the rows with optional filters read from
 * a string map. The returned strings start at the column list, so the caller adds the SELECT
 * keyword and runs the query. A filter is added only when its key is in the map, so a null or
 * empty map yields the bare join with no ordering.
 */
package app.web2;

import app.session.SessionSettings;
import java.util.Map;

/**
 * Holds only static builders. Extending SqlQueries gives them the inherited customer name column
 * helpers, which take the session settings.
 */
public class QueryBuilder extends SqlQueries {

    /**
     * Joins each hit to its API access record and returns the owning uid and desc columns beside
     * the hit fields.
     */
    public static String buildApiHitsQuery(Map<String, String> m) {
        // The base condition ends in the join, so every filter starts with " and ". Text filters
        // match substrings, so an IP value of 10.0 keeps any address containing it. The stop value
        // of the date range gets 23:59:59 appended, so a day-only value keeps hits from that whole
        // day. Any "orderby" value sorts by sn ascending, and it comes last so that it follows all
        // filters.
        return " `api_hits`.*,`api_access`.`uid`,`api_access`.`desc` FROM `api_hits`,`api_access` where `api_hits`.`apiaccess_id`=`api_access`.`id`" +
                ((m != null && m.containsKey("uid")) ? " and `api_access`.`uid`='" + m.get("uid") + "'" : "") +
                ((m != null && m.containsKey("apiaccess_id")) ? " and `api_access`.`id`='" + m.get("apiaccess_id") + "'" : "") +
                ((m != null && m.containsKey("IP")) ? " and `api_hits`.`IP`  LIKE '%" + m.get("IP") + "%'" : "") +
                ((m != null && m.containsKey("payload")) ? " and `api_hits`.`payload`  LIKE '%" + m.get("payload") + "%'" : "") +
                ((m != null && m.containsKey("response")) ? " and `api_hits`.`response`  LIKE '%" + m.get("response") + "%'" : "") +
                ((m != null && m.containsKey("service")) ? " and `api_hits`.`service`  LIKE '%" + m.get("service") + "%'" : "") +
                ((m != null && m.containsKey("agent")) ? " and `api_hits`.`agent`  LIKE '%" + m.get("agent") + "%'" : "") +
                ((m != null && m.containsKey("startDate")) ? " and `api_hits`.`hittime` BETWEEN '" + m.get("startDate") + "' AND '" + m
                        .get("stopDate") + "  23:59:59'" : "") +
                ((m != null && m.containsKey("orderby")) ? " order by `sn` asc" : "");
    }
    
    /**
     * Lists payments joined by CustomerID to customers, with the customer name columns chosen
     * through the session settings.
     */
    public static String buildOnlinePaymentsQuery(Map<String, String> m, SessionSettings ac) {
        // LocationIDs is a comma list turned into an IN set, so "3,7" becomes in ( '3','7' ).
        // Amount is matched with LIKE, so 12 also keeps 112 and 12.5. Unlike the hit query, the
        // date range uses the stop value as given.
        return "  `online_payments`.*"+customerNameColumns(ac)+" FROM "+
                 "`online_payments`"+",`customers`"+
                " WHERE  `online_payments`.`CustomerID`=`customers`.`ID`" +
                ((m != null && m.containsKey("SN")) ? " and `online_payments`.`SN`='" + m.get("SN") + "'" : "") +
                ((m != null && m.containsKey("CustomerID")) ? " and `online_payments`.`CustomerID`='" + m.get("CustomerID") + "'" : "") +
                ((m != null && m.containsKey("LocationID")) ? " and `online_payments`.`LocationID`='" + m.get("LocationID") + "'" : "") +
                ((m != null && m.containsKey("LocationIDs")) ? " and `online_payments`.`LocationID` in ( '" + m.get("LocationIDs").replace(",", "','") + "' )" : "") +
                ((m != null && m.containsKey("Currency")) ? " and `online_payments`.`Currency`='" + m.get("Currency") + "'" : "") +
                ((m != null && m.containsKey("Amount")) ? " and `online_payments`.`Amount` LIKE '%" + m.get("Amount") + "%'" : "") +
                ((m != null && m.containsKey("Desc")) ? " and `online_payments`.`Desc` LIKE '%" + m.get("Desc") + "%'" : "") +
                ((m != null && m.containsKey("gw_no")) ? " and `online_payments`.`gw_no` ='" + m.get("gw_no") + "'" : "") +
                ((m != null && m.containsKey("startDate")) ? " and `online_payments`.`datetime` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                ((m != null && m.containsKey("orderby")) ? " order by `online_payments`.`SN` asc" : "");
    }
    
    /**
     * Lists room usage entries with the room type name, reached through the room row. The joins
     * drop entries that have no matching room, type or customer row.
     */
    public static String buildRoomUsageQuery(Map<String, String> m, SessionSettings ac) {
        // LastUpdate is placed unquoted inside FROM_UNIXTIME, so it must be a number of seconds
        // since the epoch. It is compared with Date_ and Time_ merged by TIMESTAMP, while the date
        // range tests Date_ alone.
        return  " `ht_room_usagelog`.*  ,`ht_room_type`.`Name`"+customerNameMergedColumns(false, ac)+
         " FROM `ht_room_usagelog`,`ht_rooms`,`ht_room_type`,`customers` "
         +" where "
         +" `ht_room_usagelog`.`RoomCode`=`ht_rooms`.`RoomCode`"
         +" and  `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN`"
         +" and `ht_room_usagelog`.`CustomerID`=`customers`.`ID`"
            + ((m != null && m.containsKey("LocationID")) ? " and `ht_room_type`.`LocationID`='" + m.get("LocationID") + "'" : "") +
         ((m != null && m.containsKey("LocationIDs")) ? " and `ht_room_type`.`LocationID` in ( '" + m.get("LocationIDs").replace(",", "','") + "' )" : "") +
         ((m != null && m.containsKey("UserID")) ? " and `ht_room_usagelog`.`UserID`='" + m.get("UserID") + "'" : "") +
         ((m != null && m.containsKey("CustomerID")) ? " and `ht_room_usagelog`.`CustomerID`='" + m.get("CustomerID") + "'" : "") +
         ((m != null && m.containsKey("RoomCode")) ? " and `ht_rooms`.`RoomCode`='" + m.get("RoomCode") + "'" : "") + 
         ((m != null && m.containsKey("Action")) ? " and `ht_room_usagelog`.`Action`='" + m.get("Action") + "'" : "") + 
            ((m != null && m.containsKey("LastUpdate"))? " and TIMESTAMP(`ht_room_usagelog`.`Date_`,`ht_room_usagelog`.`Time_`)>=FROM_UNIXTIME("+m.get("LastUpdate")+")"  : "")+
         ((m != null && m.containsKey("startDate"))? " and `ht_room_usagelog`.`Date_` BETWEEN '"+m.get("startDate")+"' AND '"+m.get("stopDate")+"'"  : "")+
         ((m != null && m.containsKey("orderby"))? " order by `ID` asc" : "");
    }
    
    /**
     * Uses the same joins and filters as the room usage query, applied to bookings, with
     * BookingStatus in place of Action.
     */
    public static String buildBookingQuery(Map<String, String> m, SessionSettings ac) {
    // LastUpdate compares DateTime and DateTime_ merged by TIMESTAMP. The date range filters on
    // ArrivalDate, so it selects bookings by arrival day rather than by when they were made.
    return  " `ht_boooking`.*  ,`ht_room_type`.`Name`"+customerNameMergedColumns(false, ac)+
         " FROM `ht_boooking`,`ht_rooms`,`ht_room_type`,`customers` "
         +" where "
         +" `ht_boooking`.`RoomCode`=`ht_rooms`.`RoomCode`"
         +" and  `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN`"
         +" and `ht_boooking`.`CustomerID`=`customers`.`ID`"
            + ((m != null && m.containsKey("LocationID")) ? " and `ht_room_type`.`LocationID`='" + m.get("LocationID") + "'" : "") +
         ((m != null && m.containsKey("LocationIDs")) ? " and `ht_room_type`.`LocationID` in ( '" + m.get("LocationIDs").replace(",", "','") + "' )" : "") +
         ((m != null && m.containsKey("UserID")) ? " and `ht_boooking`.`UserID`='" + m.get("UserID") + "'" : "") +
         ((m != null && m.containsKey("CustomerID")) ? " and `ht_boooking`.`CustomerID`='" + m.get("CustomerID") + "'" : "") +
         ((m != null && m.containsKey("RoomCode")) ? " and `ht_rooms`.`RoomCode`='" + m.get("RoomCode") + "'" : "") + 
         ((m != null && m.containsKey("BookingStatus")) ? " and `ht_boooking`.`BookingStatus`='" + m.get("BookingStatus") + "'" : "") + 
            ((m != null && m.containsKey("LastUpdate"))? " and TIMESTAMP(`ht_boooking`.`DateTime`,`ht_boooking`.`DateTime_`)>=FROM_UNIXTIME("+m.get("LastUpdate")+")"  : "")+
         ((m != null && m.containsKey("startDate"))? " and `ht_boooking`.`ArrivalDate` BETWEEN '"+m.get("startDate")+"' AND '"+m.get("stopDate")+"'"  : "")+
         ((m != null && m.containsKey("orderby"))? " order by `ID` asc" : "");
    }

}
