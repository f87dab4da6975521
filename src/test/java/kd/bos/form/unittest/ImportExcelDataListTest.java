/*
 * Builds small XLSX workbooks in memory and checks how ImportExcelDataList turns them into
 * ExcelDataObject lists keyed by the file name passed in. Sheet names are read as group.case. The
 * first row of a sheet supplies column headers, and each later row becomes a map from header to
 * cell text.
 */
package kd.bos.form.unittest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ImportExcelDataListTest {

	/**
	 * Writes three rows of two cells, taking the cells in row-major order, so six values are
	 * needed: a header row followed by two data rows.
	 */
	private static void fill(Sheet sheet, String... cells) {
		for (int r = 0; r < 3; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < 2; c++) {
				row.createCell(c).setCellValue(cells[r * 2 + c]);
			}
		}
	}

	@Test
	public void readsOneObjectPerValidSheetWithRowsKeyedByHeader() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			fill(wb.createSheet("grp.case1"), "name", "qty", "a", "1", "b", "2");
			fill(wb.createSheet("grp.case2"), "name", "qty", "c", "3", "d", "4");
			// A sheet name with two dots does not fit the group.case pattern and is expected to be
			// skipped, leaving two objects.
			fill(wb.createSheet("grp.a.b"), "name", "qty", "x", "9", "y", "9");
			wb.write(out);
		}
		HashMap<String, List<ExcelDataObject>> result = ImportExcelDataList.getImportExcelDataListSingleInstance()
				.analsisExcelData(new ByteArrayInputStream(out.toByteArray()), "data.xlsx");
		List<ExcelDataObject> objects = result.get("data.xlsx");
		assertEquals(2, objects.size());
		// Sorting by case name keeps the checks independent of the order in which the parser
		// returns sheets.
		objects.sort(Comparator.comparing(ExcelDataObject::getCaseName));
		assertEquals("grp", objects.get(0).getCaseGroupName());
		assertEquals("case1", objects.get(0).getCaseName());
		assertEquals(2, objects.get(0).getDataList().size());
		assertEquals("b", objects.get(0).getDataList().get(1).get("name"));
		// All cells are written as strings, so qty comes back as the text 2.
		assertEquals("2", objects.get(0).getDataList().get(1).get("qty"));
		assertEquals("case2", objects.get(1).getCaseName());
		assertEquals("3", objects.get(1).getDataList().get(0).get("qty"));
	}

	@Test
	public void headerWithABlankColumnKeepsTheColumnsAfterIt() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("grp.case1");
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("name");
			// Header column 1 is left empty, and the parser must still map column 2 to qty rather
			// than stopping at the gap.
			header.createCell(2).setCellValue("qty");
			Row row = sheet.createRow(1);
			for (int c = 0; c < 3; c++) {
				row.createCell(c).setCellValue("v" + c);
			}
			wb.write(out);
		}
		List<ExcelDataObject> objects = ImportExcelDataList.getImportExcelDataListSingleInstance()
				.analsisExcelData(new ByteArrayInputStream(out.toByteArray()), "gap.xlsx").get("gap.xlsx");
		HashMap<String, String> data = objects.get(0).getDataList().get(0);
		assertEquals("v0", data.get("name"));
		assertEquals("v2", data.get("qty"));
		// The value under the blank header, v1, has no key and is dropped, leaving exactly two
		// entries.
		assertEquals(2, data.size());
	}
}
