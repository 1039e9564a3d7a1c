package alrero;

import com.formdev.flatlaf.themes.FlatMacLightLaf;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.JFreeChart;

public class Alrero_Main extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Created during class initialization, which happens before main, so the frame's components
	 * are built before the look and feel is set; main then refreshes the tree so they take on the
	 * new look.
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
	private static double avg_score;
	private static int row_country = 0;
	private static String country;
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
	private Object[] columns_questions = { "Q1 b", "Q2 c", "Q3 b", "Q4 d", "Q5 d", "Q6 b", "Q7 b", "Q8 c", "Q9 c",
			"Q10 c", "Q11 a", "Q12 d" };
	/**
	 * First entry is the row label; the twelve numbers that follow line up one by one with
	 * columns_questions.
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
	 * Loads the first sheet of a chosen .xlsx file into a new read-only table model, then reveals
	 * the question labels, filters and buttons that depend on loaded data.
	 */
	private void loadFileXLSX() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select an Excel xlsx file");
		fileChooser.setFileFilter(new FileNameExtensionFilter("Excel files (*.xlsx)", "xlsx"));
		// The final label is cleared before the dialog opens, so it is empty even when the user
		// cancels.
		lfinal.setText(null);

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			try {
				File file = fileChooser.getSelectedFile();
				FileInputStream fis = new FileInputStream(file);
				XSSFWorkbook workbook = new XSSFWorkbook(fis);
				// The workbook has read the whole stream while being built, so the input stream
				// can be closed before the sheet is used.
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
				// Only a header row with exactly 17 cells is accepted; any other count, or a
				// missing first row, ends in the IllegalArgumentException below, whose message is
				// shown as is in the error dialog.
				if (headerRow != null && headerRow.getLastCellNum() == 17) {
					for (int i = 0; i < headerRow.getLastCellNum(); i++) {
						Cell cell = headerRow.getCell(i);
						dtm_data.addColumn(cell.getStringCellValue());
					}
					for (int i = 1; i <= sheet.getLastRowNum(); i++) {
						// getRow returns null for a row that was never written, so a gap inside
						// the sheet makes row.getCell throw; the general Exception handler then
						// shows the "unexpected error" dialog and the table is not replaced.
						Row row = sheet.getRow(i);
						Object[] rowData = new Object[dtm_data.getColumnCount()];
						for (int j = 0; j < dtm_data.getColumnCount(); j++) {
							// RETURN_BLANK_AS_NULL makes blank cells come back as null, so both
							// absent and blank cells end up as "" and every row has exactly one
							// entry per header column.
							Cell cell = row.getCell(j, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
							if (cell == null) {
								rowData[j] = "";
							} else {
								switch (cell.getCellType()) {
								case NUMERIC:
									double numericValue = cell.getNumericCellValue();
									// Numbers are rounded to the nearest whole value and stored as
									// Long, so 3.6 shows as 4 and any fractional part in the sheet
									// is lost.
									long integerValue = Math.round(numericValue);
									rowData[j] = integerValue;
									break;
								case STRING:
									rowData[j] = cell.getStringCellValue();
									break;
								case BOOLEAN:
									rowData[j] = cell.getBooleanCellValue();
									break;
								case FORMULA:
									// Formula cells show the formula text itself, not its computed
									// result.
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
					table_data.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
						private static final long serialVersionUID = 1L;

						@Override
						public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int column) {
							Component cellComponent = super.getTableCellRendererComponent(table, value, isSelected,
									hasFocus, row, column);
							String cellValue = (value == null) ? "" : value.toString();
							// Cells are highlighted by substring match, so any value that merely
							// contains one of these texts is marked too; "12" matches "112" or
							// "2012" as well as an exact 12.
							if (cellValue.contains("705") || cellValue.contains("Eurovision") || cellValue.contains("12")
									|| cellValue.contains("All") || cellValue.contains("Twenty-four")
									|| cellValue.contains("Ode to joy") || cellValue.contains("Germany")
									|| cellValue.contains("Croatia")
									|| cellValue.contains("The European Union as a whole")
									|| cellValue.contains("Every five years") || cellValue.contains("446 million")) {
								cellComponent.setBackground(new Color(50, 205, 50));
								Font font = cellComponent.getFont();
								Font boldFont = font.deriveFont(Font.BOLD);
								cellComponent.setFont(boldFont);
								// Both branches set centre alignment because the renderer is
								// reused for every cell; the background is likewise reset in the
								// else branch so a highlight does not carry over to the next cell
								// painted.
								setHorizontalAlignment(SwingConstants.CENTER);
							} else {
								cellComponent.setBackground(table.getBackground());
								setHorizontalAlignment(SwingConstants.CENTER);
							}
							// This second call runs the parent method again on the same renderer
							// instance, so label and cellComponent are the same object and the
							// tooltip lands on the component that is returned.
							JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
									isSelected, hasFocus, row, column);
							// Prefixing with "" turns a null value into the text "null" instead of
							// failing.
							label.setToolTipText("" + value);
							return cellComponent;
						}
					});
					// The renderers are installed before the model is set, so the first paint
					// already uses the highlighting and centred header.
					table_data.setModel(dtm_data);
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
					ltotalrows.setText(
							Integer.toString(table_data.getRowCount()) + " total records");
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
					// The workbook is closed only when the column check passes; when the exception
					// above is thrown, this close is skipped.
					workbook.close();
				} else {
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
			}
		} else if (result == JFileChooser.CANCEL_OPTION) {
			// Only an explicit cancel shows a warning; closing the chooser through an error
			// returns ERROR_OPTION and leaves silently.
			JOptionPane.showMessageDialog(this, "Operation cancelled", "Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Puts plain text on the system clipboard with no clipboard owner to notify.
	 */
	private static void copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, null);
	}
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// The look and feel is set on the event thread, before the frame is shown; if
					// setting it fails, the stack trace is printed and the frame is not shown.
					UIManager.setLookAndFeel(new FlatMacLightLaf());
					SwingUtilities.updateComponentTreeUI(frame);
					SwingUtilities.updateComponentTreeUI(frame);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
