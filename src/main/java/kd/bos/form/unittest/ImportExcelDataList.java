/*
 * Reads an Excel workbook into unit-test data. Each sheet whose name splits into a group and a
 * case name becomes an ExcelDataObject, and its data list holds one map per row, keyed by the
 * header row. analsisExcelData walks the sheets and puts the objects into a map keyed by the given
 * workbook name, while readSheetData converts a single sheet. The class keeps no per-call state,
 * and callers share one instance through getImportExcelDataListSingleInstance.
 */
package kd.bos.form.unittest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 【功能简述】 ImportExcelDataList
 *
 * 【功能描述】 ImportExcelDataList 解析Excel的数据，封装 用例组名，用例名，和对应的测试数据
 * HashMap<String,List<ExcelDataObject>> 最终的数据结构<Excel名,测试的数据对象list>
 *
 *
 */

//单例模式
public class ImportExcelDataList{

    private final static Log logger = LogFactory.getLog(ImportExcelDataList.class);
    private static ImportExcelDataList importExcelDataListInstance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ImportExcelDataList getImportExcelDataListSingleInstance(){
        if (importExcelDataListInstance == null){
            importExcelDataListInstance=new ImportExcelDataList();
        }
        return importExcelDataListInstance;
    }

    /**
     * Manual entry point that parses a workbook from a fixed local path; a missing file is only
     * logged, while other I/O errors are rethrown unchecked.
     */
    public static void main(String[] args){
        ImportExcelDataList test=ImportExcelDataList.getImportExcelDataListSingleInstance();
        File file = new File("D:/untilTest.xlsx");
        try (FileInputStream fileIn = new FileInputStream(file.getCanonicalPath())) {
            test.analsisExcelData(fileIn,"untilTest.xlsx");
        } catch (FileNotFoundException e) {
            logger.error(e);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     *
     * @param in
     * @param excelName
     * @return
     */
    public HashMap<String, List<ExcelDataObject>> analsisExcelData(InputStream in,String excelName){
        HashMap<String, List<ExcelDataObject>> result = new HashMap<>();
        List<ExcelDataObject> excelDataObjects = new ArrayList<>();
        // WorkbookFactory detects the workbook format from the stream content, and
        // try-with-resources closes the workbook when parsing ends.
        try (Workbook wb = WorkbookFactory.create(in)) {
            if(wb!=null){
                int sheetTotal = wb.getNumberOfSheets();
                if(sheetTotal>0){
                    for(int index=0;index<sheetTotal;index++){
                        Sheet tempSheet = wb.getSheetAt(index);
                        //****用例的名称 把用例名称拆分成用例组名，和用例名
                        String sheetName = tempSheet.getSheetName();
                        // Sheet names split on either "." or ":", and only names giving exactly
                        // two parts are used: "Order.create" becomes group "Order" and case
                        // "create", while "Sheet1" or "a.b.c" is skipped.
                        String[] groupNameAndCaseNameArr = sheetName.split("\\.|:");
                        if(groupNameAndCaseNameArr!=null&&groupNameAndCaseNameArr.length == 2){
                            //****开始加载用例的测试数据
                            ExcelDataObject excelDataObject = new ExcelDataObject();
                            List<HashMap<String,String>> resultDataMapList = readSheetData(tempSheet);
                            excelDataObject.setCaseGroupName(groupNameAndCaseNameArr[0]);
                            excelDataObject.setCaseName(groupNameAndCaseNameArr[1]);
                            excelDataObject.setDataList(resultDataMapList);
                            excelDataObjects.add(excelDataObject);
                        }
                    }
                }

            }
            // After a successful parse the map always has the single key excelName, holding an
            // empty list when no sheet qualifies.
            result.put(excelName,excelDataObjects);
        } catch (Exception e) {
            // Any failure, including an unreadable stream, is logged, and the map is returned as
            // built so far; it is empty unless the failure came after the put.
            logger.error(e);
        }
        return result;
    }

    /**
     *
     * @param sheet
     * @return List 每行数据的键值对列表，首行为键
     */
    private List<HashMap<String,String>> readSheetData(Sheet sheet){
        List<HashMap<String,String>> excelDataList = new ArrayList<>();
        /**
         * Returns the index of the last row on this sheet
         * (or 0 if there are no rows on this sheet).
         */
        if(sheet==null||sheet.getLastRowNum()<1){
            // A last row index below 1 means the sheet has at most a header row, so there is no
            // data to return.
            return excelDataList;
        }
        //获取Key值
        /**
         * Returns the row from the n'th 该sheet的第一行
         * getRow(0).getCell
         */
        Row headerRow = sheet.getRow(0);
        // The header's last column position sets how many columns are read from each data row;
        // cells beyond it are ignored, and so are columns whose header cell is missing.
        int headerCellCount = headerRow.getLastCellNum();
        /**
         * iterator Returns an iterator over the rows of this sheet.
         * @return an iterator over the rows.
         * @see Row
         */
        for (Row row : sheet){
            //一行数据，对应一个map
            HashMap<String, String> rowHashMap = new HashMap<>();
            /**
             *
             int getRowNum
             * @return the rowNum that this row represents
             * The 0-based number of the row within its workbook.
             *
             */

            if (row.getRowNum() > 0){//跳过key所在的行
                //该行有多少个单元格
                for (int i = 0; i < headerCellCount; i++) {
                    // The header cell is fetched and converted to string type again for every data
                    // row, which changes that cell in the in-memory workbook.
                    Cell cellKeyObject = headerRow.getCell(i);
                    if (cellKeyObject == null) {
                        continue;
                    }
                    //设置类型
                    cellKeyObject.setCellType(CellType.STRING);
                    String cellKey = cellKeyObject.getStringCellValue();
                    Cell cellValueObject = row.getCell(i);
                    /** Gets the Cell representing the specified logical
                     * cellnum row on this row. Note this is the cell number,
                     * Not the number of the cell in this row.
                     *
                     * Creation Policy will
                     * affect return result.
                     * @return Cell representing that column or null if Creation Policy
                     *  is set to Null and the cell does not exist
                     */
                    if(ObjectUtils.isEmpty(cellValueObject)){
                        // A missing cell maps to an empty string, so every data row carries every
                        // header key. If two header cells have the same text, only the value of
                        // the later column is kept.
                        rowHashMap.put(cellKey,"");
                    }else{
                        // Forcing string type makes numeric or boolean cells come back as text
                        // instead of making getStringCellValue throw.
                        cellValueObject.setCellType(CellType.STRING);
                        String cellValue = cellValueObject.getStringCellValue();
                        rowHashMap.put(cellKey,cellValue);
                    }

                }
                // Rows are appended in sheet order, and the sheet's row iterator skips rows that
                // were never defined, so blank gaps produce no map.
                excelDataList.add(rowHashMap);
            }
        }
        return excelDataList;
    }
}
