/*
 * Posts double-entry journals and derives balances and income figures from them, all as SQL text
 * run through DbConnector. postJournal picks debit and credit accounts from account_mapping and
 * from request overrides, writes an account_journal row and passes each side to insertEntry, which
 * stores the entry and keeps account_bal as dated running balances, shifting all later dates too.
 * removeJournal and updateJournalAmount undo those same shifts. writeNetIncome reads account_bal
 * through sumAccountTypes into an income statement table and caches net income in
 * account_netincome for getNetIncome. buildPeriods fills the session's periodEndDates, which
 * ensurePeriods fills lazily and writePeriodHeader reads.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

import jakarta.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import java.util.ArrayList;

/**
 * Keeps no state of its own: every method is static and gets the connector and session settings as
 * arguments, and the only shared state written is SessionSettings.periodEndDates.
 */
public class AccountingReport  extends BaseServlet
{
	
	
	
	
	/**
	 * Builds the period list only while periodEndDates is null, so it is built once per settings
	 * object and reused after that. Any exception from loading is dropped, leaving the field as
	 * far as loading got: still null when the failure came before buildPeriods created the list.
	 */
	public static void ensurePeriods( DbConnector rc, SessionSettings set)
	{
 
		if(set.periodEndDates==null) {
			try {
		 		loadPeriods(rc, set);
			} catch (Exception e) {
			}
		}
	}
		
	/**
	 * buildPeriods passes its leapDay flag here so month-end anchors stay at month end after
	 * date_add; for example an anchor of 02-28 plus one month gives 03-28, and LAST_DAY turns it
	 * into 03-31.
	 */
	public static String lastDayOf( String date, boolean force)
	{
		if( force )
			return "LAST_DAY("+date+")";
		else
			return date ;
	}
	
