/*
 * Chooses a unit by walking the factors down from the largest until the value's magnitude reaches
 * one, then divides and prints at most one decimal with root-locale symbols. `units` and `factors`
 * are parallel arrays in ascending order.
 */
package beldetia.jchem.ws2common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes a value in the largest of its units that the value reaches, e.g. 1500 ms as "1.5 s".
 */
public final class UnitNormalizer {

	public static final UnitNormalizer TIME_FORMATTER_SHORT_MS = new UnitNormalizer(
		new String[] {"ms", "s", "min", "h"}, new long[] {1, 1000, 60 * 1000, 60 * 60 * 1000});

	private final String[] units;
	private final long[] factors;

	private UnitNormalizer(String[] units, long[] factors) {
		this.units = units;
		this.factors = factors;
	}

	public String getFormattedValue(long value) {
		int unit = factors.length - 1;
		// Index 0 is never tested, so values under 1000 always land on "ms". For example, 90000 is
		// below 3600000 but reaches 60000, giving "1.5 min"; 0 gives "0 ms"; -1500 gives "-1.5 s".
		while (unit > 0 && Math.abs(value) < factors[unit]) {
			unit--;
		}
		// With `Locale.ROOT` the decimal point is always '.'. The "0.#" pattern drops a trailing
		// ".0", so 1000 prints as "1 s".
		DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return format.format((double) value / factors[unit]) + " " + units[unit];
	}
}
