/*
 * Stands in for the com.lamerman file-dialog library (com.lamerman.FileDialog), which no package
 * registry serves: a small file picker with the same extras (START_PATH, SELECT_ON_CLICK,
 * CAN_SELECT_DIR, ICON in; RESULT_PATH out).
 */
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files of a folder. A tap on a folder (or "..") moves into it; a tap on a
 * file returns it at once with SELECT_ON_CLICK, otherwise selects it for the Select button. With
 * CAN_SELECT_DIR, Select with no file selected returns the shown folder.
 */
public class FileDialog extends ListActivity {

    private static final String START_PATH = "START_PATH";
    private static final String SELECT_ON_CLICK = "SELECT_ON_CLICK";
    private static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    private static final String ICON = "ICON";
    private static final String RESULT_PATH = "RESULT_PATH";

    private static final String UP = "..";

    private boolean selectOnClick;
    private boolean canSelectDir;
    private File currentDir;
    private File selectedFile;
    private List<File> entries = new ArrayList<File>();
    private TextView textPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        String startPath = intent.getStringExtra(START_PATH);
        selectOnClick = intent.getBooleanExtra(SELECT_ON_CLICK, false);
        canSelectDir = intent.getBooleanExtra(CAN_SELECT_DIR, false);
        int icon = intent.getIntExtra(ICON, 0);

        ImageView iconView = (ImageView) findViewById(R.id.fdIcon);
        if (icon > 0) {
            iconView.setImageResource(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
        textPath = (TextView) findViewById(R.id.fdPath);

        View buttonSelect = findViewById(R.id.fdButtonSelect);
        buttonSelect.setVisibility(canSelectDir || !selectOnClick ? View.VISIBLE : View.GONE);
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFile != null) {
                    returnPath(selectedFile);
                } else if (canSelectDir) {
                    returnPath(currentDir);
                }
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        showDir(new File(startPath != null ? startPath : "/"));
    }

    /** Lists dir: ".." first when it has a parent, then its folders, then its files, by name. */
    private void showDir(File dir) {
        currentDir = dir;
        selectedFile = null;
        entries.clear();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add(UP);
        }
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                entries.add(f);
                names.add(f.getName() + "/");
            }
        }
        for (File f : files) {
            if (!f.isDirectory()) {
                entries.add(f);
                names.add(f.getName());
            }
        }
        textPath.setText(dir.getAbsolutePath());
        getListView().clearChoices();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            showDir(f);
        } else if (selectOnClick) {
            returnPath(f);
        } else {
            selectedFile = f;
            l.setItemChecked(position, true);
        }
    }

    private void returnPath(File f) {
        Intent data = new Intent();
        data.putExtra(RESULT_PATH, f.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
