/*
 * Runs a settings screen for a recorder that it reaches over HTTP. Each device action sends a GET
 * command through the shared Volley queue, converts the XML reply to JSON with XmlToJson and
 * treats Function.Status 0 (or Function.Value 1 for the first format step) as success.
 * PreferenceUtil keeps local copies under "audio", "voiceTip", "shrinkTime", "automatic",
 * "picture", "subsection" and "gravity". init and onResume paint the widgets from these copies,
 * and the switch listeners write a copy only after the device confirms, flipping the switch back
 * on failure. Factory reset either clears preferences or waits one second on a Timer, hops to the
 * main thread through closeHandler and reads the full device state with getDvrState.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Holds the widgets, the shared confirmation dialog and progress HUD, and the button labels that
 * every confirmation dialog reuses.
 */
public class RecSetting extends BaseActivity {
    private ShSwitchView voiceSet, shrinkTime_setting, voiceTip_setting, automaticSwitchover;
    /**
     * Filled in init from two string resources and handed to every NormalDialog built by
     * showTipDialog as its two button texts.
     */
    private String[] mStringBts;
    private TextView pictureShow, subsectionShow, gravityInductionShow, app_version_number;
    /**
     * Holds the most recent confirmation dialog. restoreFactorySettings and formatSD read it right
     * after showTipDialog assigns it, and their button listeners dismiss it.
     */
    private NormalDialog dialog;
    /**
     * Replaced by every showProgress call. Network callbacks dismiss whatever HUD the field holds
     * when the reply arrives, so an action must create its HUD before it queues its request.
     */
    private KProgressHUD kProgressHUD;
    private TextView dvr_version_number;
    /**
     * Assigned in getDvrVersionNumber and read only by that method's success callback, which shows
     * the app's own versionName next to the device version.
     */
    private PackageInfo packageInfo;

    @Override
    protected void findView() {
        voiceSet = (ShSwitchView) findViewById(R.id.voice_setting);
        shrinkTime_setting = (ShSwitchView) findViewById(R.id.shrinkTime_setting);
        voiceTip_setting = (ShSwitchView) findViewById(R.id.voiceTip_setting);
        automaticSwitchover = (ShSwitchView) findViewById(R.id.automatic_switchover);
        pictureShow = (TextView) findViewById(R.id.picture_show);
        subsectionShow = (TextView) findViewById(R.id.subsection_show);
        gravityInductionShow = (TextView) findViewById(R.id.gravity_induction_show);
        app_version_number = (TextView) findViewById(R.id.app_version_number);
        dvr_version_number = (TextView) findViewById(R.id.dvr_version_number);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Two labels: index 0 and index 1 become the two dialog buttons in showTipDialog.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        // When the key is missing, the second argument is returned, so on a fresh install voiceTip
        // starts off.
        String voiceTip = PreferenceUtil.getString("voiceTip", "off");
        if (voiceTip.equals("on")) {
            voiceTip_setting.setOn(true);
        } else {
            voiceTip_setting.setOn(false);
        }
        String shrinkTime =PreferenceUtil.getString("shrinkTime", "off");
        if (shrinkTime.equals("on")) {
            shrinkTime_setting.setOn(true);
        } else {
            shrinkTime_setting.setOn(false);
        }
        String audio = PreferenceUtil.getString("audio", "off");
        if (audio.equals("on")) {
            voiceSet.setOn(true);
        } else {
            voiceSet.setOn(false);
        }
        // Unlike the other three, "automatic" defaults to "on", so a fresh install shows only this
        // switch on. Both factory-reset paths also end with it on.
        String automatic = PreferenceUtil.getString("automatic", "on");
        if (automatic.equals("on")) {
            automaticSwitchover.setOn(true);
        } else {
            automaticSwitchover.setOn(false);
        }
        // The reply arrives later on the main thread, so the two version texts keep their layout
        // values until the device answers.
        getDvrVersionNumber();
    }

