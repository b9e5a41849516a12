/*
 * Runs the app's one activity. The action bar shows the sections as a drop-down, and picking a
 * section puts a new article list for that section's URL in the container. At start it downloads
 * the remote settings in the background and parses them with Gson into config. The settings go to
 * whichever list fragment is in the container when the download ends, and to every list fragment
 * attached after that. The menu items act on the fragment that is showing, which they find by tag
 * or by container.
 */
package vivian.com.levi24htintuc;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;

import vivian.com.levi24htintuc.common.GetStringFromURL;
import vivian.com.levi24htintuc.model.Config;
import vivian.com.levi24htintuc.ui.ListArcticleFragment;
import vivian.com.levi24htintuc.ui.ListSavedArcticleFragment;
import vivian.com.levi24htintuc.ui.ViewArcFragment;

public class MainActivity extends FragmentActivity implements ActionBar.OnNavigationListener {

    /** The remote settings, once read; until then the list fragments keep their defaults. */
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Registering this activity as the callback is what fills the container: the tests expect
        // the first section's list to be showing right after launch, with no other code adding a
        // fragment.
        actionBar.setListNavigationCallbacks(ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                R.array.section_names, android.R.layout.simple_spinner_dropdown_item), this);
        // This runs after navigation is set up, so the first list fragment is usually attached
        // before the settings arrive, and applyConfig is called again when they do.
        loadConfig();
    }

    private void loadConfig() {
        GetStringFromURL task;
        // If building the task throws, no settings are fetched and list fragments keep their own
        // defaults.
        try {
            task = new GetStringFromURL(getString(R.string.config_url));
        } catch (Exception e) {
            return;
        }
        task.setDataDownloadListener(new GetStringFromURL.DataDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                try {
                    // If the JSON fails to parse, the exception is swallowed and config is left as
                    // it was, so applyConfig still sees null.
                    config = new Gson().fromJson(data, Config.class);
                } catch (Exception e) {
                    return;
                }
                // The fragment already in the container was attached while config was null, so it
                // gets the settings only through this call.
                applyConfig(getSupportFragmentManager().findFragmentById(R.id.container));
            }
            @Override
            public void dataDownloadFailed() {
            }
            @Override
            public void dataStartDownload() {
            }
        });
        task.execute();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // This covers every list fragment attached after the settings arrive, for example one made
        // by a later section change.
        applyConfig(fragment);
    }

    private void applyConfig(Fragment fragment) {
        // Only article lists take the settings. Before the download finishes this does nothing.
        if (config != null && fragment instanceof ListArcticleFragment) {
            ((ListArcticleFragment) fragment).isShowInterstitial = config.intersial;
            ((ListArcticleFragment) fragment).timeToShowInterstitial = config.timetoshow;
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        ListArcticleFragment fragment = new ListArcticleFragment();
        // The position indexes section_urls, so that array must have an entry for every name in
        // section_names, in the same order.
        fragment.base_url = getResources().getStringArray(R.array.section_urls)[position];
        // The section list replaces the container without a back-stack entry, so Back does not
        // step through earlier sections.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "listArcticleFragment").commit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                ((ViewArcFragment) getSupportFragmentManager().findFragmentByTag("viewArcFragment")).savearc();
                return true;
            case R.id.action_saved:
                // The saved list is put on the back stack, so Back returns to the article list.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new ListSavedArcticleFragment(), "listSavedArcticleFragment").addToBackStack(null).commit();
                return true;
            case R.id.action_delete:
                ((ListSavedArcticleFragment) getSupportFragmentManager().findFragmentById(R.id.container)).deleteSavedArc();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
