/*
 * Builds three RecyclerView lists on creation. The package and service lists come from the raw
 * catalogue, which is parsed synchronously. The news list starts with an empty shared list; a
 * background thread named "rss-feed" fills it. The thread downloads and parses the feed, then
 * posts the result to the UI thread, which appends it and notifies the adapter.
 */
package uz.dieler.ums;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import net.ums_helper.R;

/**
 * The launcher: the packages, the services and the news feed, one list each. The catalogue is
 * read from res/raw/catalogue.json; the feed is read from rss_url off the UI thread, and the news
 * list stays empty when it cannot be read.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // resource as one token.
            JSONObject catalogue = new JSONObject(new Scanner(getResources().openRawResource(R.raw.catalogue), "UTF-8").useDelimiter("\\A").next());
            showList(R.id.packages_list, new ItemListAdapter(readItems(catalogue.getJSONArray("packages")), this));
            showList(R.id.services_list, new ServiceListAdapter(readItems(catalogue.getJSONArray("services")), this));
        } catch (JSONException e) {
            // A malformed file, or a missing "packages" or "services" array, makes creation fail
            // at once instead of showing partial lists.
            throw new IllegalStateException("catalogue.json is broken", e);
        }

        // The adapter holds this same list object, so adding to it later is enough for the rows to
        // appear once notified.
        final ArrayList<RssItem> rssItems = new ArrayList<>();
        final RssFeedAdapter rssFeedAdapter = new RssFeedAdapter(rssItems, this);
        showList(R.id.news_list, rssFeedAdapter);

        // Read on the UI thread before the thread starts, so the worker needs no Context.
        final String rssUrl = getString(R.string.rss_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<RssItem> read = readFeed(rssUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is touched only on the UI thread, and only after the whole
                            // feed parsed, so a failure part-way adds no items at all.
                            rssItems.addAll(read);
                            rssFeedAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (IOException | XmlPullParserException e) {
                    Log.w("MainActivity", "The news feed cannot be read from " + rssUrl, e);
                }
            }
        }, "rss-feed").start();
    }

    /**
     * Every list gets a vertical LinearLayoutManager before its adapter is set.
     */
    private void showList(int id, RecyclerView.Adapter adapter) {
        RecyclerView list = (RecyclerView) findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /**
     * Keeps the JSON order, so adapter position i is array element i; getJSONObject throws if an
     * element is not an object.
     */
    private static ArrayList<ListItem> readItems(JSONArray array) throws JSONException {
        ArrayList<ListItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(new ListItem(array.getJSONObject(i)));
        }
        return items;
    }

    /** Takes the title, description and link of each item element of an RSS feed. */
    private static ArrayList<RssItem> readFeed(String url) throws IOException, XmlPullParserException {
        ArrayList<RssItem> items = new ArrayList<>();
        InputStream in = new URL(url).openStream();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            // Non-null only between an item's start and end tags, so the channel's own title,
            // description and link are ignored.
            RssItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    item = new RssItem();
                    items.add(item);
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if ("title".equals(parser.getName())) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        item.title = parser.nextText();
                    } else if ("description".equals(parser.getName())) {
                        item.description = parser.nextText();
                    } else if ("link".equals(parser.getName())) {
                        item.link = parser.nextText();
                    }
                }
            }
        } finally {
            // Closed in finally so the connection is released even when parsing throws.
            in.close();
        }
        return items;
    }
}
