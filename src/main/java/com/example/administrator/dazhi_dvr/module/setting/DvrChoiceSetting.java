/*
 * Subclasses supply only the hooks. This class builds the list from labels(), maps the stored
 * preference back to a row through values(), and keeps that row in current, which the tap handler
 * and the reply callbacks share. Each tap creates a spinner held in kProgressHUD and queues one
 * GET on the app-wide Volley queue; its callbacks later dismiss whatever spinner that field then
 * holds. The reply's XML is converted to JSON and read from its Function object before anything is
 * stored.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * One recorder setting picked from a list. The stored choice is marked; a tap sends the setting's
 * command with par = the row's index, and only on Status 0 is the choice stored and marked.
 */
public abstract class DvrChoiceSetting extends BaseActivity {
    private TextView title;
    private ListView list;
    private KProgressHUD kProgressHUD;
    /**
     * Taken once in init. The reply callback indexes it by the tapped row, so it needs an entry
     * for every label.
     */
    private String[] values;
    /**
     * Row of the stored choice; indexOf makes it -1 when the stored value is not in values().
     */
    private int current;

    protected abstract int titleId();

    protected abstract int cmd();

    /** Preference key, its default, and the values stored for par 0, 1, ... */
    protected abstract String key();

    /**
     * Used when nothing is stored under key(); init finds a row only if this is one of values().
     */
    protected abstract String defValue();

    /**
     * Indexed by row, so its order must match labels(), whose row index is sent as par.
     */
    protected abstract String[] values();

    /** Row labels, in par order. */
    protected abstract String[] labels();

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
        title.setText(titleId());
        values = values();
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels()));
        // With nothing stored, GravityInduction looks up "mid", finds index 2 and marks the third
        // row.
        current = Arrays.asList(values).indexOf(PreferenceUtil.getString(key(), defValue()));
        list.setItemChecked(current, true);
    }

    @Override
    protected void initEvents() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tap has moved the mark; it stays on the current choice until the recorder agrees.
                list.setItemChecked(current, true);
                showProgress(getString(R.string.choiceNow));
                // For example, the third row of CaptureMode sends cmd=1002&par=2; the queue's
                // stack rewrites the host.
                StringRequest request = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=" + cmd() + "&par=" + position,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                JSONObject jsonObject2 = XmlToJson.convertXml2Json(response.toString());
                                try {
                                    // A reply without Function or Status throws JSONException and,
                                    // like a non-zero Status, ends at the failure toast below.
                                    JSONObject json = jsonObject2.getJSONObject("Function");
                                    if (json.getInt("Status") == 0) {
                                        // Stores the value, not the label: VideoSegmentation's
                                        // fourth row stores "10".
                                        PreferenceUtil.commitString(key(), values[position]);
                                        current = position;
                                        // Needed because the tap handler moved the mark back to
                                        // the old row.
                                        list.setItemChecked(current, true);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(DvrChoiceSetting.this, R.string.choiceSuccess, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                kProgressHUD.dismiss();
                                Toast.makeText(DvrChoiceSetting.this, R.string.choiceFail, Toast.LENGTH_SHORT).show();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Network errors and timeouts end here; the preference and the
                                // mark keep the old choice.
                                kProgressHUD.dismiss();
                                Toast.makeText(DvrChoiceSetting.this, R.string.choiceFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                // Zero retries, so the command is sent once, with a 500000 ms timeout for that
                // attempt.
                request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(request);
            }
        });
    }

    @Override
    protected void loadData() {

    }

    private void showProgress(String str) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(str);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    public void closeChoice(View view) {
        this.finish();
    }
}
