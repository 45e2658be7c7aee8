/*
 * Checks that each deep link reaches the Dart side exactly once on "monolith/deeplink", including
 * a link that arrives before create. Also checks that the today widget draws what is stored in the
 * HomeWidgetPreferences file. deliveredLinks records the argument of every onDeeplink call. widget
 * creates a widget through the AppWidgetManager shadow and returns its drawn view.
 */
package ru.melridex.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import messaging.ChannelCall;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkAndWidgetTest {

    static List<Object> deliveredLinks(MainActivity activity) {
        List<Object> links = new ArrayList<>();
        activity.engine.dartExecutor.binaryMessenger.setHandler("monolith/deeplink", (message, reply) -> {
            assertEquals("onDeeplink", ((ChannelCall) message).method);
            links.add(((ChannelCall) message).arguments);
        });
        return links;
    }

    @Test
    public void launchLinkAndNewIntentLinkAreEachDeliveredOnce() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("monolith://task/7"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        // The launch link is still recorded even though this handler is set only after create, so
        // the link is not sent during create itself.
        List<Object> links = deliveredLinks(controller.get());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("monolith://day/today")));
        // An ACTION_MAIN intent carries no link, so it adds nothing to the list.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("monolith://task/7", "monolith://day/today"), links);
    }

    @Test
    public void linkBeforeTheChannelWaitsForIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Before create there is no channel yet, so the link waits in pendingDeeplink and is sent
        // once create sets the channel up.
        controller.get().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("monolith://early")));
        assertEquals("monolith://early", controller.get().pendingDeeplink);
        assertEquals(List.of("monolith://early"), deliveredLinks(controller.create().get()));
    }

    static View widget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(TodayWidgetProvider.class, R.layout.monolith_today_widget);
        return shadowOf(manager).getViewFor(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetDrawsTheStoredDay() {
        // Every value is stored as a string, including the percent and the done flag. today_rows
        // is 2, so title 2 is stored but row 2 is never drawn.
        RuntimeEnvironment.getApplication().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .putString("today_header", "Среда").putString("today_count", "1/2")
                .putString("today_summary", "Одно дело осталось").putString("today_percent", "50")
                .putString("today_rows", "2")
                .putString("today_title_0", "Зарядка").putString("today_done_0", "1").putString("today_meta_0", "07:00")
                .putString("today_title_1", "Отчёт").putString("today_title_2", "Скрытое").apply();
        View root = widget();
        assertEquals("Среда", text(root, R.id.today_header));
        assertEquals("1/2", text(root, R.id.today_count));
        assertEquals("Одно дело осталось", text(root, R.id.today_summary));
        // The stored percent string "50" becomes the progress of the bar.
        assertEquals(50, ((ProgressBar) root.findViewById(R.id.today_progress)).getProgress());
        assertEquals("Зарядка", text(root, R.id.today_title_0));
        assertEquals("07:00", text(root, R.id.today_meta_0));
        // Row 0 has a meta text, so its meta line is shown.
        assertEquals(View.VISIBLE, root.findViewById(R.id.today_meta_0).getVisibility());
        assertEquals(R.drawable.monolith_check_done,
                shadowOf(((ImageView) root.findViewById(R.id.today_check_0)).getDrawable()).getCreatedFromResId());
        assertEquals(0xFF6E6E78, ((TextView) root.findViewById(R.id.today_title_0)).getCurrentTextColor());
        // Not done, and an empty meta line is gone.
        assertEquals(R.drawable.monolith_check_todo,
                shadowOf(((ImageView) root.findViewById(R.id.today_check_1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, root.findViewById(R.id.today_meta_1).getVisibility());
        // Row 2 stays hidden because today_rows limits drawing to rows 0 and 1.
        assertEquals(View.GONE, root.findViewById(R.id.today_row_2).getVisibility());

        // A click on the root fires the widget's PendingIntent, which starts MainActivity.
        root.findViewById(R.id.today_root).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void widgetWithoutValuesShowsAnEmptyDay() {
        // With no stored keys the default header and summary texts appear, and all five rows are
        // hidden.
        View root = widget();
        assertEquals("Сегодня", text(root, R.id.today_header));
        assertEquals("На сегодня дел нет", text(root, R.id.today_summary));
        for (int row : new int[]{R.id.today_row_0, R.id.today_row_1, R.id.today_row_2, R.id.today_row_3, R.id.today_row_4}) {
            assertEquals(View.GONE, root.findViewById(row).getVisibility());
        }
    }
}
