/*
 * Loads survey records from the first sheet of an .xlsx file into a table, lets the user filter or
 * delete rows, counts the right answers to twelve questions over the rows shown, and compares
 * those percentages with fixed EU figures in a table, a bar chart and a one-page PDF. Opening a
 * file runs loadFileXLSX, which builds dtm_data, then fillFilters, then filterRows. Each filter
 * change goes through applyFilter and filterRows to updateFigures, which stores the per-question
 * percentages in the pctq fields. Activate results runs showResults, which reads those fields and
 * builds chartBar; the PDF button then reads chartBar, table_results and the static row_country,
 * country and avg_score, so showResults must run before it.
 */
package alrero;

import com.formdev.flatlaf.themes.FlatMacLightLaf;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A single window whose three panels share one area below a button bar; the pctq fields and the
 * static fields carry results from the preprocessing steps to the results and PDF steps.
 */
public class Alrero_Main extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Built when the class is initialized, before main runs; main only styles and shows it.
	 */
	private static Alrero_Main frame = new Alrero_Main();
	private JPanel contentPane;
	private JTable table_data;
	private JTable table_questions;
	private static JTable table_results;
	private JButton bopen;
	private JScrollPane sp;
	private JScrollPane sp2;
	private JScrollPane sp3;
	/**
	 * Replaced by each file load; the data table, the filters and the row sorter all read rows
	 * from it.
	 */
	private static DefaultTableModel dtm_data;
	private static DefaultTableModel dtm_questions;
	private static DefaultTableModel dtm_results;
	private JLabel lq1;
	private JLabel lq2;
	private JLabel lq3;
	private JLabel lq4;
	private JLabel lq5;
	private JLabel lq6;
	private JLabel lq7;
	private JLabel lq8;
	private JLabel lq9;
	private JLabel lq10;
	private JLabel lq11;
	private JLabel lq12;
	private JLabel lhorhand;
	private JLabel lverhand;
	private JLabel lverhand2;
	private JComboBox<String> cbcountries;
	private JComboBox<String> cbprofile;
	private JComboBox<String> cbgender;
	private JComboBox<String> cbcoquestions;
	private JLabel lfinal;
	private JLabel ltotalrows;
	private JComboBox<String> cbco_pro;
	private JComboBox<String> cbco_gen;
	private JComboBox<String> cbpro_gen;
	private JButton breset;
	private JPanel panelinf;
	private JPanel panelsup;
	private JPanel panelPreprocess;
	private JPanel panelResults;
	private JPanel panelHelp;
	private JPanel panelChart;
	private JLabel loriginaldata;
	private JLabel lcorrectanswers;
	private JButton bpreprocess;
	private JButton bresults;
	private JButton bhelp;
	private JLabel lindividualfilters;
	private JLabel lmultiplefilters;
	private JLabel limagebidusa;
	private JLabel limageerasmus;
	private JLabel limageerasmus2;
	private JLabel limgitaca;
	private JButton bactivateresults;
	/**
	 * Mean of the twelve percentages, set by showResults and read by summary and the PDF title.
	 */
	private static double avg_score;
	/**
	 * Number of rows the data table shows after filtering, as last counted by updateFigures.
	 */
	private static int row_country = 0;
	/**
	 * Name of the filter in force, "All" when none is; it labels the results row, the chart and
	 * the PDF file name.
	 */
	private static String country;
	/**
	 * Rounded percentage of right answers for each question over the rows shown, written by
	 * updateFigures and read by showResults.
	 */
	private int pctq1 = 0;
	private int pctq2 = 0;
	private int pctq3 = 0;
	private int pctq4 = 0;
	private int pctq5 = 0;
	private int pctq6 = 0;
	private int pctq7 = 0;
	private int pctq8 = 0;
	private int pctq9 = 0;
	private int pctq10 = 0;
	private int pctq11 = 0;
	private int pctq12 = 0;
	/**
	 * Column names of the questions table and the items of the questions filter; item i matches
	 * data column i + 5, and the results table reuses them after its label column.
	 */
	private Object[] columns_questions = { "Q1 b", "Q2 c", "Q3 b", "Q4 d", "Q5 d", "Q6 b", "Q7 b", "Q8 c", "Q9 c",
			"Q10 c", "Q11 a", "Q12 d" };
	/**
	 * The first item is a row label and the rest are twelve percentages; the array is added whole
	 * as the first results row, and showResults casts items 1 to 12 to Integer, so they must stay
	 * Integer.
	 */
	private Object[] correct = { "EU test correct percentage (%)", 65, 49, 66, 48, 41, 68, 60, 50, 31, 60, 38, 57 };
	private JLabel lresults;
	private JLabel ltitulo;
	private JButton bremove;
	private JButton bgeneratepdf;
	private JTextPane tpheader;
	private JFreeChart chartBar;
	private JLabel lweb;
	private static URI url;
	private JLabel linitial;
	private JLabel lweb2;
	private JTextPane tpleft;
	private JButton bresultstab;
	private JTextPane tpright;
	private JButton bpreprocresstab;
	private JLabel lhandresults;
	private JButton bopen_1;
	private JButton bopen_2;
	private JLabel lblNewLabel;
	private JLabel lblOriginalData;
	private JLabel lblIndividualFilters;
	private JLabel lblDualAndFilters;
	private JButton bopen_3;
	private JButton btnActivateResults;
	private JLabel lblNewLabel_1;
	private JLabel lblNewLabel_2;
	private JButton bopen_4;
	private JTextPane txtpnspecialThanksTo;

	/**
	 * Builds the window: the top bar switches between the Preprocess, Results and Help panels, one
	 * shown at a time; what loadFileXLSX reveals is created hidden.
	 */
	public Alrero_Main() {
		setTitle("ALRERO");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(40, 20, 1260, 780);
		contentPane = new JPanel();
		// With no layout manager, every component is placed by its own setBounds.
		contentPane.setLayout(null);
		setContentPane(contentPane);

		panelsup = new JPanel();
		panelsup.setLayout(null);
		panelsup.setBounds(0, 0, 1260, 50);
		contentPane.add(panelsup);

		bpreprocess = new JButton("Preprocess");
		bpreprocess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPanel(panelPreprocess);
			}
		});
		bpreprocess.setBounds(20, 10, 150, 30);
		panelsup.add(bpreprocess);

		bresults = new JButton("Results");
		bresults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPanel(panelResults);
			}
		});
		// Enabled once the results are activated
		bresults.setEnabled(false);
		bresults.setBounds(180, 10, 150, 30);
		panelsup.add(bresults);

		bhelp = new JButton("Help");
		bhelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPanel(panelHelp);
			}
		});
		bhelp.setBounds(340, 10, 150, 30);
		panelsup.add(bhelp);

		// PREPROCESS PANEL
		panelPreprocess = new JPanel();
		panelPreprocess.setLayout(null);
		panelPreprocess.setBounds(0, 50, 1260, 650);
		contentPane.add(panelPreprocess);

		bopen = new JButton("Open xlsx file");
		bopen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadFileXLSX();
			}
		});
		bopen.setBounds(20, 10, 160, 30);
		panelPreprocess.add(bopen);

		loriginaldata = new JLabel("Original data");
		loriginaldata.setBounds(20, 50, 300, 20);
		panelPreprocess.add(loriginaldata);

		table_data = new JTable();
		table_data.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		sp = new JScrollPane(table_data);
		sp.setBounds(20, 70, 820, 320);
		panelPreprocess.add(sp);

		lcorrectanswers = new JLabel("Correct answers per question");
		lcorrectanswers.setBounds(20, 400, 300, 20);
		panelPreprocess.add(lcorrectanswers);

		// Starts with no rows; updateFigures replaces its single row of counts on every recount.
		dtm_questions = new DefaultTableModel(columns_questions, 0);
		table_questions = new JTable(dtm_questions);
		// A null default editor makes every cell read-only.
		table_questions.setDefaultEditor(Object.class, null);
		sp2 = new JScrollPane(table_questions);
		sp2.setBounds(20, 420, 820, 56);
		panelPreprocess.add(sp2);

		// One percentage label under each column of the questions table
		lq1 = new JLabel();
		lq2 = new JLabel();
		lq3 = new JLabel();
		lq4 = new JLabel();
		lq5 = new JLabel();
		lq6 = new JLabel();
		lq7 = new JLabel();
		lq8 = new JLabel();
		lq9 = new JLabel();
		lq10 = new JLabel();
		lq11 = new JLabel();
		lq12 = new JLabel();
		JLabel[] lq = questionLabels();
		for (int i = 0; i < lq.length; i++) {
			lq[i].setHorizontalAlignment(SwingConstants.CENTER);
			// The product is taken before dividing, so truncation doesn't build up across columns:
			// label 3 starts at 20 + 1640 / 12 = 156 and label 12 at 20 + 9020 / 12 = 771, each 68
			// wide.
			lq[i].setBounds(20 + i * 820 / 12, 480, 820 / 12, 20);
			panelPreprocess.add(lq[i]);
		}

		ltotalrows = new JLabel();
		ltotalrows.setFont(new Font("Tahoma", Font.BOLD, 13));
		ltotalrows.setBounds(20, 510, 300, 20);
		panelPreprocess.add(ltotalrows);

		Font hand = new Font("Dialog", Font.BOLD, 24);
		lverhand = new JLabel("\u2193");
		lverhand.setFont(hand);
		lverhand.setBounds(1220, 40, 30, 30);
		panelPreprocess.add(lverhand);

		lindividualfilters = new JLabel("Individual filters");
		lindividualfilters.setBounds(870, 50, 300, 20);
		panelPreprocess.add(lindividualfilters);

		// Each combo's first item is its title and means no filter
		ItemListener filter = new ItemListener() {
			@SuppressWarnings("unchecked")
			public void itemStateChanged(ItemEvent e) {
				// A change of selection fires DESELECTED for the old item and SELECTED for the new
				// one; reacting only to SELECTED filters once per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					applyFilter((JComboBox<String>) e.getSource());
				}
			}
		};
		cbcountries = new JComboBox<String>(new String[] { "Country" });
		cbcountries.addItemListener(filter);
		cbcountries.setBounds(870, 75, 180, 25);
		panelPreprocess.add(cbcountries);

		cbprofile = new JComboBox<String>(new String[] { "Profile" });
		cbprofile.addItemListener(filter);
		cbprofile.setBounds(1060, 75, 180, 25);
		panelPreprocess.add(cbprofile);

		cbgender = new JComboBox<String>(new String[] { "Gender" });
		cbgender.addItemListener(filter);
		cbgender.setBounds(870, 105, 180, 25);
		panelPreprocess.add(cbgender);

		cbcoquestions = new JComboBox<String>(new String[] { "Correct answer to" });
		cbcoquestions.addItemListener(filter);
		cbcoquestions.setBounds(1060, 105, 180, 25);
		panelPreprocess.add(cbcoquestions);

		lverhand2 = new JLabel("\u2193");
		lverhand2.setFont(hand);
		lverhand2.setBounds(1220, 140, 30, 30);
		panelPreprocess.add(lverhand2);

		lmultiplefilters = new JLabel("Dual filters");
		lmultiplefilters.setBounds(870, 150, 300, 20);
		panelPreprocess.add(lmultiplefilters);

		cbco_pro = new JComboBox<String>(new String[] { "Country & Profile" });
		cbco_pro.addItemListener(filter);
		cbco_pro.setBounds(870, 175, 370, 25);
		panelPreprocess.add(cbco_pro);

		cbco_gen = new JComboBox<String>(new String[] { "Country & Gender" });
		cbco_gen.addItemListener(filter);
		cbco_gen.setBounds(870, 205, 370, 25);
		panelPreprocess.add(cbco_gen);

		cbpro_gen = new JComboBox<String>(new String[] { "Profile & Gender" });
		cbpro_gen.addItemListener(filter);
		cbpro_gen.setBounds(870, 235, 370, 25);
		panelPreprocess.add(cbpro_gen);

		breset = new JButton("Reset filters");
		breset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Moving a combo back to its title fires the listener, which already shows all
				// rows; the explicit call below covers the case where every combo was at its title
				// and no event fires.
				for (JComboBox<String> combo : filterCombos()) {
					combo.setSelectedIndex(0);
				}
				filterRows(null, "All");
			}
		});
		breset.setBounds(870, 275, 150, 30);
		panelPreprocess.add(breset);

		bremove = new JButton("Remove selected rows");
		bremove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// These are view indexes, which differ from model indexes while a filter hides
				// rows, so each is converted before removal.
				int[] rows = table_data.getSelectedRows();
				for (int i = 0; i < rows.length; i++) {
					rows[i] = table_data.convertRowIndexToModel(rows[i]);
				}
				// From the last row up, so the indexes left to remove stay valid
				Arrays.sort(rows);
				for (int i = rows.length - 1; i >= 0; i--) {
					((DefaultTableModel) table_data.getModel()).removeRow(rows[i]);
				}
				// Recounts the answers over the rows that remain.
				updateFigures();
			}
		});
		bremove.setBounds(1030, 275, 210, 30);
		panelPreprocess.add(bremove);

		lhorhand = new JLabel("\u2192");
		lhorhand.setFont(hand);
		lhorhand.setBounds(835, 405, 30, 30);
		panelPreprocess.add(lhorhand);

		bactivateresults = new JButton("Activate results");
		bactivateresults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showResults();
			}
		});
		bactivateresults.setBounds(870, 400, 370, 40);
		panelPreprocess.add(bactivateresults);

		// What loadFileXLSX reveals stays hidden until a sheet is loaded
		for (Component component : panelPreprocess.getComponents()) {
			// Only the open button stays visible; lfinal is added after this loop, so it is
			// visible from the start and simply empty until a filter is set.
			component.setVisible(component == bopen);
		}

		// Names the filter in force, empty when there is none
		lfinal = new JLabel();
		lfinal.setFont(new Font("Tahoma", Font.BOLD, 13));
		lfinal.setBounds(870, 320, 370, 25);
		panelPreprocess.add(lfinal);

		// RESULTS PANEL
		panelResults = new JPanel();
		panelResults.setLayout(null);
		panelResults.setBounds(0, 50, 1260, 650);
		panelResults.setVisible(false);
		contentPane.add(panelResults);

		lresults = new JLabel();
		lresults.setFont(new Font("Tahoma", Font.BOLD, 16));
		lresults.setBounds(20, 10, 1220, 25);
		panelResults.add(lresults);

		// A first column for the row names, then the questions
		Object[] columns_results = new Object[13];
		// An empty header for the label column that holds the row names.
		columns_results[0] = "";
		System.arraycopy(columns_questions, 0, columns_results, 1, 12);
		dtm_results = new DefaultTableModel(columns_results, 0);
		table_results = new JTable(dtm_results);
		table_results.setDefaultEditor(Object.class, null);
		// Widens the label column to fit row names such as "EU test correct percentage (%)".
		table_results.getColumnModel().getColumn(0).setPreferredWidth(300);
		sp3 = new JScrollPane(table_results);
		sp3.setBounds(20, 45, 1220, 92);
		panelResults.add(sp3);

		panelChart = new JPanel();
		panelChart.setLayout(new BorderLayout());
		panelChart.setBounds(20, 145, 1220, 440);
		panelResults.add(panelChart);

		bgeneratepdf = new JButton("Generate PDF report");
		bgeneratepdf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The report goes in the working folder; replaceFileName turns a filter name such
				// as "Spain & Student" into "Spain_Student".
				File file = new File("ALRERO_report_" + replaceFileName(country) + ".pdf").getAbsoluteFile();
				try {
					// The chart fits the page below the table image
					PDDocument document = addChartToPDF(chartBar, 800, 290);
					document.save(file);
					document.close();
					JOptionPane.showMessageDialog(contentPane, "PDF report saved in " + file.getPath(), "PDF report",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(contentPane, "Error writing the PDF report. Please try again.",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		bgeneratepdf.setBounds(20, 595, 220, 35);
		panelResults.add(bgeneratepdf);

		lhandresults = new JLabel("\u2190");
		lhandresults.setFont(hand);
		lhandresults.setBounds(250, 597, 30, 30);
		panelResults.add(lhandresults);

		// HELP PANEL
		panelHelp = new JPanel();
		panelHelp.setLayout(null);
		panelHelp.setBounds(0, 50, 1260, 650);
		panelHelp.setVisible(false);
		contentPane.add(panelHelp);

		tpleft = new JTextPane();
		tpleft.setEditable(false);
		tpleft.setText("HOW TO USE ALRERO\n\n"
				+ "1. Preprocess > Open xlsx file: choose an .xlsx sheet whose first row holds 17 headers: two other "
				+ "details, country, profile, gender and the answers to Q1 to Q12. Right answers show in green.\n"
				+ "2. Filter the records by country, profile, gender or the right answer to a question, or by a "
				+ "pair of them. Reset filters shows all records again; Remove selected rows drops the rows "
				+ "selected in the table.\n"
				+ "3. Activate results compares the percentage of right answers of the records shown with the EU "
				+ "test, in a table and a bar chart.\n"
				+ "4. Generate PDF report saves that comparison as ALRERO_report_<filter>.pdf in the folder the "
				+ "program was started from.");
		tpleft.setBounds(20, 20, 800, 300);
		panelHelp.add(tpleft);

		panelinf = new JPanel();
		panelinf.setBounds(0, 700, 1260, 40);
		contentPane.add(panelinf);

		url = URI.create("https://erasmus-plus.ec.europa.eu");
		// Clicking the label copies the address to the clipboard and confirms it in a dialog,
		// rather than opening a browser.
		lweb = new JLabel(url.toString());
		lweb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lweb.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				copyToClipboard(url.toString());
				JOptionPane.showMessageDialog(contentPane, url + " copied to the clipboard", "Web",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		panelinf.add(lweb);
	}

	/**
	 * Reads a chosen .xlsx file into a new read-only table model, installs the highlighting
	 * renderer and a filter-only row sorter, reveals the hidden controls, refills the filters and
	 * shows all rows. dtm_data is replaced before the header check, but table_data keeps its
	 * previous model when the check fails, since setModel runs only after a good header. Each
	 * failure ends in a dialog instead of an exception.
	 */
	private void loadFileXLSX() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select an Excel xlsx file");
		fileChooser.setFileFilter(new FileNameExtensionFilter("Excel files (*.xlsx)", "xlsx"));
		// Clears the filter caption before the dialog opens, including when the load is cancelled
		// or fails.
		lfinal.setText(null);

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// The finally below closes these too when the load fails before they are closed
			FileInputStream fis = null;
			XSSFWorkbook workbook = null;
			try {
				File file = fileChooser.getSelectedFile();
				fis = new FileInputStream(file);
				workbook = new XSSFWorkbook(fis);
				// The workbook constructor reads the whole stream, so the file can be closed here;
				// the second close in finally does nothing to a stream already closed.
				fis.close();

				XSSFSheet sheet = workbook.getSheetAt(0);
				dtm_data = new DefaultTableModel() {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean isCellEditable(int row, int column) {
						return false;
					}

					@Override
					public void fireTableDataChanged() {
						super.fireTableDataChanged();
					}
				};
				Row headerRow = sheet.getRow(0);
				// getLastCellNum is one past the last cell index, so 17 means the header ends at
				// index 16. A header cell left empty makes getCell return null, and the resulting
				// exception reaches the generic catch below.
				if (headerRow != null && headerRow.getLastCellNum() == 17) {
					for (int i = 0; i < headerRow.getLastCellNum(); i++) {
						Cell cell = headerRow.getCell(i);
						dtm_data.addColumn(cell.getStringCellValue());
					}
					// getLastRowNum is the index of the last row, so it is included; row 0, the
					// header, is skipped.
					for (int i = 1; i <= sheet.getLastRowNum(); i++) {
						// getRow returns null for a row that was never written: a gap inside the
						// sheet is skipped
						Row row = sheet.getRow(i);
						if (row == null) {
							continue;
						}
						Object[] rowData = new Object[dtm_data.getColumnCount()];
						for (int j = 0; j < dtm_data.getColumnCount(); j++) {
							// Blank cells come back as null and end up as "", so no data cell is
							// ever null.
							Cell cell = row.getCell(j, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
							if (cell == null) {
								rowData[j] = "";
							} else {
								switch (cell.getCellType()) {
								case NUMERIC:
									// Math.round of a double yields a long, so 705.0 shows as 705
									// and 3.6 as 4; the filters and isCorrectAnswer then test that
									// text.
									rowData[j] = Math.round(cell.getNumericCellValue());
									break;
								case STRING:
									rowData[j] = cell.getStringCellValue();
									break;
								case BOOLEAN:
									rowData[j] = cell.getBooleanCellValue();
									break;
								case FORMULA:
									// Keeps the formula text, not its computed value.
									rowData[j] = cell.getCellFormula();
									break;
								case BLANK:
								default:
									rowData[j] = "";
									break;
								}
							}
						}
						dtm_data.addRow(rowData);
					}

					DefaultTableCellRenderer headerRenderer = new DefaultTableCellRenderer();
					headerRenderer.setBackground(new Color(141, 154, 248));
					headerRenderer.setForeground(new Color(30, 109, 10));
					headerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
					table_data.getTableHeader().setDefaultRenderer(headerRenderer);
					// One renderer for every column, so any cell, not only the answer columns,
					// turns green and bold when isCorrectAnswer matches it.
					table_data.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
						private static final long serialVersionUID = 1L;

						@Override
						public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int column) {
							Component cellComponent = super.getTableCellRendererComponent(table, value, isSelected,
									hasFocus, row, column);
							if (isCorrectAnswer(value)) {
								cellComponent.setBackground(new Color(50, 205, 50));
								cellComponent.setFont(cellComponent.getFont().deriveFont(Font.BOLD));
								setHorizontalAlignment(SwingConstants.CENTER);
							} else {
								cellComponent.setBackground(table.getBackground());
								setHorizontalAlignment(SwingConstants.CENTER);
							}
							// The renderer is the label that is returned. Prefixing with "" turns a
							// null value into the text "null" instead of failing.
							setToolTipText("" + value);
							return cellComponent;
						}
					});
					// The model has to be set before the sorter below is bound to dtm_data.
					table_data.setModel(dtm_data);
					// The row sorter only filters: the rows keep the sheet's order
					table_data.setRowSorter(new TableRowSorter<DefaultTableModel>(dtm_data) {
						@Override
						public void toggleSortOrder(int column) {
						}
					});
					sp.setVisible(true);
					sp2.setVisible(true);
					lq1.setVisible(true);
					lq2.setVisible(true);
					lq3.setVisible(true);
					lq4.setVisible(true);
					lq5.setVisible(true);
					lq6.setVisible(true);
					lq7.setVisible(true);
					lq8.setVisible(true);
					lq9.setVisible(true);
					lq10.setVisible(true);
					lq11.setVisible(true);
					lq12.setVisible(true);
					lhorhand.setVisible(true);
					lverhand.setVisible(true);
					lverhand2.setVisible(true);
					ltotalrows.setVisible(true);
					// This count comes before any filter; filterRows updates it again through
					// updateFigures.
					ltotalrows.setText(table_data.getRowCount() + " total records");
					loriginaldata.setVisible(true);
					lcorrectanswers.setVisible(true);
					cbcountries.setVisible(true);
					cbprofile.setVisible(true);
					cbgender.setVisible(true);
					cbcoquestions.setVisible(true);
					breset.setVisible(true);
					lindividualfilters.setVisible(true);
					bactivateresults.setVisible(true);
					bremove.setVisible(true);
					cbco_pro.setVisible(true);
					cbco_gen.setVisible(true);
					cbpro_gen.setVisible(true);
					lmultiplefilters.setVisible(true);
					// fillFilters reads the new dtm_data, then filterRows shows all rows, sets
					// country to "All" and counts the answers.
					fillFilters();
					filterRows(null, "All");
					workbook.close();
				} else {
					// Thrown to reach the IllegalArgumentException handler below, which shows this
					// message.
					throw new IllegalArgumentException("The Excel file must have exactly 17 columns.");
				}
			} catch (OLE2NotOfficeXmlFileException e) {
				JOptionPane.showMessageDialog(this, "Invalid Excel file format. Only XLSX files are supported.", "Error",
						JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Error reading the Excel file. Please try again.", "Error",
						JOptionPane.ERROR_MESSAGE);
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						"An unexpected error occurred. Please check the file and try again.", "Error",
						JOptionPane.ERROR_MESSAGE);
			} finally {
				IOUtils.closeQuietly(fis);
				IOUtils.closeQuietly(workbook);
			}
		} else if (result == JFileChooser.CANCEL_OPTION) {
			JOptionPane.showMessageDialog(this, "Operation cancelled", "Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Tells whether a cell holds a right answer: the cells that the data table's renderer highlights
	 * in green are the ones that count as right.
	 */
	private static boolean isCorrectAnswer(Object value) {
		// A null cell becomes "", which contains none of the texts.
		String cellValue = (value == null) ? "" : value.toString();
		// A match is a case-sensitive substring test anywhere in the value's text, so a longer
		// text that contains one of these still counts.
		return cellValue.contains("705") || cellValue.contains("Eurovision") || cellValue.contains("12")
				|| cellValue.contains("All") || cellValue.contains("Twenty-four")
				|| cellValue.contains("Ode to joy") || cellValue.contains("Germany")
				|| cellValue.contains("Croatia")
				|| cellValue.contains("The European Union as a whole")
				|| cellValue.contains("Every five years") || cellValue.contains("446 million");
	}

	/**
	 * Index i is question i + 1; the constructor's label positions and updateFigures both rely on
	 * this order.
	 */
	private JLabel[] questionLabels() {
		return new JLabel[] { lq1, lq2, lq3, lq4, lq5, lq6, lq7, lq8, lq9, lq10, lq11, lq12 };
	}

	/**
	 * The three panels have the same bounds, so exactly one is made visible.
	 */
	private void showPanel(JPanel panel) {
		panelPreprocess.setVisible(panel == panelPreprocess);
		panelResults.setVisible(panel == panelResults);
		panelHelp.setVisible(panel == panelHelp);
	}

	/**
	 * Counts the right answers to each question (data columns 5 to 16) over the rows the data
	 * table shows, and updates the questions table, the percentages and their labels. The rows are
	 * read from the table's model: a refused sheet leaves dtm_data new and empty.
	 */
	private void updateFigures() {
		// getRowCount on the table counts the rows shown after the filter, not the model's rows.
		row_country = table_data.getRowCount();
		Object[] counts = new Object[12];
		int[] pct = new int[12];
		JLabel[] lq = questionLabels();
		for (int q = 0; q < 12; q++) {
			int count = 0;
			for (int i = 0; i < row_country; i++) {
				// Question q sits in data column q + 5, after the five leading columns, and each
				// view row is converted to its model row before reading.
				if (isCorrectAnswer(table_data.getModel().getValueAt(table_data.convertRowIndexToModel(i), q + 5))) {
					count++;
				}
			}
			counts[q] = count;
			// For 7 right answers in 9 rows, 700 / 9 = 77.8 rounds to 78; with no rows shown every
			// percentage is 0.
			pct[q] = row_country == 0 ? 0 : Math.round(100f * count / row_country);
			lq[q].setText(pct[q] + " %");
		}
		// Keeps a single row of counts in the questions table.
		dtm_questions.setRowCount(0);
		dtm_questions.addRow(counts);
		pctq1 = pct[0];
		pctq2 = pct[1];
		pctq3 = pct[2];
		pctq4 = pct[3];
		pctq5 = pct[4];
		pctq6 = pct[5];
		pctq7 = pct[6];
		pctq8 = pct[7];
		pctq9 = pct[8];
		pctq10 = pct[9];
		pctq11 = pct[10];
		pctq12 = pct[11];
		ltotalrows.setText(row_country + " total records");
	}

	private List<JComboBox<String>> filterCombos() {
		// The fixed set of seven filters that reset and applyFilter walk through; List.of gives an
		// unmodifiable list.
		return List.of(cbcountries, cbprofile, cbgender, cbcoquestions, cbco_pro, cbco_gen, cbpro_gen);
	}

	/**
	 * The data columns that a filter's items are made of: 2 country, 3 profile, 4 gender.
	 */
	private int[] filterColumns(JComboBox<String> combo) {
		// cbcoquestions also ends at the last return, but its callers never use columns for it.
		if (combo == cbcountries) {
			return new int[] { 2 };
		} else if (combo == cbprofile) {
			return new int[] { 3 };
		} else if (combo == cbgender) {
			return new int[] { 4 };
		} else if (combo == cbco_pro) {
			return new int[] { 2, 3 };
		} else if (combo == cbco_gen) {
			return new int[] { 2, 4 };
		}
		// cbpro_gen
		return new int[] { 3, 4 };
	}

	/**
	 * The values of a data row in the given columns, joined as "A & B".
	 */
	private static String filterItem(TableModel model, int row, int[] columns) {
		// The first value is read with toString, which needs a non-null cell; the loader stores ""
		// for empty cells. For country "Spain" and profile "Student" the item is "Spain &
		// Student".
		String item = model.getValueAt(row, columns[0]).toString();
		for (int i = 1; i < columns.length; i++) {
			item += " & " + model.getValueAt(row, columns[i]);
		}
		return item;
	}

	/**
	 * Fills the filters anew from the loaded data: the title, then the questions or the sorted
	 * values that occur.
	 */
	private void fillFilters() {
		// Called only after a load, so each filter lists what the current sheet holds.
		for (JComboBox<String> combo : filterCombos()) {
			Vector<String> items = new Vector<String>();
			// Keeps the title that the previous model held at index 0.
			items.add(combo.getItemAt(0));
			if (combo == cbcoquestions) {
				for (Object question : columns_questions) {
					items.add(question.toString());
				}
			} else {
				// The TreeSet drops duplicate items and sorts them in case-sensitive string order,
				// so "Zeta" comes before "alpha".
				TreeSet<String> values = new TreeSet<String>();
				int[] columns = filterColumns(combo);
				for (int i = 0; i < dtm_data.getRowCount(); i++) {
					values.add(filterItem(dtm_data, i, columns));
				}
				items.addAll(values);
			}
			// A new model selects its first item, the title, so each filter starts with no value
			// picked.
			combo.setModel(new DefaultComboBoxModel<String>(items));
		}
	}

	/**
	 * Shows only the rows matching the item picked in a filter, with the other filters back to
	 * their titles; a title shows all rows.
	 */
	private void applyFilter(JComboBox<String> combo) {
		// Picking a title, including when another filter resets this one, shows every row.
		if (combo.getSelectedIndex() == 0) {
			filterRows(null, "All");
			return;
		}
		// Moving another combo back to its title fires its listener, which shows all rows first;
		// the filter below then replaces that, so only one filter is ever in force.
		for (JComboBox<String> other : filterCombos()) {
			if (other != combo) {
				other.setSelectedIndex(0);
			}
		}
		final String item = (String) combo.getSelectedItem();
		final int[] columns = filterColumns(combo);
		// Item i of the questions filter is the question in data column i + 4
		final int question = combo.getSelectedIndex() + 4;
		filterRows(new RowFilter<DefaultTableModel, Integer>() {
			@Override
			public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
				// The questions filter keeps rows where that question's cell is a right answer.
				if (combo == cbcoquestions) {
					return isCorrectAnswer(entry.getValue(question));
				}
				// The identifier is the model row index; the item is rebuilt the same way
				// fillFilters built it, so an exact string match works.
				return filterItem(entry.getModel(), entry.getIdentifier(), columns).equals(item);
			}
		}, item);
	}

	/**
	 * Shows the rows that pass the filter (all of them when it is null) and names them.
	 */
	@SuppressWarnings("unchecked")
	private void filterRows(RowFilter<DefaultTableModel, Integer> filter, String name) {
		((TableRowSorter<DefaultTableModel>) table_data.getRowSorter()).setRowFilter(filter);
		// Also names the results row, the chart series and the PDF file.
		country = name;
		// A null text empties the caption when all rows are shown.
		lfinal.setText(filter == null ? null : "Showing the records of " + name);
		updateFigures();
	}

	/**
	 * Compares the percentages of the rows shown with the EU ones in the results table and chart.
	 */
	private void showResults() {
		// Uses the percentages from the last recount, that is, the rows shown when the button is
		// pressed.
		int[] pct = { pctq1, pctq2, pctq3, pctq4, pctq5, pctq6, pctq7, pctq8, pctq9, pctq10, pctq11, pctq12 };
		double[] eu = new double[12];
		double[] percentages = new double[12];
		double[] differences = new double[12];
		Object[] row_pct = new Object[13];
		Object[] row_difference = new Object[13];
		row_pct[0] = country + " correct percentage (%)";
		row_difference[0] = "Difference";
		int sum = 0;
		for (int i = 0; i < 12; i++) {
			// Item 0 of correct is the row label, hence the offset of one.
			eu[i] = (Integer) correct[i + 1];
			percentages[i] = pct[i];
			// For 78 % against an EU 65 %, the difference is 13; a negative value means below the
			// EU figure.
			differences[i] = pct[i] - eu[i];
			row_pct[i + 1] = pct[i];
			row_difference[i + 1] = (int) differences[i];
			sum += pct[i];
		}
		// Rounded to two decimals for the summary line
		avg_score = Math.round(sum * 100 / 12.0) / 100.0;
		dtm_results.setRowCount(0);
		// The EU row is added straight from correct, whose first item is its label.
		dtm_results.addRow(correct);
		dtm_results.addRow(row_pct);
		dtm_results.addRow(row_difference);
		// The chart is kept in chartBar so that the PDF button can render the same chart.
		chartBar = createComparisonChart(country, eu, percentages, differences);
		// Replaces any earlier chart; revalidate lays out the new panel.
		panelChart.removeAll();
		panelChart.add(new ChartPanel(chartBar));
		panelChart.revalidate();
		lresults.setText(summary());
		// Once results exist, the Results button can return to them from the other panels.
		bresults.setEnabled(true);
		showPanel(panelResults);
	}

	/**
	 * The line that the results panel and the PDF show: "N records from X with AVG SCORE: Y".
	 */
	private static String summary() {
		// Static so that the static PDF helpers can use it; for example, "9 records from All with
		// AVG SCORE: 58.33".
		return row_country + " records from " + country + " with AVG SCORE: " + avg_score;
	}

	private static void copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// With a null owner, no notice comes when another program takes over the clipboard.
		clipboard.setContents(selection, null);
	}
	public static void main(String[] args) {
		// Runs the setup on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// The frame already exists with the default look, so its component tree is
					// restyled after the new look and feel is set.
					UIManager.setLookAndFeel(new FlatMacLightLaf());
					SwingUtilities.updateComponentTreeUI(frame);
					SwingUtilities.updateComponentTreeUI(frame);
					frame.setVisible(true);
				} catch (Exception e) {
					// If any step fails, the stack trace is printed and setVisible is skipped, so
					// the window doesn't show.
					e.printStackTrace();
				}
			}
		});
	}

	/*
	 * Report and chart helpers: building the comparison bar chart, rendering a
	 * chart or table to an image, and writing the PDF header, content and footer.
	 */
    /**
     * Creates a comparison chart with data
     */
    private JFreeChart createComparisonChart(String name, double[] correct, double[] preprocess, double[] difference) {
        // Each question Q1 to Q12 is a category holding three bars, in series order EU, the filter
        // name and Difference; the paint indexes below follow that order.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        // add the EU, the compared and the difference values for each question
        for (int i=0; i<12; i++) {
        	dataset.addValue(correct[i], "EU", "Q"+(i+1));
        	dataset.addValue(preprocess[i], name, "Q"+(i+1));
        	dataset.addValue(difference[i], "Difference", "Q"+(i+1));
        }
        
        // Creates a bar chart
        JFreeChart chart = ChartFactory.createBarChart(
            "Data comparison -> UE Test vs. " + name, // Chart title
            name, // X-axis label
            "Correct %", // Y-axis label
            dataset, // Dataset
            PlotOrientation.VERTICAL, // orientation
            true, // Show legend
            true, // use tooltips?
            false // configure chart to generate URLs?
        );
        
        // Customize the chart if necessary
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setItemMargin(0.1); // Establish the space between bars on the same category
        renderer.setMaximumBarWidth(0.05); // establish the maximum width of the bars
        renderer.setSeriesPaint(0, new Color(34,187,241)); // establish the color of the first series
        renderer.setSeriesPaint(1, new Color(82,239,88)); // establish the color of the second series
        renderer.setSeriesPaint(2, new Color(241,70,56)); // establish the color of the third series
        return chart;
    }
    
    /**
     * Convert a JFreeChart to byte array
     * @param chart
     * @param width
     * @param height
     * @return the chart as PNG bytes
     */
    public byte[] getChartAsImageBytes(JFreeChart chart, int width, int height) {
        // The chart is drawn into memory at the given pixel size and encoded as PNG.
        BufferedImage chartImage = chart.createBufferedImage(width, height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ChartUtils.writeBufferedImageAsPNG(baos, chartImage);
        } catch (IOException e) {
            // On failure, the trace is printed and whatever bytes were written are returned.
            e.printStackTrace();
        }
        return baos.toByteArray();
    }
    
    /**
     * Creates a PDF document with the results table and a chart image
     * 
     * @throws IOException
     */
    public PDDocument addChartToPDF(JFreeChart chart, int width, int height) throws IOException {

        // create a new PDF document
        PDDocument document = new PDDocument();
        // Swapping A4's width and height gives a landscape page about 842 points wide and 595
        // high, with its origin at the bottom left. The layout runs from the header at y 500,
        // through the summary at 450 and the table from 350 to 430, down to the chart from 50 to
        // 340 and the footer line at 30.
        PDRectangle landscape = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
        PDPage page = new PDPage(landscape); // página A4 en horizontal
        document.addPage(page);

        // create a PDPageContentStream object to draw the chart on the PDF
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        
        PDDocumentInformation pdd = document.getDocumentInformation();
        pdd.setAuthor("Sample Author");
        // The title repeats the summary line that the results panel shows.
        pdd.setTitle("ALRERO report - "+row_country+" records from "+country+" with AVG SCORE: "+avg_score);
        pdd.setSubject("ALRERO report");
        pdd.setCreator("PDF Generator");
        
        // draw header, content and footer
        drawHeader(contentStream);
        drawContent(contentStream);
        drawFooter(contentStream);
            // INSERT IMAGE
        BufferedImage tableImage = createImageFromTable(table_results);
        PDImageXObject pd_table_image = convertBufferedImageToXObject(tableImage, document);
        // The image is scaled to 795 by 80 points, whatever its pixel size.
        contentStream.drawImage(pd_table_image, 30, 350, 795, 80);
        
            // INSERT CHART
        // get the chart image bytes
        byte[] chartImageBytes = getChartAsImageBytes(chart, width, height);
        
        // create an image object from the chart image bytes
        PDImageXObject pd_chart_image = PDImageXObject.createFromByteArray(document, chartImageBytes, "chart.png");
        
        // draw the chart image on the PDF page
        contentStream.drawImage(pd_chart_image, 20, 50, width, height);

        drawContent(contentStream);
                
        // The stream must be closed before the caller saves the document.
        contentStream.close();
        
        // The caller saves and closes the document.
        return document;
    }
 
    private static void drawHeader(PDPageContentStream contentStream) throws IOException {
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 14);
        contentStream.beginText();
        // 500 points up from the bottom of a 595-point page.
        contentStream.newLineAtOffset(50, 500);
        contentStream.showText("ALRERO report - "+country.toUpperCase());
        contentStream.endText();
        contentStream.setStrokingColor(new Color(102, 0, 0)); // define el color de la línea
        contentStream.moveTo(50, 490); // mueve el cursor a la posición inicial de la línea
        contentStream.lineTo(805, 490); // dibuja la línea hasta la posición final
        contentStream.stroke(); // dibuja la línea    
    }
 
    private static void drawContent(PDPageContentStream contentStream) throws IOException {
        contentStream.setFont(PDType1Font.TIMES_BOLD, 18);
        contentStream.setLeading(14.5f);
        contentStream.beginText();
        contentStream.newLineAtOffset(50, 450);
        // The summary line in capitals, at (50, 450), just under the header rule.
        contentStream.showText(summary().toUpperCase());
        contentStream.newLine();
        contentStream.endText();  
    }
 
    private static void drawFooter(PDPageContentStream contentStream) throws IOException {
        contentStream.setStrokingColor(new Color(102, 0, 0)); // define el color de la línea
        contentStream.moveTo(50, 30); // mueve el cursor a la posición inicial de la línea
        contentStream.lineTo(805, 30); // dibuja la línea hasta la posición final
        contentStream.stroke(); // dibuja la línea    
        contentStream.setFont(PDType1Font.HELVETICA_OBLIQUE, 10);
        contentStream.beginText();
        // Starts the date text near the middle of the page, below the footer rule.
        contentStream.newLineAtOffset(360, 20);
        contentStream.showText("Report date: "+getCurrentDate());
        contentStream.endText();        
    }
    
    private static String getCurrentDate() {
        Date date = Calendar.getInstance().getTime(); // Obtenemos la fecha actual

        // Day, month, two-digit year, then hours and minutes on a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
        return formatter.format(date);        
    }
    
    public static String replaceFileName(String input) {
    	// Drops spaces and turns "&" into "_" and "ü" into "u", so "Spain & Student" becomes
    	// "Spain_Student".
    	return input.replaceAll(" ", "").replaceAll("&", "_").replaceAll("ü", "u");
	}
    
    public static BufferedImage createImageFromTable(JTable table) {
        // create a new BufferedImage object with the same size as the JTable and a transparent background
        int width = table.getWidth();
        int height = table.getHeight() + table.getTableHeader().getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        
        // draw the table header and the table content on the BufferedImage
        table.getTableHeader().setSize(table.getWidth(), table.getTableHeader().getHeight());
        table.getTableHeader().paint(g2);
        // Moves the origin down so the rows are painted below the header.
        g2.translate(0, table.getTableHeader().getHeight());
        table.setSize(table.getPreferredSize());
        table.paint(g2);
        
        // dispose the graphics object and return the BufferedImage
        g2.dispose();
        return image;
    }

    public static PDImageXObject convertBufferedImageToXObject(BufferedImage image, PDDocument document) throws IOException {
        // Encodes the image as PNG in memory; createFromByteArray detects the format from the
        // bytes, and the name is only a label.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", baos);
        return PDImageXObject.createFromByteArray(document, baos.toByteArray(), "table_image");
    }
}
