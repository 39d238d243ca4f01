/*
 * Builds a one-page PDF printout of a map screenshot with PDFjet and tracks whether a print is in
 * progress. proceedToCreatePDF opens the output file, initFonts creates the fonts that every
 * drawing method uses, and drawPage draws the screenshot first. For a hunt area group it then adds
 * the title bar, the area info and, optionally, the user list, and it always ends with the logos
 * and the scale bar. The y returned by drawUserList is passed to drawScaleBar, so the vertical
 * scale line ends where the user list begins. Shared state is the singleton's fonts and
 * columnCount, set for each PDF before drawing, plus the printing flag changed by
 * start/stopPrintingProcess.
 */
package se.jalbemex.wehunt.map.printing;

import android.content.Context;
import android.location.Location;
import android.os.Environment;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCUser;
import com.pdfjet.A3;
import com.pdfjet.A4;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.map.printing.model.PrintArea;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.FormattingHelper;

public class PrintingManager
{
	/**
	 * Paper size; proceedToCreatePDF combines it with the orientation flag to pick a PDFjet page
	 * size.
	 */
	public enum PaperFormat
	{
		A3,
		A4;
	}

    /**
     * Notification names posted with a null object by startPrintingProcess and
     * stopPrintingProcess; RESCALE_POIS_NOTIFICATION is not posted in this class.
     */
    public static final String PRINT_PROCESS_STARTED_NOTIFICATION = "printProcessStarted";
    public static final String PRINT_PROCESS_STOPPED_NOTIFICATION = "printProcessStopped";
    public static final String RESCALE_POIS_NOTIFICATION = "rescalePois";

	/**
	 * Lazily created singleton returned by instance(); the field is public, so callers can also
	 * read or replace it directly.
	 */
	public static PrintingManager instance = null;

	/**
	 * Layout constants in PDF page units. Positions below are sums of these; for example, the
	 * area-info band sits HEADER_HEIGHT + MARGIN = 40 units from page.getHeight().
	 */
	public final static int MARGIN = 10;
	public final static int SMALL_MARGIN = 5;
	public final static int ROW_HEIGHT = 10;
	public final static int HEADER_HEIGHT = 30;
	public final static int FOOTER_HEIGHT = 30;
	public final static int TEXT_PADDING = 5;
	public final static int SMALL_COLUMN_COUNT = 3;

	/**
	 * Users per row in the user list: 3 for portrait and 5 for landscape. proceedToCreatePDF sets
	 * it, and drawUserList divides by it, so it must be set before drawUserList runs.
	 */
	public int columnCount;
	/**
	 * Changed in this class only by startPrintingProcess and stopPrintingProcess, and read through
	 * isPrinting.
	 */
	public boolean printing = false;
	/**
	 * Each Font is created for one PDF, so initFonts rebuilds all four for every new document
	 * before any drawing.
	 */
	public Font regularFont;
	public Font boldFont;
	public Font titleFont;
	public Font smallFont;

	/**
	 * synchronized so that two threads calling at the same time cannot each create their own
	 * instance.
	 */
	public static synchronized PrintingManager instance()
	{
		if (instance == null)
			instance = new PrintingManager();
		return instance;
	}

	/**
	 * Creates the printout as a PDF file
	 */
	public void proceedToCreatePDF(PrintArea printArea, boolean isVertical, PaperFormat paperFormat, boolean printUserList, List<HCUser> initialUserList)
	{
		// Declared outside the try so the finally block can close it even when building the PDF
		// fails.
		FileOutputStream fileOutputStream = null;

		try
		{
			// The file goes to app-private storage, so an unmounted external storage is only logged.
			if (!isExternalStorageMounted())
				HLog.d("Print", "External storage not mounted");

			// Writes printout.pdf into the app's private files directory; MODE_PRIVATE replaces
			// any earlier printout.
			fileOutputStream = WeHuntApplication.getContext().openFileOutput("printout.pdf", Context.MODE_PRIVATE);
			PDF pdf = new PDF(fileOutputStream);

			// Fonts must exist before drawPage, because every TextLine it creates takes one of
			// them.
			initFonts(pdf);

			// For example, A4 with isVertical false gives A4.LANDSCAPE; every format other than A3
			// takes the A4 branch.
			Page page = new Page(pdf, paperFormat == PaperFormat.A3 ? (isVertical ? A3.PORTRAIT : A3.LANDSCAPE) : (isVertical ? A4.PORTRAIT : A4.LANDSCAPE));
			HLog.d("Print", "Page width: " + page.getWidth());
			HLog.d("Print", "Page height: " + page.getHeight());
			columnCount = isVertical ? SMALL_COLUMN_COUNT : 5;
			drawPage(printArea, pdf, page, printUserList, initialUserList, paperFormat);
			// flush writes the finished document to the stream; the stream itself is closed in the
			// finally block.
			pdf.flush();
		}
		catch (Exception exception)
		{
			// Any failure, such as a missing screen.png, is only printed; the method returns
			// normally, and printout.pdf may be left incomplete.
			exception.printStackTrace();
		}
		finally
		{
			if (fileOutputStream != null)
			{
				try
				{
					// A failure to close is swallowed so that it cannot escape the method.
					fileOutputStream.close();
				}
				catch (Exception e)
				{}
			}
		}
	}