	/**
	 * Takes the period rule from the AccountingPeriodEnds setting, which buildPeriods reads as
	 * three dash-separated parts.
	 */
	public static void  loadPeriods( DbConnector rc , SessionSettings set)  
	{
		 
		buildPeriods( rc, set,set.getSettingString("AccountingPeriodEnds"));
	}
	
	
	/**
	 * Replaces set.periodEndDates with a list of period end dates, newest first. The setting is
	 * split on '-' into a period kind, a month and a day, and the month part is also copied as
	 * text into the SQL. Two queries run: the first finds the anchor end date in the current year,
	 * or in the current month for monthly periods, and the second adds and subtracts whole periods
	 * from it.
	 */
	public static void  buildPeriods( DbConnector rc ,   SessionSettings set, String settingPeriod)   
	{
		String str = "";
		// Fewer than three parts throw an index exception here, which ensurePeriods drops.
		String[] vWordSplit = settingPeriod.split("-");
		int periodKind = AppHelper.parseIntOrZero( vWordSplit[0]);
		 
		int month = AppHelper.parseIntOrZero( vWordSplit[1]);
		int day = AppHelper.parseIntOrZero(vWordSplit[2]);
		
		boolean leapDay = false;
		// A day of 30 or more, or of 28 or more in February, counts as month end: the day becomes
		// 31 and leapDay makes the later steps use LAST_DAY. For example "2002-06-30" gives day 31
		// and leapDay true.
		if( day>=30 || (month==2 && day>=28) ) {
			day=31; leapDay=true;
		}
			
		// Data is the configured month and day in the current year, and Data2 is the configured
		// day in the current month. MySQL's date() yields NULL for an impossible date, so each
		// ifnull falls back one day at a time, up to three days: with day 31 in April, April 31 is
		// NULL and April 30 is used; for February the chain ends on the 29th when that day exists,
		// otherwise on the 28th.
		str="select  CURDATE() as `Today`," +
				"ifnull( date(concat(YEAR(CURDATE()),'-"+vWordSplit[1]+"-"+day+"')) " +

				",ifnull(" +
				"date(concat(YEAR(CURDATE())," +
				"'"+"-"+vWordSplit[1]+"-"+(day-1)+"'))" +

				",ifnull(" +
				"date(concat(YEAR(CURDATE())," +
				"'"+"-"+vWordSplit[1]+"-"+(day-2)+"'))" +
				
				",date(concat(YEAR(CURDATE())," +
				"'"+"-"+vWordSplit[1]+"-"+(day-3)+"'))" +
				
				")" +
				")" +
			") as `Data`" +
			
			",ifnull( date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-"+day+"')) " +
				",ifnull(" +
				"date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-"+(day-1)+"'))" +
				",ifnull(" +
				"date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-"+(day-2)+"'))" +
				",date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-"+(day-3)+"'))" +
				")" +
				")" +
					") as `Data2`";
		 
		
		ResultSetWrapper rs = rc.query(str);
		
		// A SELECT without FROM returns exactly one row, so the result of next() is not checked.
		rs.next();
		String d0 = rs.getString("Data");
		String d02 = rs.getString("Data2");
		String today = rs.getString("Today");
		
		// Each kind builds a query for five earlier end dates, min1 to min5, and four later ones,
		// add1 to add4, stepping by the period length from d0. Every kind except the yearly one
		// wraps each step in lastDayOf; yearly steps use plain year intervals.
		switch( periodKind)
		{
		case 2001: // monthly periods
			// Monthly periods anchor on the configured day of the current month instead of the
			// configured month.
			d0=d02;

			str="select  "+lastDayOf("date_add('"+d0+"',interval -1 month)",leapDay)+" as `min1`,"+
					lastDayOf("date_add('"+d0+"',interval -2 month)",leapDay)+" as `min2`," +
					lastDayOf("date_add('"+d0+"',interval -3 month)",leapDay)+" as `min3`," +
					lastDayOf("date_add('"+d0+"',interval -4 month)",leapDay)+" as `min4`," +
					lastDayOf("date_add('"+d0+"',interval -5 month)",leapDay)+" as `min5`," +
				

					lastDayOf("date_add('"+d0+"',interval 1 month)",leapDay)+" as `add1`," +
					lastDayOf("date_add('"+d0+"',interval 2 month)",leapDay)+" as `add2`," +
					lastDayOf("date_add('"+d0+"',interval 3 month)",leapDay)+" as `add3`," +
					lastDayOf("date_add('"+d0+"',interval 4 month)",leapDay)+" as `add4`";
			break;
		case 2002: // quarterly periods
			str="select  "+lastDayOf("date_add('"+d0+"',interval -3 month)",leapDay)+" as `min1`,"+
					lastDayOf("date_add('"+d0+"',interval -6 month)",leapDay)+" as `min2`," +
					lastDayOf("date_add('"+d0+"',interval -9 month)",leapDay)+" as `min3`," +
					lastDayOf("date_add('"+d0+"',interval -12 month)",leapDay)+" as `min4`," +
					lastDayOf("date_add('"+d0+"',interval -15 month)",leapDay)+" as `min5`," +
				

					lastDayOf("date_add('"+d0+"',interval 3 month)",leapDay)+" as `add1`," +
					lastDayOf("date_add('"+d0+"',interval 6 month)",leapDay)+" as `add2`," +
					lastDayOf("date_add('"+d0+"',interval 9 month)",leapDay)+" as `add3`," +
					lastDayOf("date_add('"+d0+"',interval 12 month)",leapDay)+" as `add4`";
			break;
		case 2003: // half-year periods
			str="select  "+lastDayOf("date_add('"+d0+"',interval -6 month)",leapDay)+" as `min1`,"+
					lastDayOf("date_add('"+d0+"',interval -12 month)",leapDay)+" as `min2`," +
					lastDayOf("date_add('"+d0+"',interval -18 month)",leapDay)+" as `min3`," +
					lastDayOf("date_add('"+d0+"',interval -24 month)",leapDay)+" as `min4`," +
					lastDayOf("date_add('"+d0+"',interval -30 month)",leapDay)+" as `min5`," +
				

					lastDayOf("date_add('"+d0+"',interval 6 month)",leapDay)+" as `add1`," +
					lastDayOf("date_add('"+d0+"',interval 12 month)",leapDay)+" as `add2`," +
					lastDayOf("date_add('"+d0+"',interval 18 month)",leapDay)+" as `add3`," +
					lastDayOf("date_add('"+d0+"',interval 24 month)",leapDay)+" as `add4`";
			break;
		case 2004: // yearly periods
			str="select  date_add('"+d0+"',interval -1 year) as `min1`,date_add('"+d0+"',interval -2 year) as `min2`," +
					"date_add('"+d0+"',interval -3 year) as `min3`,date_add('"+d0+"',interval -4 year) as `min4`," +
					"date_add('"+d0+"',interval -5 year) as `min5`,date_add('"+d0+"',interval 1 year) as `add1`," +
					"date_add('"+d0+"',interval 2 year) as `add2`,date_add('"+d0+"',interval 3 year) as `add3`," +
					"date_add('"+d0+"',interval 4 year) as `add4`";
			break;		
		default:
			break;
		}
		
		// The list is rebuilt from scratch on each call, so an earlier list for the same settings
		// is discarded.
		set.periodEndDates = new ArrayList<String>();
		// period kind 2000 only offers today's date
		if( periodKind == 2000) 
		{	
			set.periodEndDates.add( today);
		} else
		{
			 
			// The head of the list is the first of d0, add1, add2 and add3 for which
			// DatePeriodList.isAfter(candidate, today) holds, or add4 if none does. After it come
			// the remaining later dates in descending order, then d0 and min1 to min5, so the list
			// holds 6 to 10 dates. For example, quarterly with anchor March 31 and today in May:
			// d0 fails, add1 June 30 passes, and the list runs June 30, March 31, then the
			// previous December 31, September 30, June 30, March 31 and December 31.
			rs=rc.query(str);
			rs.next();
			if( DatePeriodList.isAfter(d0, today)) {
			set.periodEndDates.add(d0);
			set.periodEndDates.add(rs.getString("min1"));
			set.periodEndDates.add(rs.getString("min2"));
			set.periodEndDates.add(rs.getString("min3"));
			set.periodEndDates.add(rs.getString("min4"));
			set.periodEndDates.add(rs.getString("min5"));
		} else
			if( DatePeriodList.isAfter(rs.getString("add1"), today))
			{
				set.periodEndDates.add(rs.getString("add1"));
				
				set.periodEndDates.add(d0);
				
				set.periodEndDates.add(rs.getString("min1"));
				set.periodEndDates.add(rs.getString("min2"));
				set.periodEndDates.add(rs.getString("min3"));
				set.periodEndDates.add(rs.getString("min4"));
				set.periodEndDates.add(rs.getString("min5"));
				
			} else if( DatePeriodList.isAfter(rs.getString("add2"), today) )
			{
				set.periodEndDates.add(rs.getString("add2"));
				set.periodEndDates.add(rs.getString("add1"));
				set.periodEndDates.add(d0);
				
				set.periodEndDates.add(rs.getString("min1"));
				set.periodEndDates.add(rs.getString("min2"));
				set.periodEndDates.add(rs.getString("min3"));
				set.periodEndDates.add(rs.getString("min4"));
				set.periodEndDates.add(rs.getString("min5"));
			} else if( DatePeriodList.isAfter(rs.getString("add3"), today) )
			{
				set.periodEndDates.add(rs.getString("add3"));
				set.periodEndDates.add(rs.getString("add2"));
				set.periodEndDates.add(rs.getString("add1"));
				set.periodEndDates.add(d0);
				
				set.periodEndDates.add(rs.getString("min1"));
				set.periodEndDates.add(rs.getString("min2"));
				set.periodEndDates.add(rs.getString("min3"));
				set.periodEndDates.add(rs.getString("min4"));
				set.periodEndDates.add(rs.getString("min5"));
			} else
			{
				set.periodEndDates.add(rs.getString("add4"));
				set.periodEndDates.add(rs.getString("add3"));
				set.periodEndDates.add(rs.getString("add2"));
				set.periodEndDates.add(rs.getString("add1"));
				set.periodEndDates.add(d0);
				
				set.periodEndDates.add(rs.getString("min1"));
				set.periodEndDates.add(rs.getString("min2"));
				set.periodEndDates.add(rs.getString("min3"));
				set.periodEndDates.add(rs.getString("min4"));
				set.periodEndDates.add(rs.getString("min5"));
			} 
		}
		
	}
	
	
	/**
	 * Reads the net income cached for exactly this start and end date. On a miss it builds the
	 * statement with writeNetIncome into a throwaway buffer, which stores the figure because
	 * suppressZero is false there, and then looks it up again; the second lookup relies on that
	 * row now being found.
	 */
	public static double  getNetIncome( DbConnector rc, SessionSettings settings, String startDate, String endDate )
	{
		ResultSetWrapper rs = rc.query("select * from `account_netincome` where `startDate`='"+startDate+"' and `Date`='"+endDate+"'");
		 
		if(rs.next()) 
		{
			return rs.getRoundedDouble("Balance");
		}
		else
		{
			// try to write the amount to the db...
			writeNetIncome(null, rc, settings, startDate, endDate, false);
			return getNetIncome( rc,settings, startDate, endDate);
		}
		
	}
	
	
	
	/**
	 * With suppressZero false, the computed net income is also saved to account_netincome.
	 */
	public static double writeNetIncome( StringBuilder b, DbConnector rc, SessionSettings settings, String startDate, String endDate, boolean full)
	{
		return writeNetIncome( b,rc,settings,startDate,endDate,full,false);
	}
	
