/*
 * Tests run MainActivity end to end under Robolectric. A MockWebServer answers every HTTP request,
 * which reaches it through the JVM proxy properties. Its dispatcher serves bodies from routes,
 * keyed by full URL, and records each URL in requested. AsyncTask work runs inline, and idle()
 * then runs what was posted to the main looper, so a test can launch, act and assert without
 * waiting. Helpers read the list, the web view, saved preferences and the tracker and ad logs.
 */
package vivian.com.levi24htintuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import vivian.com.levi24htintuc.model.Article;
import vivian.com.levi24htintuc.ui.ListArcticleFragment;
import vivian.com.levi24htintuc.ui.ListSavedArcticleFragment;
import vivian.com.levi24htintuc.ui.ViewArcFragment;

/** Runs the app's jobs through MainActivity, with the news API served by a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Routes are keyed by full URLs. Through a proxy, the request line carries the absolute URL,
     * so that is what getPath returns, and these values must match the URLs in the app's
     * resources.
     */
    private static final String API = "http://api.example/api/";
    private static final String FEED = API + "get_danh_sach_tin?chuyenmuc=tin-moi";
    private static final String FEED2 = API + "get_danh_sach_tin?chuyenmuc=the-thao";

    /**
     * A new server is made per test instance, so routes and requests never carry over between
     * tests.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Response bodies by URL (the junk parameter left out); a body that starts with {@code <html>}
     * is served with status 500, and any other URL's connection drops.
     */
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    /**
     * This records every URL asked for, in order. The paging tests count entries in it to see
     * whether a page was fetched and how often.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only a junk parameter at the very end is removed. For example, FEED + "&junk=42"
                // becomes FEED.
                String url = request.getPath().replaceAll("[?&]junk=\\d+$", "");
                requested.add(url);
                String body = routes.get(url);
                // An unrouted URL gets a dropped connection, which the app sees as a failed
                // download. This is how tests without a get_cau_hinh route run with the default
                // settings.
                return body == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setResponseCode(body.startsWith("<html>") ? 500 : 200).setBody(body);
            }
        });
        server.start();
        // Pointing the JVM's HTTP proxy at the server sends requests for api.example to it without
        // any DNS lookup.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // AsyncTask background work runs inline on the calling thread, so a download has finished
        // by the time idle() delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // The properties are cleared so nothing after this test sends requests through a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Builds a JSON array of articles with ids from through to, inclusive. Each one has the same
     * nextpage. For example, feed(1, 3, "2") gives three articles titled "Tin 1" to "Tin 3".
     */
    private static String feed(int from, int to, String nextpage) {
        List<Article> articles = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            Article a = new Article();
            a.id = String.valueOf(i);
            a.title = "Tin " + i;
            a.source = "Nguồn " + i;
            a.nextpage = nextpage;
            articles.add(a);
        }
        return new Gson().toJson(articles);
    }

    private static void idle() {
        // This runs everything posted to the main looper that is due within the next 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void launch() {
        // setup() takes the activity through create, start and resume. Each launch makes a new
        // activity but keeps the preferences written earlier in the same test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ListView listView() {
        return (ListView) activity.findViewById(R.id.listArticles);
    }

    private String titleAt(ListView list, int position) {
        return ((Article) list.getItemAtPosition(position)).title;
    }

    private void scroll(int first, int visible, int total) {
        // This calls the list's scroll listener directly with the same arguments a real scroll
        // would pass.
        shadowOf(listView()).getOnScrollListener().onScroll(listView(), first, visible, total);
        idle();
    }

    private void openRow(ListView list, int position) {
        // The row view is null and the position is also used as the id.
        list.performItemClick(null, position, position);
        idle();
    }

    private String webViewData() {
        // This returns the data of the last loadDataWithBaseURL call on the article's web view.
        return shadowOf((WebView) activity.findViewById(R.id.webViewArticle)).getLastLoadDataWithBaseURL().data;
    }

    private String savedArc() {
        // Saved articles are a JSON array under "savedArc" in the default preferences. The result
        // is null when nothing is saved.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("savedArc", null);
    }

    private boolean tracked(String screen) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // A tracker log line ends with a space and the screen name.
            if (item.msg.endsWith(" " + screen)) return true;
        }
        return false;
    }

    private int interstitialsShown() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            // Only "show" lines count. "load" lines are also logged under this tag.
            if (item.msg.startsWith("show")) shown++;
        }
        return shown;
    }

    private AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert counts as the rate prompt only if it is still showing and has the
        // rateTitle title. Otherwise the method returns null.
        boolean isRate = dialog != null && dialog.isShowing()
                && activity.getString(R.string.rateTitle).equals(shadowOf(dialog).getTitle());
        return isRate ? dialog : null;
    }

    @Test
    public void startShowsTheSectionsAndTheFirstSectionsArticles() {
        routes.put(FEED, feed(1, 3, "2"));
        launch();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        // One navigation item per entry in section_names.
        assertEquals(2, actionBar.getNavigationItemCount());
        assertEquals(FEED, ((ListArcticleFragment) shown()).base_url);

        // The loading dialog was created with this message and must be closed once the feed has
        // loaded.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Đang tải dữ liệu", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());

        ListView list = listView();
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Tin 2", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Nguồn 2", ((TextView) row.findViewById(R.id.source)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imageviewThumb)).getDrawable());

        // The downloaded feed is expected to be cached in the default preferences under its own
        // URL.
        Article[] cached = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity).getString(FEED, null), Article[].class);
        assertEquals(3, cached.length);
        assertTrue(tracked("list-tintuc"));
    }

    @Test
    public void aFeedThatFailsShowsTheListCachedUnderItsUrl() {
        routes.put(FEED, "<html>Lỗi máy chủ</html>");
        // The cache is seeded before launch through the application context, because no activity
        // exists yet.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(FEED, feed(7, 8, "2")).commit();
        launch();

        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(2, listView().getCount());
        assertEquals("Tin 8", titleAt(listView(), 1));
    }

    @Test
    public void pullToRefreshPutsNewArticlesOnTopAndReplacesAStaleList() throws Exception {
        routes.put(FEED, feed(1, 3, "2"));
        launch();
        // The refresh listener is read by reflection from the layout's private mListener field,
        // because no public getter exists. A change to that field's name in the library breaks
        // this test.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener)
                listener.get(activity.findViewById(R.id.fragment_main_swipe_refresh_layout));

        // Joins two arrays into one: the first ']' becomes ',' and the second array's '[' is
        // dropped. The result is articles 4 and 5 followed by 1 to 3. This works only while no
        // title or source contains ']'.
        routes.put(FEED, feed(4, 5, "2").replace(']', ',') + feed(1, 3, "2").substring(1));
        refresh.onRefresh();
        idle();
        assertEquals("Dữ liệu đã được cập nhật", ShadowToast.getTextOfLatestToast());
        // The new articles are expected on top, and the three already shown are not added again,
        // giving 5 rows rather than 8.
        assertEquals(5, listView().getCount());
        assertEquals("Tin 4", titleAt(listView(), 0));
        assertEquals("Tin 5", titleAt(listView(), 1));
        assertEquals("Tin 1", titleAt(listView(), 2));

        // The same feed again brings nothing new, so the app shows a toast and the count stays the
        // same.
        refresh.onRefresh();
        idle();
        assertEquals("Chưa có tin mới hơn", ShadowToast.getTextOfLatestToast());
        assertEquals(5, listView().getCount());

        // Fifty articles sharing none with the list replace it completely: 50 rows, not 55.
        routes.put(FEED, feed(100, 149, "2"));
        refresh.onRefresh();
        idle();
        assertEquals(50, listView().getCount());
        assertEquals("Tin 100", titleAt(listView(), 0));

        // A body that is not JSON gives the failure toast and keeps the 50 rows.
        routes.put(FEED, "không phải JSON");
        refresh.onRefresh();
        idle();
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(50, listView().getCount());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPageWithoutDuplicates() {
        routes.put(FEED, feed(1, 12, "2"));
        // Page 2 repeats article 12, so the list should grow to 12 + 9 − 1 = 20 rows.
        routes.put(FEED + "&page=2", feed(12, 20, "3"));
        routes.put(FEED + "&page=3", "<html>Lỗi máy chủ</html>");
        launch();

        // First visible 7 plus 5 visible reaches the 12th and last row, which is expected to load
        // page 2.
        scroll(7, 5, 12);
        assertEquals(20, listView().getCount());
        // Row 12 holds article 13 because the repeated 12 was dropped.
        assertEquals("Tin 13", titleAt(listView(), 12));

        scroll(15, 5, 20);
        assertTrue(requested.contains(FEED + "&page=3"));
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());

        routes.put(FEED + "&page=3", "không phải JSON");
        // A failed page does not stop paging: scrolling to the end again asks for page 3 a second
        // time.
        scroll(15, 5, 20);
        assertEquals(2, Collections.frequency(requested, FEED + "&page=3"));
        assertEquals("Không tải được dữ liệu", ShadowToast.getTextOfLatestToast());
        assertEquals(20, listView().getCount());
    }

    @Test
    public void aListUnderTenRowsDoesNotPage() {
        routes.put(FEED, feed(1, 9, "2"));
        launch();

        // The end of a 9-row list is reached, yet page 2 is expected not to be requested.
        scroll(4, 5, 9);
        assertFalse(requested.contains(FEED + "&page=2"));
    }

    @Test
    public void goToTopButtonShowsPastRowTenAndScrollsBackToTheTop() {
        routes.put(FEED, feed(1, 40, "2"));
        launch();
        View goToTop = activity.findViewById(R.id.btnGoToTop);
        assertEquals(View.GONE, goToTop.getVisibility());

        // The selection is moved first, so the check after the click shows that the click, and not
        // the scroll call, brought the list back to row 0.
        listView().setSelection(20);
        scroll(20, 5, 40);
        assertEquals(View.VISIBLE, goToTop.getVisibility());
        goToTop.performClick();
        idle();
        assertEquals(0, listView().getFirstVisiblePosition());

        // Going back near the top is expected to hide the button again.
        scroll(2, 5, 40);
        assertEquals(View.GONE, goToTop.getVisibility());
    }

    @Test
    public void tappingARowShowsTheArticleAndBackReturnsToTheList() {
        routes.put(FEED, feed(1, 3, "2"));
        routes.put(API + "get_noi_dung_tin?arcid=2", "<p>Nội dung 2</p>");
        launch();
        // The button is forced visible so the test can check that opening an article hides it.
        activity.findViewById(R.id.btnGoToTop).setVisibility(View.VISIBLE);

        openRow(listView(), 1);
        assertTrue(shown() instanceof ViewArcFragment);
        assertEquals("<p>Nội dung 2</p>", webViewData());
        assertTrue(tracked("view-tintuc"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnGoToTop).getVisibility());

        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof ListArcticleFragment);

        // Article 3 has no route, so its content download fails and the web view shows the failure
        // message instead.
        openRow(listView(), 2);
        assertEquals("Không tải được dữ liệu", webViewData());
    }

    @Test
    public void theSaveItemStoresTheArticleWithItsContentOnce() {
        routes.put(FEED, feed(1, 3, "2"));
        routes.put(API + "get_noi_dung_tin?arcid=1", "<p>Nội dung 1</p>");
        launch();
        openRow(listView(), 0);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving twice must still leave a single stored copy.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals("Đã lưu tin", ShadowToast.getTextOfLatestToast());
        Article[] saved = new Gson().fromJson(savedArc(), Article[].class);
        assertEquals(1, saved.length);
        assertEquals("<p>Nội dung 1</p>", saved[0].content);
    }

    private ListView openSavedList(String savedJson) {
        // The saved list is seeded before launch, and the screen is then opened through the Saved
        // menu item, as a user would open it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("savedArc", savedJson).commit();
        routes.put(FEED, feed(1, 3, "2"));
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_saved);
        idle();
        return (ListView) activity.findViewById(R.id.listSavedArticles);
    }

    @Test
    public void savedArticlesAreListedAndShownOffline() {
        ListView saved = openSavedList("[{\"id\":\"9\",\"title\":\"Tin 9\",\"content\":\"<p>Đã lưu</p>\"}]");
        assertTrue(shown() instanceof ListSavedArcticleFragment);
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
        assertEquals(1, saved.getCount());

        openRow(saved, 0);
        assertEquals("<p>Đã lưu</p>", webViewData());
        // The saved content is shown without any request for that article.
        assertFalse(requested.contains(API + "get_noi_dung_tin?arcid=9"));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).isVisible());
    }

    @Test
    public void deletingSavedArticlesAsksFirst() {
        ListView saved = openSavedList("[{\"id\":\"9\",\"title\":\"Tin 9\"}]");

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_delete_confirm), shadowOf(confirm).getMessage());
        // Declining must leave both the stored list and the shown rows as they were.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(savedArc());
        assertEquals(1, saved.getCount());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the "savedArc" key entirely, not just empties it.
        assertNull(savedArc());
        assertEquals(0, saved.getCount());
        assertEquals(activity.getString(R.string.txt_deletedsavedarc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingASectionLoadsItsFeed() {
        routes.put(FEED, feed(1, 3, "2"));
        routes.put(FEED2, feed(20, 21, "2"));
        launch();

        // Selecting item 1 is expected to go through onNavigationItemSelected and load the second
        // section's feed.
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals(FEED2, ((ListArcticleFragment) shown()).base_url);
        assertEquals(2, listView().getCount());
        assertEquals("Tin 20", titleAt(listView(), 0));
    }

    @Test
    public void remoteSettingsDecideWhenTheInterstitialShows() {
        routes.put(FEED, feed(1, 3, "2"));
        launch();
        // get_cau_hinh has no route here, so the settings download fails and the fragment's
        // defaults are what the test checks.
        assertTrue(((ListArcticleFragment) shown()).isShowInterstitial);
        assertEquals(5, ((ListArcticleFragment) shown()).timeToShowInterstitial);

        routes.put(API + "get_cau_hinh", "{\"intersial\":true,\"timetoshow\":2}");
        launch();
        // With timetoshow 2, the first opened article shows no interstitial and the second shows
        // one.
        openRow(listView(), 0);
        activity.onBackPressed();
        idle();
        assertEquals(0, interstitialsShown());
        openRow(listView(), 1);
        assertEquals(1, interstitialsShown());

        routes.put(API + "get_cau_hinh", "{\"intersial\":false,\"timetoshow\":1}");
        launch();
        // Logs build up across launches within a test, so a count still at 1 means that turning
        // interstitials off showed none.
        openRow(listView(), 0);
        assertEquals(1, interstitialsShown());
    }

    @Test
    public void theRatePromptComesOnTheThirdLaunchNotNowAsksAgainAndYesOpensTheStore() {
        routes.put(FEED, feed(1, 3, "2"));
        // Each pass needs three launches before the prompt. The first pass answers "not now",
        // which starts the count again. The second answers yes, which opens the store and stops
        // the prompt for good.
        for (int i = 0; i < 2; i++) {
            launch();
            assertNull(rateDialog());
            launch();
            assertNull(rateDialog());
            launch();
            rateDialog().getButton(i == 0 ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals("market://details?id=vivian.com.levi24htintuc",
                shadowOf(activity).getNextStartedActivity().getDataString());
        for (int i = 0; i < 3; i++) {
            launch();
            assertNull(rateDialog());
        }
    }

    @Test
    public void aListFragmentRecreatedWithoutItsFeedRestartsTheApp() {
        routes.put(FEED, feed(1, 3, "2"));
        launch();

        // recreate() rebuilds the activity from saved state. The restored list fragment has no
        // feed URL, and the test expects the app to restart: the old activity finishes and a new
        // MainActivity is started.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertTrue(recreated.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
    }
}
