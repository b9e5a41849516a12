/*
 * Gives every app fragment the same base behaviour. It opts into the options menu and inflates the
 * main menu. On each resume it switches the action bar between the section drop-down and a plain
 * title, depending on isShowingDropDownActionBar. It also offers helpers for toasts, one progress
 * dialog, restarting the app, and screen tracking through a single Tracker shared by all
 * fragments.
 */
package vivian.com.levi24htintuc.base;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import vivian.com.levi24htintuc.MainActivity;
import vivian.com.levi24htintuc.R;
import vivian.com.levi24htintuc.common.Tracker;

public class BaseFragment extends Fragment {

    /**
     * Static, so every fragment instance reports through the same tracker.
     */
    private static final Tracker tracker = new Tracker();

    /** The action bar shows the section drop-down while a fragment that wants it is showing. */
    public boolean isShowingDropDownActionBar = true;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is never called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        // The mode is set on every resume, so the fragment that comes back after Back puts its own
        // mode back. The tests expect the saved list to show the standard mode.
        actionBar.setNavigationMode(isShowingDropDownActionBar ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD);
        // The title is shown only when the drop-down is hidden, because the drop-down takes the
        // title's place.
        actionBar.setDisplayShowTitleEnabled(!isShowingDropDownActionBar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Shows the menu items of the given screen: "main" (the article list), "listSavedArc" (the
     * saved articles) or "viewArc" (an article).
     */
    public void ShowMenu(Menu menu, String screen) {
        // Each item is shown for exactly one screen name, and any other name hides all three. The
        // screen must not be null, because equals is called on it.
        menu.findItem(R.id.action_saved).setVisible(screen.equals("main"));
        menu.findItem(R.id.action_delete).setVisible(screen.equals("listSavedArc"));
        menu.findItem(R.id.action_save).setVisible(screen.equals("viewArc"));
    }

    public void ShowToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void ShowProgressDialog(String message) {
        // The dialog is kept so DismissProgressDialog can close it. The final true makes it
        // indeterminate, with no progress value.
        progressDialog = ProgressDialog.show(getActivity(), null, message, true);
    }

    public void DismissProgressDialog() {
        // A call made before any dialog was shown, or after it closed, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Starts a fresh MainActivity in place of the one showing. */
    public void RestartApp() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Used together, these flags clear the current task, so the new MainActivity is the only
        // activity in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    public void track(String screenName) {
        tracker.track(screenName, getActivity());
    }
}
