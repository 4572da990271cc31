/*
 * Shows the same choice layout as DvrChoiceSetting but saves a tap straight to the "language"
 * preference, with no request, spinner or rollback. Rows, VALUES and the label array share one
 * index order, so row 1 stores "english", and init maps the stored word back to its row.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;

import java.util.Arrays;

import org.videolan.libvlc.VLCApplication;

/**
 * The app's language, stored under "language" and applied at once. Nothing is sent to the recorder.
 */
public class LanguageSettings extends BaseActivity {
    /**
     * Stored words by row; init looks the preference up here to find the row to mark.
     */
    private static final String[] VALUES = {"cn", "english", "german"};
    private TextView title;
    private ListView list;

    @Override
    protected int setViewId() {
        return R.layout.choice_setting;
    }

    @Override
    protected void findView() {
        title = (TextView) findViewById(R.id.choice_title);
        list = (ListView) findViewById(R.id.choice_list);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        title.setText(R.string.ui_language);
        // Each language is named in itself.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                new String[]{"中文", "English", "Deutsch"}));
        // With nothing stored, "cn" marks the first row.
        list.setItemChecked(Arrays.asList(VALUES).indexOf(PreferenceUtil.getString("language", "cn")), true);
    }

    @Override
    protected void initEvents() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Committed before recreate() so the rebuilt screen's init reads the new word and
                // marks its row.
                PreferenceUtil.commitString("language", VALUES[position]);
                // Rebuilt at once in the new language; BaseActivity applies it here and to later screens.
                recreate();
            }
        });
    }

    @Override
    protected void loadData() {

    }

    public void closeChoice(View view) {
        this.finish();
    }
}
