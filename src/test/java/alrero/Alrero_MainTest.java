/*
 * End-to-end tests that start the application's window, drive its controls on the event thread and
 * read their state back through reflection on the private fields of the instance held in the
 * static frame field. Each test builds a fresh .xlsx sheet from PEOPLE, loads it through the real
 * file chooser, then filters, removes rows, computes results or saves a report, and checks labels,
 * tables and dialog texts against figures worked out from those five answer strings. Work that may
 * open a modal dialog is started with invokeLater and answered from the test thread, which polls
 * for the showing dialog. All tests share one window, so each data test reloads its own sheet
 * first.
 */
package alrero;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.JFreeChart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the real window under a display (Xvfb): its buttons, combos, file chooser and dialogs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Alrero_MainTest {

	/** Five people from two countries; "1" is a right answer ("705"), "0" a wrong one. */
	private static final String[][] PEOPLE = { { "Spain", "Student", "Female", "111111111111" },
			{ "Spain", "Teacher", "Male", "110000000000" }, { "Spain", "Student", "Male", "100000000000" },
			{ "Italy", "Student", "Female", "111100000000" }, { "Italy", "Teacher", "Male", "000000000000" } };

	/**
	 * Starts the application once for the class and polls up to 100 times, 100 ms apart (about 10
	 * seconds), until the frame shows. It does not fail if the frame never appears; the first
	 * lookup in a test would fail instead.
	 */
	@BeforeAll
	static void start() throws Exception {
		Alrero_Main.main(new String[0]);
		for (int i = 0; i < 100 && !onEdt(() -> ((Window) get("frame")).isShowing()); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Order 1 runs this before the unordered tests, which get the default order and run later, so
	 * it sees the window as it opens, before any sheet is loaded.
	 */
	@Test
	@Order(1)
	void startsOnPreprocessAndSwitchesPanels() throws Exception {
		assertTrue(onEdt(() -> ((JButton) get("bopen")).isShowing()));
		assertFalse(onEdt(() -> ((JScrollPane) get("sp")).isVisible()));
		assertFalse(onEdt(() -> ((JButton) get("bresults")).isEnabled()));
		assertFalse(onEdt(() -> ((JPanel) get("panelHelp")).isVisible()));
		click("bhelp");
		assertTrue(onEdt(() -> ((JPanel) get("panelHelp")).isShowing()));
		assertFalse(onEdt(() -> ((JPanel) get("panelPreprocess")).isVisible()));
		click("bpreprocess");
		assertTrue(onEdt(() -> ((JButton) get("bopen")).isShowing()));
	}

	@Test
	void openingASheetShowsItsRowsAndTheFigures() throws Exception {
		open(sheet(17, PEOPLE));
		assertEquals(5, onEdt(() -> ((JTable) get("table_data")).getRowCount()));
		assertEquals("5 total records", text("ltotalrows"));
		// Per-question counts of right answers over all five people: Q1 is right for people 1 to
		// 4, giving 4, and Q2 for people 1, 2 and 4, giving 3. Q1 is then 4 of 5, or 80 %, and Q12
		// is 1 of 5, or 20 %.
		assertArrayEquals(new Object[] { 4, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1 }, questions());
		assertEquals("80 %", text("lq1"));
		assertEquals("40 %", text("lq3"));
		assertEquals("20 %", text("lq12"));
		assertEquals(80, (int) get("pctq1"));
		assertEquals("All", get("country"));
	}

	/**
	 * The refused 16-column sheet must leave the earlier sheet in place, so filtering Italy still
	 * finds its two rows and one can be removed.
	 */
	@Test
	void aSheetWithoutSeventeenColumnsIsRefusedAndTheLoadedOneStays() throws Exception {
		open(sheet(17, PEOPLE));
		clickAndWait("bopen", () -> {
			chooseFile(sheet(16, PEOPLE));
			assertEquals("The Excel file must have exactly 17 columns.", closeMessage());
		});
		pick("cbcountries", "Italy");
		assertEquals("2 total records", text("ltotalrows"));
		select(0, 0);
		click("bremove");
		assertEquals("1 total records", text("ltotalrows"));
	}

	@Test
	void filtersShowTheMatchingRowsAndResetShowsAll() throws Exception {
		open(sheet(17, PEOPLE));
		assertArrayEquals(new Object[] { "Country", "Italy", "Spain" }, items("cbcountries"));
		assertArrayEquals(new Object[] { "Country & Gender", "Italy & Female", "Italy & Male", "Spain & Female",
				"Spain & Male" }, items("cbco_gen"));
		pick("cbcountries", "Spain");
		assertEquals("3 total records", text("ltotalrows"));
		// Spain keeps people 1 to 3, so Q1 counts 3 and Q2 counts 2, which is 2 of 3, shown
		// rounded as 67 %.
		assertArrayEquals(new Object[] { 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, questions());
		assertEquals("67 %", text("lq2"));
		assertTrue(text("lfinal").contains("Spain"));

		// Choosing a country-and-gender pair puts the country combo back on its heading. Spain &
		// Male keeps people 2 and 3, whose only right answers are Q1 (both) and Q2 (person 2).
		pick("cbco_gen", "Spain & Male");
		assertEquals("Country", onEdt(() -> ((JComboBox<?>) get("cbcountries")).getSelectedItem()));
		assertArrayEquals(new Object[] { 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, questions());
		assertEquals("Spain & Male", get("country"));
		assertTrue(text("lfinal").contains("Spain & Male"));

		// The question filter keeps the rows with Q2 right (people 1, 2 and 4), so Q2 equals the
		// record count of 3.
		pick("cbcoquestions", "Q2 c");
		assertEquals("3 total records", text("ltotalrows"));
		assertArrayEquals(new Object[] { 3, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1 }, questions());

		click("breset");
		assertEquals("5 total records", text("ltotalrows"));
		assertEquals("Correct answer to", onEdt(() -> ((JComboBox<?>) get("cbcoquestions")).getSelectedItem()));
		assertEquals("All", get("country"));
		assertNull(text("lfinal"));
	}

	/**
	 * Rows 0 and 2 of the Spain view are people 1 and 3, so only person 2 stays, with Q1 and Q2
	 * right. Reset then shows the two Italy rows, which proves that removal deletes loaded rows
	 * rather than hiding them.
	 */
	@Test
	void removeDropsTheSelectedRowsAndKeepsTheFilter() throws Exception {
		open(sheet(17, PEOPLE));
		pick("cbcountries", "Spain");
		select(0, 2);
		click("bremove");
		assertEquals("1 total records", text("ltotalrows"));
		assertArrayEquals(new Object[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, questions());
		assertEquals("Spain", get("country"));

		// With no row shown every percentage is 0
		select(0, 0);
		click("bremove");
		assertEquals("0 total records", text("ltotalrows"));
		assertEquals("0 %", text("lq1"));

		click("breset");
		assertEquals("2 total records", text("ltotalrows"));
	}

	@Test
	void activateResultsComparesWithTheEuFigures() throws Exception {
		open(sheet(17, PEOPLE));
		click("bactivateresults");
		TableModel results = onEdt(() -> ((JTable) get("table_results")).getModel());
		assertEquals(3, results.getRowCount());
		assertEquals("EU test correct percentage (%)", results.getValueAt(0, 0));
		assertEquals(65, results.getValueAt(0, 1));
		assertEquals("All correct percentage (%)", results.getValueAt(1, 0));
		assertEquals(80, results.getValueAt(1, 1));
		assertEquals(20, results.getValueAt(1, 12));
		assertEquals("Difference", results.getValueAt(2, 0));
		// The difference row is the filter's figure minus the reference figure, so Q1 gives 80 −
		// 65 = 15.
		assertEquals(15, results.getValueAt(2, 1));
		assertEquals(-26, results.getValueAt(2, 3));
		assertEquals(-37, results.getValueAt(2, 12));
		// Each person's score is their share of the 12 questions: 100, 16.67, 8.33, 33.33 and 0,
		// which average to 31.67.
		assertEquals(31.67, (double) get("avg_score"));
		assertEquals("5 records from All with AVG SCORE: 31.67", text("lresults"));
		assertEquals(3, ((JFreeChart) get("chartBar")).getCategoryPlot().getDataset().getRowCount());
		assertTrue(onEdt(() -> ((JPanel) get("panelChart")).isShowing()));
		assertTrue(onEdt(() -> ((JButton) get("bresults")).isEnabled()));
	}

	@Test
	void theReportIsSavedAsAPdfNamedAfterTheFilter() throws Exception {
		open(sheet(17, PEOPLE));
		pick("cbco_pro", "Spain & Student");
		click("bactivateresults");
		File pdf = new File("ALRERO_report_Spain_Student.pdf").getAbsoluteFile();
		pdf.delete();
		// The save click shows a message naming the absolute path of the PDF. The file is deleted
		// beforehand so a stale report cannot satisfy the check.
		clickAndWait("bgeneratepdf", () -> assertTrue(closeMessage().contains(pdf.getPath())));
		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("ALRERO report - SPAIN & STUDENT"), text);
			assertTrue(text.contains("2 RECORDS FROM SPAIN & STUDENT WITH AVG SCORE: 54.17"), text);
		} finally {
			pdf.delete();
		}
	}

	/**
	 * The click handler shows a message, so the event is dispatched with later() and the message
	 * is closed from the test thread before the clipboard is read.
	 */
	@Test
	void clickingTheWebLabelCopiesTheAddress() throws Exception {
		JLabel lweb = get("lweb");
		CountDownLatch done = later(() -> lweb.dispatchEvent(
				new MouseEvent(lweb, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
		assertTrue(closeMessage().contains("https://erasmus-plus.ec.europa.eu"));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("https://erasmus-plus.ec.europa.eu", onEdt(() -> Toolkit.getDefaultToolkit()
				.getSystemClipboard().getData(DataFlavor.stringFlavor)));
	}

	// Helpers

	@SuppressWarnings("unchecked")
	private static <T> T get(String name) throws Exception {
		// The field is looked up on the main class itself. For a static field, Field.get ignores
		// its argument, which is how get("frame") returns the window.
		Field field = Alrero_Main.class.getDeclaredField(name);
		field.setAccessible(true);
		Field frame = Alrero_Main.class.getDeclaredField("frame");
		frame.setAccessible(true);
		return (T) field.get(frame.get(null));
	}

	/**
	 * Runs the call on the event thread with invokeAndWait and rethrows any checked exception it
	 * raised on the test thread. It must not be called from the event thread.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	private static String text(String label) throws Exception {
		return onEdt(() -> ((JLabel) get(label)).getText());
	}

	private static Object[] items(String combo) throws Exception {
		return onEdt(() -> {
			JComboBox<?> box = get(combo);
			Object[] items = new Object[box.getItemCount()];
			for (int i = 0; i < items.length; i++) {
				items[i] = box.getItemAt(i);
			}
			return items;
		});
	}

	/**
	 * Reads row 0 of the questions table, one right-answer count per column for the 12 questions.
	 */
	private static Object[] questions() throws Exception {
		return onEdt(() -> {
			TableModel model = ((JTable) get("table_questions")).getModel();
			Object[] counts = new Object[12];
			for (int i = 0; i < 12; i++) {
				counts[i] = model.getValueAt(0, i);
			}
			return counts;
		});
	}

	private static void click(String button) throws Exception {
		onEdt(() -> {
			((JButton) get(button)).doClick();
			return null;
		});
	}

	private static void pick(String combo, String item) throws Exception {
		onEdt(() -> {
			((JComboBox<?>) get(combo)).setSelectedItem(item);
			return null;
		});
	}

	private static void select(int first, int last) throws Exception {
		onEdt(() -> {
			JTable table = get("table_data");
			table.clearSelection();
			// Adding two single-row intervals selects two rows that need not be next to each
			// other; with equal bounds only that row is selected.
			table.addRowSelectionInterval(first, first);
			table.addRowSelectionInterval(last, last);
			return null;
		});
	}

	/** Runs an action on the event thread without waiting for it, as it may open a modal dialog. */
	private static CountDownLatch later(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			action.run();
			done.countDown();
		});
		return done;
	}

	/**
	 * The steps the test thread takes to answer the dialogs that a click opens, while the click is
	 * still in progress.
	 */
	interface Dialogs {
		void answer() throws Exception;
	}

	/** Clicks a button that opens modal dialogs, answers them, then waits for the click to end. */
	private static void clickAndWait(String button, Dialogs dialogs) throws Exception {
		// doClick is queued with invokeLater because a modal dialog keeps it from returning until
		// the dialog closes. The answers then run here, and the click must finish within 20
		// seconds.
		JButton target = get(button);
		CountDownLatch done = later(target::doClick);
		dialogs.answer();
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/**
	 * Switches to the preprocess panel first so that the open button is showing.
	 */
	private static void open(File sheet) throws Exception {
		click("bpreprocess");
		clickAndWait("bopen", () -> chooseFile(sheet));
	}

	private static void chooseFile(File file) throws Exception {
		JFileChooser chooser = dialogWith(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			// Approving the selection closes the chooser as if the user had accepted the chosen
			// file.
			chooser.approveSelection();
			return null;
		});
	}

	/** Closes the message dialog that is shown and returns its message. */
	private static String closeMessage() throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class);
		return onEdt(() -> {
			// Setting a value on the pane closes the dialog that shows it, which ends the modal
			// wait of whoever opened it.
			pane.setValue(JOptionPane.OK_OPTION);
			return pane.getMessage().toString();
		});
	}

	/**
	 * Polls every showing JDialog up to 200 times, 50 ms apart (about 10 seconds), and returns the
	 * first component of the given type found in one.
	 */
	private static <T extends Component> T dialogWith(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			T found = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						T component = find((Container) window, type);
						if (component != null) {
							return component;
						}
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/**
	 * Depth-first search that tests each child before descending into it, so the outermost match
	 * comes first; returns null when none matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Writes an .xlsx sheet: a header row of the given width, then one row per person. */
	private static File sheet(int columns, String[][] people) throws Exception {
		// The temporary file is removed when the JVM exits.
		File file = File.createTempFile("answers", ".xlsx");
		file.deleteOnExit();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = workbook.createSheet();
			Row header = sheet.createRow(0);
			for (int j = 0; j < columns; j++) {
				header.createCell(j).setCellValue("Column " + j);
			}
			for (int i = 0; i < people.length; i++) {
				Row row = sheet.createRow(i + 1);
				// Column 0 holds a text timestamp that differs per row, and column 1 holds the row
				// index.
				row.createCell(0).setCellValue("01/03/2026 10:0" + i);
				row.createCell(1).setCellValue(i);
				for (int j = 0; j < 3; j++) {
					row.createCell(2 + j).setCellValue(people[i][j]);
				}
				for (int q = 0; q < 12; q++) {
					// Answers go in columns 5 to 16, giving 17 cells per data row whatever the
					// header width. A '1' becomes the right answer "705" and any other character
					// becomes "No idea", so a width of 16 only shortens the header.
					row.createCell(5 + q).setCellValue(people[i][3].charAt(q) == '1' ? "705" : "No idea");
				}
			}
			workbook.write(out);
		}
		return file;
	}
}
