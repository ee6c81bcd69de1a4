/*
 * Runs a paging list end to end under Robolectric. A local HTTP server answers /search with five
 * items a page and a total of three pages. A QueryLoader subclass fetches and parses each page on
 * a background task, and a PagingAdapter subclass shows the rows in a ListView. The test steps
 * through query readiness, scrolling to the end and swapping loaders, then checks the queries the
 * server recorded and the rows the adapter holds.
 */
package com.belveno.dev.common.adapter.paging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belveno.dev.common.adapter.paging.query.Query;
import com.belveno.dev.common.adapter.paging.query.QueryLoader;
import com.belveno.dev.common.network.NetworkException;
import com.belveno.dev.common.network.Transport;
import com.belveno.dev.common.network.result.PagerResult;
import com.belveno.dev.common.utils.JsonParser;
import com.lorreria.vidgrid.Phone;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PagingTest {

    /** The queries the server answered. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Created by startServer on a free port and stopped after each test.
     */
    private HttpServer server;
    private String url;

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges; startServer must already
        // have run.
        server.stop(0);
    }

    @Test
    public void listLoadsTheNextPageOnReachingTheEnd() throws Exception {
        // The server starts first so url is set before any loader task can read it.
        startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ListView list = new ListView(activity);
        FrameLayout root = new FrameLayout(activity);
        // A 100 px height keeps the list shorter than one page of rows, so only a scroll reaches
        // its end.
        root.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(root);
        final Rows adapter = new Rows(activity);
        list.setAdapter(adapter);
        final Loader loader = new Loader();
        adapter.setLoader(loader);

        // the page task waits until the query is ready; a query replaced meanwhile fetches nothing
        Search dogs = new Search("dogs");
        dogs.setReady(false);
        loader.setQuery(dogs);
        Search search = new Search("cats");
        search.setReady(false);
        // Replaces the dogs query before either query is ready.
        loader.setQuery(search);
        dogs.setReady(true);
        // Gives the background thread time to act on the dogs query before the looper is idled
        // once.
        Thread.sleep(300);
        settle(() -> true);
        assertEquals("[]", seen.toString());
        search.setReady(true);

        // five rows of 48 px in a 100 px list: the end is not reached yet
        settle(() -> adapter.getCount() == 5 && !loader.isLoading());
        // Pages are numbered from 1.
        assertEquals("[q=cats&page=1]", seen.toString());
        // Child 1 is the second row, which shows page 1's second item.
        assertEquals("cats 1.2", ((TextView) list.getChildAt(1)).getText().toString());

        // Selecting the fifth row reaches the end of the list, which triggers the request for page
        // 2.
        list.setSelection(4);
        settle(() -> adapter.getCount() == 10 && !loader.isLoading());
        assertEquals("[q=cats&page=1, q=cats&page=2]", seen.toString());
        // Row 9 is page 2's fifth item.
        assertEquals("cats 2.5", adapter.getItem(9));

        // the list takes another loader while page 3 is on its way
        loader.startLoadingNextPage();
        adapter.setLoader(new Loader());
        // hasMore turns false once the old loader holds page 3, the last of total_pages 3.
        settle(() -> !loader.hasMore());
        assertEquals("cats 2.5", adapter.getItem(9));
    }

    private void startServer() throws IOException {
        // Port 0 asks the system for any free port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/search", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The handler runs on a server thread while the test reads seen, so adds are
            // synchronized.
            synchronized (seen) {
                seen.add(query);
            }
            // Takes everything after "page=", so the page must be the last parameter:
            // "q=cats&page=2" gives "2".
            String page = query.substring(query.indexOf("page=") + 5);
            StringBuilder items = new StringBuilder();
            for (int i = 1; i <= 5; i++) {
                // Items read "cats <page>.<i>", so page 2 holds "cats 2.1" to "cats 2.5" whatever
                // q was.
                items.append(i > 1 ? "," : "").append("\"cats ").append(page).append('.').append(i).append('"');
            }
            byte[] answer = ("{\"page\":" + page + ",\"total_pages\":3,\"items\":[" + items + "]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/search";
    }

    /**
     * Each check idles the main looper for 20 ms of looper time before calling done, so posted
     * results arrive before the condition is read. Phone.loopUntil gets a limit of 10000.
     */
    private static void settle(final Callable<Boolean> done) throws Exception {
        Phone.loopUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return done.call();
        }, 10000);
    }

    static class Search extends Query<Search> {
        final String term;

        Search(String term) {
            this.term = term;
            self = this;
        }
    }

    /**
     * Gson fills items from the JSON "items" array; page and total_pages come from PagerResult.
     */
    static class Page extends PagerResult {
        List<String> items;
    }

    /**
     * An inner class, so each task can read the test's url.
     */
    class Loader extends QueryLoader<String, Search> {
        @Override
        protected LoadPageTask<Void, ?, ?> getLoadPageTask(final int pageNumber) {
            return new LoadPageTask<Void, Void, Page>() {
                @Override
                protected Page doInBackground(Void... params) {
                    try {
                        // Builds "q=<term>&page=<n>" on the url, reads the body and parses it into
                        // a Page. Transport(true) throws NetworkException on an error status.
                        return JsonParser.unmarshall(new Transport(true).get(url,
                                new BasicNameValuePair("q", getQuery().term),
                                new BasicNameValuePair("page", String.valueOf(pageNumber))).readStream(), Page.class);
                    } catch (NetworkException e) {
                        // A failed request gives a null page instead of an exception.
                        return null;
                    }
                }

                @Override
                protected List<String> getItemList(Page page) {
                    return page.items;
                }
            };
        }
    }

    static class Rows extends PagingAdapter<String> {
        Rows(Activity activity) {
            // The rows start empty; simple_list_item_1's root is a TextView, which the holder
            // casts to.
            super(activity, new ArrayList<String>(), android.R.layout.simple_list_item_1);
        }

        @Override
        protected PagingAdapterViewHolder<String> createViewHolder(int viewType, final View view) {
            return new PagingAdapterViewHolder<String>() {
                @Override
                public void setItem(String item) {
                    ((TextView) view).setText(item);
                }
            };
        }
    }
}
