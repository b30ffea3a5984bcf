/*
 * Produces a printable patient report. onLayout assembles the report text from patient fields and
 * progress entries according to the include flags, puts a header in front, and cuts it into
 * page-sized StaticLayouts stored in pages. onWrite then starts one PDF page per requested index.
 * drawPage paints the page number, title, logo, signature area and that index's layout, and the
 * document is then written to the print destination. The text is built once and reused until the
 * media size changes, and pageWidth, pageHeight and pageCount from the last layout drive every
 * write.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Condition;
import model.Patient;
import model.Progress;

public class PatientPdfAdapter extends PrintDocumentAdapter {
	/**
	 * Recreated by each onLayout, and closed and set to null at the end of each onWrite.
	 */
	public PdfDocument pdfDocument;

	boolean includeNotes;

	private int pageHeight;
	private int pageWidth;
	boolean hasTerms;
	boolean includeMedical;
	boolean includeDrugs;
	boolean includeDiagnosis;
	boolean includePayments;
	boolean includeTreatments;
	/**
	 * Replaced by the number of laid-out pages; drawPage prints it as the total in the page label.
	 */
	private int pageCount = 1;
	public StoragePrefs storage;
	LocalDatabase database;
	String currency = "";
	Context context;
	String patientId;
	String patientName = "";
	Patient patient;
	String terms = "";
	String clinicInfo = "";
	boolean laidOut = false;
	PrintAttributes printAttributes;
	ArrayList<Progress> progressList;
	/**
	 * lines collects the report sections as text pieces, most ending in a newline; pages holds one
	 * StaticLayout per printed page, indexed from zero.
	 */
	ArrayList<String> lines = new ArrayList<>();
	ArrayList<StaticLayout> pages = new ArrayList<>();
	DateFormatter dateFormatter = new DateFormatter();
	String separator = "______________________________________________________________________________________________";

	public PatientPdfAdapter(Context context, String patientId, boolean hasTerms, boolean medical, boolean drugs, boolean diagnosis, boolean tr, boolean p, Patient patient, ArrayList<Progress> progressList, String terms, String clinicInfo, boolean includeNotes) {
		this.context = context;
		this.patientId = patientId;
		this.hasTerms = hasTerms;
		this.includeMedical = medical;
		this.includeDrugs = drugs;
		this.includeDiagnosis = diagnosis;
		this.includeTreatments = tr;
		this.includePayments = p;
		this.patient = patient;
		this.progressList = progressList;
		this.terms = terms;
		this.includeNotes = includeNotes;
		this.clinicInfo = clinicInfo;
		storage = new StoragePrefs(context);

	}

	/**
	 * pageNumber arrives zero-based, matching onWrite's index and the pages list, and is made
	 * one-based for the printed label.
	 */
	private void drawPage(PdfDocument.Page page, int pageNumber) {
		Canvas canvas = page.getCanvas();
		canvas.setDensity(100);

		pageNumber++;
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(8);
		// With the density forced to 100 and the default density 160, scale is 0.625, and dividing
		// by it enlarges bitmaps by 1.6.
		final double scale = (double) canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT;
		canvas.drawText(pageNumber + "/" + pageCount, pageWidth - 70, 30, paint);
		String title = context.getString(R.string.title_activity_add_patient);
		canvas.drawText(title, 54, 30, paint);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// The built-in logo is the fallback; the first file listed in photos/logo under the
		// storage location replaces it if it decodes.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.cusp_add_clinic_logo, options);

		String SDCARD = storage.getStorageLocation();
		File sdDir = new File(SDCARD + "/photos/logo");
		sdDir.mkdirs();

		File[] files = sdDir.listFiles();
		File profilePhoto = null;
		if (files != null && files.length > 0) {
			profilePhoto = files[0].getAbsoluteFile();
			String fileOnDevice = profilePhoto.getAbsolutePath();
			try {

				Bitmap bitmap2 = BitmapFactory.decodeFile(fileOnDevice, options);

				if (bitmap2 != null) {
					bm = bitmap2;
				}
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		// The logo is scaled to height 68 with its aspect ratio kept, then both sides are divided
		// by scale: a 400 by 200 logo becomes 136 by 68, then 217 by 108 pixels.
		int width = bm.getWidth() * 68 / bm.getHeight();
		bm = Bitmap.createScaledBitmap(bm, (int) (width * (1 / scale)), (int) (68 * (1 / scale)), true);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawBitmap(bm, 54, 37, paint);

		// Text starts at 70 on the first page and 95 on later ones; the fit test in onLayout uses
		// 635, the space between 95 and the signature at 730.
		int offset = 70;

		if (pageNumber != 1) {
			offset = 95;
		}

		Bitmap signatureBitmap = loadSignature();
		// 90 times 0.625 gives a signature height of 56, and the width follows the image's aspect
		// ratio measured at the canvas density.
		int signatureHeight = (int) (90 * ((double) canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT));
		signatureBitmap = Bitmap.createScaledBitmap(signatureBitmap, signatureBitmap.getScaledWidth(canvas) * signatureHeight / signatureBitmap.getScaledHeight(canvas), signatureHeight, true);
		signatureBitmap.setDensity(canvas.getDensity());

		paint.setTextSize(getBodyTextSize());
		canvas.drawBitmap(signatureBitmap, 454, 730, paint);
		canvas.drawText(context.getString(R.string.date), 54, 770, paint);
		canvas.drawText(context.getString(R.string.signature), 384, 770, paint);

		// pageNumber is one-based again here, so this picks pages[i] for onWrite's index i.
		StaticLayout layout = pages.get(pageNumber - 1);
		canvas.save();

		canvas.translate(54, offset);
		layout.draw(canvas);
		canvas.restore();

		page.getInfo();

	}

	/**
	 * Converts the dimension from pixels back to density-independent units and lowers anything
	 * above 13 by 4: 16 becomes 12, while 13 stays 13.
	 */
	private float getBodyTextSize() {

		final float scale = context.getResources().getDisplayMetrics().density;
		float pixels = context.getResources().getDimensionPixelSize(R.dimen.myFontSize);
		float myFontSize = pixels / scale;
		if (myFontSize > 13) {
			myFontSize = myFontSize - 4;
		}
		return myFontSize;
	}

	/**
	 * Both ends of each PageRange are inclusive, so PageRange.ALL_PAGES, spanning 0 to
	 * Integer.MAX_VALUE, matches every index.
	 */
	private boolean isInRange(PageRange[] ranges, int page) {
		for (int i = 0; i < ranges.length; i++) {
			if ((page >= ranges[i].getStart()) && (page <= ranges[i].getEnd()))
				return true;
		}

		return false;
	}

	/**
	 * onLayout sets patientName before it calls this, and null or empty clinic info falls back to
	 * the resource string.
	 */
	public String getHeaderText() {
		String header = "";

		header = "\n\n";
		String clinicInfoStr = clinicInfo;

		if (clinicInfoStr == null || clinicInfoStr.equals("")) {
			clinicInfoStr = context.getResources().getString(R.string.empty_dental_clinic_info);
		}

		header += clinicInfoStr + "\n";
		header += context.getString(R.string.patient_name) + " " + patientName + "\n";
		header += "ID: " + patientId + "\n";
		header += separator + "\n\n";

		return header;
	}

	/**
	 * Scans photos/<patientId> and keeps the last file in listing order whose name contains "sign"
	 * but not "thumb"; listFiles gives no ordering guarantee. A blank 20 by 20 bitmap is returned
	 * when nothing matches or decoding fails, so drawPage always has a bitmap to scale.
	 */
	public Bitmap loadSignature() {

		File profilePhoto = null;

		StoragePrefs storagePrefs = new StoragePrefs(context);
		String SDCARD = storagePrefs.getStorageLocation();
		File sdDir = new File(SDCARD + "/photos/" + patientId);
		if (sdDir.exists()) {
			File[] files = sdDir.listFiles();

			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.getName().contains("sign") && !f.getName().contains("thumb")) {
					profilePhoto = f.getAbsoluteFile();
				}
			}
		}

		Bitmap bm = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		if (profilePhoto != null) {

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap decoded = BitmapFactory.decodeFile(profilePhoto.getPath(), options);
				if (decoded != null) {
					bm = decoded;
				}

			} catch (Exception e) {

			}
		}
		return bm;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes,
						 PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

		// A document left from an earlier layout is closed before a new one replaces it.
		if (pdfDocument != null) {
			pdfDocument.close();
		}
		printAttributes = newAttributes;
		pdfDocument = new PrintedPdfDocument(context, newAttributes);

		// Converts mils to points. 11690 mils becomes 841 points.
		pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
		// An A4 width of 8270 mils gives 595 points.
		pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;

		database = new LocalDatabase(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// currency is appended after every amount, and "$" applies when the preference is
			// unset.
			currency = sp.getString("currency", "$");
		} catch (Exception e) {

		}
		// lines and pages are built on the first layout and reused by later calls. A new page
		// size clears them so the text is split again.
		if (laidOut && !newAttributes.getMediaSize().equals(oldAttributes.getMediaSize())) {
			lines.clear();
			pages.clear();
			laidOut = false;
		}
		if (!laidOut) {
			database.open();

			// The general section is always included, and the other sections depend on the
			// constructor flags; each is followed by a blank line even when its flag is off.
			lines.add(context.getString(R.string.general_tab).toUpperCase(Locale.getDefault()) + "\n");

			patientName = patient.name;

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(patient.birthdate);

			String str = context.getString(R.string.birth_day) + " ";
			str += dateFormatter.formatDayMonthYear(patient.birthdate, true) + "\n";
			lines.add(str);

			lines.add(context.getString(R.string.phone1) + " " + patient.phone1 + "\n");
			lines.add(context.getString(R.string.phone2) + " " + patient.phone2 + "\n");
			lines.add(context.getString(R.string.email_address) + " " + patient.email + "\n");
			lines.add(context.getString(R.string.address) + " " + patient.address + "\n");
			lines.add(context.getString(R.string.postcode) + " " + patient.postcode + "\n");
			lines.add(context.getString(R.string.city) + " " + patient.city + "\n");
			lines.add(context.getString(R.string.insurance_comp) + " " + patient.insuranceCompany + "\n");
			lines.add(context.getString(R.string.insurance_number) + " " + patient.insuranceNumber + "\n");
			lines.add(context.getString(R.string.patient_code) + " " + patient.patientCode + "\n");
			lines.add(context.getString(R.string.medical_alerts) + " " + patient.medicalAlerts + "\n");
			lines.add(context.getString(R.string.occupation) + " " + patient.occupation + "\n");
			lines.add(context.getString(R.string.registration_date) + " " + dateFormatter.formatDayMonthYear(patient.registrationDate, true) + "\n");

			if (includeNotes) {
				lines.add(context.getString(R.string.edit_plan_dialog_notes) + " " + patient.generalComments + "\n");
			}
			lines.add("\n");

			// -- Diagnosis & Prescription
			if (includeDiagnosis) {
				lines.add(context.getString(R.string.diagnosis_title).toUpperCase(Locale.getDefault()) + "\n");
				// Section titles appear whenever the flag is set, but the diagnosis and
				// prescription texts appear only when non-empty.
				if (patient.diagnosis != null && !patient.diagnosis.equals(""))
					lines.add(patient.diagnosis + "\n");
				lines.add(context.getString(R.string.prescription_title).toUpperCase(Locale.getDefault()) + "\n");
				if (patient.prescription != null && !patient.prescription.equals(""))
					lines.add(patient.prescription + "\n");
			}
			lines.add("\n");

			// -- Medical info
			if (includeMedical) {
				lines.add(context.getString(R.string.medical_tab).toUpperCase(Locale.getDefault()) + "\n");

				for (Condition condition : patient.conditions) {
					lines.add("[x] " + condition.name + "\n");
				}

				if (patient.icd != null && !patient.icd.equals("")) {

					str = "\n" + context.getString(R.string.icd) + "\n";
					str = str + patient.icd + "\n";
					lines.add(str);
				}

				if (includeNotes) {
					if (patient.comments != null && !patient.comments.equals("")) {
						str = "\n" + context.getString(R.string.edit_plan_dialog_notes) + "\n";
						str = str + patient.comments + "\n";
						lines.add(str);
					}
				}
			}
			lines.add("\n");

			// -- Drugs
			if (includeDrugs) {
				lines.add(context.getString(R.string.medical_drugs).toUpperCase(Locale.getDefault()) + "\n");
				for (String drug : patient.drugs) {
					lines.add(drug + "  \n");
				}
			}
			lines.add("\n");

			// -- Treatments and Payments
			if (includePayments) {
				// When payments are included, the combined title is used even if treatments are
				// also included.
				lines.add(context.getString(R.string.pdf_treatmentspayments).toUpperCase(Locale.getDefault()) + "\n");
			} else if (includeTreatments) {
				lines.add(context.getString(R.string.pdf_treatments).toUpperCase(Locale.getDefault()) + "\n");
			}

			CurrencyFormatter cm = new CurrencyFormatter();
			double total = 0;
			double treatmentTotal = 0;
			double copayTotal = 0;
			// Either flag lists every progress entry, and the amounts in each line appear only
			// with includePayments.
			if (includeTreatments || includePayments) {
				for (Progress p : progressList) {

					String treatment = p.name;
					String paid = p.paid;
					String treatmentCost = p.cost;
					// A missing copay counts as "0", which suppresses the insurance text below.
					String copay = "0";
					if (p.healthplanCopay != null && !p.healthplanCopay.equals(""))
						copay = p.healthplanCopay;
					String paidStatus = "";
					if (p.healthplanCompleted != null && !p.healthplanCompleted.equals(""))
						paidStatus = p.healthplanCompleted;
					String paidStatusStr = "";
					Long date = p.date;
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(date);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int month = calendar.get(Calendar.MONTH);
					int year = calendar.get(Calendar.YEAR);

					String line = dateFormatter.formatFullDate(day, month, year) + ": " + treatment + ". ";
					String insuranceStr = "";
					// The insurance amount is shown only when healthplanCompleted is non-empty,
					// and its status reads paid only for "1" and pending otherwise.
					if (copay != null && !copay.equals("0")) {
						String status = "";
						status = "";
						if (!paidStatus.equals("")) {
							status = "\n" + context.getString(R.string.insurance_pays) + " " + cm.format(copay) + currency;
						}

						insuranceStr = status + " ";
						if (!paidStatus.equals("")) {
							paidStatusStr = context.getString(R.string.insurance_pending);
							if (paidStatus.equals("1")) {
								paidStatusStr = context.getString(R.string.insurance_paid);
							}
						}
						insuranceStr = insuranceStr + paidStatusStr;
					}

					// accumulate the totals
					try {
						// Commas are stripped before parsing, and entries that fail to parse add
						// nothing. For cost "1,200", paid "500" and a completed copay "300", the
						// totals become 1200, 500 and 300.
						double paidProgress = Double.parseDouble(p.paid.replace(",", ""));
						total = total + paidProgress;
					} catch (Exception e) {

					}
					try {
						double costProgress = Double.parseDouble(p.cost.replace(",", ""));
						treatmentTotal = treatmentTotal + costProgress;
					} catch (Exception e) {

					}
					try {
						// Only copays marked "1" count toward copayTotal, and they are parsed
						// without stripping commas.
						if (p.healthplanCompleted.equals("1")) {
							double copayProgress = Double.parseDouble(p.healthplanCopay);
							copayTotal = copayTotal + copayProgress;
						}
					} catch (Exception e) {

					}

					if (includePayments) {
						line = line + context.getString(R.string.add_progress_dialog_payment) + " ";
						line = line + cm.format(paid) + currency + " / ";
						line = line + cm.format(treatmentCost) + currency;
						line = line + insuranceStr + "\n";
					} else {
						line = line + "\n";
					}

					if (includeNotes) {
						line = line + context.getString(R.string.edit_plan_dialog_notes) + "\n" + p.notes + "\n";
					}

					lines.add(line);

				}
			}
			if (includePayments) {
				// Continuing the example, the remainder is 1200 - 500 - 300 = 400, printed as
				// "400.00". Locale.ENGLISH keeps a dot as the decimal separator in the string
				// handed to CurrencyFormatter.
				Double remainder = treatmentTotal - total - copayTotal;
				lines.add(context.getString(R.string.plan_remainder) + " " + cm.format(String.format(Locale.ENGLISH, "%.2f", remainder)) + currency + "\n");
				try {
					Double totalPatient = total;
					Double copayTotalDouble = copayTotal;
					Double al = totalPatient + copayTotalDouble;
					// With paid copays the line reads as a sum, such as "500.00 + 300.00
					// (healthplan) = 800.00"; otherwise it shows only the patient's paid total.
					if (copayTotalDouble > 0) {
						lines.add(context.getString(R.string.plan_total) + " " + cm.format(String.format(Locale.ENGLISH, "%.2f", totalPatient)) + " + " + cm.format(String.format(Locale.ENGLISH, "%.2f", copayTotalDouble)) + " (" + context.getString(R.string.healthplan).replace(":", "") + ") " + " = " + cm.format(String.format(Locale.ENGLISH, "%.2f", al)) + currency);
					} else {
						lines.add(context.getString(R.string.plan_total) + " " + cm.format(String.format(Locale.ENGLISH, "%.2f", totalPatient)) + currency);
					}
				} catch (Exception e) {

				}
			}

			lines.add("\n\n");

			if (hasTerms) {
				lines.add("\n");
				lines.add(context.getString(R.string.action_terms) + ": " + terms);
			}

			TextPaint paint = new TextPaint();

			paint.setTextSize(getBodyTextSize());

			String current = getHeaderText();
			for (int index = 0; index < lines.size(); index++) {
				current = current + lines.get(index);
			}
			// The header and all lines form one string laid out 105 points narrower than the page,
			// which gives 490 on a 595-point A4 page.
			StaticLayout staticLayout = new StaticLayout(current, paint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			// shrink the text two characters at a time until it fits a page, then continue with the rest
			int extra = 0;
			int initialFrom = 0;
			// Each pass measures current without its last extra characters, and once all of
			// current fits with extra at zero, current becomes empty and the loop stops.
			while (extra < current.length()) {

				int height = staticLayout.getHeight();
				initialFrom = current.length();
				// The text has to fit the page and end above the signature drawn at 730 on pages
				// that start at offset 95.
				if (height <= Math.min(pageHeight - 135, 730 - 95)) {


					pages.add(staticLayout);

					// initialFrom equals the full length, so this keeps the last extra characters
					// that did not fit. If a 3000-character text first fits with extra 1200, the
					// page holds 1800 characters and current becomes the remaining 1200; cuts can
					// fall inside a word.
					current = current.substring(initialFrom - extra);
					extra = 0;
				} else {
					extra = extra + 2;

				}

				staticLayout = new StaticLayout(current.substring(0, current.length() - extra), paint, pageWidth - 105, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

			}
			// The text left after the loop, if any, becomes the final page.
			if (current.length() > 0) pages.add(staticLayout);

			// pageCount comes only from this cache, so later layouts with the same media size
			// report the same count.
			pageCount = pages.size();

			laidOut = true;
		}
		// Cancellation is checked only after the text has been built, so a cancelled layout still
		// fills the cache.
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
		} else {
			if (pageCount > 0) {

				// The patient's name names the output file, and passing true reports the layout as
				// changed on every call.
				PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(patientName + ".pdf")
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(pageCount);

				PrintDocumentInfo info = builder.build();
				callback.onLayoutFinished(info, true);
			} else {
				callback.onLayoutFailed("Page count is zero.");
			}
		}
	}

	@Override
	public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
						CancellationSignal cancellationSignal, WriteResultCallback callback) {
		// Needed when a previous write has already closed and cleared the document.
		if (pdfDocument == null) {
			pdfDocument = new PrintedPdfDocument(context, printAttributes);
		}
		for (int i = 0; i < pageCount; i++) {
			// Pages outside the requested ranges are skipped, but PageInfo keeps the zero-based
			// index i.
			if (isInRange(pageRanges, i)) {
				PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
					pageHeight, i).create();

				PdfDocument.Page page = pdfDocument.startPage(newPage);

				// The page just started is finished before closing, and nothing is written to the
				// destination.
				if (cancellationSignal.isCanceled()) {
					callback.onWriteCancelled();
					pdfDocument.finishPage(page);
					pdfDocument.close();
					pdfDocument = null;
					return;
				}
				drawPage(page, i);

				pdfDocument.finishPage(page);
			}
		}

		// The document is closed and dropped whether or not writing succeeds, so a later onWrite
		// starts a new one from the last layout's attributes.
		try {
			pdfDocument.writeTo(new FileOutputStream(
				destination.getFileDescriptor()));
		} catch (IOException e) {
			callback.onWriteFailed(e.toString());
			return;
		} finally {
			pdfDocument.close();
			pdfDocument = null;
		}

		// Reports the requested ranges as written, which matches the pages drawn in the loop.
		callback.onWriteFinished(pageRanges);
	}
}
