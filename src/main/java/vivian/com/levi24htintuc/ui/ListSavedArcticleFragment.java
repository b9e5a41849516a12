/*
 * Shows the articles stored as a JSON array under the "savedArc" default shared preference in a
 * list, lets the user wipe that store after a confirmation dialog, and opens a tapped article in a
 * ViewArcFragment set up for offline reading. onCreate builds the adapter around arrArticles and
 * loads the stored articles into it, and onCreateView, which Android calls after onCreate,
 * attaches that same adapter to the ListView. The list, the adapter and the preference key are
 * shared by the load, the delete action and the click handler.
 */
package vivian.com.levi24htintuc.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;

import vivian.com.levi24htintuc.R;
import vivian.com.levi24htintuc.adapter.ListArticleAdapter;
import vivian.com.levi24htintuc.base.BaseFragment;
import vivian.com.levi24htintuc.common.Common;
import vivian.com.levi24htintuc.model.Article;

public class ListSavedArcticleFragment extends BaseFragment {
    /**
     * Backing list owned by this fragment and handed to the adapter, so a ListView position is
     * also an index here; loading, clearing and the click handler all work on this one list.
     */
    private ArrayList<Article> arrArticles = new ArrayList<>();

    private ListArticleAdapter listArticlesAdapter;
    Gson gson = new Gson();
    Common common=new Common();
    public ListSavedArcticleFragment() {
        // Turns off the base fragment's drop-down action bar for this screen.
        isShowingDropDownActionBar=false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ShowMenu(menu,"listSavedArc");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Retaining the instance keeps arrArticles and the adapter across configuration changes
        // instead of rebuilding them.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_list_saved_arcticle, container,
                false);
        ListView listArticle= (ListView) rootView.findViewById(R.id.listSavedArticles);
        listArticle.setAdapter(listArticlesAdapter);
        listArticle.setOnItemClickListener(new ListViewClickLisenter());
        return listArticle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width,height;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size =common.getDisplaySize(display);
        // Thumbnail size comes from the screen width: a 1080 px wide display gives floor(1080 /
        // 4.2) = 257 px wide and floor(1080 / 4.8) = 225 px tall.
        width = (int) Math.floor(size.x / 4.2);
        height = (int) Math.floor(size.x / 4.8);
        // The placeholder is resized to the same size as the thumbnails.
        Drawable placeholder=common.ResizeImage(getActivity(),R.mipmap.placeholder,width,height);
        listArticlesAdapter = new ListArticleAdapter(getActivity(), R.layout.activity_main, arrArticles);
        listArticlesAdapter.height=height;
        listArticlesAdapter.width=width;
        listArticlesAdapter.placeholder=placeholder;
        // Runs after the adapter exists, because loading notifies the adapter.
        fillArctileToArrayList();
    }

    private void fillArctileToArrayList() {
        // Null both when nothing was ever saved and after deleteSavedArc stores null.
        String olddata_json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("savedArc", null);

        if(olddata_json != null){
            // Each parsed article is appended without clearing first, so a second call would list
            // the entries twice.
            Article [] result_arcs = gson.fromJson(olddata_json, Article[].class);
            for (Article value:result_arcs
                    ) {
                arrArticles.add(value);
            }
            listArticlesAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Asks for confirmation before removing every saved article.
     */
    public void deleteSavedArc(){
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.txt_delete_confirm));
        alertDialog.setCancelable(true);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.strBtnYes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // commit() writes synchronously; the list is then cleared and the adapter
                        // notified so the screen empties at once.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("savedArc", null).commit();
                        arrArticles.clear();
                        listArticlesAdapter.notifyDataSetChanged();
                        ShowToast(getString(R.string.txt_deletedsavedarc));

                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.strBtnNo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    public class ListViewClickLisenter implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            {
                // Builds the viewer from the stored Article, whose saved content is what offline
                // mode shows.
                ViewArcFragment viewArticle = new ViewArcFragment();
                // The load URL is built from the article id.
                viewArticle.setLoadUrl("http://api.example/api/get_noi_dung_tin?arcid="+arrArticles.get(position).id);
                viewArticle.setArticle(arrArticles.get(position));
                viewArticle.isShowingDropDownActionBar = false;
                // Offline mode shows article.content without a network request, and the save menu
                // is hidden because the article is already saved.
                viewArticle.setViewOffline(true);
                viewArticle.setBtnSaveShow(false);
                // Added to the back stack so Back returns to this list.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,viewArticle,"viewSavedArcFragment").addToBackStack(null).commit();
            }
        }
    }
}
