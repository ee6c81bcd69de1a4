/*
 * Builds a settings list whose row labels come from one of two string-array pairs, chosen by
 * premium status, and routes each tapped row either to the upgrade purchase or to a MenuWrapper
 * action. The storage-directory row shows the saved preference and changes when the folder picker
 * returns a path. The activity registers as a premium listener, so a purchase result rebuilds the
 * list and logo; onDestroy removes that registration. Activity results reach the billing helper
 * and MenuWrapper here, and also reach the annotated handler for the directory request.
 */
package com.lorreria.vidgrid.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgrid.adapter.SettingsAdapter;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.inapp.VGIabHelper;
import com.lorreria.vidgrid.utils.MenuWrapper;
import com.lorreria.vidgridfree.R;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.activity_settings)
public class SettingsActivity extends VGActivity implements VGIabHelper.Listener {

    @ViewById(R.id.listSettings)
    protected ListView listSettings;

    private String[] titles;
    private String[] subtitles;

    private SettingsAdapter adapter;

    private VGIabHelper iabHelper;

    @AfterViews
    protected void setupControls(){

        // The billing helper is pointed at this activity so that upgrade flows can start from it.
        iabHelper = TheApp.getApp().getIabHelper();
        iabHelper.setActivity(this);
        TheApp.getApp().addPremiumListener(this);

        if (!TheApp.getApp().isPremium()) {
            titles = getResources().getStringArray(R.array.SettingsTitles);
            subtitles = getResources().getStringArray(R.array.SettingsSubtitles);
        }
        else {
            titles = getResources().getStringArray(R.array.SettingsTitlesAwesome);
            subtitles = getResources().getStringArray(R.array.SettingsSubtitlesAwesome);
        }

        // Index 2 is the storage row in both array pairs, so each subtitles array needs at least
        // three entries or this line throws.
        subtitles[2] = TheApp.getApp().getPrefs().getStorageDir();
        adapter = new SettingsAdapter(this, titles, subtitles);
        listSettings.setAdapter(adapter);

        listSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Actions are tied to row positions, so reordering the string arrays also means
                // reordering these cases; positions outside 0 to 6 do nothing.
                switch (index){
                    case 0: iabHelper.startUpgradeFlow(SettingsActivity.this);
                            break;
                    case 1: MenuWrapper.myCollages(SettingsActivity.this);
                            break;
                    case 2: MenuWrapper.selectDir(SettingsActivity.this);
                            break;
                    case 3: MenuWrapper.rateTheApp(SettingsActivity.this);
                            break;
                    case 4: MenuWrapper.share(SettingsActivity.this);
                            break;
                    case 5: MenuWrapper.contactUs(SettingsActivity.this);
                            break;
                    case 6: MenuWrapper.privacyPolicy(SettingsActivity.this);
                            break;
                }
            }
        });
    }

    // Handles results for request code MenuWrapper.RC_SELECT_DIR. The chosen path is saved and shown in row 2.
    @OnActivityResult(MenuWrapper.RC_SELECT_DIR)
    protected void selectDirResult(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            String folderLocation = data.getExtras().getString(
                "RESULT_PATH");

            // If the picker returns a file rather than a folder, its parent folder is stored
            // instead; for example "/sdcard/Movies/a.mp4" becomes "/sdcard/Movies".
            File f = new File(folderLocation);
            if (!f.isDirectory()) {
                folderLocation = f.getParent();
            }

            TheApp.getApp().getPrefs().setStorageDir(folderLocation);

            // This writes into the same array that setupControls handed to the adapter, then asks
            // the adapter to redraw, so the list is not rebuilt.
            subtitles[2] = folderLocation;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPremiumResult(boolean isPremium) {
        // A premium change swaps which title and subtitle arrays apply, so the whole list is
        // rebuilt and the logo is refreshed to match.
        setupControls();
        setupLogo();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown so that premium results no longer call back into a destroyed
        // activity.
        TheApp.getApp().removePremiumListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // iabHelper stays null until setupControls has run, and this check guards that window.
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        // Every result is also offered to MenuWrapper along with its request code.
        MenuWrapper.onSelectCollageResult(this, requestCode, resultCode, data);
    }
}
