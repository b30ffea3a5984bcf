/*
 * Reformats a price string by removing commas, parsing it with US symbols and grouping it again
 * with at most two decimals, so "1234567.891" becomes "1,234,567.89"; input that cannot be parsed
 * comes back unchanged.
 */
package com.solreren.medical;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyFormatter {
	public String format(String price) {
		try  {
			DecimalFormat formatter = new DecimalFormat("#,###.##", DecimalFormatSymbols.getInstance(Locale.US));
			price = formatter.format(formatter.parse(price.replace(",", "")));
		}
		catch(Exception e) {
			// ignore
		}
		return price;
	}
}
