/*
 * Displays one article's HTML in a WebView, taken either from the article's cached content or
 * downloaded from loadUrl with GetStringFromURL, and can add the article to the JSON list of saved
 * articles in default shared preferences. Callers must set the article, the URL and the flags
 * through the setters before the view is created, because onCreateView uses them to choose offline
 * or online display. The download task is kept in a field so that onStop can cancel it while it
 * runs and onStart can start a new load after such a cancel. Downloaded HTML is written back into
 * article.content, so later displays of the same Article object reuse it.
 */
package vivian.com.levi24htintuc.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import vivian.com.levi24htintuc.R;
import vivian.com.levi24htintuc.base.BaseFragment;
import vivian.com.levi24htintuc.common.GetStringFromURL;
import vivian.com.levi24htintuc.model.Article;

public class ViewArcFragment extends BaseFragment {


    private GetStringFromURL getHTML;
    /**
     * Defaults mean online loading with the save menu shown; the saved-list screen turns on
     * offline mode and hides saving.
     */
    private boolean  isViewOffline=false, isBtnSaveShow=true;
    private Article article;

    private String loadUrl;
    private WebView webViewArticle;
    public Article  GetViewingArticle(){
        return article;
    }

    public ViewArcFragment(){

    }

    public void setBtnSaveShow(boolean btnSaveShow ){
        isBtnSaveShow = btnSaveShow;
    }

    public void setViewOffline(boolean viewOffline){
        isViewOffline = viewOffline;
    }

    public void setArticle(Article article){
        this.article= article;
    }


    public void setLoadUrl(String url){
        this.loadUrl = url;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Restarts loading only when the last download was cancelled, as stopTask does during
        // onStop; a finished task is left alone.
        if(getHTML!=null && getHTML.isCancelled())
            viewOnline();
    }

    @Override
    public void onStop(){
        super.onStop();

        stopTask();
    }
    public void stopTask(){

        // Only a running task is cancelled; pending or finished tasks are untouched.
        if(getHTML!=null)
            if(getHTML.getStatus() == AsyncTask.Status.RUNNING)
                getHTML.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.fragment_view_arc, container, false);
        webViewArticle = (WebView) v.findViewById(R.id.webViewArticle);
        webViewArticle.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webViewArticle.getSettings().setSupportZoom(true);
        webViewArticle.getSettings().setBuiltInZoomControls(true);
        // Software rendering is applied only on API level 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webViewArticle.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webViewArticle.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with a fixed failure message.
                webViewArticle.loadDataWithBaseURL(null, "Không tải được dữ liệu", "text/html", "utf-8", null);
            }
        });
        // Offline mode never downloads; without cached content the WebView stays blank.
        if(isViewOffline)
            viewOffline();
        else
            viewOnline();
        track("view-tintuc");
        return v;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // The save menu appears only when saving is allowed.
        if (isBtnSaveShow) ShowMenu(menu, "viewArc");

    }


    private void viewOnline()
    {
        try{
            // Cached content avoids a network request.
            if(article.content!=null){
                webViewArticle.loadDataWithBaseURL(null,article.content, "text/html", "utf-8",null);
                return;
            }

            getHTML = new GetStringFromURL(loadUrl);
        }
        catch (Exception ex)
        {
            // Any exception here, such as reading content when no article was set, restarts the
            // app instead of loading.
            RestartApp();
            return;
        }
        getHTML.setDataDownloadListener(new GetStringFromURL.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                // Stored before the null substitution, so a null result leaves content null and
                // the next display downloads again.
                article.content=data;
                if(data==null) data= "Không tải được dữ liệu";
                webViewArticle.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
            @Override
            public void dataDownloadFailed() {
                webViewArticle.loadDataWithBaseURL(null,"Không tải được dữ liệu", "text/html", "utf-8",null);
            }
            @Override
            public void dataStartDownload() {
                // Shows a loading message while the download runs.
                webViewArticle.loadDataWithBaseURL(null,"Đang tải dữ liệu", "text/html", "utf-8",null);
            }
        });

        getHTML.execute();
    }
    private void viewOffline()
    {

        // Nothing is loaded when content is null.
        if(article.content!=null){
            webViewArticle.loadDataWithBaseURL(null,article.content, "text/html", "utf-8",null);
        }
    }

    public void savearc(){
        String olddata_json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedArc", null);
        ArrayList<Article> newlist_saved_arcs=new ArrayList<>();
        Gson gson = new Gson();
        if(olddata_json != null){
            Article[] old_saved_article = gson.fromJson(olddata_json, Article[].class);
            // Saved articles are collected into a fresh list that is then written back in full.
            Collections.addAll(newlist_saved_arcs, old_saved_article);
        }
        boolean tmp_found=false;
        for (Article value:newlist_saved_arcs
                ) {
            // Duplicates are detected by id: with saved ids a and b, saving b sets tmp_found and
            // leaves the list unchanged.
            if (value.id.compareTo(article.id)==0) {
                tmp_found=true;
                break;
            }

        }
        if (!tmp_found)
            newlist_saved_arcs.add(article);
        // The whole list is written back, including any downloaded content, which the saved list
        // later shows offline.
        String json = gson.toJson(newlist_saved_arcs);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("savedArc",json).commit();
        // The toast is shown even when the article was already saved.
        ShowToast("Đã lưu tin");
    }

}
