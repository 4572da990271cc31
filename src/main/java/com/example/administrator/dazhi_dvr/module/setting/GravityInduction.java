/*
 * Fills in DvrChoiceSetting's hooks for G-sensor sensitivity. Stored values are words while par is
 * the row index, so tapping the last row sends par 3 but stores "gao". With nothing stored, "mid"
 * marks the third row.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import com.example.administrator.dazhi_dvr.R;

/** G-sensor sensitivity: cmd 2011, par 0..3 = off, low, middle, high. */
public class GravityInduction extends DvrChoiceSetting {

    @Override
    protected int titleId() {
        return R.string.ui_gsensor;
    }

    @Override
    protected int cmd() {
        return 2011;
    }

    @Override
    protected String key() {
        return "gravity";
    }

    @Override
    protected String defValue() {
        return "mid";
    }

    @Override
    protected String[] values() {
        return new String[]{"close", "low", "mid", "gao"};
    }

    @Override
    protected String[] labels() {
        return new String[]{getString(R.string.close), getString(R.string.dilinmin),
                getString(R.string.zhonglinmin), getString(R.string.gaolinmin)};
    }
}
