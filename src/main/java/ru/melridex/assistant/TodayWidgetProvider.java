/*
 * Draws the home-screen "today" widget from string values in the HomeWidgetPreferences store. It
 * shows a header, a count, a summary and a progress bar, plus up to five task rows, each with a
 * check icon, a title and an optional meta line. Row count and percent are read once; each widget
 * id then gets a fresh RemoteViews filled from the same values.
 */
package ru.melridex.assistant;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.text.StringsKt;

import widget.WidgetIntents;

public final class TodayWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        SharedPreferences p = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

        // The four arrays are parallel: index i holds the view ids of row i, matching the
        // preference keys that end in i.
        int[] row = {
            R.id.today_row_0, R.id.today_row_1, R.id.today_row_2, R.id.today_row_3, R.id.today_row_4
        };
        int[] check = {
            R.id.today_check_0, R.id.today_check_1, R.id.today_check_2, R.id.today_check_3, R.id.today_check_4
        };
        int[] title = {
            R.id.today_title_0, R.id.today_title_1, R.id.today_title_2, R.id.today_title_3, R.id.today_title_4
        };
        int[] meta = {
            R.id.today_meta_0, R.id.today_meta_1, R.id.today_meta_2, R.id.today_meta_3, R.id.today_meta_4
        };

        String rowsValue = p.getString("today_rows", "0");
        // Counts are stored as strings, and a missing or non-numeric value becomes 0. For example,
        // "3" shows rows 0 to 2, "9" shows all five because the loop stops at index 4, and "-1" or
        // "abc" hide every row.
        Integer parsedRows = StringsKt.toIntOrNull(rowsValue == null ? "0" : rowsValue);
        int rows = parsedRows != null ? parsedRows : 0;
        String percentValue = p.getString("today_percent", "0");
        Integer parsedPercent = StringsKt.toIntOrNull(percentValue == null ? "0" : percentValue);
        // The percent goes to the bar unchanged against a maximum of 100, so "75" fills three
        // quarters.
        int percent = parsedPercent != null ? parsedPercent : 0;

        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.monolith_today_widget);

            String header = p.getString("today_header", "Сегодня");
            v.setTextViewText(R.id.today_header, header != null ? header : "Сегодня");
            String count = p.getString("today_count", "");
            v.setTextViewText(R.id.today_count, count != null ? count : "");
            String summary = p.getString("today_summary", "На сегодня дел нет");
            v.setTextViewText(R.id.today_summary, summary != null ? summary : "");
            v.setProgressBar(R.id.today_progress, 100, percent, false);

            // Hidden rows are only set to GONE; their text and icon keep whatever the layout
            // holds.
            for (int i = 0; i < 5; i++) {
                if (i < rows) {
                    v.setViewVisibility(row[i], View.VISIBLE);
                    // A row counts as done only when its stored value is exactly "1". Done rows
                    // get the done icon and the first of the two title colors.
                    boolean done = "1".equals(p.getString("today_done_" + i, "0"));
                    v.setImageViewResource(check[i],
                            done ? R.drawable.monolith_check_done : R.drawable.monolith_check_todo);
                    String titleText = p.getString("today_title_" + i, "");
                    v.setTextViewText(title[i], titleText != null ? titleText : "");
                    v.setTextColor(title[i], done ? 0xFF6E6E78 : 0xFFF4F4F6);
                    String m = p.getString("today_meta_" + i, "");
                    if (m == null) {
                        m = "";
                    }
                    v.setTextViewText(meta[i], m);
                    // An empty meta value hides its line with GONE, so it takes no space.
                    v.setViewVisibility(meta[i], m.isEmpty() ? View.GONE : View.VISIBLE);
                } else {
                    v.setViewVisibility(row[i], View.GONE);
                }
            }

            // The intent from WidgetIntents.openApp is attached to the root view, so a tap
            // anywhere on the widget fires it.
            v.setOnClickPendingIntent(R.id.today_root, WidgetIntents.openApp(ctx));
            mgr.updateAppWidget(id, v);
        }
    }
}