    /**
     * Asks the device for its version with command 3012. On Status 0 it writes the reply's String
     * field into dvr_version_number and the app versionName into app_version_number. A nonzero
     * Status shows the nobanben toast, a network error or timeout shows the lianjieshibai toast,
     * and an unparsable reply is only logged.
     */
    private void getDvrVersionNumber() {
        PackageManager pm=getPackageManager();
        try {
             // If the lookup fails, packageInfo stays null. It is read only in the success branch
             // below.
             packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3012",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // XmlToJson turns the XML body into a JSONObject whose Function object
                        // carries Status and, for this command, String.
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject json = jsonObject.getJSONObject("Function");
                            int status = json.getInt("Status");
                            if (status == 0) {
                                dvr_version_number.setText(json.getString("String"));
                                // The app version is written only in this branch, so it appears
                                // only when the device answers with Status 0. For example,
                                // versionName "1.2" is shown as "Ver 1.2".
                                app_version_number.setText("Ver " +packageInfo.versionName);
                            } else {
                                Toast.makeText(RecSetting.this, R.string.nobanben, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply without a Function object or an integer Status ends here,
                            // with no text changed and no toast.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(RecSetting.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // DefaultRetryPolicy(500000, 0, ...) gives one attempt with a 500000 ms (500 s) timeout
        // and no retries. Every request in this class uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers both listeners on the main thread, which is why the callbacks update
        // views and show toasts directly.
        VLCApplication.queue.add(request);
    }

    @Override
    protected void initEvents() {
        setVoice();
        setShrinkTime();
        setVoiceTip();
        modeSwitchover();
    }

    /**
     * Sends command 8005 with par=1 or par=0 to match the new switch position. "voiceTip" is
     * written only on Status 0. A nonzero Status, an unparsable reply or a network error puts the
     * switch back to the opposite position, dismisses the HUD and shows a fail toast, leaving the
     * preference unchanged.
     */
    private void setVoiceTip() {
        voiceTip_setting.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {
                    // The HUD is shown before the request is queued because every callback below
                    // dismisses kProgressHUD.
                    showProgress(getString(R.string.voiceTipNowOpen));
                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8005&par=1",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                    try {
                                        JSONObject json = jsonObject.getJSONObject("Function");
                                        int status = json.getInt("Status");
                                        if (status == 0) {
                                            // Each path in both callbacks dismisses the HUD, so it
                                            // never stays up once a reply or error has arrived.
                                            kProgressHUD.dismiss();
                                            // The preference changes only after the device
                                            // confirms, so "voiceTip" follows the device and not
                                            // just the switch.
                                            PreferenceUtil.commitString("voiceTip", "on");
                                            Toast.makeText(RecSetting.this, R.string.voiceTipOpenSuccess, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The device refused par=1, so the switch goes back
                                            // off.
                                            voiceTip_setting.setOn(false);
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.voiceTipOpenFail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A malformed reply is handled like a refusal: the switch
                                        // reverts and the fail toast is shown.
                                        voiceTip_setting.setOn(false);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.voiceTipOpenFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A network failure, or no answer within the 500 s timeout,
                                    // lands here and reverts the switch to off.
                                    voiceTip_setting.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.voiceTipOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                } else {
                    showProgress(getString(R.string.voiceTipNowClose));
                    // The same command with par=0 asks the device to turn the setting off.
                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8005&par=0",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                    try {
                                        JSONObject json = jsonObject.getJSONObject("Function");
                                        int status = json.getInt("Status");
                                        if (status == 0) {
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.voiceTipCloseSuccess, Toast.LENGTH_SHORT).show();
                                            PreferenceUtil.commitString("voiceTip", "off");
                                        } else {
                                            // The close was refused, so the switch goes back on
                                            // and "voiceTip" keeps its old value.
                                            voiceTip_setting.setOn(true);
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.voiceTipCloseFail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        voiceTip_setting.setOn(true);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.voiceTipCloseFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A network failure during close leaves the device state
                                    // unknown to the app, and the switch is shown on again.
                                    voiceTip_setting.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.voiceTipCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                }
            }
        });
    }

    /**
     * Follows the same pattern as setVoiceTip, using command 8004 and the preference "shrinkTime".
     * After a device reset, getDvrState reads this setting back from Status index 16, but only
     * when the device lists 8004 in its Cmd array.
     */
    private void setShrinkTime() {
        shrinkTime_setting.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {
                    showProgress(getString(R.string.shrinkTimeNowOpen));
                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8004&par=1",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                    try {
                                        JSONObject json = jsonObject.getJSONObject("Function");
                                        int status = json.getInt("Status");
                                        if (status == 0) {
                                            kProgressHUD.dismiss();
                                            // Written only on Status 0. For example, a reply of
                                            // Status 1 leaves "shrinkTime" at "off" and flips the
                                            // switch back.
                                            PreferenceUtil.commitString("shrinkTime", "on");
                                            Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenSuccess, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Reverts to off because the open was not confirmed.
                                            shrinkTime_setting.setOn(false);
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenFail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        shrinkTime_setting.setOn(false);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    shrinkTime_setting.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                } else {
                    showProgress(getString(R.string.shrinkTimeNowClose));
                    // par=0 is the close request for command 8004.
                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8004&par=0",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                    try {
                                        JSONObject json = jsonObject.getJSONObject("Function");
                                        int status = json.getInt("Status");
                                        if (status == 0) {
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseSuccess, Toast.LENGTH_SHORT).show();
                                            PreferenceUtil.commitString("shrinkTime", "off");
                                        } else {
                                            // Reverts to on because the close was not confirmed.
                                            shrinkTime_setting.setOn(true);
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseFail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        shrinkTime_setting.setOn(true);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A transport error while closing restores the switch to on.
                                    shrinkTime_setting.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                }
            }
        });
    }

