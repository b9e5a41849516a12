/*
 * Shows a scrolling list of articles fetched as JSON from base_url, loading the first page on
 * create, newer items on swipe refresh and further pages as the user nears the end of the list.
 * All three paths download through GetStringFromURL and merge results into arrArticles, the list
 * the adapter displays, via fillArctileToArrayList. The getStringFromURLTask field holds the
 * latest download, which onStop cancels. Tapping a row opens the article in ViewArcFragment and
 * counts toward an interstitial ad, and the loaded list is cached in shared preferences under
 * base_url for use when the first load fails.
 */
package vivian.com.levi24htintuc.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;
import java.util.Collections;

import vivian.com.levi24htintuc.R;
import vivian.com.levi24htintuc.adapter.ListArticleAdapter;
import vivian.com.levi24htintuc.base.BaseFragment;
import vivian.com.levi24htintuc.common.Common;
import vivian.com.levi24htintuc.common.GetStringFromURL;
import vivian.com.levi24htintuc.model.Article;

public class ListArcticleFragment extends BaseFragment {

    /**
     * Must be set before onCreate, since the first load, the cache key and the scroll listener all
     * read it; a null value makes the download constructor throw and the app restart.
     */
    public String base_url;
    private ListArticleAdapter listViewAdapter;
    Common common = new Common();
    private InterstitialAd interstitial;
    private AdRequest adRequest;
    /**
     * Backing list shared with the adapter; every merge changes this instance in place so
     * notifyDataSetChanged picks it up.
     */
    private ArrayList<Article> arrArticles = new ArrayList<Article>();
    Gson gson = new Gson();
    /**
     * Keeps a recreated view from building and loading another interstitial; cleared only after an
     * ad is shown, so the next onCreateView loads a fresh one.
     */
    private boolean isIntertitialLoading = false;
    private ListView listViewArticle;
    /**
     * Taps since the last shown interstitial; reset only when an ad actually shows.
     */
    private int countArcViewed = 0;
    public int timeToShowInterstitial = 5;
    public boolean isShowInterstitial = true;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Latest download from any of the three paths; each new request replaces it, so stopTask can
     * reach only the most recent one.
     */
    GetStringFromURL getStringFromURLTask;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_main, null);
        listViewArticle = (ListView) v.findViewById(R.id.listArticles);
        // The adapter already exists here because onCreate runs before onCreateView.
        listViewArticle.setAdapter(listViewAdapter);
        listViewArticle.setOnItemClickListener(new ListViewClickLisenter());
        // Each new view gets a fresh scroll listener with reset paging state, capturing base_url
        // as it is now.
        listViewArticle.setOnScrollListener(new EndlessScrollListener(base_url));

        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.fragment_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshList();
            }
        });

        if (!isIntertitialLoading) {
            isIntertitialLoading = true;
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("3F159B6AEA348B22")
                    .build();
            interstitial.loadAd(adRequest);
        }

        return v;
    }
    public void displayInterstitial(){
        // Shows the ad only when it has finished loading and ads are enabled; otherwise the tap
        // count keeps growing, so each later tap tries again.
        if (interstitial.isLoaded() && isShowInterstitial) {
            interstitial.show();
            isIntertitialLoading = false;
            countArcViewed = 0;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = common.getDisplaySize(display);
        // Thumbnail size depends on screen width only: on a 1080-pixel-wide screen width is
        // floor(1080 / 4.2) = 257 and height floor(1080 / 4.8) = 225.
        int width = (int) Math.floor(size.x / 4.2);
        int height = (int) Math.floor(size.x / 4.8);

        // The placeholder is made at the same size the thumbnails are resized to.
        Drawable placeholder = common.ResizeImage(getActivity(), R.mipmap.placeholder, width, height);

        // The adapter receives arrArticles itself, so later merges into that list reach the screen
        // after notifyDataSetChanged.
        listViewAdapter = new ListArticleAdapter(getActivity().getApplicationContext(), R.layout.activity_main, arrArticles);
        listViewAdapter.height = height;
        listViewAdapter.width = width;
        listViewAdapter.placeholder = placeholder;

        // The first download starts before any view exists; its success path touches only the list
        // and the adapter, both ready at this point.
        populateFirstArticlesData();
        track("list-tintuc");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        ShowMenu(menu, "main");
    }

    private void populateFirstArticlesData()
    {
        try{
            getStringFromURLTask = new GetStringFromURL(base_url);
        }catch(Exception e){
            RestartApp();
            return;
        }

        getStringFromURLTask.setDataDownloadListener(new GetStringFromURL.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                // Merges as a page load, which appends unseen items and caches the list, then sets
                // up the rating prompt.
                fillArctileToArrayList(data, false);
                DismissProgressDialog();
                rateApp();
            }
            @Override
            public void dataDownloadFailed() {
                DismissProgressDialog();
                ShowToast("Không tải được dữ liệu");
                // Falls back to the list cached under base_url by an earlier successful load.
                displayOldData();
            }
            @Override
            public void dataStartDownload() {
                ShowProgressDialog("Đang tải dữ liệu");
            }
        });

        getStringFromURLTask.execute();
    }


    /**
     * Runs on the swipe gesture; both outcomes stop the spinner, and a success merges as a refresh
     * so newer items go on top.
     */
    public void refreshList(){
        try{
            getStringFromURLTask = new GetStringFromURL(base_url);
        }catch(Exception e){
            RestartApp();
            return;
        }
        getStringFromURLTask.setDataDownloadListener(new GetStringFromURL.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                mSwipeRefreshLayout.setRefreshing(false);
                fillArctileToArrayList(data, true);
            }
            @Override
            public void dataDownloadFailed() {
                mSwipeRefreshLayout.setRefreshing(false);
                ShowToast("Không tải được dữ liệu");
            }
            @Override
            public void dataStartDownload() {
                ShowToast("Đang tải dữ liệu");
            }
        });

        getStringFromURLTask.execute();
    }

    /**
     * Parses json as an array of Article and merges it into arrArticles, skipping any item whose
     * id is already there. A page load appends new items and re-saves the whole list; a refresh
     * prepends them, or replaces the list when 50 are new, and tells the user whether anything
     * changed. Each incoming item is compared with every stored one, so the cost grows with both
     * sizes.
     */
    private void fillArctileToArrayList(String json, boolean isRefresh)
    {
        Article[] resultArcs;

        // Unparsable JSON shows the failure toast and leaves the list and adapter untouched.
        try {
            resultArcs = gson.fromJson(json, Article[].class);
        } catch (Exception e) {
            ShowToast("Không tải được dữ liệu");
            return;
        }

        if (!isRefresh) {
            ArrayList<Article> tmp = new ArrayList<Article>();
            for(Article value : resultArcs){
                boolean found = false;
                for(Article checkvalue : arrArticles){
                    // A compareTo result of zero means equal ids, so the incoming item is dropped
                    // as already shown.
                    if(value.id.compareTo(checkvalue.id) == 0){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    tmp.add(value);
                }
            }
            // Unseen items go to the end of the list in the feed's order.
            for(Article newarc : tmp){
                arrArticles.add(newarc);
            }

            // The cache under base_url holds everything loaded so far, including later pages, and
            // is what displayOldData reads back.
            saveCurrentList(base_url, arrArticles);
        }else{
            ArrayList<Article> tmp = new ArrayList<Article>();
            for(Article value : resultArcs){
                boolean found = false;
                for(Article checkvalue : arrArticles){
                    if(value.id.compareTo(checkvalue.id) == 0){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    tmp.add(value);
                }
            }

            // When exactly 50 incoming items are unseen, the stored list is replaced by the full
            // result and scrolled to the top; any other count, say 3, prepends just those items. A
            // refresh does not update the cached copy.
            if(tmp.size() == 50){
                arrArticles.clear();
                Collections.addAll(arrArticles, resultArcs);
                listViewArticle.setSelection(0);
            }else {
                // The new items go on top of the list, in the feed's order.
                arrArticles.addAll(0, tmp);
            }
            // The toast reports whether any unseen item arrived.
            if (tmp.size() == 0) {
                ShowToast("Chưa có tin mới hơn");
            } else {
                ShowToast("Dữ liệu đã được cập nhật");
            }
        }
        // Runs after every successful parse so the list redraws with the merged data.
        listViewAdapter.notifyDataSetChanged();
    }
    private void saveCurrentList(String title, ArrayList<Article> arl){
        // Cache the current list under the given key
        String json = gson.toJson(arl);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit writes synchronously, here on the main thread.
        prefs.edit().putString(title, json).commit();
    }

    private void displayOldData() {
        String olddata_json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(base_url, null);

        // Nothing changes when no list was cached under base_url.
        if (olddata_json != null) {
            Article[] article = gson.fromJson(olddata_json, Article[].class);
            Collections.addAll(arrArticles, article);
            listViewAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Counts the tap, tries the interstitial once the count reaches timeToShowInterstitial, then
     * replaces the container with ViewArcFragment for the tapped article and hides the go-to-top
     * button.
     */
    public class ListViewClickLisenter implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            countArcViewed++;
            // With the default of 5, the fifth tap and every tap after it try the ad until one
            // shows and resets the count.
            if(countArcViewed >= timeToShowInterstitial){
                displayInterstitial();
            }

            ViewArcFragment viewArcFragment = new ViewArcFragment();
            // Position i indexes arrArticles directly, which matches the rows because the adapter
            // shows that same list.
            viewArcFragment.setLoadUrl("http://api.example/api/get_noi_dung_tin?arcid="+ arrArticles.get(i).id);
            viewArcFragment.setArticle(arrArticles.get(i));
            // addToBackStack lets Back return to this list.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, viewArcFragment, "viewArcFragment").addToBackStack(null).commit();

            ImageButton btngotoTop = (ImageButton)getActivity().findViewById(R.id.btnGoToTop);
            btngotoTop.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the next page when the user scrolls within visibleThreshold rows of the end, and
     * shows or hides the go-to-top button by scroll position.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        // Minimum number of items below the current scroll position
        // before loading more.
        private int visibleThreshold = 5;
        // The total number of items after the last load
        private int previousTotal = 0;
        // True while waiting for the last set of data to load.
        private boolean loading = true;

        /**
         * Base feed address fixed when the listener is built; page requests add a page parameter
         * to it.
         */
        private String loadUrl;

        public EndlessScrollListener(String url) {
            loadUrl = url;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount,
                             final int totalItemCount) {
            // A growth in the item count means the last page arrived, and that is what re-enables
            // loading; a failed page re-enables it in its callback.
            if (loading && totalItemCount > previousTotal) {
                // The previous load has finished
                loading = false;
                // Because loading starts true and previousTotal at 0, nothing is requested until
                // the first page has put items in the list.
                previousTotal = totalItemCount;
            }

            // If not currently loading and the visibleThreshold has been
            // breached, load the next page.
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                // With 40 items, 8 visible and the first visible at 27, 40 - 8 = 32 is at most 5 +
                // 27 = 32, so a page loads. Lists under 10 items never page, and loading stays
                // false so later scrolls test again.
                if(totalItemCount < 10){ return; }
                loading = true;

                // The page token comes from the item five from the end, since totalItemCount
                // equals the size of arrArticles: with 40 items it is
                // arrArticles.get(35).nextpage, added after page=.
                final String url = loadUrl.contains("?") ? (loadUrl+"&page=") : (loadUrl+"?page=");
                try{
                    getStringFromURLTask = new GetStringFromURL(url + arrArticles.get(totalItemCount - 5).nextpage);
                }catch(Exception e){
                    RestartApp();
                    return;
                }

                getStringFromURLTask.setDataDownloadListener(new GetStringFromURL.DataDownloadListener() {
                    @Override
                    public void dataDownloadedSuccessfully(String data) {
                        // The merge also re-saves the whole list to the cache under base_url.
                        fillArctileToArrayList(data, false);
                    }
                    @Override
                    public void dataDownloadFailed() {
                        loading = false;
                        ShowToast("Không tải được dữ liệu");
                    }
                    @Override
                    public void dataStartDownload() {
                        ShowToast("Đang tải thêm dữ liệu");
                    }
                });

                getStringFromURLTask.execute();
            }

            // Past row 10 the button shows and its click jumps the list to the top; it hides when
            // the first visible row drops below 10 in a list longer than 10, and at exactly row 10
            // it stays as it was.
            if (firstVisibleItem > 10) {
                final ImageButton btngotoTop = (ImageButton) getActivity().findViewById(R.id.btnGoToTop);
                btngotoTop.setVisibility(View.VISIBLE);
                // A new click listener is set on every scroll event past row 10, each replacing
                // the last.
                btngotoTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ListView lvArticleList = (ListView) getActivity().findViewById(R.id.listArticles);
                        lvArticleList.setSelection(0);
                    }
                });
            } else if (totalItemCount > 10 && firstVisibleItem < 10) {
                ImageButton btngotoTop = (ImageButton) getActivity().findViewById(R.id.btnGoToTop);
                btngotoTop.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // Cancelling the latest download means its onPostExecute, and so its listener callbacks,
        // will not run.
        stopTask();
    }

    public void stopTask()
    {
        // Only a running task is cancelled; a pending or finished one is left alone.
        if (getStringFromURLTask != null && getStringFromURLTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            getStringFromURLTask.cancel(true);
        }
    }

    /**
     * Builds the rating dialog from string resources and hands it to AppRate, configured with a
     * minimum of 3 launches and 0 days before prompting; the buttons get no listeners of their own
     * here.
     */
    private void rateApp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rateTitle))
                .setMessage(getString(R.string.rateMessage))
                .setPositiveButton(getString(R.string.rateYes), null)
                .setNegativeButton(getString(R.string.rateNo), null)
                .setNeutralButton(getString(R.string.rateNotNow), null);

        new AppRate(getActivity())
                .setCustomDialog(builder)
                .setMinDaysUntilPrompt(0)
                .setMinLaunchesUntilPrompt(3)
                .init();
    }
}
