/*
 * Converts the first sheet of the spreadsheet file named by the first argument into
 * comma-separated text on standard output, with every field wrapped in double quotes. Rows are
 * visited over a widened index range, and rows that do not exist are skipped. Each present cell's
 * displayed text goes through four regex replacements, in a fixed order, before it is printed.
 * Format and I/O errors are logged rather than rethrown, and the input stream is closed in the
 * finally block.
 */
package dorteRen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class xls2csv {
    public static void main(String[] args){
        InputStream in = null;
        // Quotes and commas become full-width forms so cell text cannot break the CSV layout
        String tartgetStr = "\"";
        String replacement = "\u201d";
        Pattern p = Pattern.compile(tartgetStr);
        String tartgetStr2 = ",";
        String replacement2 = "\uff0c";
        Pattern p2 = Pattern.compile(tartgetStr2);
        // Runs of ASCII or ideographic spaces collapse to one space; trailing ones are dropped
        String tartgetStr3 = "[ \u3000]+";
        String replacement3 = " ";
        Pattern p3 = Pattern.compile(tartgetStr3);
        String tartgetStr4 = "( |\u3000)+$";
        String replacement4 = "";
        Pattern p4 = Pattern.compile(tartgetStr4);
        
        try{
            in = new FileInputStream(args[0]);
            Workbook wb = WorkbookFactory.create(in);
            Sheet sheet = wb.getSheetAt(0);
            // Cells print as Excel shows them: formatted numbers, formulas as their computed value
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // The start is never above row 15. For example, a sheet whose first row is 20 starts
            // at 15, and one whose first row is 0 starts at 0.
            int iStart = java.lang.Math.min(15,sheet.getFirstRowNum());
            // The end is at least row 1400, so a sheet ending at row 50 is still scanned to 1400;
            // the null-row check below keeps those absent rows from printing anything.
            int iEnd = java.lang.Math.max(1400,sheet.getLastRowNum());
            for(int i=iStart;i<=iEnd;i++){
                Row row = sheet.getRow(i);
                if(row==null)continue;
                // getLastCellNum is one past the last cell index, and -1 for a row with no cells.
                // Clamping it to 0 means such a row prints just an empty line.
                int jEnd = java.lang.Math.max(row.getLastCellNum(),0);
                for(int j=0;j<jEnd;j++){
                    // RETURN_BLANK_AS_NULL makes blank-typed cells print as an empty field, the
                    // same as absent ones.
                    Cell cell = row.getCell(j,Row.RETURN_BLANK_AS_NULL);
                    if(cell==null)System.out.print("\"\",");
                    else{
                        String s0;
                        // A formula that POI cannot evaluate keeps its formula text
                        try{s0 = formatter.formatCellValue(cell,evaluator);}catch(RuntimeException e){s0 = cell.toString();}
                        Matcher m = p.matcher(s0);
                        String s1 = m.replaceAll(replacement);
                        Matcher m2 = p2.matcher(s1);
                        String s2 = m2.replaceAll(replacement2);
                        // Collapsing spaces before trimming leaves at most one trailing space for
                        // p4 to remove. For example, "a  ,b " becomes "a  ，b ", then "a ，b ", then
                        // "a ，b". A leading run is kept as one space.
                        Matcher m3 = p3.matcher(s2);
                        String s3 = m3.replaceAll(replacement3);
                        Matcher m4 = p4.matcher(s3);
                        String s4 = m4.replaceAll(replacement4);
                        System.out.print("\""+s4+"\",");
                    }
                }
                // Each row line ends with a trailing comma after its last field.
                System.out.println("");
            }
        }catch(InvalidFormatException e){
            Logger.getLogger(xls2csv.class.getName()).log(Level.SEVERE,"\"\"",e);
        }catch(FileNotFoundException e){
            Logger.getLogger(xls2csv.class.getName()).log(Level.SEVERE,"\"\"",e);
        }catch(IOException e){
             Logger.getLogger(xls2csv.class.getName()).log(Level.SEVERE,"\"\"",e);
        }finally{
            try{
                // in is still null if opening the file failed, so there is nothing to close.
                if(in!=null)in.close();
            }catch(IOException e){
                Logger.getLogger(xls2csv.class.getName()).log(Level.SEVERE,"\"\"",e);
            }
        }
    }
}
