/*
 * Sets up the shared CSV import for staff attendance records. dispatchAction stores the target
 * table and a description in the session settings and checks module access, then hands control to
 * the inherited pipeline. getColumns lists the four expected CSV fields and their formats.
 */
package app.staffattendance;

import app.session.SessionSettings;

import app.web2.CsvDataImport;
import app.web2.AppHelper;
import app.web2.ImportColumn;

import app.db.DbConnector;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

/**
 * StaffAttendance CSV import servlet. Extends the shared CsvDataImport
 * pipeline with the attendance target table, its columns and a module-access guard.
 */
@WebServlet(name="StaffAttendance_Register_Import",urlPatterns={"/StaffAttendance_Register_Import","/StaffAttendance_Register_Import.jsp"})
@MultipartConfig(fileSizeThreshold=1024*1024*2,
	maxFileSize=1024*1024*10,
	maxRequestSize=1024*1024*50)
public class StaffAttendanceRegisterImport extends CsvDataImport
{
	@Override
	public void dispatchAction(HttpServletRequest request,HttpServletResponse response,StringBuilder sb,DbConnector b_,SessionSettings g_)
	{
		// These settings are written before super.dispatchAction runs, so they are already in
		// place when the inherited import starts.
		g_.putStringSetting("db_import_targettable", "`staffattendance`");
		g_.putStringSetting("db_import_desc",g_.getStaffLabel()+" Attendance");
		// Module "531" access is checked before any import work starts.
		AppHelper.checkModuleAccess(request,g_,b_,"531",true);
		super.dispatchAction(request,response,sb,b_,g_);
	}
	@Override
	public ArrayList<ImportColumn> getColumns(DbConnector b_,SessionSettings g_)
	{
		ArrayList<ImportColumn> cols=new ArrayList<ImportColumn>();
		// The first name matches the staffattendance column that the view servlets read, such as
		// Date_ and Time_. The second name is the label, and the third describes the expected
		// format. Type takes 1 for a check-in and 0 for a check-out.
		cols.add(new ImportColumn(this,"StaffID","StaffID","Number",true));
		cols.add(new ImportColumn(this,"Date_","Date","Date(YYYY-MM-DD)",true));
		cols.add(new ImportColumn(this,"Time_","Time","Time(HH:MM:SS)",true));
		cols.add(new ImportColumn(this,"Type","Type","Number (1:checkin or 0:checkout)",true));
		return cols;
	}
}
