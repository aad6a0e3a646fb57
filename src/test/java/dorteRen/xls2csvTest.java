/*
 * Tests the xls2csv command-line converter by running its main on temporary workbook files. It
 * then compares what main prints, or what it logs, with exact expected values.
 */
package dorteRen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class xls2csvTest {
    /**
     * Swaps System.out for a UTF-8 buffer while main runs and decodes that buffer as UTF-8, so
     * full-width and curly-quote characters compare intact. The finally block restores the real
     * stream even if main throws.
     */
    private static String run(String path) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf,true,"UTF-8"));
        try{
            xls2csv.main(new String[]{path});
        }finally{
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void convertsFirstSheet() throws Exception {
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("first");
        Row r0 = sheet.createRow(0);
        r0.createCell(0).setCellValue("a\"b,c");
        r0.createCell(1).setCellValue("x  \u3000y|z \u3000 ");
        Row r1 = sheet.createRow(1);
        r1.createCell(0).setCellValue("p");
        r1.createCell(1);
        r1.createCell(2).setCellValue("q");
        r1.createCell(3).setCellValue(2.5);
        r1.createCell(4).setCellValue(42);
        r1.createCell(5).setCellFormula("D2*2");
        r1.createCell(6).setCellFormula("INFO(\"osversion\")");
        sheet.createRow(3).createCell(0).setCellValue("z");
        sheet.createRow(1500).createCell(0).setCellValue("last row");
        wb.createSheet("second").createRow(0).createCell(0).setCellValue("other");
        File f = File.createTempFile("book",".xlsx");
        f.deleteOnExit();
        try(FileOutputStream fo = new FileOutputStream(f)){
            wb.write(fo);
        }
        // The assertion fixes the output format. Each cell is quoted and followed by a comma, a
        // double quote becomes U+201D and a comma becomes U+FF0C. Runs of spaces and ideographic
        // spaces collapse to one space and are trimmed, 42 prints without a decimal, D2*2
        // evaluates to 5 and the INFO formula prints as its text. The absent row 2 gives no line,
        // row 1500 still prints, and the second sheet is ignored.
        assertEquals("\"a\u201db\uff0cc\",\"x y|z\",\n\"p\",\"\",\"q\",\"2.5\",\"42\",\"5\",\"INFO(\u201dosversion\u201d)\",\n\"z\",\n\"last row\",\n",run(f.getPath()));
    }

    @Test
    public void reportsUnreadableInput() throws Exception {
        Logger logger = Logger.getLogger(xls2csv.class.getName());
        final List<Level> levels = new ArrayList<Level>();
        // Keeps only each record's level so the test can check which levels were logged.
        logger.addHandler(new Handler(){
            public void publish(LogRecord r){ levels.add(r.getLevel()); }
            public void flush(){}
            public void close(){}
        });
        File f = File.createTempFile("notbook",".xlsx");
        f.deleteOnExit();
        Files.write(f.toPath(),"not a workbook".getBytes("UTF-8"));
        // Together, a nonexistent path and a plain-text file must print nothing and log exactly
        // two records, both SEVERE.
        assertEquals("",run(f.getPath()+".missing"));
        assertEquals("",run(f.getPath()));
        assertEquals(Arrays.asList(Level.SEVERE,Level.SEVERE),levels);
    }
}
