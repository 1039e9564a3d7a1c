package alrero;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Report and chart helpers: building the comparison bar chart, rendering a
 * chart or table to an image, and writing the PDF header, content and footer.
 */
public class Alrero_Main extends JFrame {

	private static JTable table_results;
	private static double avg_score;
	private static String country;
	private static int row_country = 0;
    /**
     * The first element is a row label and the next twelve are per-question percentages, matching
     * the twelve questions Q1 to Q12.
     */
    private Object[] correct = new Object [] {"EU test correct percentage (%)",65,49,66,48,41,68,60,50,31,60,38,57};
    
    /**
     * Creates a comparison chart with data
     */
    private JFreeChart createComparisonChart(String cad, double[] correct, double[] preprocess, double[] difference) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        // add the EU, the compared and the difference values for each question
        for (int i=0; i<12; i++) {
        	dataset.addValue(correct[i], "EU", "Q"+(i+1));
        	dataset.addValue(preprocess[i], cad, "Q"+(i+1));
        	dataset.addValue(difference[i], "Difference", "Q"+(i+1));
        }
        
        // Creates a bar chart
        JFreeChart chart = ChartFactory.createBarChart(
            "Data comparison -> UE Test vs. " + cad, // Chart title
            cad, // X-axis label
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
        // Series indexes follow the order the rows were first added: 0 is "EU", 1 is the compared
        // set, 2 is "Difference".
        renderer.setSeriesPaint(0, new Color(34,187,241)); // establish the color of the first series
        renderer.setSeriesPaint(1, new Color(82,239,88)); // establish the color of the second series
        renderer.setSeriesPaint(2, new Color(241,70,56)); // establish the color of the third series
        return chart;
    }
    
    /**
     * Convert a Jfreechart to byte array
     * @param chart
     * @param width
     * @param height
     * @return the chart as PNG bytes
     */
    public byte[] getChartAsImageBytes(JFreeChart chart, int width, int height) {
        BufferedImage chartImage = chart.createBufferedImage(width, height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ChartUtils.writeBufferedImageAsPNG(baos, chartImage);
        } catch (IOException e) {
            // On a write failure the error is only printed and the bytes written so far are
            // returned, possibly an empty array, which then fails when read as an image.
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
        // PDRectangle takes width then height, so passing A4's height first gives a landscape page
        // of about 842 x 595 points; the fixed coordinates below (header at y=500, rules to x=805)
        // assume this size.
        PDRectangle landscape = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
        PDPage page = new PDPage(landscape); // página A4 en horizontal
        document.addPage(page);

        // create a PDPageContentStream object to draw the chart on the PDF
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        
        PDDocumentInformation pdd = document.getDocumentInformation();
        pdd.setAuthor("Sample Author");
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
        // Coordinates are in points from the bottom-left corner; the table image is stretched to
        // 795 x 80 whatever its pixel size, so a wide or tall table is squashed to fit.
        contentStream.drawImage(pd_table_image, 30, 350, 795, 80);
        
            // INSERT CHART
        // get the chart image bytes
        byte[] chartImageBytes = getChartAsImageBytes(chart, width, height);
        
        // create an image object from the chart image bytes
        PDImageXObject pd_chart_image = PDImageXObject.createFromByteArray(document, chartImageBytes, "chart.png");
        
        // draw the chart image on the PDF page
        contentStream.drawImage(pd_chart_image, 20, 50, width, height);

        // Drawing the content line a second time, after the images, puts the summary text on top
        // of anything the table or chart image covered at y=450.
        drawContent(contentStream);
                
        // The stream must be closed before the document is saved, or the page content is left
        // unwritten.
        contentStream.close();
        
        return document;
    }
 
    private static void drawHeader(PDPageContentStream contentStream) throws IOException {
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 14);
        contentStream.beginText();
        contentStream.newLineAtOffset(50, 500);
        // Throws NullPointerException if country has not been set; drawContent and the title in
        // addChartToPDF only print "null".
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
        // For example, 120 rows from Spain averaging 54.5 gives "120 RECORDS FROM SPAIN WITH AVG
        // SCORE: 54.5".
        String cad = row_country+" records from "+country+" with AVG SCORE: "+avg_score;
        contentStream.showText(cad.toUpperCase());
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
        contentStream.newLineAtOffset(360, 20);
        contentStream.showText("Report date: "+getCurrentDate());
        contentStream.endText();        
    }
    
    private static String getCurrentDate() {
        Date date = Calendar.getInstance().getTime(); // Obtenemos la fecha actual

        // Two-digit year and 24-hour clock, in the default time zone, e.g. 05/03/24 14:07.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
        return formatter.format(date);        
    }
    
    public static String replaceFileName(String input) {
    	// replaceAll takes a regular expression; these patterns hold no special characters, so
    	// each replaces the literal text everywhere. "Côte & Co" becomes "Côte_Co" only if accents
    	// other than ü are left as they are.
    	String replaces0 = input.replaceAll(" ", "");
    	String replaces1 = replaces0.replaceAll("&", "_");
    	String replaces2 = replaces1.replaceAll("ü", "u");
	    return replaces2;
	}
    
    public static BufferedImage createImageFromTable(JTable table) {
        // create a new BufferedImage object with the same size as the JTable and a transparent background
        int width = table.getWidth();
        // The image height adds the header height because the header is painted above the rows;
        // the table must already have a nonzero size, since a BufferedImage with a zero width or
        // height throws.
        int height = table.getHeight() + table.getTableHeader().getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        
        // draw the table header and the table content on the BufferedImage
        table.getTableHeader().setSize(table.getWidth(), table.getTableHeader().getHeight());
        table.getTableHeader().paint(g2);
        // Shifting the origin down by the header height makes the rows paint below the header
        // instead of over it.
        g2.translate(0, table.getTableHeader().getHeight());
        // The table is resized to its preferred size before painting, while the image was sized
        // from its earlier size, so rows beyond the original height are clipped.
        table.setSize(table.getPreferredSize());
        table.paint(g2);
        
        // dispose the graphics object and return the BufferedImage
        g2.dispose();
        return image;
    }

    public static PDImageXObject convertBufferedImageToXObject(BufferedImage image, PDDocument document) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG keeps the ARGB alpha channel, so transparent areas of the table image stay
        // transparent in the PDF.
        ImageIO.write(image, "png", baos);
        return PDImageXObject.createFromByteArray(document, baos.toByteArray(), "table_image");
    }

}