    /**
     * Works only on local state: it stores "on" or "off" under "automatic" with no device call, so
     * there is no HUD and no revert path.
     */
    private void modeSwitchover() {
        automaticSwitchover.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {
                    PreferenceUtil.commitString("automatic","on");
                } else {
                    PreferenceUtil.commitString("automatic","off");
                }
            }
        });
    }

    /**
     * Builds a new NormalDialog titled R.string.tip, with centred content, 15.5 text size on both
     * buttons, widthScale 0.85 and the two labels from mStringBts, then shows it. The field is
     * assigned before show(), so callers can attach button listeners as soon as this returns.
     */
    private void showTipDialog(String content) {
        dialog = new NormalDialog(RecSetting.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(content)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // Turned off after show() so that a tap outside the dialog does not close it without
        // running either button handler.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Creates and shows a new indeterminate spinner with the given label and a 0.5 background dim,
     * and stores it in kProgressHUD. The user can cancel it, but cancelling only hides it: the
     * queued request still runs, and its callback later calls dismiss on the field.
     */
    private void showProgress(String str) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(str);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * Sends command 2007 with par=1 or par=0 and keeps "audio" in step with the device on success.
     * On failure it reverts the switch. After a reset, getDvrState reads this setting back from
     * Status index 7.
     */
    private void setVoice() {
        voiceSet.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {
                    showProgress(getString(R.string.vioceNowOpen));
                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=1",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                    try {
                                        JSONObject json = jsonObject.getJSONObject("Function");
                                        int status = json.getInt("Status");
                                        if (status == 0) {
                                            kProgressHUD.dismiss();
                                            // Committed only after Status 0, so a refused or
                                            // failed request leaves "audio" at its previous value.
                                            PreferenceUtil.commitString("audio", "on");
                                            Toast.makeText(RecSetting.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The device did not turn audio on, so the switch goes
                                            // back off.
                                            voiceSet.setOn(false);
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        voiceSet.setOn(false);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    voiceSet.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                } else {
                    showProgress(getString(R.string.vioceNowClose));
                    // par=0 is the close request for command 2007.
                    StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=0",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                    try {
                                        JSONObject json = jsonObject.getJSONObject("Function");
                                        int status = json.getInt("Status");
                                        if (status == 0) {
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                            PreferenceUtil.commitString("audio", "off");
                                        } else {
                                            // The close was refused, so the switch shows on again.
                                            voiceSet.setOn(true);
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        voiceSet.setOn(true);
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A network error during close restores the switch to on.
                                    voiceSet.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected int setViewId() {
        return R.layout.daza_setting;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the "isRecVideoPlayer" flag to false on every resume.
        PreferenceUtil.commitBoolean("isRecVideoPlayer", false);
        String picture = PreferenceUtil.getString("picture", "1080");
        // Only "1080" gives the 1080p text. Any other value, such as "720", shows 1280*720p.
        if (picture.equals("1080")) {
            pictureShow.setText("1920*1080p");
        } else {
            pictureShow.setText("1280*720p");
        }
        String subsection =PreferenceUtil.getString("subsection", "3");
        // The known values are "0", "3", "5" and "10"; any other value leaves the text as it was.
        // With the default "3" the row shows threeMinutes.
        switch (subsection) {
            case "0":
                subsectionShow.setText(R.string.close);
                break;
            case "3":
                subsectionShow.setText(R.string.threeMinutes);
                break;
            case "5":
                subsectionShow.setText(R.string.fiveMinutes);
                break;
            case "10":
                subsectionShow.setText(R.string.tenMinutes);
                break;
        }
        String gravity = PreferenceUtil.getString("gravity", "mid");
        // The known values are "close", "low", "mid" and "gao", matching what getDvrState writes;
        // any other value leaves the text untouched. The default "mid" shows zhonglinmin.
        switch (gravity) {
            case "close":
                gravityInductionShow.setText(R.string.close);
                break;
            case "low":
                gravityInductionShow.setText(R.string.dilinmin);
                break;
            case "mid":
                gravityInductionShow.setText(R.string.zhonglinmin);
                break;
            case "gao":
                gravityInductionShow.setText(R.string.gaolinmin);
                break;
        }
    }

    /**
     * Finishes this activity; the View argument is not used.
     */
    public void colseSetting(View view) {
        this.finish();
    }

    /**
     * Confirms with a dialog and then sends command 3011. On Status 0 the next step depends on
     * VLCApplication.isConectMSTAR. A nonzero Status, an unparsable reply or a network error
     * dismisses the HUD and shows factoryResetFail.
     */
    public void restoreFactorySettings(View view) {
        showTipDialog(getString(R.string.factoryReset));
        // Depends on showTipDialog having just assigned dialog. The first listener runs the reset
        // and the second only closes the dialog.
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // The confirmation dialog closes before the HUD appears, so the two are
                        // never on screen together.
                        dialog.dismiss();
                        showProgress(getString(R.string.factoryResetNow));
                        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3011",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                        try {
                                            JSONObject json = jsonObject.getJSONObject("Function");
                                            int status = json.getInt("Status");
                                            if (status == 0) {
                                                // When isConectMSTAR is set, the app clears its own
                                                // preferences and shows fixed defaults without
                                                // asking the device. Otherwise the real post-reset
                                                // values are read back through getDvrState().
                                                if (VLCApplication.isConectMSTAR) {
                                                    // removeAll() also drops "automatic", "shrinkTime"
                                                    // and "voiceTip", so their switches show init()'s
                                                    // getString defaults ("on", "off" and "off").
                                                    PreferenceUtil.removeAll();
                                                    // These fixed texts and switch positions are applied
                                                    // directly to the widgets. onResume later repaints
                                                    // the three rows from the now-empty preferences,
                                                    // which yield the defaults "1080", "3" and "mid".
                                                    pictureShow.setText("1920*1080p");
                                                    subsectionShow.setText(R.string.threeMinutes);
                                                    gravityInductionShow.setText(R.string.middleGravity);
                                                    voiceSet.setOn(false);
                                                    shrinkTime_setting.setOn(false);
                                                    voiceTip_setting.setOn(false);
                                                    automaticSwitchover.setOn(true);
                                                    kProgressHUD.dismiss();
                                                    Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // give the recorder a moment, then read back its reset state
                                                    Timer timer = new Timer();
                                                    // The task runs once on the Timer's own thread after
                                                    // 1000 ms. It touches no views and only posts
                                                    // message 1 to closeHandler, which runs getDvrState
                                                    // on the main thread.
                                                    timer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            closeHandler.sendEmptyMessage(1);
                                                            // Cancelling after the single run ends the Timer
                                                            // thread, so no idle background thread remains.
                                                            timer.cancel();
                                                        }
                                                    }, 1000);
                                                }
                                            } else {
                                                // The device refused the reset, so nothing local
                                                // changes.
                                                kProgressHUD.dismiss();
                                                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // Covers network failure and timeout. The HUD closes and
                                        // no preference or widget is touched.
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        VLCApplication.queue.add(request);
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so it is bound to that thread's looper. It ignores msg.what and calls getDvrState
     * for any message.
     */
    Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getDvrState();
        }
    };

    /**
     * Reads the device's full state with command 3014 after a reset. Function.Status is an array
     * read by fixed positions: index 3 drives subsectionShow, 10 gravityInductionShow, 2
     * pictureShow, 7 voiceSet, and 16 and 17 the two optional switches. Each value updates its
     * widget and overwrites the matching preference in the string form that init and onResume
     * expect.
     */
    private void getDvrState() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80?custom=1&cmd=3014",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        JSONObject json;
                        try {
                            json = jsonObject.getJSONObject("Function");
                            // Both Status and Cmd must be JSON arrays here. A single Status value
                            // makes getJSONArray throw and ends in the fail toast.
                            JSONArray array = json.getJSONArray("Status");
                            JSONArray cmdArray = json.getJSONArray("Cmd");
                            // Maps 0 to 3 onto the stored values "0", "3", "5" and "10". For
                            // example, Status[3] = 2 writes "5" and shows fiveMinutes. Values
                            // outside 0 to 3 change neither the text nor the preference.
                            switch (array.getInt(3)) {
                                case 0:
                                    subsectionShow.setText(R.string.close);
                                    PreferenceUtil.commitString("subsection","0");
                                    break;
                                case 1:
                                    subsectionShow.setText(R.string.threeMinutes);
                                    PreferenceUtil.commitString("subsection","3");
                                    break;
                                case 2:
                                    subsectionShow.setText(R.string.fiveMinutes);
                                    PreferenceUtil.commitString("subsection","5");
                                    break;
                                case 3:
                                    subsectionShow.setText(R.string.tenMinutes);
                                    PreferenceUtil.commitString("subsection","10");
                                    break;
                            }
                            // Maps 0 to 3 onto "close", "low", "mid" and "gao". For example,
                            // Status[10] = 3 writes "gao" and shows gaolinmin. Any other value
                            // leaves both untouched.
                            switch (array.getInt(10)) {
                                case 0:
                                    gravityInductionShow.setText(R.string.close);
                                    PreferenceUtil.commitString("gravity","close");
                                    break;
                                case 1:
                                    gravityInductionShow.setText(R.string.dilinmin);
                                    PreferenceUtil.commitString("gravity","low");
                                    break;
                                case 2:
                                    gravityInductionShow.setText(R.string.zhonglinmin);
                                    PreferenceUtil.commitString("gravity","mid");
                                    break;
                                case 3:
                                    gravityInductionShow.setText(R.string.gaolinmin);
                                    PreferenceUtil.commitString("gravity","gao");
                                    break;
                            }
                            // Only 1 selects 720p. A value of 0, or any other value, falls through
                            // to 1080p and "1080".
                            if (array.getInt(2) == 1) {
                                pictureShow.setText("1280*720p");
                                PreferenceUtil.commitString("picture","720");
                            } else {
                                pictureShow.setText("1920*1080p");
                                PreferenceUtil.commitString("picture","1080");
                            }
                            // Only 1 turns audio on; every other value turns it off and writes
                            // "off".
                            if (array.getInt(7) == 1) {
                                voiceSet.setOn(true);
                                PreferenceUtil.commitString("audio","on");
                            } else {
                                voiceSet.setOn(false);
                                PreferenceUtil.commitString("audio","off");
                            }
                            // optional settings are only read when the device lists their command
                            for (int i = 0; i < cmdArray.length(); i++) {
                                // 8004 and 8005 are the commands that setShrinkTime and
                                // setVoiceTip send. A code listed twice just applies the same
                                // value again, and a code that is absent leaves its switch and
                                // preference as they were.
                                if (cmdArray.getInt(i) == 8004) {
                                    // Index 16 is read only when 8004 is listed, so a device that
                                    // omits the command can send a shorter Status array without
                                    // causing an exception.
                                    if (array.getInt(16) == 1) {
                                        shrinkTime_setting.setOn(true);
                                        PreferenceUtil.commitString("shrinkTime","on");
                                    } else {
                                        shrinkTime_setting.setOn(false);
                                        PreferenceUtil.commitString("shrinkTime","off");
                                    }
                                }
                                if (cmdArray.getInt(i) == 8005) {
                                    // Index 17 is read only when 8005 is listed. An array that
                                    // lists the command but is too short throws and ends in the
                                    // fail toast.
                                    if (array.getInt(17) == 1) {
                                        voiceTip_setting.setOn(true);
                                        PreferenceUtil.commitString("voiceTip","on");
                                    } else {
                                        voiceTip_setting.setOn(false);
                                        PreferenceUtil.commitString("voiceTip","off");
                                    }
                                }
                            }
                            // The reply carries no value for automatic switching, so it is reset
                            // locally to "on", matching init's default.
                            PreferenceUtil.commitString("automatic","on");
                            automaticSwitchover.setOn(true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            // Any JSONException, including an index past the end of Status, stops
                            // the updates at that point. Values already applied above stay
                            // applied, but the fail toast is shown.
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure or timeout leaves every widget and preference as it
                        // was before this read.
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    public void setPicture(View view) {
        // Opens PictureSetting. When this screen returns to the front, onResume repaints
        // pictureShow from "picture".
        startActivity(new Intent(RecSetting.this, PictureSetting.class));
    }

    public void setSubsection(View view) {
        // Opens VideoSegmentation. subsectionShow is refreshed from "subsection" in onResume.
        startActivity(new Intent(RecSetting.this, VideoSegmentation.class));
    }

    public void gravitySetting(View view) {
        // Opens GravityInduction. gravityInductionShow is refreshed from "gravity" in onResume.
        startActivity(new Intent(RecSetting.this, GravityInduction.class));
    }

    /**
     * Uses the same confirm-then-request shape as restoreFactorySettings, but checks the first
     * reply by Function.Value instead of Status.
     */
    public void formatSD(View view) {
        showTipDialog(getString(R.string.formatSDCard));
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        showProgress(getString(R.string.formatSDCardNow));
                        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                        try {
                                            JSONObject json = jsonObject.getJSONObject("Function");
                                            int value = json.getInt("Value");
                                            // Formatting happens in two steps. Command 3024 must
                                            // answer Value == 1 before formatNow() sends 3010. Any
                                            // other value or reply ends with the fail toast, and
                                            // the HUD from this step stays up until formatNow()
                                            // dismisses it.
                                            if (value == 1) {
                                                formatNow();
                                            } else {
                                                // For example, a reply of Value 0 stops the process
                                                // here without sending command 3010.
                                                kProgressHUD.dismiss();
                                                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            kProgressHUD.dismiss();
                                            Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // A network error on the first step ends the process
                                        // before formatNow is reached.
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        VLCApplication.queue.add(request);
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Sends the second format command, 3010 with par=1, and closes the HUD started by formatSD on
     * every outcome: a success toast on Status 0, otherwise a fail toast, including for an
     * unparsable reply or a network error. It creates no HUD of its own, so it must only be called
     * while formatSD's HUD is held in kProgressHUD.
     */
    private void formatNow() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3010&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject json = jsonObject.getJSONObject("Function");
                            int status = json.getInt("Status");
                            if (status == 0) {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.formatSDCardSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A transport failure on the second step also shows formatSDCardFail.
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    public void setCaptureMode(View view) {
        // Opens CaptureMode; nothing on this screen is refreshed from it.
        startActivity(new Intent(RecSetting.this, CaptureMode.class));
    }

    public void setLanguage(View view) {
        // Opens LanguageSettings; this screen's own texts are not reloaded here.
        startActivity(new Intent(RecSetting.this, LanguageSettings.class));
    }
}