	/**
	 * Appends an income statement table to b and returns net income. Each section sums its account
	 * types with sumAccountTypes. Gross profit is revenues minus cost, operating income then
	 * subtracts operational expenses, profit before tax adds other income and subtracts other
	 * expenses, and net income subtracts tax. For example 1000, 400, 300, 50, 20 and 60 give 600,
	 * 300, 330 and 270. suppressZero shows zero rows and totals too, adds back closing entries and
	 * skips the cache write.
	 */
	public static double writeNetIncome( StringBuilder b, DbConnector rc,  SessionSettings settings, String startDate, String endDate, boolean full, boolean suppressZero)
	{
		if( b==null ) b = new StringBuilder(); // callers pass null for the figure alone
		 
		AppHelper.appendHtml(b, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" "+
		    	">"+
				"<tbody>");
		
		AppHelper.appendHtml(b, "<tr><td colspan='2'>"+AppHelper.translateText(settings,"REVENUES")+": </td></tr>");
		double tot = sumAccountTypes( b, rc, settings, startDate,  endDate, full, suppressZero, "14" ) ;	
		    	
		// Section headings always print, but a section total row prints only when it is non-zero
		// or suppressZero is set.
		if(tot!=0 || suppressZero) AppHelper.appendHtml(b, "<tr><td class='in20'>"+AppHelper.translateText(settings,"Total Revenues")+": </td><td class='bold'>"+formatAmount(tot, settings)+"</td></tr>");
		 
			
		
		AppHelper.appendHtml(b, "<tr><td colspan='2'>"+AppHelper.translateText(settings,"COST OF REVENUES")+": </td></tr>");
		double tcost = sumAccountTypes( b, rc, settings, startDate,  endDate, full, suppressZero, "10" ) ;	   
		
		if(tcost!=0 || suppressZero) AppHelper.appendHtml(b, "<tr><td class='in20'>"+AppHelper.translateText(settings,"Total Cost of Revenue")+": </td><td class='bold'>"+formatAmount(tcost, settings)+"</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td>"+AppHelper.translateText(settings,"GROSS PROFIT")+": </td><td class='bold'>"+formatAmount(tot-tcost, settings)+"</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td colspan='2'>"+AppHelper.translateText(settings,"OPERATIONAL EXPENSES")+": </td></tr>");
		 
		// The types string goes straight into an SQL IN list, so it must be comma-separated
		// numbers such as this one.
		double t_ope = sumAccountTypes( b, rc, settings, startDate,  endDate, full, suppressZero, "11,20,21" ) ;	  
		if(t_ope!=0 || suppressZero)  AppHelper.appendHtml(b, "<tr><td class='in20'>"+AppHelper.translateText(settings,"Total Operational Expenses")+": </td><td class='bold'>"+formatAmount(t_ope, settings)+"</td></tr>");
	
        AppHelper.appendHtml(b, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
		double oper_income = tot-tcost-t_ope;
		
		AppHelper.appendHtml(b, "<tr><td>"+AppHelper.translateText(settings,"OPERATING INCOME")+": </td><td class='bold'>"+formatAmount(oper_income, settings)+"</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td colspan='2'>"+AppHelper.translateText(settings,"OTHER INCOMES/REVENUE")+": </td></tr>");
		 
		double t_inc = sumAccountTypes( b, rc, settings, startDate,  endDate, full, suppressZero, "13" ) ;	  
		
		if(t_inc!=0 || suppressZero) AppHelper.appendHtml(b, "<tr><td class='in20'>"+AppHelper.translateText(settings,"Total of other Income/Revenues")+": </td><td class='bold'>"+formatAmount(t_inc, settings)+"</td></tr>");
				
		AppHelper.appendHtml(b, "<tr><td colspan='2'>"+AppHelper.translateText(settings,"OTHER EXPENSES")+": </td></tr>");
		 
		// oper_income already holds the operational figure, so t_ope is reused here for other
		// expenses; bfin must read it before the tax section reassigns it.
		t_ope = sumAccountTypes( b, rc, settings, startDate,  endDate, full, suppressZero, "17" ) ;	  

		if(t_ope!=0 || suppressZero)  AppHelper.appendHtml(b, "<tr><td class='in20'>"+AppHelper.translateText(settings,"Total of other Expenses")+": </td><td class='bold'>"+formatAmount(t_ope, settings)+"</td></tr>");
				
		AppHelper.appendHtml(b, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
 
       
		
		double bfin = oper_income+t_inc-t_ope;
		
		AppHelper.appendHtml(b, "<tr><td>"+AppHelper.translateText(settings,"PROFIT BEFORE TAX")+": </td><td class='bold'>"+formatAmount(bfin, settings)+"</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
		AppHelper.appendHtml(b, "<tr><td colspan='2'>"+AppHelper.translateText(settings,"TAX EXPENSES")+": </td></tr>");
		 
		t_ope = sumAccountTypes( b, rc, settings, startDate,  endDate, full, suppressZero, "18" ) ;	  
		
		if(t_ope!=0 || suppressZero)  AppHelper.appendHtml(b, "<tr><td class='in20'>"+AppHelper.translateText(settings,"Total of Tax Expenses")+": </td><td class='bold'>"+formatAmount(t_ope, settings)+"</td></tr>");
				
		
		AppHelper.appendHtml(b, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
		double netincome = bfin-t_ope;
		
		AppHelper.appendHtml(b, "<tr><td>"+AppHelper.translateText(settings,"NET INCOME/PROFIT")+": </td><td class='bold'>"+formatAmount(netincome, settings)+"</td></tr>");
		
		// Stores the figure under this start and end date, the row getNetIncome looks up; with
		// suppressZero the figure includes added-back closing entries and is not stored.
		if(!suppressZero) rc.executeUpdate("replace into `account_netincome` set `startDate`='"+startDate+"',`Date`='"+endDate+"', `Balance`="+netincome+"");
	
		AppHelper.appendHtml(b, "</tbody></table></div>");
		
		return  netincome;
	}
	
	
 
	
	/**
	 * For each account whose AccountType is in the types list, adds up its latest account_bal
	 * balance on or before stopDate; startDate is not part of the query. Accounts with no balance
	 * row by then add nothing. With full set, it also appends one row per account, escaped as
	 * "Name - Code", when that account's balance is non-zero or suppressZero is set.
	 */
	public static double sumAccountTypes( StringBuilder b, DbConnector rc, SessionSettings settings, String startDate, String stopDate, boolean full, boolean suppressZero,  String types  )
	{
		 ResultSetWrapper rs2=rc.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType` in ("+types+")");
		 double tot = 0;
		 String str;
		 while (rs2.next() )
		 {
			 double oldbal=0;
			 
					ResultSetWrapper rs3 = rc.query("select  `Balance` from `account_bal` where `AccountID`= "+
							rs2.getString("ID")+" and `Date`<='"+stopDate+"' order by `Date` desc limit 1");
					if( rs3.next() )
					{
						oldbal = rs3.getRoundedDouble("Balance");
						// sumEntriesForAccount counts mode-0 closing entries on stopDate as
						// positive and mode-1 entries as negative, the opposite of how insertEntry
						// moved the balance. Adding it therefore gives the balance as if that
						// day's closing entries had not been posted.
						if( suppressZero ) oldbal += sumEntriesForAccount(rc, stopDate,  rs2.getInt("ID") );
						tot += oldbal;
						rs3.refreshRows();
					}
				
				if(full && (oldbal!=0 || suppressZero)) {
					str="<tr><td class='in20'>"+AppHelper.escapeHtml(rs2.getString("Name")+" - "+rs2.getString("Code"))+"</td>"+
					"<td>"+formatAmount(oldbal, settings)+"</td>"+
					"</tr>";	
					AppHelper.appendHtml(b, str);
				}
			 
			 
			
		 }
		 rs2.refreshRows();
		 return tot;
	}
	
	
	
	/**
	 * Appends a table in which each journal type in types shows its mapped debit and credit
	 * accounts as clickable cells. Hidden inputs are named D_<type>_M, D2_<type>_M, C_<type>_M and
	 * C2_<type>_M, the same names postJournal reads back. Nothing is written when types is null,
	 * when accrual accounting is off or when isAccessAllowed(515) is false. prefix goes into row
	 * classes and element ids, so several pickers on one page keep distinct ids.
	 */
	public  static void writeAccountPicker( StringBuilder b,SessionSettings settings, DbConnector rc, String prefix, int... types)
	{
		if(types==null) return;
		if( settings.getSettingInt("AccrualAccounting")==0 ) return;
		
		if(settings.isAccessAllowed(515))
		{
			// The script creates the client-side picker only if pU["accountpicker"] is not yet
			// set; the button reveals the hidden section after it and removes itself.
			AppHelper.appendHtml(b, "<script type=\"text/javascript\">if(!pU[\"accountpicker\"])" +
					"        {" +
					"        pU.create_accountpicker();\n" +
			"        }</script> "+
			"\n"+
			"<div class='form-group'><button class='link  btn btn-primary pull-right right' onclick='$(this).parent().next().show();$(this).parent().remove(); return false;'>"+AppHelper.translateText(settings,"Specify accounts to be debited/credited")+"</button></div>"+
			"<div  style='display:none;'>" +
			"    <hr class=\"clear\" width=\"100%\" />"+
		"<h3>"+AppHelper.translateText(settings,"Specify accounts to be  debited/credited")+"</h3>"+
		"<div  class=\"scrolldiv table-responsive\" >"+
		"     <table  class=\"table table-condensed table-striped \"    >"+
		"     	<tbody>"+
		"<tr>  "+
		    "<th>"+AppHelper.translateText(settings,"Transaction")+"</th>  "+
		   " <th colspan='2' class='center'>"+AppHelper.translateText(settings,"Debit")+" "+AppHelper.translateText(settings,"Accounts")+"</th>"+
		   " <th colspan='2' class='center bl1'>"+AppHelper.translateText(settings,"Credit")+" "+AppHelper.translateText(settings,"Accounts")+"</th>"+
		"</tr>"
					);
			 
			
			 
			 
		 
			 // All active accounts with a non-zero type are loaded once, with their type names,
			 // and rescanned for every journal type.
			 ResultSetWrapper rs1 = rc.query( "SELECT `accounts`.*,`accounttypes`.`TypeName` FROM `accounts`,`accounttypes` " +
			 		"where  `Status`=1 and `AccountType`!=0 " +
		 			"and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
			 
			 for( int i=0; i<types.length; i++)
			 {
			 ResultSetWrapper rs = rc.query("SELECT * from `account_mapping`  where   `JournalType`='"+types[i]+"'");
			 if( rs.next() )
			 {
				 // A type whose mapping lacks a main debit or credit account gets no row.
				 if(rs.getInt("Debit")==0 || rs.getInt("Credit")==0 ) continue;
				 
				 String Dnom = "Click to select an account";
				 String Dnom2 = "";
				 String Cnom = "Click to select an account";
				 String Cnom2 = "";
				 String Dtype = "";
				 String Dtype2 = "";
				 String Ctype = "";
				 String Ctype2 = "";
				 // Rewinds the shared account list so that each journal type scans every account
				 // from the start.
				 rs1.beforeFirst();
				 while(rs1.next())
				 {
					 if( rs.getInt("Debit")==rs1.getInt("ID") )
					 {
						 Dnom = AppHelper.escapeHtml(rs1.getString("Name")+" - "+rs1.getString("Code"));
						 Dtype = rs1.getString("TypeName");
					 }
					 if( rs.getInt("Debit2")==rs1.getInt("ID") )
					 {
						 Dnom2 = AppHelper.escapeHtml(rs1.getString("Name")+" - "+rs1.getString("Code"));
						 Dtype2 = rs1.getString("TypeName");
							
					 }
					 
					 if( rs.getInt("Credit")==rs1.getInt("ID") )
					 {
						 Cnom = AppHelper.escapeHtml(rs1.getString("Name")+" - "+rs1.getString("Code"));
						 Ctype = rs1.getString("TypeName");
					 }
					 if( rs.getInt("Credit2")==rs1.getInt("ID") )
					 {
						 Cnom2 = AppHelper.escapeHtml(rs1.getString("Name")+" - "+rs1.getString("Code"));
						 Ctype2 = rs1.getString("TypeName");
					 }
					 
				 }
				 
				 // The second debit and credit cells get an input only when Debit2 or Credit2
				 // matched a loaded account; otherwise an empty cell keeps the column count.
				 AppHelper.appendHtml( b, "<tr class=\" "+
				  prefix+"j"+types[i]+
				" \">" +
			    "<td>"+rs.getString("TypeDescription")+"</td>  "+
			    "<td title=\"Click to select an account\" class=\"link d1\" onclick=\"ga_sAS(this,'"+Dtype+"')\" >" +
			    "<input name=\"D_"+types[i]+"_M\" value=\""+rs.getInt("Debit")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  " +
			    
			    "altdata=\"#"+prefix+"popuppickerdesc"+types[i]+"_D\"  /><span id=\""+prefix+"popuppickerdesc"+types[i]+"_D\" class=\"popuppickerdesc\" default=\""+Dnom+"\" >"+Dnom+"</span></td>"+
			    
			    ((!Dnom2.isEmpty())?
			    "<td title=\"Click to select an account\" class=\"link d2\" onclick=\"ga_sAS(this,'"+Dtype2+"')\" >" +
			    "<input name=\"D2_"+types[i]+"_M\" value=\""+rs.getInt("Debit2")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  " +
			    
			    "altdata=\"#"+prefix+"popuppickerdesc"+types[i]+"_D2\"  /><span id=\""+prefix+"popuppickerdesc"+types[i]+"_D2\" class=\"popuppickerdesc\" default=\""+Dnom2+"\" >"+Dnom2+"</span></td>":"<td class=\"d2\"></td>")+
			    
			    
			    "<td title=\"Click to select an account\" class=\"link c1 bl1\" onclick=\"ga_sAS(this,'"+Ctype+"')\" >" +
			    		"<input name=\"C_"+types[i]+"_M\" value=\""+rs.getInt("Credit")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#"+prefix+"popuppickerdesc"+types[i]+"_C\"  /><span id=\""+prefix+"popuppickerdesc"+types[i]+"_C\" class=\"popuppickerdesc\" default=\""+Cnom+"\" >"+Cnom+"</span></td>"+
			   
			    ((!Cnom2.isEmpty())?
			    "<td title=\"Click to select an account\" class=\"link c2\" onclick=\"ga_sAS(this,'"+Ctype2+"')\" >" +
			    "<input name=\"C2_"+types[i]+"_M\" value=\""+rs.getInt("Credit2")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#"+prefix+"popuppickerdesc"+types[i]+"_C2\"  /><span id=\""+prefix+"popuppickerdesc"+types[i]+"_C2\" class=\"popuppickerdesc\" default=\""+Cnom2+"\" >"+Cnom2+"</span></td>":"<td class=\"c2\"></td>")+
			    
			    
	    		"</tr>");
			 }
			 rs.refreshRows();
			 }
			 rs1.refreshRows();
			 
			
			AppHelper.appendHtml(b, "</tbody></table></div></div>");
		}
	}
	
	
	

	/**
	 * Posts one journal that moves amount from a debit account to a credit account and returns its
	 * id. It returns 0 without writing when accrual accounting is off, the amount is zero, either
	 * account is unset or both accounts are the same. Accounts come from the account_mapping row
	 * for type. Positive request attributes DiD_<type>_Man and DiC_<type>_Man override them, and
	 * then, when isAccessAllowed(515) holds, form fields D_<type>_M and C_<type>_M override again;
	 * the last override wins.
	 */
	public  static int postJournal( HttpServletRequest req, DbConnector rc,  SessionSettings settings, int sourceID, int type, double amount, String date, String descr  )
	{
		
		if( settings.getSettingInt("AccrualAccounting")==0 ) return 0;
		
		if(amount==0) return 0;
		  
		int Dnom=0;
		int Cnom=0;
		
		// Modes start at -1, so a type with no mapping row keeps -1 unless a form field sets the
		// account.
		int Ddr=-1;
		int Ccr=-1;
		ResultSetWrapper rs = rc.query("SELECT * from `account_mapping`  where   `JournalType`='"+type+"'");
		if(rs.next() )
		{
			Dnom = rs.getInt("Debit");
			Ddr = rs.getInt("DebitMode");
			Cnom = rs.getInt("Credit");
			Ccr = rs.getInt("CreditMode");
		}
		
	 
		
			
			if( req!=null)  {
				int Dwover = AppHelper.getIntAttr(req,"DiD_"+type+"_Man" );
				if( Dwover>0 ) Dnom = Dwover;
			
				int Cwover = AppHelper.getIntAttr(req,"DiC_"+type+"_Man" );
				if( Cwover>0 ) Cnom = Cwover;
			}
		
			if( req!=null && settings.isAccessAllowed(515) )
			{
				int s = AppHelper.getRequestInt(req,"D_"+type+"_M" );
				// A form value that differs from the current account replaces it and takes the
				// debit-side mode of the chosen account's base type; an equal value keeps the
				// mapped mode. The account id is expected to exist in accounts with a matching
				// type row.
				if( s>0 && Dnom!=s) { 	
					Dnom=s;
					ResultSetWrapper rs3 = rc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+s+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
					rs3.next();
					int st = rs3.getInt("BaseType");
					rs3.refreshRows();
					Ddr = baseTypeSign( true, st );
				}
			
				
				s = AppHelper.getRequestInt(req,"C_"+type+"_M" );
				if( s>0  && Cnom!=s) { Cnom=s;
				
					ResultSetWrapper rs3 = rc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+s+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
					rs3.next();
					int st = rs3.getInt("BaseType");
					rs3.refreshRows();
					Ccr = baseTypeSign( false, st );
				

				}
			}
		
			if( Dnom==0  || Cnom==0 ) return 0;
			
			if( Dnom==Cnom ) return 0;
			
			// a negative amount posts the reverse: the accounts change sides, and each takes its mode for its new side
			if( amount<0 )  { amount = -1*amount;  int j=Dnom; Dnom=Cnom;Cnom=j; j=Ddr; Ddr=(Ccr==0)?1:0; Ccr=(j==0)?1:0; }
				
			
		// A negative amount has already swapped sides here: for example Debit 5 at mode 0, Credit
		// 9 at mode 1 and amount -100 post 100 with 9 debited at mode 0 and 5 credited at mode 1,
		// and a mode of -1 becomes 0. The ID comes from the seq_next_val sequence and is read back
		// at once with getLastSequenceInsertId.
		rc.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+amount+"'"+
					",`Description`='"+AppHelper.truncateText(descr,150)+"'"+
					",`ValueDate`='"+date+"'"+
					",`JournalType`='"+type+"'"+
					",`SourceID`='"+sourceID+"'"+
					",`DateTimeEntry`=UTC_TIMESTAMP()");
	 
		int id = rc.getLastSequenceInsertId();
	 	
		
		// The debit side is written with CType 0 and the credit side with CType 1; each call also
		// moves that account's running balances.
		insertEntry(  rc,  settings,  id,  Dnom,  Ddr,  0,  amount, date);
		insertEntry(  rc,  settings,  id,  Cnom,  Ccr,  1,  amount, date);
			
	return id;
	}


	
/**
 * Posts one journal split over a second amount, with up to two accounts per side, and returns its
 * id or 0; with amount2 zero it is the single-amount posting. The second accounts come from Debit2
 * and Credit2 in the mapping, then from request values DiD2_<type>_Man and DiC2_<type>_Man, then,
 * with isAccessAllowed(515), from form fields D2_<type>_M and C2_<type>_M, which replace them
 * without changing any mode.
 */
public  static int postJournal( HttpServletRequest req, DbConnector rc,  SessionSettings settings, int sourceID, int type, double amount, double amount2, String date, String descr  )
	{
		
	if( amount2==0) {return postJournal(req,rc,settings,sourceID,type,amount,date,descr); }
	
		if( settings.getSettingInt("AccrualAccounting")==0 ) return 0;
		
		if(amount==0 && amount2==0) return 0;
		  
		int Dnom=0;
		int Cnom=0;
		int Dnom2=0;
		int Cnom2=0;
		
		int Ddr=-1;
		int Ccr=-1;
		ResultSetWrapper rs = rc.query("SELECT * from `account_mapping`  where   `JournalType`='"+type+"'");
		if(rs.next() )
		{
			Dnom = rs.getInt("Debit");
			Dnom2 = rs.getInt("Debit2");
			Ddr = rs.getInt("DebitMode");
			Cnom = rs.getInt("Credit");
			Cnom2 = rs.getInt("Credit2");
			Ccr = rs.getInt("CreditMode");
		}
	  
		
			
			if( req!=null)  {
				int Dwover = AppHelper.getIntAttr(req,"DiD_"+type+"_Man" );
				if( Dwover>0 ) Dnom = Dwover;
				
				// Unlike the main accounts, the second-account overrides are read with
				// getRequestInt rather than getIntAttr.
				Dwover = AppHelper.getRequestInt(req,"DiD2_"+type+"_Man" );
				if( Dwover>0 ) Dnom2 = Dwover;
			
				
				int Cwover = AppHelper.getIntAttr(req,"DiC_"+type+"_Man" );
				if( Cwover>0 ) Cnom = Cwover;
				
				Cwover = AppHelper.getRequestInt(req,"DiC2_"+type+"_Man" );
				if( Cwover>0 ) Cnom2 = Cwover;
			}
		
			if( req!=null && settings.isAccessAllowed(515) )
			{
				int s = AppHelper.getRequestInt(req,"D_"+type+"_M" );
				if( s>0 && Dnom!=s) { 	
					Dnom=s;
					ResultSetWrapper rs3 = rc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+s+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
					rs3.next();
					int st = rs3.getInt("BaseType");
					rs3.refreshRows();
					Ddr = baseTypeSign( true, st );
				}
			
				
				s = AppHelper.getRequestInt(req,"D2_"+type+"_M" );
				if( s>0 ) Dnom2=s;
				
				s = AppHelper.getRequestInt(req,"C_"+type+"_M" );
				if( s>0  && Cnom!=s) { Cnom=s;
				
					ResultSetWrapper rs3 = rc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+s+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
					rs3.next();
					int st = rs3.getInt("BaseType");
					rs3.refreshRows();
					Ccr = baseTypeSign( false, st );
					

				}
				
				s = AppHelper.getRequestInt(req,"C2_"+type+"_M" );
				if( s>0 ) Cnom2=s;
				
			}
		
			// Rejected without writing: a missing main account, both second accounts 0 or both -1,
			// or the same account on both sides of either pair.
			if( Dnom==0  || Cnom==0 ) return 0;
			
			if( Dnom2==0  && Cnom2==0 ) return 0;
			
			if( Dnom2==-1  && Cnom2==-1 ) return 0;
			
			if( Dnom==Cnom ) return 0;
			if( Dnom2==Cnom2 ) return 0;
			
			// a negative amount posts its pair the reverse: the accounts change sides, and each takes its mode for its new side
			int Ddr2=Ddr, Ccr2=Ccr;
			// The second pair took copies of the first pair's modes, so it posts with those modes
			// unless its own amount is negative. For example amount -40 with amount2 25 swaps only
			// the first pair's accounts and modes, and the total amt below is 65.
			if( amount<0 )  { amount = -1*amount;  int j=Dnom; Dnom=Cnom;Cnom=j; j=Ddr; Ddr=(Ccr==0)?1:0; Ccr=(j==0)?1:0; }
			if( amount2<0 )  { amount2 = -1*amount2;  int j=Dnom2; Dnom2=Cnom2;Cnom2=j; j=Ddr2; Ddr2=(Ccr2==0)?1:0; Ccr2=(j==0)?1:0; }
			
			// amt is the sum of both amounts after they are made positive, and is stored as the
			// journal's TransactionAmount.
			double amt = amount+amount2;
			
		rc.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='"+amt+"'"+
					",`Description`='"+AppHelper.truncateText(descr,150)+"'"+
					",`ValueDate`='"+date+"'"+
					",`JournalType`='"+type+"'"+
					",`SourceID`='"+sourceID+"'"+
					",`DateTimeEntry`=UTC_TIMESTAMP()");
	 
		int id = rc.getLastSequenceInsertId();
	 	
		// Each of the three layouts keeps debits equal to credits. With both second accounts set,
		// it writes two separate pairs. With only a second credit set, one debit of amt goes
		// against credits of amount and amount2, so 100 and 15 give a debit of 115. Otherwise,
		// debits of amount and amount2 go against one credit of amt.
		if( Dnom2>0 && Cnom2>0 ) {
		insertEntry(  rc,  settings,  id,  Dnom,  Ddr,  0,  amount, date);
		insertEntry(  rc,  settings,  id,  Cnom,  Ccr,  1,  amount, date);
		insertEntry(  rc,  settings,  id,  Dnom2,  Ddr2,  0,  amount2, date);
		insertEntry(  rc,  settings,  id,  Cnom2,  Ccr2,  1,  amount2, date);
		}else if(Cnom2>0)
		{
			insertEntry(  rc,  settings,  id,  Dnom,  Ddr,  0,  amt, date);
			insertEntry(  rc,  settings,  id,  Cnom,  Ccr,  1,  amount, date);
			insertEntry(  rc,  settings,  id,  Cnom2,  Ccr2,  1,  amount2, date);	
			
			
		}else
		{
			insertEntry(  rc,  settings,  id,  Dnom,  Ddr,  0,  amount, date);
			insertEntry(  rc,  settings,  id,  Dnom2,  Ddr2,  0,  amount2, date);
			insertEntry(  rc,  settings,  id,  Cnom,  Ccr,  1,  amt, date);	
		}
	return id;
	}
	
	
	
	/**
	 * Records one entry and applies it to the account's dated balances: mode 0 subtracts amount,
	 * and any other mode adds it. If the account already has a balance row on date, that row
	 * changes; otherwise a row is added holding the nearest earlier balance, or zero, plus the
	 * change. Then every later row moves by the same amount. For example, rows of 500 on Jan 1 and
	 * 700 on Mar 1 plus a mode-1 entry of 50 on Feb 10 give a new Feb 10 row of 550 and 750 on Mar
	 * 1.
	 */
	@SneakyThrows
	public static void insertEntry( DbConnector rc,  SessionSettings settings, int id, int nom, int mode, int ctype, double amount, String date)
	{
		// @SneakyThrows lets ConnectionException propagate without a throws clause; the check runs
		// before any entry or balance is written, after postJournal has already inserted the
		// journal row.
		if(date.isEmpty()) throw new ConnectionException("Journal Entry Date is empty");
		rc.executeUpdate("insert into `account_entries` set `JournalID`='"+id+"'"+
				",`AccountID`='"+nom+"'"+
				",`Mode`='"+mode+"'"+
				",`CType`='"+ctype+"'"+
				",`Amount`='"+amount+"'");
  
		ResultSetWrapper rs2 = rc.query("SELECT `Date`,`Balance` from `account_bal` where   `AccountID`='"+nom+"' and `Date`<='"+date+"' order by `Date` desc limit 1");
		if(rs2.next() )
		{
			// The found row is the latest one on or before date, so when it is not on the same day
			// it is an earlier date and serves as the starting balance.
			if( DatePeriodList.isSameDay( rs2.getString("Date"), date))
			{
				rc.executeUpdate("update `account_bal` set " +
						"`Balance`=`Balance` "+((mode==0)?"-":"+") +" " +
								"("+amount+") "+
								"  where " +
								" `AccountID`='"+nom+"' and `Date`='"+date+"'");
			} else
		{
			double b = rs2.getRoundedDouble("Balance");
			rc.executeUpdate("insert into `account_bal` set `AccountID`="+nom+", `Date`='"+date+"', " +
						"`Balance`="+b+"" +
							""+((mode==0)?"-":"+") +" " +
									"("+amount+")");
		} 
		}else
		{
			rc.executeUpdate("insert into `account_bal` set `AccountID`="+nom+", `Date`='"+date+"', " +
					"`Balance`=" +
						""+(mode==0?"-":"+") +" " +
								"("+amount+")");
		}
		
		// shift the balances of all later dates as well
		rc.executeUpdate("update `account_bal` set `Balance`=`Balance` "+((mode==0)?"-":"+") +" " +
						"("+amount+") "+
						"  where " +
						" `AccountID`='"+nom+"' and `Date`>'"+date+"'");
		
	}
	
	
	
	
	/**
	 * Removes a journal given by its id alone.
	 */
	public  static boolean removeJournal( DbConnector rc,  SessionSettings w, int journaID)	
	{
		return removeJournal( rc,  w, journaID,0, 0 );
	}
	
	
	
	
	/**
	 * Reverses and deletes one journal, returning false when none is found. With journaID 0 and a
	 * non-zero type, the journal is found by SourceID equal to type and by the given journalType,
	 * and only the first match is removed. Each entry is undone on its account for rows dated on
	 * or after the journal's value date: mode-0 amounts are added back and others subtracted,
	 * mirroring insertEntry.
	 */
	public  static boolean removeJournal( DbConnector rc,  SessionSettings w, int journaID, int type, int journalType)
	{
		
		
		// rev stays true when the journal was given by id, so its value date must still be read;
		// the SourceID lookup already supplies it.
		boolean rev=true;
		String date="";
		
		if( journaID==0 && type!=0 )
		{
			ResultSetWrapper rs = rc.query("select `ID`,`ValueDate` from `account_journal` where `SourceID`='"+type+"' and `JournalType`="+journalType+"");	 
			if(rs.next()) {
				journaID = rs.getInt("ID");
				date = rs.getString("ValueDate");
				rev=false;
			}
			rs.refreshRows();
		}
		
		if(journaID==0) {
			return false;
		}
		
		 
		if(rev)
		{
			ResultSetWrapper rs = rc.query("select `ValueDate` from `account_journal` where `ID`="+journaID);	 
			if(rs.getRowCount()==0)
				return false;		
			rs.next();
			date=rs.getString("ValueDate");
		}
		
		ResultSetWrapper rs = rc.query("select * from `account_entries`  where `JournalID`="+journaID);	 
		while( rs.next() )
		{
			int nom = rs.getInt("AccountID");
			int mode= rs.getInt("Mode");
			double am = rs.getRoundedDouble("Amount");
			rc.executeUpdate("update `account_bal` set " +
					"`Balance`=`Balance` "+((mode==0)?"+":"-") +" " +
							"("+am+") "+
							"  where " +
							" `AccountID`='"+nom+"' and `Date`>='"+date+"'");
		}
		 
		// The journal and its entries are deleted only after the balances are reversed, because
		// the reversal reads the entries.
		rc.executeUpdate("delete from `account_journal` where `ID`="+journaID);
		rc.executeUpdate("delete from `account_entries` where `JournalID`="+journaID);
		 return true;
	}
	
	
	
	
	 /**
	  * Moves the journal for SourceID type and journalType to a new amount and date, returning
	  * true only when it changed something. Each entry is undone by the journal's old
	  * TransactionAmount from the old date onward, then reapplied with the new amount at the new
	  * date as insertEntry does. Finally every entry's Amount and the journal's amount and value
	  * date take the new values. This matches journals whose entries all carry the journal total,
	  * as the single-amount postJournal writes them.
	  */
	 public static boolean updateJournalAmount( DbConnector rc,  SessionSettings w, int type, int journalType, double amount, String date ) 
	 {
		 if( w.getSettingInt("AccrualAccounting")==0 ) return false;
		 
		 int journaID=0;
		 double amount_old=0.0;
		 String date_old="";
		 
		 ResultSetWrapper rs = rc.query("select `ID`,`ValueDate`,`TransactionAmount` from `account_journal` where `SourceID`='"+type+"' and `JournalType`="+journalType+"");	 
		 if(rs.next() ) {
				journaID = rs.getInt("ID");
				date_old = rs.getString("ValueDate");
				amount_old = rs.getRoundedDouble("TransactionAmount");
		}
		rs.refreshRows();
		
		
		if(journaID==0) return false;
		if( amount_old==amount && DatePeriodList.isSameDay( date_old, date ) ) return false;
		
		ResultSetWrapper rs1 = rc.query("select * from `account_entries`  where `JournalID`="+journaID);	 
		while( rs1.next() )
		{
			int nom1 = rs1.getInt("AccountID");
			int mode= rs1.getInt("Mode");
			
			rc.executeUpdate("update `account_bal` set " +
					"`Balance`=`Balance` "+((mode==0)?"+":"-") +" " +
							"("+amount_old+") "+
							"  where " +
							" `AccountID`='"+nom1+"' and `Date`>='"+date_old+"'");
			
			// Placed the same way as in insertEntry: adjust the row on the new date, or add one
			// from the nearest earlier balance, or from zero.
			ResultSetWrapper rs3 = rc.query("SELECT `Date`,`Balance` from `account_bal` where   `AccountID`='"+nom1+"' and `Date`<='"+date+"' order by `Date` desc limit 1");
			if(rs3.next() )
			{
				if( DatePeriodList.isSameDay( rs3.getString("Date"), date))
				{
				
					rc.executeUpdate("update `account_bal` set " +
							"`Balance`=`Balance` "+((mode==0)?"-":"+") +" " +
									"("+amount+") "+
									"  where " +
									" `AccountID`='"+nom1+"' and `Date`='"+date+"'");
				} else
				{
				
					double b = rs3.getRoundedDouble("Balance");
					rc.executeUpdate("insert into `account_bal` set `AccountID`="+nom1+", `Date`='"+date+"', " +
										"`Balance`="+b+"" +
												""+(mode==0?"-":"+") +" " +
														"("+amount+")");
				} 
			}else
			{
				rc.executeUpdate("insert into `account_bal` set `AccountID`="+nom1+", `Date`='"+date+"', " +
						"`Balance`=" +
							""+((mode==0)?"-":"+") +" " +
									"("+amount+")");
			}
			
			// Later rows shift by the new amount, which together with the reversal above moves the
			// whole history from the old figures to the new ones.
			rc.executeUpdate("update `account_bal` set `Balance`=`Balance` "+((mode==0)?"-":"+") +" " +
							"("+amount+") "+
							"  where " +
							" `AccountID`='"+nom1+"' and `Date`>'"+date+"'");
		}
		 
		rc.executeUpdate("update `account_entries` set `Amount`=("+amount+") where `JournalID`="+journaID+"");
		rc.executeUpdate("update `account_journal` set `TransactionAmount`=("+amount+"),`ValueDate`='"+date+"' where `ID`="+journaID+"");
		return true;
	 }
	
	
	
	
	
	
	
    	/**
    	 * Formats with the session's currency HTML entity.
    	 */
    	public static String formatAmount( double val, SessionSettings settings)
    	{
    		return AppHelper.formatAmountHtml(val, settings.getCurrencyHtmlEntity());
    	}
    	
    	/**
    	 * Returns {change, opening, opening + change} for one account. Opening is the latest
    	 * balance dated before startDate, or 0. For each journal with ValueDate between startDate
    	 * and stopDate inclusive, change adds the account's first matching entry, chosen by span:
    	 * -1 mode-0 amounts, 0 the signed net with mode 0 negative as insertEntry applies it, 1
    	 * mode-1 amounts, 2 all amounts unsigned. For example, opening 200 with a mode-1 entry of
    	 * 50 and a mode-0 entry of 30 gives change 20 and closing 220 for span 0, and change 80
    	 * for span 2.
    	 */
    	public static double[] getAccountBalances( int span, DbConnector rc, int account_id, String startDate, String stopDate )
    	{
    		double openingBal = 0.0;
    		
    		double change = 0.0;
    		
    		ResultSetWrapper rs1 = rc.query("select  `Balance` from `account_bal` where `AccountID`= "+account_id+" and `Date`<'"+startDate+"' order by `Date` desc limit 1");
			if( rs1.next() )
			{
				 openingBal += rs1.getRoundedDouble("Balance");
				rs1.refreshRows();
			}
	    	
    		String str = "select `ID` from `account_journal` where `ValueDate` between '"+startDate+"' and '"+stopDate+"'";
	    		
    		ResultSetWrapper rs  = rc.query(str);
        		while( rs.next() ) 
    		{
        			switch( span )
    			{
        				case -1:
        					str="SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 0"+
    					" and `JournalID`="+rs.getString("ID")+
    					" and `AccountID`="+account_id;
    				break;
        				case 0:
    					str="SELECT IF(`Mode` = 0, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`="+rs.getString("ID")+
    					" and `AccountID`="+account_id; 
    				break;
    			case 1:
    				str="SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 1"+ 
    					" and `JournalID`="+rs.getString("ID")+
    					" and `AccountID`="+account_id;
    				break;
    			case 2:
    				str="SELECT `Amount` as `Change`  FROM `account_entries` where `JournalID`="+rs.getString("ID")+
					" and `AccountID`="+account_id;
    			break;
    			default:
    			break;
    			}
    			
    			ResultSetWrapper rs3 = rc.query(str);
    			if( rs3.next() )
    			{
    				change += rs3.getRoundedDouble("Change");	
    			}
    			
    			rs3.refreshRows();
	    		
    		}
       	 
    		rs.refreshRows();
    		
    		return new double[]{change,openingBal,openingBal+change};  
    	} 	
    	 	
    	/**
    	 * Gives the same figures summed over every account of the given type: opening adds each
    	 * account's latest balance before startDate, and change runs the span query for each
    	 * account against each journal in the range.
    	 */
    	public static double[] getAccountTypeBalances( int span,  DbConnector rc,   int type, String startDate, String stopDate )
    	{ 
    		double openingBal = 0.0;
    		double change = 0.0;
    		
    		String str = "select `ID` from `account_journal` where `ValueDate` between '"+startDate+"' and '"+stopDate+"'";
	    		ResultSetWrapper rs  = rc.query(str);
	    		ResultSetWrapper rs1 = rc.query("SELECT `ID` FROM `accounts` where `AccountType`="+type );
	    		while( rs1.next() ) 
	    	{
    			
    			 str = "select  `Balance` from `account_bal` where `AccountID`= "+
	    			rs1.getString("ID")+" and `Date`<'"+startDate+"' order by `Date` desc limit 1";
	    		 ResultSetWrapper	rs2 = rc.query(str);
				if( rs2.next() )
				{
					openingBal += rs2.getRoundedDouble("Balance");
					rs2.refreshRows();
				}     			
	    			
	    		
	    		 
	    		// The journal list is queried once and rewound for each account.
	    		rs.beforeFirst();
	    		while( rs.next() ) 
	    		{
	    			switch( span)
	    			{
	    			case -1:
						str="SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 0 and `JournalID`="+rs.getString("ID")+
						" and `AccountID`="+rs1.getString("ID");
    				break;
	    			case 0:
	    				str="SELECT IF(`Mode` = 0, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`="+rs.getString("ID")+
	    				" and `AccountID`="+rs1.getString("ID");
	    			break;
	    			case 1:
	    				str="SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 1 and `JournalID`="+rs.getString("ID")+
    					" and `AccountID`="+rs1.getString("ID");
    				break;
	    			case 2:
	    				str="SELECT `Amount` as `Change`  FROM `account_entries` where  `JournalID`="+rs.getString("ID")+
					" and `AccountID`="+rs1.getString("ID");
				break;
	    			default:
	    			break;
	    			}
	    			
	    			 rs2 = rc.query(str);
	    			 if( rs2.next() )
	    			 {
	    				 change += rs2.getRoundedDouble("Change");
	    			 }
	    			 
	    			 rs2.refreshRows();
	    			
	    		}
	    	}
	    		
	    		rs1.refreshRows();
	    		rs.refreshRows();
	    		
	    		return new double[]{change, openingBal,openingBal+change};  
	    	}  	
	    	 	
    	/**
    	 * Sums the account's entries in closing journals (ClosingEntry = 1) valued exactly on
    	 * date, counting mode 0 as positive and mode 1 as negative. Only the account's first entry
    	 * in each journal is counted.
    	 */
    	public static double sumEntriesForAccount( DbConnector rc, String date, int nom )
    	{
    		
    		double tot = 0.0;
    		ResultSetWrapper rs  = rc.query("select `ID` from `account_journal` where `ValueDate`='"+date+"' and `ClosingEntry`=1");
    		 
    		while( rs.next() ) 
    		{
    			
    			ResultSetWrapper rs2=rc.query("SELECT IF(`Mode` = 1, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`="+rs.getString("ID")+
    					" and `AccountID`="+nom); 
    			 
    			if( rs2.next() )
    			{
    				tot += rs2.getRoundedDouble("Change");
    			}
    			rs2.refreshRows();
    		}
    		rs.refreshRows();
    		return tot;
    		
    	}
    	
    	/**
    	 * Writes the period selector. A list of at most one date, as kind 2000 gives, produces a
    	 * plain label row. Otherwise a date select named stopDate defaults to the newest end date
    	 * and offers every date but the oldest, so a list of seven offers six.
    	 */
    	public static void writePeriodHeader(StringBuilder b, DbConnector rc,  SessionSettings w)
	    {
    		ensurePeriods( rc, w );
	    		if( w.periodEndDates.size()<=1 )
	    		{
	    			
	    			AppHelper.appendLabelRow( b, w, "Period Between",true );
	    		} else
	    		{
	    			String list = "";
	    			for(int i=0; i<w.periodEndDates.size()-1; i++)
					{
		    			if( list.isEmpty() ) list = w.periodEndDates.get(i);
		    			else
		    			list = list+","+w.periodEndDates.get(i);
						
					}
	    			 
	    			AppHelper.writeDateSelect( b, w, "stopDate", w.periodEndDates.get(0), AppHelper.translateText(w, "Period Ending"), true, list, list );
	    		}
	    	
	    }
    	
      
      // maps an account base type to its balance mode (0 or 1), -1 if unknown
      public static int baseTypeSign( int baseType )
		{
			// Base types 1, 5 and 7 map to mode 0, and 2, 3, 4 and 6 map to mode 1; insertEntry
			// subtracts mode-0 amounts and adds the rest.
			int acct_mode = -1;
			switch( baseType ) { 
				 case 1:
				 case 5:
				 case 7: acct_mode = 0; break;
				 
				 case 2:
				 case 3:
				 case 4: 
				 case 6: acct_mode = 1; break;
				 
				 default: break; }
			
			return acct_mode;
			
		}  
 
      // same mapping, inverted when used for the debit side
      public static int baseTypeSign( boolean debitMode, int baseType )
  	{
  			// The credit side gives the same mode as the one-argument form and the debit side
  			// gives the opposite, so a known base type gets different modes on the two sides; for
  			// example base type 5 gives 1 as a debit and 0 as a credit. postJournal calls this
  			// when a form field picks a new account. Unknown base types give -1 on either side.
  			int acct_mode = -1;
  			
  			if(debitMode)
  			switch( baseType ) { 
  				 case 1:
  				 case 5:
  				 case 7: acct_mode = 1; break;
  				 
  				 case 2:
  				 case 3:
  				 case 4: 
  				 case 6: acct_mode = 0; break;
  				 
  				 default: break; }
  			else
  				switch( baseType ) { 
  				 case 1:
  				 case 5:
  				 case 7: acct_mode = 0; break;
  				 
  				 case 2:
  				 case 3:
  				 case 4: 
  				 case 6: acct_mode = 1; break;
  				 
  				 default: break; }
  			

  			return acct_mode;
  			
  	} 
    
}
