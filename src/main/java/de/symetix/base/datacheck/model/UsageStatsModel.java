/*
 * Computes mobile and Wi-Fi traffic statistics from a local SQLite database and formats them for
 * display. Every query method first obtains the shared database through getDb(). The scalar
 * methods (averages, per-period totals, totalsFor*, totalForApps) read their value and close the
 * cursor themselves. The methods returning a Cursor hand an open result to the caller, who must
 * close it. Byte counts are formatted by stringFromByteSize. getMonthName only returns real names
 * after setResources has stored a Resources object, and both static fields are shared by every
 * caller in the process.
 */
package de.symetix.base.datacheck.model;

import android.content.res.Resources;
import android.database.Cursor;

import de.symetix.base.datacheck.R;

import java.util.Calendar;

import nl.selvador.android.framework.eidatabase.EIDatabase;

public class UsageStatsModel {

    /**
     * Shared database handle. It is set explicitly through setDatabase or lazily by getDb, and
     * every query in this class goes through it.
     */
    private static EIDatabase mDb;
    /**
     * Resources used only by getMonthName. It stays null until setResources is called.
     */
    private static Resources mRes;

    public static void setDatabase(EIDatabase database) {
        mDb = database;
    }

    /**
     * The handle is created lazily on the first call. It prefers the instance returned by
     * EIDatabase.getInstance(). If that call throws, it falls back to a new EIDatabase opened on
     * "database.db" with a null first argument. Later calls reuse whichever handle was stored.
     */
    public static EIDatabase getDb() {
        if (mDb == null) {
            try {
                setDatabase(EIDatabase.getInstance());
            } catch (Exception e) {
                mDb = new EIDatabase(null, "database.db");
            }
        }
        return mDb;
    }