	/**
	 * Returns a File under the app-specific external Downloads directory and creates that path as
	 * directories with mkdirs if it is absent; a failed mkdirs is only logged, and the File is
	 * still returned.
	 */
	public final File getOutputDirectory(Context context, String filename)
	{
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
		if (!file.exists())
		{
			if (!file.mkdirs())
			{
				HLog.e("WehuntMapFragment", "Directory not created");
			}
		}

		return file;
	}

	/* Checks if external storage is available for read and write */
	public final boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Fills a white band HEADER_HEIGHT tall at page.getHeight() - 40, then writes on one baseline
	 * at page.getHeight() - 15 the area label and value, followed by the hunt leader label and
	 * name. x carries the end of the area text so the hunt leader follows it; without an area name
	 * x stays 0, and the hunt leader starts at the page edge.
	 */
	public final void drawAreaInfo(PrintArea printArea, Page page) throws Exception
	{
		int x = 0;

		Box box = new Box(0, 0, page.getWidth(), HEADER_HEIGHT);
		box.setColor(0xffffff);
		box.setPosition(0, page.getHeight() - HEADER_HEIGHT - MARGIN);
		box.setFillShape(true);
		box.drawOn(page);

		if (printArea != null && printArea.getAfterSearch() != null)
		{
			// Draw area name label
			TextLine areaNameLabel = new TextLine(boldFont, WeHuntApplication.getContext().getString(R.string.PRINT_AREA));
			areaNameLabel.setColor(0x0);
			areaNameLabel.setPosition(MARGIN, page.getHeight() - MARGIN - TEXT_PADDING);
			areaNameLabel.drawOn(page);

			// Draw area name
			TextLine areaNameValue = new TextLine(regularFont, printArea.getAfterSearchWithPNr());
			areaNameValue.setColor(0x808080);
			areaNameValue.setPosition(MARGIN + areaNameLabel.getWidth() + TEXT_PADDING, page.getHeight() - MARGIN - TEXT_PADDING);
			areaNameValue.drawOn(page);

			// Example: a label width of 30 and a value width of 60 give x = 10 + 30 + 5 + 60 + 5 =
			// 110.
			x += MARGIN + areaNameLabel.getWidth() + TEXT_PADDING + areaNameValue.getWidth() + TEXT_PADDING;
		}

		if (printArea != null && printArea.getHuntLeader() != null)
		{
			// Draw hunt leader label
			TextLine huntLeaderLabel = new TextLine(boldFont, WeHuntApplication.getContext().getString(R.string.HUNT_LEADER));
			huntLeaderLabel.setColor(0x000000);
			huntLeaderLabel.setPosition(x, page.getHeight() - MARGIN - TEXT_PADDING);
			huntLeaderLabel.drawOn(page);

			// Draw hunt leader name
			TextLine huntLeaderName = new TextLine(regularFont, printArea.getHuntLeaderWithPNr());
			huntLeaderName.setColor(0x808080);
			huntLeaderName.setPosition(x + huntLeaderLabel.getWidth() + TEXT_PADDING, page.getHeight() - MARGIN - TEXT_PADDING);
			huntLeaderName.drawOn(page);
		}
	}

