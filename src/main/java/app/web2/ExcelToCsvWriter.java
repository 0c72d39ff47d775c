package app.web2;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import jxl.Sheet;
import jxl.SheetSettings;
import jxl.Workbook;
import lombok.SneakyThrows;

/**
 * The whole workbook is written as CSV inside the constructor; the object keeps no state.
 */
public class ExcelToCsvWriter {

	
	@SneakyThrows
	public ExcelToCsvWriter(Workbook workbook, OutputStream os, String encoding, boolean skipHidden, int maxSheets) {
			
		    // Any encoding other than "UnicodeBig", including null, is written as UTF8.
		    if (encoding!=null && encoding.equals("UnicodeBig")) {
                encoding = "UnicodeBig";
            } else {
                encoding = "UTF8";
            }
		    try {
		    	OutputStreamWriter osw = new OutputStreamWriter(os, encoding);
		    	BufferedWriter w2 = new BufferedWriter(osw);
	            // Determine the number of sheets to write
	            int sheets = workbook.getNumberOfSheets();
	            // maxSheets caps how many sheets are read from the front; zero or less writes
	            // nothing.
	            if (sheets > maxSheets) {
	            	sheets = maxSheets;
	            }
	            for (int sheet = 0; sheet < sheets; sheet++) {
	            	Sheet s = workbook.getSheet(sheet);
	            	// Skip this sheet if configured to not display on spreadsheet
	            	if (skipHidden) {
	            		SheetSettings ss = s.getSettings();
	            		if (ss.isHidden()) {
	            			continue;
	            		}
	            	}
	            	// Make sure all lines are the same length
	            	int columns = 0;
		            // The widest row sets the column count so every line ends up with the same
		            // number of fields.
		            for (int row = 0; row < s.getRows(); row++) {
		            	int length = 0;
	             		length = s.getRow(row).length;
	            		if (length > columns) {
	            			columns = length;
	            		}
		            }
	            	// Add each row to the output
		        	for (int row = 0; row < s.getRows(); row++) {
	            		int column = 0;
	                    jxl.Cell[] cells = s.getRow(row);
	            		// Empty rows only get a line break
	             		if (cells.length > 0) {
	            			// Hidden cells are left empty if configured to not display them
	            			if (!skipHidden || !cells[0].isHidden()) {
	            				// A hidden cell still gets its separator, so later columns keep
	            				// their positions.
	            				w2.write(cells[0].getContents());
	            			}
	            			for (column = 1; column < cells.length; column++) {
	            				w2.write(',');
			            		if (skipHidden) {
			             			if (cells[column].isHidden())
			            				continue;
			            		}
		            			w2.write(cells[column].getContents());
	            			}
			            	// Short rows are padded with commas. For example, with 4 columns a row
			            	// "a,b" is written as "a,b,,".
			            	if (column < columns) {
			            		//Add trailing empty strings
			            		while (column < columns) {
			            			w2.write(',');
			            			column++;
			            		}
			            	}
	            		}
	                    // Empty rows still produce a line, so row positions match the sheet.
	                    w2.newLine();
	            	}
	            }
	            w2.flush();
	            // Closing the writer also closes the stream passed in.
	            w2.close();		    
		    } catch (UnsupportedEncodingException e) {
                System.err.println(e.toString()); 
            }
	}
	
}
