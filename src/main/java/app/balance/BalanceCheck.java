/*
 * Decides whether a user may go on with sales by checking last week's cash balance for three
 * client IDs, and returns true for every other client. The first call in a session computes the
 * result with MySQL date queries and a union summing receipts, expenses, banked cash and payment
 * vouchers, then stores it in session settings. Setting DailyBalanceChekked makes later calls skip
 * the queries and just read PreviousBalancesClosed. A positive difference also stores a
 * SpecialException message with the amount.
 */
package app.balance;

import java.math.BigDecimal;

import app.session.SessionSettings;

import app.db.DbConnector;

import app.db.ResultSetWrapper;

import jakarta.servlet.http.HttpServletRequest;

public class BalanceCheck {
	
	//For selected clients, sales are blocked until last week's cash balance has been closed
	public static boolean checkDailyBalance(HttpServletRequest request,StringBuilder messages,DbConnector mysql,SessionSettings session){
		boolean close=false;
		switch(session.getClientId()) {
			case 8:
			case 25:
			case 188:
				// User 1 gets true at once, with no query and no cached setting.
				if(session.getUserId()==1) {
					close=true;
					return close;
				}
				if(session.getSettingInt("DailyBalanceChekked")==0) {
					String day="";
					String weekEnd="";
					ResultSetWrapper item;
					// DAYOFWEEK returns 1 for Sunday through 7 for Saturday. Data2 is yesterday
					// and serves as the week end only when today is Monday (2), which makes it the
					// latest Sunday.
					item=mysql.query("SELECT DAYOFWEEK(UTC_DATE()) as `Data` , date_sub(UTC_DATE(),interval 1 day) as `Data2`");
					item.next();
					int twoDay=item.getInt("Data");
					weekEnd=item.getString("Data2");
					// Going back DAYOFWEEK minus 1 days lands on the latest Sunday. For example,
					// Wednesday (4) goes back 3 days, and Sunday (1) goes back 7 days to the previous Sunday.
					if(twoDay!=2) {
						twoDay=(twoDay==1)?7:twoDay-1;
						item=mysql.query("SELECT DATE_SUB(UTC_DATE(), INTERVAL "+twoDay+" DAY) as `Data`");
						item.next();
						weekEnd=item.getString("Data");
					}
					// The range starts six days before weekEnd, so a Sunday end gives the
					// preceding Monday as the start, seven days in all.
					item=mysql.query("SELECT DATE_SUB('"+weekEnd+"', INTERVAL 6 DAY) as `Data`");
					item.next();
					day=item.getString("Data");
					// The three filters differ only in the date column each table uses.
					String paramDateTime=" and `DateTime` BETWEEN '"+day+"' and '"+weekEnd+"'";
					String paramDateCashReceived=" and `DateCashReceived` BETWEEN '"+day+"' and '"+weekEnd+"'";
					String paramDate=" and `Date` BETWEEN '"+day+"' and '"+weekEnd+"'";
					
					// Each union branch sums one table's Amount for this user into its own column
					// and leaves the others at zero, and the outer query adds the branches into a
					// single row. ifnull turns an empty table into 0. Only rows with PaymentMode,
					// FundFrom, FundSource or Mode equal to 0 count, plus Approved=1 where the
					// table has that column.
					item=mysql.query("\t\t\t select " 
									+ "\t\t\tifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
									+ "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
									+ "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
									+ "\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
									+ "\t from ("
									+ "     SELECT " 
									+ "\t\t\tifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
									+ "\t\t\t,0 AS `TotalExpenses` "
									+ "\t\t\t,0 AS `TotalBankedCash` "
									+ "\t\t\t,0 AS `TotalPVCash` " 
									+ "\t\t\tFROM `receipts`"
									+ "\t\t\twhere `PaymentMode`='0' "+paramDateTime+""
									+ " and `UserID`="+session.getUserId()+""
									+ "\t\t\tunion SELECT "
									+ "\t\t\t0 AS `TotalCashReceived`"
									+ "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalExpenses`"
									+ "\t\t\t,0 AS `TotalBankedCash` "
									+ "\t\t\t,0 AS `TotalPVCash` "
									+ "\t\t\tFROM `expensies`"
									+ "\t\t\twhere `Approved`=1 and `FundFrom`=0 "+paramDateTime+""
									+ " and `UserID`="+session.getUserId()+""
									+ "\t\t\tunion SELECT\t"
									+ "\t\t\t\t\t"
									+ "\t\t\t0 AS `TotalCashReceived`"
									+ "\t\t\t,0 AS `TotalExpenses`"
									+ "\t\t\t, ifnull(sum( `Amount` ),0) as `TotalBankedCash`"
									+ "\t\t\t,0 AS `TotalPVCash` "
									+ "\t\t\tFROM `bankedcash`"
									+ "\t\t\twhere `Approved`=1 and `FundSource`=0  "+paramDateCashReceived+""
									+ " and `UserID`="+session.getUserId()+""
									+ "\t\t\tunion SELECT "
									+ "\t\t\t0 AS `TotalCashReceived`"
									+ "\t\t\t,0 as `TotalExpenses`"
									+ "\t\t\t,0 AS `TotalBankedCash` "
									+ "\t\t\t,ifnull(sum( `Amount` ),0) AS `TotalPVCash` "
									+ "\t\t\tFROM `pvoucher`"
									+ "\t\t\twhere `Approved`=1 and `Mode`=0 "+paramDate+""
									+ " and `UserID`="+session.getUserId()+""
									+ "\t\t\t) as `Data` \t  ");
					item.next();
					double TotalCashReceived = item.getRoundedDouble("TotalCashReceived");
					double TotalExpenses = item.getRoundedDouble("TotalExpenses");
					double TotalBankedCash = item.getRoundedDouble("TotalBankedCash");
					double TotalPVCash = item.getRoundedDouble("TotalPVCash");
					// BigDecimal keeps the subtraction exact. For example, received 100.10,
					// expenses 20.05, banked 50 and vouchers 30.05 gives exactly 0, so the week
					// counts as closed.
					double diff=BigDecimal.valueOf(TotalCashReceived).subtract(BigDecimal.valueOf(TotalExpenses)).subtract(BigDecimal.valueOf(TotalBankedCash)).subtract(BigDecimal.valueOf(TotalPVCash)).doubleValue();
					// Only a positive remainder blocks sales; zero or a negative value counts as
					// closed.
					if(diff>0) {
						session.putIntSetting("PreviousBalancesClosed",0);
						session.putStringSetting("SpecialException","You have not balanced/closed your account for last week. You are not allowed to proceed with sales. Balance Difference: "+diff);
					}else {
						session.putIntSetting("PreviousBalancesClosed",1);
					}
					session.putIntSetting("DailyBalanceChekked",1);
				}
				// A stored 0 keeps sales blocked for the rest of the session, because the check is
				// not repeated.
				close=session.getSettingInt("PreviousBalancesClosed")==1;
				break;	
			default:
				close=true;
				break;
		}
		return close;
	}
}