	/**
	 * Draws the users in a grid of columnCount columns, with each name at the column's left and
	 * any phone number right-aligned within the column. It returns the y where the list ends, for
	 * drawScaleBar. paperFormat is not read.
	 */
	public final float drawUserList(Page page, List<HCUser> userList, PaperFormat paperFormat) throws Exception
	{
		// Ceiling division: 7 users in 3 columns gives 7 / 3 = 2, plus 1 for the remainder, so 3
		// rows.
		int rowCount = userList.size() / columnCount + (userList.size() % columnCount > 0 ? 1 : 0);
		// With no users nothing is drawn, and the result equals drawPage's default y of
		// page.getHeight() - 40.
		if (rowCount == 0)
			return page.getHeight() - MARGIN - HEADER_HEIGHT;

		// One extra row holds the HUNTERS heading; with 3 rows the box is 10 * 4 + 5 = 45 high.
		Box box = new Box(0, 0, page.getWidth(), ROW_HEIGHT * (rowCount + 1) + SMALL_MARGIN);
		box.setColor(0xffffff);
		box.setFillShape(true);
		box.setPosition(0, page.getHeight() - HEADER_HEIGHT - MARGIN - ROW_HEIGHT * (rowCount + 1) - SMALL_MARGIN);
		box.drawOn(page);

		TextLine huntLeadersText = new TextLine(regularFont, WeHuntApplication.getContext().getString(R.string.HUNTERS));
		huntLeadersText.setColor(0x000000);
		huntLeadersText.setPosition(MARGIN, page.getHeight() - HEADER_HEIGHT - MARGIN - ROW_HEIGHT * (rowCount + 1) + TEXT_PADDING);
		huntLeadersText.drawOn(page);

		float y;
		float x;

		for (int row = 0; row < rowCount; row++)
		{
			for (int column = 0; column < columnCount && userList.size() > row * columnCount + column; column++)
			{
				HCUser user = userList.get(row * columnCount + column);
				TextLine userNameText = new TextLine(regularFont, user.getFullName(WeHuntApplication.getContext()));
				userNameText.setColor(0x808080);
				// A column starts at its share of the page width, inset by MARGIN for the first
				// column and by SMALL_MARGIN after a divider. Example: at width 600 with 3
				// columns, column 1 starts at 200 + 5 = 205.
				x = (int)(page.getWidth() * ((float)column / columnCount)) + (column > 0 ? SMALL_MARGIN : MARGIN);
				// Row 0 sits at page.getHeight() - 40 - 10 * rowCount + 5, and each later row
				// moves ROW_HEIGHT toward the area-info band.
				y = page.getHeight() - HEADER_HEIGHT - MARGIN - ROW_HEIGHT * rowCount + ROW_HEIGHT * row + TEXT_PADDING;
				userNameText.setPosition(x, y);
				userNameText.drawOn(page);

				if (user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0)
				{
					TextLine phoneNumberText = new TextLine(regularFont, user.getPhoneNumber());
					phoneNumberText.setColor(0x808080);
					// Right-aligned so the number ends TEXT_PADDING before the next column
					// boundary; for example, column 0 of 3 at width 600 ends at 195.
					x = (int)(page.getWidth() * ((float)(column + 1) / columnCount)) - (phoneNumberText.getWidth() + TEXT_PADDING);
					y = page.getHeight() - HEADER_HEIGHT - MARGIN - ROW_HEIGHT * rowCount + ROW_HEIGHT * row + TEXT_PADDING;
					phoneNumberText.setPosition(x, y);
					phoneNumberText.drawOn(page);
				}
			}
		}

		// A separator runs along the edge of the area-info band, then vertical dividers between
		// the columns span the user rows.
		Line line = new Line(MARGIN, page.getHeight() - HEADER_HEIGHT - MARGIN, page.getWidth() - MARGIN, page.getHeight() - HEADER_HEIGHT - MARGIN);
		line.drawOn(page);

		for (int column = 1; column < columnCount; column++)
		{
			x = (int)(page.getWidth() * ((float)column / columnCount));
			y = page.getHeight() - HEADER_HEIGHT - MARGIN - ROW_HEIGHT * rowCount;
			line = new Line(x, page.getHeight() - HEADER_HEIGHT - MARGIN, x, y);
			line.drawOn(page);
		}

		// The returned y leaves out the box's SMALL_MARGIN; with 3 rows it is page.getHeight() -
		// 80.
		return page.getHeight() - MARGIN - HEADER_HEIGHT - ROW_HEIGHT * (rowCount + 1);
	}

