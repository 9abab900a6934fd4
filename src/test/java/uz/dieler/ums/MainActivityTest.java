/*
 * Runs MainActivity under Robolectric and drives it through its views. Small helpers lay out a
 * list, click a button, and answer the dialog that opens. Every dialog wait idles the main looper.
 * Calls are checked through the activity's queue of started intents, which each read consumes, so
 * later checks see only newer calls. The news tests wait for the feed thread, and one serves
 * stubs/rss.xml over HTTP at the port that rss_url names.
 */
package uz.dieler.ums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.ums_helper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the app does, through MainActivity as the app starts it: its catalogue, its adapters and
 * the stub news feed served on this machine. Packages: 0 has a category, 2 none. Services: 0 has
 * "*111*kod#", 1 all three codes, 2 only "*100#".
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permission is granted before the activity is built; the dial code checks it at the
     * moment of each call. setup() runs the activity through create, start and resume, so the feed
     * thread has already started on return.
     */
    private MainActivity start(boolean callPhone) {
        if (callPhone) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view of one row, with the list laid out tall enough to hold every row. */
    private static View row(MainActivity activity, int listId, int position) {
        // Rows that are not laid out have no view holder, and findViewHolderForAdapterPosition
        // would return null for them. A 480 by 4000 exact size is tall enough to bind every
        // catalogue row.
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper lets the click's dialog be shown before it is fetched as the latest
     * dialog.
     */
    private static AlertDialog click(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click runs the button's handler, including any call it starts.
     */
    private static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes one queued intent; it fails unless that intent is a call.
     */
    private static String calledUri(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent.getDataString();
    }

    /** Waits until the activity's feed reader has finished and its result reached the UI. */
    private static void awaitFeed() throws InterruptedException {
        // The thread is found by the name MainActivity gives it. If it has already ended it is not
        // found, and the idle below still runs the posted update.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("rss-feed".equals(thread.getName())) {
                thread.join(10000);
            }
        }
        // Runs the runnable that the thread posted with runOnUiThread, which fills the list and
        // notifies the adapter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpServer serveStubFeed() throws IOException {
        // The path is relative to the working directory in which the tests run.
        final byte[] feed = Files.readAllBytes(Paths.get("stubs", "rss.xml"));
        // Taking the port from rss_url keeps the server and the activity's URL in step; the path
        // below must also match the one in rss_url.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.rss_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/rss.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The exact length is sent as Content-Length before the body is written.
                exchange.sendResponseHeaders(200, feed.length);
                OutputStream body = exchange.getResponseBody();
                body.write(feed);
                body.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void browsePackages() {
        MainActivity activity = start(false);
        View row = row(activity, R.id.packages_list, 0);
        assertEquals("Internet 1 GB", text(row, R.id.item_title_ism));
        assertEquals("5sh.b.", text(row, R.id.item_price_ism));
        assertEquals("Internet", text(row, R.id.item_cat_ism));

        // The details stay hidden until the title is tapped; a tap on the price hides them again.
        View details = row.findViewById(R.id.item_dopinf_ism);
        assertFalse(details.isShown());
        row.findViewById(R.id.item_title_ism).performClick();
        assertTrue(details.isShown());
        row.findViewById(R.id.item_price_ism).performClick();
        assertFalse(details.isShown());
    }

    @Test
    public void buyPackageStoresHistoryAndCalls() {
        MainActivity activity = start(true);
        // Two history entries already exist, so the new one goes to index 2 and the count becomes
        // 3.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("array_size", 2).commit();

        answer(click(row(activity, R.id.packages_list, 0), R.id.item_bay_ism), DialogInterface.BUTTON_POSITIVE);

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("array_size", 0));
        assertEquals("1 GB internet trafik, 30 kun amal qiladi.", prefs.getString("message_2", null));
        // The "#" of the accept code is percent-encoded as %23 in the dialled URI.
        assertEquals("tel:*111*1*1%23", calledUri(activity));
    }

    @Test
    public void browseServicesShowsOnlyButtonsWithCodes() {
        MainActivity activity = start(false);
        // Service 1 has all three codes, so all three buttons show; service 2 has only an accept
        // code, so deny and settings are GONE.
        View all = row(activity, R.id.services_list, 1);
        assertEquals("Ovozli pochta", text(all, R.id.item_title_service));
        assertEquals("Javob berilmagan qo'ng'iroqlar uchun xabarlar.", text(all, R.id.item_detail_service));
        assertEquals(View.VISIBLE, all.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, all.findViewById(R.id.deny).getVisibility());
        assertEquals(View.VISIBLE, all.findViewById(R.id.settings).getVisibility());

        View acceptOnly = row(activity, R.id.services_list, 2);
        assertEquals(View.VISIBLE, acceptOnly.findViewById(R.id.accept).getVisibility());
        assertEquals(View.GONE, acceptOnly.findViewById(R.id.deny).getVisibility());
        assertEquals(View.GONE, acceptOnly.findViewById(R.id.settings).getVisibility());
    }

    @Test
    public void connectServiceWithAndWithoutPlaceholder() {
        MainActivity activity = start(true);
        // Service 0's code holds "kod", which is replaced by the entered text: "5" gives *111*5#,
        // and empty input gives *111*#.
        AlertDialog prompt = click(row(activity, R.id.services_list, 0), R.id.accept);
        ((EditText) prompt.findViewById(R.id.input_text)).setText("5");
        answer(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:*111*5%23", calledUri(activity));
        answer(click(row(activity, R.id.services_list, 0), R.id.accept), DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:*111*%23", calledUri(activity));

        // Service 2 has no placeholder, so its code is dialled as it is after Yes.
        answer(click(row(activity, R.id.services_list, 2), R.id.accept), DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:*100%23", calledUri(activity));
    }

    @Test
    public void cancelServiceCallsDenyCode() {
        MainActivity activity = start(true);
        answer(click(row(activity, R.id.services_list, 1), R.id.deny), DialogInterface.BUTTON_POSITIVE);
        // Deny dials service 1's deny code, not its accept code.
        assertEquals("tel:*110*0%23", calledUri(activity));
    }

    @Test
    public void serviceSettingsCallsSettingsCodeOnce() {
        MainActivity activity = start(true);
        answer(click(row(activity, R.id.services_list, 1), R.id.settings), DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:*110*9%23", calledUri(activity));
        // A null next intent shows that Yes started exactly one call.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void readAndOpenNews() throws Exception {
        // The server must be up before the activity starts, because the feed thread fetches as
        // soon as the activity is set up.
        HttpServer server = serveStubFeed();
        try {
            MainActivity activity = start(false);
            awaitFeed();
            RecyclerView news = (RecyclerView) activity.findViewById(R.id.news_list);
            // The stub feed has two items.
            assertEquals(2, news.getAdapter().getItemCount());
            View row = row(activity, R.id.news_list, 0);
            assertEquals("Yangi tarif", text(row, R.id.titleText));
            // The description is trimmed because the stub's text may carry surrounding whitespace.
            assertEquals("Endi internet paketlari arzonroq.", text(row, R.id.descriptionText).trim());

            // Tapping the description opens the item's link with ACTION_VIEW.
            row.findViewById(R.id.descriptionText).performClick();
            Intent browse = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals("http://localhost:8765/ru/news/1.html", browse.getDataString());
        } finally {
            // stop(0) frees the port at once for any later test.
            server.stop(0);
        }
    }

    @Test
    public void withNothingServingTheFeedTheNewsListStaysEmpty() throws Exception {
        // No server listens on the feed's port, so the reader fails and only logs. The activity
        // keeps running with the catalogue shown and zero news rows.
        MainActivity activity = start(false);
        awaitFeed();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.news_list)).getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
        assertEquals("Internet 1 GB", text(row(activity, R.id.packages_list, 0), R.id.item_title_ism));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianTexts() {
        MainActivity activity = start(false);
        View item = row(activity, R.id.packages_list, 0);
        assertEquals("Интернет 1 ГБ", text(item, R.id.item_title_ism));
        assertEquals("5у.е.", text(item, R.id.item_price_ism));
        assertEquals("Интернет", text(item, R.id.item_cat_ism));
        assertEquals("1 ГБ интернет-трафика, действует 30 дней.", text(item, R.id.item_descr_ism));
        View service = row(activity, R.id.services_list, 1);
        assertEquals("Голосовая почта", text(service, R.id.item_title_service));
        assertEquals("Сообщения для пропущенных звонков.", text(service, R.id.item_detail_service));
    }

    @Test
    public void emptyCategoryHiddenAndButtonsFollowCodesAcrossRebind() {
        MainActivity activity = start(false);
        // Package 2 has an empty category, so its category view is GONE.
        assertEquals(View.GONE, row(activity, R.id.packages_list, 2).findViewById(R.id.item_cat_ism).getVisibility());

        RecyclerView services = (RecyclerView) activity.findViewById(R.id.services_list);
        // Lays out the list first so that position 1 has a holder to reuse.
        row(activity, R.id.services_list, 1);
        RecyclerView.ViewHolder holder = services.findViewHolderForAdapterPosition(1);
        // Binding the same holder from position 1 to 2 and back shows visibility is set on each
        // bind in both directions, not just left over from a previous row.
        services.getAdapter().bindViewHolder(holder, 2);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.deny).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.settings).getVisibility());
        services.getAdapter().bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.deny).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.settings).getVisibility());
    }

    @Test
    public void withoutCallPhoneYesOnlyAsksForPermission() {
        MainActivity activity = start(false);

        answer(click(row(activity, R.id.packages_list, 0), R.id.item_bay_ism), DialogInterface.BUTTON_POSITIVE);
        // History is still written (0 to 1) even though no call is made.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("array_size", 0));
        // Each later action must raise a fresh permission request, which is why the previous
        // request is passed in each time.
        ShadowActivity.PermissionsRequest request = assertAskedAgainAndNothingCalled(activity, null);

        answer(click(row(activity, R.id.services_list, 0), R.id.accept), DialogInterface.BUTTON_POSITIVE);
        request = assertAskedAgainAndNothingCalled(activity, request);
        answer(click(row(activity, R.id.services_list, 1), R.id.accept), DialogInterface.BUTTON_POSITIVE);
        request = assertAskedAgainAndNothingCalled(activity, request);
        answer(click(row(activity, R.id.services_list, 1), R.id.deny), DialogInterface.BUTTON_POSITIVE);
        request = assertAskedAgainAndNothingCalled(activity, request);
        answer(click(row(activity, R.id.services_list, 1), R.id.settings), DialogInterface.BUTTON_POSITIVE);
        assertAskedAgainAndNothingCalled(activity, request);
    }

    private static ShadowActivity.PermissionsRequest assertAskedAgainAndNothingCalled(
            MainActivity activity, ShadowActivity.PermissionsRequest previous) {
        // Request code 123 and CALL_PHONE are the values CallHelper uses when it asks.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(previous, request);
        assertEquals(123, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        Intent started;
        // Drains every queued intent, so a call started by any earlier action would fail this
        // check.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
        return request;
    }

    @Test
    public void noInAnyDialogCallsNothing() {
        MainActivity activity = start(true);
        // No stores no history and starts nothing, for every kind of dialog.
        answer(click(row(activity, R.id.packages_list, 0), R.id.item_bay_ism), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("array_size", 0));
        answer(click(row(activity, R.id.services_list, 0), R.id.accept), DialogInterface.BUTTON_NEGATIVE);
        answer(click(row(activity, R.id.services_list, 1), R.id.accept), DialogInterface.BUTTON_NEGATIVE);
        answer(click(row(activity, R.id.services_list, 1), R.id.deny), DialogInterface.BUTTON_NEGATIVE);
        answer(click(row(activity, R.id.services_list, 1), R.id.settings), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
