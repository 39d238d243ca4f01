/*
 * Maps a device model name to the tracking interval choices offered for it, each a Command holding
 * a short label and a number of seconds, and returns them longest first.
 */
package se.jalbemex.wehunt.map.dogpanel;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.jalbemex.wehunt.adapters.Command;

public final class TrackingIntervalsKt {

	/**
	 * Returns the tracking intervals offered for a device model, from longest to shortest.
	 *
	 * @param model The model of the device, matched ignoring case.
	 * @return The interval commands, longest first.
	 */
	@NotNull
	public static final Command[] getTrackingIntervals(@Nullable String model) {
		Command[] array;

		// Each model test ignores case and checks for null first, so a null model fails every test
		// and falls through to the final default branch.
		if (model != null && StringsKt.equals(model, "Bark", true) || model != null && StringsKt.equals(model, "Active", true)) {
			// Example: "bark" or "ACTIVE" gives 10, 30, 60, 300 and 600 seconds, which the caller
			// receives as 600 down to 10.
			array = new Command[]{new Command("10s", 10), new Command("30s", 30), new Command("1m", 60), new Command("5m", 300), new Command("10m", 600)};
		} else if (model != null && StringsKt.equals(model, "Luna", true)) {
			array = new Command[]{new Command("3s", 3), new Command("15s", 15), new Command("1m", 60), new Command("5m", 300), new Command("10m", 600)};
		} else if (model != null && StringsKt.equals(model, "Artemis", true)) {
			array = new Command[]{new Command("3s", 3), new Command("15s", 15), new Command("1m", 60), new Command("3m", 180), new Command("6m", 360)};
		} else if (model != null && StringsKt.equals(model, "G10i", true)) {
			// G10i, Supra, G400, G500 and G1000 all get the same five values, from 3 seconds up to
			// 1800 seconds.
			array = new Command[]{new Command("3s", 3), new Command("10s", 10), new Command("1m", 60), new Command("5m", 300), new Command("30m", 1800)};
		} else if (model != null && StringsKt.equals(model, "Supra", true)) {
			array = new Command[]{new Command("3s", 3), new Command("10s", 10), new Command("1m", 60), new Command("5m", 300), new Command("30m", 1800)};
		} else if (model != null && StringsKt.equals(model, "R10", true) || model != null && StringsKt.equals(model, "R10i", true)) {
			array = new Command[]{new Command("5s", 5), new Command("10s", 10), new Command("1m", 60), new Command("5m", 300), new Command("10m", 600)};
		} else if (model != null && StringsKt.equals(model, "G400", true) || model != null && StringsKt.equals(model, "G500", true) || model != null && StringsKt.equals(model, "G1000", true)) {
			array = new Command[]{new Command("3s", 3), new Command("10s", 10), new Command("1m", 60), new Command("5m", 300), new Command("30m", 1800)};
		} else {
			// Any unmatched or null model gets only three choices: 10, 30 and 60 seconds.
			array = new Command[]{new Command("10s", 10), new Command("30s", 30), new Command("1m", 60)};
		}
		// Every list is written shortest first, and this in-place reverse is what turns it around
		// before it is returned.
		ArraysKt.reverse(array);
		return array;
	}
}