	/**
	 * Draws a horizontal bracket across the page at HEADER_HEIGHT - 5 and a vertical bracket at
	 * the right edge from HEADER_HEIGHT to y. Both are labelled with ground distances taken from
	 * the print area's corners, and each label gets a white box behind it. printArea must not be
	 * null here, because its corners are read.
	 */
	public final void drawScaleBar(Page page, float y, PrintArea printArea) throws Exception
	{
		Line line;
		// Draw left scale bar vertical line
		line = new Line(MARGIN, HEADER_HEIGHT, MARGIN, HEADER_HEIGHT - TEXT_PADDING);
		line.drawOn(page);

		// Draw horizontal line of scale bar
		line = new Line(MARGIN, HEADER_HEIGHT - TEXT_PADDING, page.getWidth() - MARGIN, HEADER_HEIGHT - TEXT_PADDING);
		line.drawOn(page);

		// Draw right scale bar vertical line
		line = new Line(page.getWidth() - MARGIN, HEADER_HEIGHT, page.getWidth() - MARGIN, HEADER_HEIGHT - TEXT_PADDING);
		line.drawOn(page);

		// Draw small top horizontal line of the right scale bar
		line = new Line(page.getWidth() - MARGIN, HEADER_HEIGHT, page.getWidth() - MARGIN + TEXT_PADDING, HEADER_HEIGHT);
		line.drawOn(page);

		// Draw right scale bar vertical line
		line = new Line(page.getWidth() - MARGIN + TEXT_PADDING, HEADER_HEIGHT, page.getWidth() - MARGIN + TEXT_PADDING, y);
		line.drawOn(page);

		// Draw small bottom horizontal line of the right scale bar
		line = new Line(page.getWidth() - MARGIN, y, page.getWidth() - MARGIN + TEXT_PADDING, y);
		line.drawOn(page);

		Location upperLeftCornerLocation = printArea.getUpperLeftCornerLocation();
		Location lowerRightCornerLocation = printArea.getLowerRightCornerLocation();
		// The upper-right corner takes the upper-left latitude and the lower-right longitude, so
		// the two distances run along the top edge and the right edge of the area.
		Location upperRightCornerLocation = new Location("");
		upperRightCornerLocation.setLatitude(upperLeftCornerLocation.getLatitude());
		upperRightCornerLocation.setLongitude(lowerRightCornerLocation.getLongitude());

		// Calculate horizontal distance
		float horizontalDistance = upperLeftCornerLocation.distanceTo(upperRightCornerLocation);
		String horizontalDistanceString = FormattingHelper.formatDistanceAlwaysAsMeters(horizontalDistance);

		// Calculate vertical distance
		float actualVerticalDistance = upperRightCornerLocation.distanceTo(lowerRightCornerLocation);
		// The vertical distance is the full right-edge distance scaled by the bracket's share of
		// the page height. Example: height 842 and y 762 give 722 / 792 ≈ 0.912, so 1000 m becomes
		// about 912 m.
		float actualHeight = y - MARGIN - FOOTER_HEIGHT;
		float pageHeight = page.getHeight() - MARGIN - MARGIN - FOOTER_HEIGHT;
		float ratio = actualHeight / pageHeight;
		float virtualVerticalDistance = ratio * actualVerticalDistance;
		String verticalDistanceString = FormattingHelper.formatDistanceAlwaysAsMeters(virtualVerticalDistance);

		// Draw horizontal distance background box
		TextLine horizontalDistanceLine = new TextLine(regularFont, horizontalDistanceString);
		horizontalDistanceLine.setColor(0x808080);
		// Centred horizontally and placed one unit past the bracket line, so the text sits on that
		// line.
		horizontalDistanceLine.setPosition((page.getWidth() - horizontalDistanceLine.getWidth()) / (float)2, HEADER_HEIGHT - TEXT_PADDING + 1);

		// The box is 3 units wider than the text on each side and is drawn before it, so it hides
		// the bracket line behind the label.
		Box box = new Box(0, 0, horizontalDistanceLine.getWidth() + 6, TEXT_PADDING);
		box.setPosition((page.getWidth() - horizontalDistanceLine.getWidth()) / (float)2 - 3, HEADER_HEIGHT - TEXT_PADDING - 3);
		box.setColor(0xffffff);
		box.setFillShape(true);
		box.drawOn(page);

		horizontalDistanceLine.drawOn(page);

		TextLine verticalDistanceLine = new TextLine(regularFont, verticalDistanceString);
		// Direction 270 turns the label to run along the vertical bracket, centred between MARGIN
		// + FOOTER_HEIGHT and y.
		verticalDistanceLine.setTextDirection(270);
		verticalDistanceLine.setColor(0x808080);
		verticalDistanceLine.setPosition(page.getWidth() - MARGIN + SMALL_MARGIN - 1, MARGIN + FOOTER_HEIGHT + (y - MARGIN - FOOTER_HEIGHT) / 2);

		box = new Box(0, 0, TEXT_PADDING, verticalDistanceLine.getWidth() + 6);
		box.setPosition(page.getWidth() - MARGIN + SMALL_MARGIN - 2, MARGIN + FOOTER_HEIGHT + (y - MARGIN - FOOTER_HEIGHT) / 2 - 3);
		box.setColor(0xffffff);
		box.setFillShape(true);
		box.drawOn(page);

		verticalDistanceLine.drawOn(page);
	}