    public static float average3GMonthUsage() {
        // @formatter:off
        String query = "SELECT AVG(usage) AS usagedata "
                       + "FROM ( "
                       + "    SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) AS USAGE "
                       + "    FROM USAGE "
                       + "    GROUP BY year, month "
                       + ")";
        // @formatter:on
        float totalBytes = 0f;

        // The outer AVG over the inner grouped sums makes this query always yield one row. The
        // loop therefore reads a single value. For example, two months with 100 and 300 bytes of
        // mobile traffic give 200.
        Cursor c = getDb().executeQuery(query);
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                totalBytes = c.getFloat(c.getColumnIndex("usagedata"));
            } while (c.moveToNext());
        }
        // The cursor is fully consumed here, so it is released before the float is returned.
        c.deactivate();
        c.close();
        return totalBytes;
    }

    /**
     * Uses the same two-level averaging as average3GMonthUsage, but the inner groups are single
     * days identified by year, month and day.
     */
    public static float average3GDayUsage() {
        // @formatter:off
        String query = "SELECT AVG(usage) as usagedata "
                       + "FROM ( "
                       + "    SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as USAGE "
                       + "    FROM USAGE "
                       + "    GROUP BY year, month, day "
                       + ")";
        // @formatter:on
        float totalBytes = 0f;

        Cursor c = getDb().executeQuery(query);
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                totalBytes = c.getFloat(c.getColumnIndex("usagedata"));
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return totalBytes;
    }

    /**
     * Uses the same two-level averaging, but the inner groups are year/week pairs, so weeks from
     * different years are never merged.
     */
    public static float average3GWeekUsage() {
        // @formatter:off
        String query = "SELECT AVG(usage) as usagedata "
                       + "FROM ( "
                       + "    SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as USAGE "
                       + "    FROM USAGE "
                       + "    GROUP BY year, week "
                       + ")";
        // @formatter:on
        float totalBytes = 0f;

        Cursor c = getDb().executeQuery(query);
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                totalBytes = c.getFloat(c.getColumnIndex("usagedata"));
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return totalBytes;
    }

    /**
     * The roaming flag is bound as the text "1" or "0", and only rows with that exact roaming
     * value are counted. Without a GROUP BY, the aggregate returns one row even when nothing
     * matches, and in that case TOTAL gives 0.
     */
    public static float monthly3GUsage(int year, int month, boolean roaming) {
        String roamString = roaming ? "1" : "0";

        // @formatter:off
        String query = "SELECT TOTAL(`3g_up`) + "
                       + "TOTAL(`3g_down`) as usagedata "
                       + "FROM USAGE "
                       + "WHERE year = ? "
                       + "AND month = ? "
                       + "AND roaming = ?";
        // @formatter:on

        float totalBytes = 0f;

        // Bind values follow the placeholder order in the WHERE clause: year, month, then roaming.
        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year), Integer.toString(month),
                roamString });
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                totalBytes = c.getFloat(c.getColumnIndex("usagedata"));
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return totalBytes;
    }

    /**
     * This query has no roaming condition, so roaming and non-roaming traffic for the week are
     * added together.
     */
    public static float weekly3GUsage(int year, int week) {
        // @formatter:off
        String query = "SELECT TOTAL(`3g_up`) + "
                       + "TOTAL(`3g_down`) as usagedata "
                       + "FROM USAGE "
                       + "WHERE year = ? "
                       + "AND week = ?";
        // @formatter:on

        float totalBytes = 0f;

        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year), Integer.toString(week) });
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                totalBytes = c.getFloat(c.getColumnIndex("usagedata"));
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return totalBytes;
    }

    /**
     * This works like monthly3GUsage with an extra day condition. Bind values follow the order
     * year, month, day, roaming.
     */
    public static float daily3GUsage(int year, int month, int day, boolean roaming) {
        String roamString = roaming ? "1" : "0";
        // @formatter:off
        String query = "SELECT TOTAL(`3g_up`) + "
                       + "TOTAL(`3g_down`) as usagedata "
                       + "FROM USAGE "
                       + "WHERE year = ? "
                       + "AND month = ? "
                       + "AND day = ? "
                       + "AND roaming = ?";
        // @formatter:on

        float totalBytes = 0f;

        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year), Integer.toString(month),
                Integer.toString(day), roamString });
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                totalBytes = c.getFloat(c.getColumnIndex("usagedata"));
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return totalBytes;
    }

    /**
     * Any roaming value other than 0 or 1 drops the roaming condition entirely, so both kinds of
     * traffic are returned. Because rows are grouped by roaming, a day with both kinds appears as
     * two rows. The cursor is returned open and the caller must close it.
     */
    public static Cursor daysHistory(int year, int month, int roaming) {
        String roamQuery = "";
        String[] parameters;
        if (roaming != 1 && roaming != 0) {
            // Month comes before year here because the WHERE clause tests month first.
            parameters = new String[] { Integer.toString(month), Integer.toString(year) };
        } else {
            String roamString = roaming == 1 ? "1" : "0";
            roamQuery = "AND roaming = ? ";
            parameters = new String[] { Integer.toString(month), Integer.toString(year), roamString };
        }
        // @formatter:off
        String query = "SELECT year, day, month, roaming, "
                       + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as usage_wifi, "
                       + "TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage_3g, roaming "
                       + "FROM USAGE "
                       + "WHERE month=? "
                       + "AND year=? "
                       + roamQuery
                       + "GROUP BY year, day, month, roaming "
                       + "ORDER BY day desc, time desc ";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, parameters);
        return c;
    }

    /**
     * The period bounds are converted to epoch seconds and compared with the unixdate column, so
     * the grouping columns are not used for filtering. Months are passed straight to Calendar,
     * where 0 means January. The result has one row per year, month and roaming value, newest
     * first, and the caller closes it.
     */
    public static Cursor monthsForPeriod(int fromYear, int fromMonth, int toYear, int toMonth) {
        Calendar cal = Calendar.getInstance();

        // The start bound is 00:00 on the first day of the start month.
        cal.set(fromYear, fromMonth, 1, 0, 0);
        // Dividing by 1000 turns Calendar milliseconds into seconds so the value matches the
        // unixdate column.
        int timeFrom = (int) (cal.getTimeInMillis() / 1000);

        // last day of the end month, without rolling over into the next month
        cal.set(toYear, toMonth, 1, 23, 59);
        // getActualMaximum depends on the year and month just set. For example, toMonth = 1 in a
        // leap year gives day 29, so timeTo falls at 23:59 on the 29th.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        int timeTo = (int) (cal.getTimeInMillis() / 1000);

        // @formatter:off
        String query = "SELECT year, month,  "
                       + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as usage_wifi, "
                       + "TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage_3g, "
                       + "roaming "
                       + "FROM USAGE "
                       + "WHERE unixdate >= ? "
                       + "AND unixdate <= ? "
                       + "GROUP BY year, month, roaming "
                       + "ORDER BY year DESC, month DESC, time DESC";
        // @formatter:on
        Cursor c = getDb().executeQuery(
                query,
                new String[] { Integer.toString(timeFrom), Integer.toString(timeTo) });
        return c;
    }

    /**
     * Works like monthsForPeriod but with exact start and end days: the range runs from 00:00 on
     * the start day to 23:59 on the end day. Rows are grouped per day and roaming value, and the
     * caller owns the returned cursor.
     */
    public static Cursor daysForPeriod(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay) {
        Calendar cal = Calendar.getInstance();

        cal.set(fromYear, fromMonth, fromDay, 0, 0);
        long timeFrom = (cal.getTimeInMillis() / 1000);

        cal.set(toYear, toMonth, toDay, 23, 59);
        long timeTo = (cal.getTimeInMillis() / 1000);

        // @formatter:off
        String query = "SELECT year, day, month, "
                + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as usage_wifi, "
                + "TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage_3g, "
                + "roaming "
                + "FROM USAGE "
                + "WHERE unixdate >= ? "
                + "and unixdate <= ? "
                + "GROUP BY year, day, month, roaming "
                + "ORDER BY year DESC, month DESC, day DESC, time DESC";
        // @formatter:on
        Cursor c = getDb().executeQuery(query,
                new String[] { Long.toString(timeFrom), Long.toString(timeTo) });
        return c;
    }

    /**
     * Grouping by time splits one day into a separate row for each distinct time value. Rows are
     * ordered latest first. Bind order is month, year, day, matching the WHERE clause.
     */
    public static Cursor sessionsHistory(int year, int month, int day) {
        // @formatter:off
        String query = "SELECT year, day, month, time, "
                       + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as usage_wifi, TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage_3g, roaming "
                       + "FROM USAGE "
                       + "WHERE month=? "
                       + "AND year=? "
                       + "AND day=? "
                       + "GROUP BY year, day, month, time "
                       + "ORDER BY time desc ";
        // @formatter:on
        Cursor c = getDb().executeQuery(query,
                new String[] { Integer.toString(month), Integer.toString(year), Integer.toString(day) });
        return c;
    }

    /**
     * There is no filter here, so every recorded month is returned, split by roaming. The caller
     * must close the cursor.
     */
    public static Cursor monthsHistory() {
        // @formatter:off
        String query = "SELECT year, month, "
                + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as usage_wifi, "
                + "TOTAL(`3g_up`) + TOTAL(`3g_down`) as usage_3g, "
                + "roaming FROM USAGE "
                + "GROUP BY year, month, roaming "
                + "ORDER BY year DESC, month desc, day desc ";
        // @formatter:on
        Cursor c = getDb().executeQuery(query);
        return c;
    }

    /**
     * Returns null only if the cursor reports no rows. An aggregate without GROUP BY normally
     * yields one row, so a month with no data usually produces a model whose values are all 0. The
     * roaming field of the model is copied from the argument, not read from the database.
     */
    public static UsageTotalsModel totalsForMonth(int year, int month, boolean roaming) {
        String isRoaming = roaming ? "1" : "0";
        // @formatter:off
        String query = "SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as `3g_total`, "
                + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as `wifi_total`, "
                + "TOTAL(`3g_up`) as `3g_up`, "
                + "TOTAL(`3g_down`) as `3g_down`, "
                + "TOTAL(`wifi_up`) as `wifi_up`, "
                + "TOTAL(`wifi_down`) as `wifi_down` "
                + "FROM usage WHERE year = ? AND month = ? AND roaming = ?";
        // @formatter:on
        UsageTotalsModel utm = null;
        // Bind order is year, month, roaming, as in the WHERE clause.
        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year), Integer.toString(month), isRoaming });
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                utm = new UsageTotalsModel(
                        c.getFloat(c.getColumnIndex("3g_total")),
                        c.getFloat(c.getColumnIndex("wifi_total")),
                        c.getFloat(c.getColumnIndex("3g_up")),
                        c.getFloat(c.getColumnIndex("3g_down")),
                        c.getFloat(c.getColumnIndex("wifi_up")),
                        c.getFloat(c.getColumnIndex("wifi_down")),
                        roaming);
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return utm;
    }

    /**
     * Same as totalsForMonth restricted to one day. Here the WHERE clause lists day first, so the
     * bind array starts with day.
     */
    public static UsageTotalsModel totalsForDay(int year, int month, int day, boolean roaming) {
        String isRoaming = roaming ? "1" : "0";

        // @formatter:off
        String query = "SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as `3g_total`, "
                       + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as `wifi_total`, "
                       + "TOTAL(`3g_up`) as `3g_up`, "
                       + "TOTAL(`3g_down`) as `3g_down`, "
                       + "TOTAL(`wifi_up`) as `wifi_up`, "
                       + "TOTAL(`wifi_down`) as `wifi_down` "
                       + "FROM usage WHERE day = ? and month = ? and year = ? and roaming = ?";
        // @formatter:on
        UsageTotalsModel utm = null;

        Cursor c = getDb().executeQuery(
                query,
                new String[] { Integer.toString(day), Integer.toString(month),
                        Integer.toString(year), isRoaming });
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                utm = new UsageTotalsModel(
                        c.getFloat(c.getColumnIndex("3g_total")),
                        c.getFloat(c.getColumnIndex("wifi_total")),
                        c.getFloat(c.getColumnIndex("3g_up")),
                        c.getFloat(c.getColumnIndex("3g_down")),
                        c.getFloat(c.getColumnIndex("wifi_up")),
                        c.getFloat(c.getColumnIndex("wifi_down")),
                        roaming);
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return utm;
    }

    /**
     * Combines the Calendar-based bounds used by daysForPeriod with the roaming filter and totals
     * columns used by totalsForMonth. The result is a single model for the whole inclusive range.
     */
    public static UsageTotalsModel totalsForPeriod(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth,
            int toDay, boolean roaming) {
        String isRoaming = roaming ? "1" : "0";
        Calendar cal = Calendar.getInstance();

        cal.set(fromYear, fromMonth, fromDay, 0, 0);
        int timeFrom = (int) (cal.getTimeInMillis() / 1000);

        cal.set(toYear, toMonth, toDay, 23, 59);
        int timeTo = (int) (cal.getTimeInMillis() / 1000);

        // @formatter:off
        String query = "SELECT TOTAL(`3g_up`) + TOTAL(`3g_down`) as `3g_total`, "
                       + "TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as `wifi_total`, "
                       + "TOTAL(`3g_up`) as `3g_up`, "
                       + "TOTAL(`3g_down`) as `3g_down`, "
                       + "TOTAL(`wifi_up`) as `wifi_up`, "
                       + "TOTAL(`wifi_down`) as `wifi_down` "
                       + "FROM usage WHERE unixdate >= ? and unixdate <= ? AND roaming = ?";
        // @formatter:on
        UsageTotalsModel utm = null;
        Cursor c = getDb().executeQuery(
                query,
                new String[] { Integer.toString(timeFrom), Integer.toString(timeTo), isRoaming });
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                utm = new UsageTotalsModel(
                        c.getFloat(c.getColumnIndex("3g_total")),
                        c.getFloat(c.getColumnIndex("wifi_total")),
                        c.getFloat(c.getColumnIndex("3g_up")),
                        c.getFloat(c.getColumnIndex("3g_down")),
                        c.getFloat(c.getColumnIndex("wifi_up")),
                        c.getFloat(c.getColumnIndex("wifi_down")),
                        roaming);
            } while (c.moveToNext());
        }
        c.deactivate();
        c.close();
        return utm;
    }

    /**
     * A roaming value below 2 filters on that exact value. A value of 2 or more includes all rows.
     * The extra bind value is appended last because roamQuery follows the year condition in the
     * SQL.
     */
    public static Cursor chartValuesForDay(int year, int month, int day, int roaming) {
        String roamQuery = "";
        String[] parameters;

        if (roaming < 2) {
            parameters = new String[] { Integer.toString(day), Integer.toString(month), Integer.toString(year),
                    Integer.toString(roaming) };
            roamQuery = "AND roaming = ? ";
        } else {
            parameters = new String[] { Integer.toString(day), Integer.toString(month),
                    Integer.toString(year) };

        }
        // @formatter:off
        String query = "SELECT time / 100 AS hour, "
                       + "   TOTAL(`3g_up`) + TOTAL(`3g_down`) AS `3g_usage`, "
                       + "   TOTAL(`wifi_up`) + TOTAL(`wifi_down`) as `wifi_usage`, "
                       + "   COUNT(NULLIF(roaming,0)) as roaming "
                       + "FROM usage   WHERE day = ? AND month = ? AND year = ? " + roamQuery
                       + "GROUP BY hour ORDER BY hour";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, parameters);
        return c;
    }

    /**
     * Applies the same roaming rule as chartValuesForDay, but buckets by day across a month. Days
     * with no rows are absent from the result rather than returned as zero.
     */
    public static Cursor chartValuesForMonth(int year, int month, int roaming) {
        String roamQuery = "";
        String[] parameters;
        if (roaming < 2) {
            parameters = new String[] { Integer.toString(month), Integer.toString(year), Integer.toString(roaming) };
            roamQuery = "AND roaming = ? ";
        } else {
            parameters = new String[] { Integer.toString(month), Integer.toString(year) };
        }
        // @formatter:off
        String query = "SELECT day, "
                        + "   TOTAL(`3g_up`) + TOTAL(`3g_down`) AS `3g_usage`, "
                        + "   TOTAL(`wifi_up`) + TOTAL(`wifi_down`) AS `wifi_usage`, "
                        + "   COUNT(NULLIF(roaming,0)) as roaming "
                        + "FROM usage   WHERE month = ? AND year = ? " + roamQuery
                        + "GROUP BY day ORDER BY day";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, parameters);
        return c;
    }

    /**
     * The ORDER BY text is one of two fixed strings, chosen by mobileFirst, so the ranking key
     * changes without any user input entering the SQL. At most five rows are returned, and the
     * caller closes the cursor.
     */
    public static Cursor topApplicationsDay(int day, int month, int year, boolean mobileFirst) {
        // @formatter:off
        String query = "SELECT * "
                       + " FROM application_usage "
                       + " WHERE year=? AND month=? AND day=? AND name!=\"\" "
                       + " ORDER BY " + (mobileFirst ? "mobile DESC, wifi DESC" : "wifi DESC, mobile DESC")
                       + " LIMIT 5";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year),
                Integer.toString(month), Integer.toString(day) });
        return c;
    }

    /**
     * Unlike topApplicationsDay, usage is summed per package across every day of the month before
     * ranking. This means each application appears at most once.
     */
    public static Cursor topApplicationsMonth(int month, int year, boolean mobileFirst) {
        // @formatter:off
        String query = "SELECT package, name, TOTAL(mobile) as mobile, TOTAL(wifi) as wifi, year, month "
                       + "FROM application_usage "
                       + " WHERE month=? AND year=? AND name!=\"\" "
                        + " GROUP BY package "
                       + " ORDER BY " + (mobileFirst ? "mobile DESC, wifi DESC" : "wifi DESC, mobile DESC")
                       + " LIMIT 5";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(month),
                Integer.toString(year) });
        return c;
    }

    /**
     * Returns a one-row cursor with wifi and mobile columns for the given day, and the caller must
     * close it.
     */
    public static Cursor totalForDay(int day, int month, int year) {
        // @formatter:off
        String query = "SELECT"
                       + " TOTAL(`wifi_down`+ `wifi_up`) as wifi, "
                       + " TOTAL(`3g_down`+ `3g_up`) as mobile"
                       + " FROM usage"
                       + " WHERE year = ? AND month = ? AND day = ?";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year),
                Integer.toString(month), Integer.toString(day) });
        return c;
    }

    /**
     * Same as totalForDay without the day condition, so it covers the whole month.
     */
    public static Cursor totalForMonth(int month, int year) {
        // @formatter:off
        String query = "SELECT"
                       + " TOTAL(`wifi_down`+ `wifi_up`) as wifi, "
                       + " TOTAL(`3g_down`+ `3g_up`) as mobile"
                       + " FROM usage"
                       + " WHERE year = ? AND month = ?";
        // @formatter:on
        Cursor c = getDb().executeQuery(query, new String[] { Integer.toString(year),
                Integer.toString(month) });
        return c;
    }

    /**
     * A day of 0 means the whole month, because the day condition and its bind value are then left
     * out. The result is returned as a two-element array.
     */
    public static long[] totalForApps(int year, int month, int day) {
        String queryDay = "";
        String[] queryValues;
        if (day != 0) {
            queryValues = new String[] { Integer.toString(year), Integer.toString(month), Integer.toString(day) };
            queryDay = " AND day = ?";
        } else {
            queryValues = new String[] { Integer.toString(year), Integer.toString(month) };
        }
        // @formatter:off
        String query = "SELECT TOTAL(wifi) as wifi, TOTAL(mobile) as mobile "
                       + "FROM application_usage "
                       + "WHERE year = ? AND month = ? " + queryDay;
        // @formatter:on

        Cursor c = getDb().executeQuery(query, queryValues);
        // The array order is fixed as index 0 for mobile and index 1 for wifi, which is the
        // reverse of the SELECT order. If the cursor is null, both entries stay 0.
        long[] values = { 0l, 0l };
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                // getLong truncates the floating-point sum produced by TOTAL.
                values[0] = c.getLong(c.getColumnIndex("mobile"));
                values[1] = c.getLong(c.getColumnIndex("wifi"));
            }
            c.deactivate();
            c.close();
        }
        return values;
    }

    /**
     * Returns a string object with the first character uppercased
     *
     * @param target
     *            String to process
     *
     * @return String the string with an uppercase first character
     */
    public static String asUpperCaseFirstChar(String target) {
        // Null and empty input are returned unchanged, so the charAt(0) call below never sees an
        // empty string. For example, "march" becomes "March".
        if ((target == null) || (target.length() == 0)) {
            return target;
        }

        return (new StringBuilder())
                .append(Character.toUpperCase(target.charAt(0)))
                .append(target.length() > 1 ? target.substring(1) : "")
                .toString();
    }

    /**
     * Each step divides by 1024 and moves to the next unit once the value reaches 1023. For
     * example, 1536 becomes 1.5 kB and 500 stays "500 bytes". Values from about 1023 GB upward
     * return the text "(null)". String.format uses the default locale, so the decimal separator
     * can vary by device.
     */
    public static String stringFromByteSize(float size) {
        final String stringFormat = "%1.1f ";
        String result = "";
        float _size = size;

        if (_size < 1023) {
            result = String.format("%1.0f bytes", _size);
        } else {
            _size = _size / 1024; // kB
            if (_size < 1023) {
                result = String.format(stringFormat + "kB", _size);
            } else {
                _size = _size / 1024; // MB
                if (_size < 1023) {
                    result = String.format(stringFormat + "MB", _size);
                } else {
                    _size = _size / 1024; // GB
                    if (_size < 1023) {
                        result = String.format(stringFormat + "GB", _size);
                    } else {
                        result = "(null)";
                    }
                }
            }
        }

        return result;
    }

    /**
     * Must be called before getMonthName can return localized names.
     */
    public static void setResources(Resources res) {
        mRes = res;
    }

    /**
     * month indexes a twelve-entry array, so it must be between 0 and 11 (0 is January), matching
     * Calendar numbering. Any other value throws ArrayIndexOutOfBoundsException. Without
     * Resources, a fixed placeholder string is returned instead.
     */
    public static String getMonthName(int month) {
        String monthName = "";

        if (mRes != null) {
            String[] monthNames = new String[] { mRes.getString(R.string.month_0), mRes.getString(R.string.month_1),
                    mRes.getString(R.string.month_2), mRes.getString(R.string.month_3),
                    mRes.getString(R.string.month_4), mRes.getString(R.string.month_5),
                    mRes.getString(R.string.month_6), mRes.getString(R.string.month_7),
                    mRes.getString(R.string.month_8), mRes.getString(R.string.month_9),
                    mRes.getString(R.string.month_10), mRes.getString(R.string.month_11) };
            monthName = monthNames[month];
        } else {
            monthName = "-Resource not set-";
        }
        return monthName;
    }

}
