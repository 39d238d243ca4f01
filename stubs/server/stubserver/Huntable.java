/*
 * Part of the server replacement for this build (stubs/server): huntable animals and their seasons
 * (gethuntable.php and the LoadAnimals function). A plain stand-in: the real table is the hunting
 * authorities' seasons; this one is its own small example data, and a date is in season when it
 * falls between the species' start and stop month-days.
 */
package stubserver;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Huntable {

    static final String ICON_BASE = "https://rpc.service.example/huntable/icons/";

    /** id, name, category, season start MM-dd, season stop MM-dd, colour */
    static final String[][] SPECIES = {
        {"moose", "Moose", "mammal", "09-01", "01-31", "7a5230"},
        {"roe_deer", "Roe deer", "mammal", "08-16", "01-31", "b07d48"},
        {"wild_boar", "Wild boar", "mammal", "01-01", "12-31", "4a4a4a"},
        {"red_fox", "Red fox", "mammal", "08-01", "04-15", "d2691e"},
        {"mountain_hare", "Mountain hare", "mammal", "09-01", "02-28", "c8c8c8"},
        {"mallard", "Mallard", "bird", "08-21", "12-31", "2e8b57"},
        {"wood_pigeon", "Wood pigeon", "bird", "08-21", "11-30", "708090"},
        {"capercaillie", "Capercaillie", "bird", "08-25", "01-31", "2f4f4f"},
    };

    private Huntable() {
    }

    /** Start and stop of the season that contains the date, or null when out of season. */
    static LocalDate[] season(String[] s, LocalDate date) {
        MonthDay start = MonthDay.parse("--" + s[3]);
        MonthDay stop = MonthDay.parse("--" + s[4]);
        for (int startYear = date.getYear() - 1; startYear <= date.getYear(); startYear++) {
            LocalDate from = start.atYear(startYear);
            LocalDate to = stop.atYear(stop.isBefore(start) ? startYear + 1 : startYear);
            if (!date.isBefore(from) && !date.isAfter(to)) {
                return new LocalDate[] {from, to};
            }
        }
        return null;
    }

    static String xml(LocalDate date) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Animals>");
        for (String[] s : SPECIES) {
            LocalDate[] season = date == null ? null : season(s, date);
            if (date != null && season == null) {
                continue;
            }
            sb.append("<Animal><Id>").append(s[0]).append("</Id><Category>").append(s[2]).append("</Category>");
            sb.append("<Name>").append(s[1]).append("</Name><Image>").append(ICON_BASE).append(s[0]).append(".png</Image>");
            sb.append("<Description>").append(s[1]).append(", season ").append(s[3]).append(" to ").append(s[4]).append("</Description>");
            sb.append("<IconSmall>").append(ICON_BASE).append(s[0]).append(".png</IconSmall>");
            if (season != null) {
                sb.append("<Start>").append(season[0]).append("</Start><Stop>").append(season[1]).append("</Stop>");
            }
            sb.append("</Animal>");
        }
        return sb.append("</Animals>").toString();
    }

    static List<Object> loadAnimals() {
        List<Object> list = new ArrayList<>();
        for (String[] s : SPECIES) {
            Map<String, Object> a = Json.object("animal_id", s[0], "name", s[1], "category", s[2],
                    "iconURL", ICON_BASE + s[0] + ".png", "imageURL", ICON_BASE + s[0] + ".png");
            list.add(a);
        }
        return list;
    }

    static int colour(String id) {
        for (String[] s : SPECIES) {
            if (s[0].equals(id)) {
                return Integer.parseInt(s[5], 16);
            }
        }
        return 0x808080;
    }
}