	/**
	 * Fills a white header band at the page origin and writes every item on one baseline at
	 * HEADER_HEIGHT / 2: group and area names at the left, and the PRINTOUT label followed by the
	 * current user's name and today's date at the right.
	 */
	public final void drawTitleBar(Page page, HuntAreaGroup huntAreaGroup, PrintArea printArea) throws Exception
	{
		TextLine groupNameText;
		TextLine dateText;
		TextLine areaNameText;
		TextLine printOutText;

		Box box = new Box(0, 0, page.getWidth(), HEADER_HEIGHT);
		box.setColor(0xffffff);
		box.setPosition(0, 0);
		box.setFillShape(true);
		box.drawOn(page);

		// The trailing space separates the group name from the area name, which is placed right
		// after this text's width.
		groupNameText = new TextLine(titleFont, huntAreaGroup.getName(WeHuntApplication.getContext()) + " ");
		groupNameText.setColor(0x000000);
		groupNameText.setPosition(MARGIN, HEADER_HEIGHT / 2);
		groupNameText.drawOn(page);

		if (printArea != null && printArea.getName() != null)
		{
			areaNameText = new TextLine(titleFont, printArea.getName());
			areaNameText.setColor(0x808080);
			areaNameText.setPosition(MARGIN + groupNameText.getWidth(), HEADER_HEIGHT / 2);
			areaNameText.drawOn(page);
		}

		// Takes the current user from the default security manager and formats today as
		// yyyy-MM-dd.
		dateText = new TextLine(regularFont, String.format("%s %s", com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getFullName(WeHuntApplication.getContext()), new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		dateText.setColor(0x808080);
		dateText.setPosition(page.getWidth() - dateText.getWidth() - MARGIN, HEADER_HEIGHT / 2);
		dateText.drawOn(page);

		printOutText = new TextLine(regularFont, WeHuntApplication.getContext().getString(R.string.PRINTOUT));
		printOutText.setColor(0x000000);
		// Placed left of the date text, with a gap of MARGIN between the two.
		printOutText.setPosition(page.getWidth() - dateText.getWidth() - MARGIN - MARGIN - printOutText.getWidth(), HEADER_HEIGHT / 2);
		printOutText.drawOn(page);
	}

	/**
	 * Loads the wehunt logo, and the legacy logo only when showLegacyPremiumMaps is set, then
	 * halves both and places them in the corner at page width and height minus MARGIN, with the
	 * legacy logo to the left. Each stream is closed in its own finally block after its Image has
	 * been built.
	 */
	public final void drawLogos(PDF pdf, Page page) throws Exception
	{
		InputStream legacyInputStream = null;
		InputStream wehuntInputStream = null;
		Image legacyImage = null;
		Image wehuntImage = null;

		try
		{
			if (WeHuntPreferences.instance().showLegacyPremiumMaps())
			{
				legacyInputStream = WeHuntApplication.getContext().getResources().openRawResource(R.drawable.logo_jalbemex);
				legacyImage = new Image(pdf, legacyInputStream, 1);
			}
		}
		finally
		{
			if (legacyInputStream != null)
				legacyInputStream.close();
		}

		try
		{
			wehuntInputStream = WeHuntApplication.getContext().getResources().openRawResource(R.drawable.logo_wehunt);
			wehuntImage = new Image(pdf, wehuntInputStream, 1);

		}
		finally
		{
			if (wehuntInputStream != null)
				wehuntInputStream.close();
		}

		wehuntImage.scaleBy(0.5);
		wehuntImage.setLocation(page.getWidth() - wehuntImage.getWidth() - MARGIN, page.getHeight() - wehuntImage.getHeight() - MARGIN);
		wehuntImage.drawOn(page);

		if (legacyImage != null)
		{
			legacyImage.scaleBy(0.5);
			// Subtracts the already-halved width of the wehunt logo so the two logos sit side by
			// side.
			legacyImage.setLocation(page.getWidth() - wehuntImage.getWidth() - legacyImage.getWidth() - MARGIN, page.getHeight() - legacyImage.getHeight() - MARGIN);
			legacyImage.drawOn(page);
		}
	}

	/**
	 * Embeds screen.png from the app's private files at (MARGIN, MARGIN), scaled evenly to the
	 * largest size that fits inside the margins. If the file is missing, openFileInput throws, and
	 * PDF creation ends in the catch block of proceedToCreatePDF.
	 */
	public final void drawScreenshot(PDF pdf, Page page) throws Exception
	{
		InputStream inputStream = null;
		Image image = null;

		try
		{
			inputStream = WeHuntApplication.getContext().openFileInput("screen.png");
			image = new Image(pdf, inputStream, 1);
		}
		finally
		{
			if (inputStream != null)
				inputStream.close();
		}

		image.setLocation(MARGIN, MARGIN);

		double factorWidth = (page.getWidth() - 2 * MARGIN) / image.getWidth();
		double factorHeight = (page.getHeight() - 2 * MARGIN) / image.getHeight();
		// The smaller factor keeps the aspect ratio and makes both sides fit. Example: a 575 x 822
		// space and a 1080 x 1920 image give 0.532 and 0.428, so 0.428 is used.
		double factor = Math.min(factorWidth, factorHeight);
		image.scaleBy(factor);

		HLog.d("Print", "Image width: " + image.getWidth());
		HLog.d("Print", "Image height: " + image.getHeight());

		image.drawOn(page);
	}

	/**
	 * The screenshot is drawn first so that the white bands, text, logos and scale bar drawn later
	 * cover it. Title, area info and user list appear only when the active group is a
	 * HuntAreaGroup; otherwise y stays at page.getHeight() - 40.
	 */
	public final void drawPage(PrintArea printArea, PDF pdf, Page page, boolean printUserList, List<HCUser> initialUserList, PaperFormat paperFormat) throws Exception
	{
		drawScreenshot(pdf, page);

		HuntAreaGroup huntAreaGroup = null;
		HCGroup group = HuntDataManager.sharedInstance().getActiveGroup();

		float y = page.getHeight() - HEADER_HEIGHT - MARGIN;
		// instanceof also fails for a null active group, so huntAreaGroup stays null.
		if (group instanceof HuntAreaGroup)
			huntAreaGroup = (HuntAreaGroup)group;

		if (huntAreaGroup != null)
		{
			// Draw title bar with group name and print out date
			drawTitleBar(page, huntAreaGroup, printArea);

			// Draw area info
			drawAreaInfo(printArea, page);

			if (printUserList)
				y = drawUserList(page, initialUserList, paperFormat);
		}

		drawLogos(pdf, page);

		// Draw scale bar
		drawScaleBar(page, y, printArea);
	}

	public boolean isPrinting()
	{
		return printing;
	}

	/**
	 * Must run for each new PDF before any draw method, because each Font is created for that PDF.
	 */
	public final void initFonts(PDF pdf) throws Exception
	{
		boldFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
		boldFont.setSize(7);
		regularFont = new Font(pdf, CoreFont.HELVETICA);
		regularFont.setSize(7);
		smallFont = new Font(pdf, CoreFont.HELVETICA);
		smallFont.setSize(5);
		titleFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
		titleFont.setSize(14);
	}

	/**
	 * The flag is set before posting, so observers of the started notification already see
	 * isPrinting() as true.
	 */
	public void startPrintingProcess()
	{
		printing = true;

		NSNotificationCenter.defaultCenter().postNotification(PRINT_PROCESS_STARTED_NOTIFICATION, null);
	}

	/**
	 * The flag is cleared before posting, so observers of the stopped notification see
	 * isPrinting() as false.
	 */
	public void stopPrintingProcess()
	{
		printing = false;

		NSNotificationCenter.defaultCenter().postNotification(PRINT_PROCESS_STOPPED_NOTIFICATION, null);
	}
}
