/*
 * Holds the icon, title and sponsored-marker views of one app row; it looks them up once in the
 * constructor, so binding does not search the view tree again.
 */
package com.veldaren.rocketl.allapps;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xdev.messenger.plus.R;

class SearchAppsViewHolder extends RecyclerView.ViewHolder {
    ImageView iv;
    TextView tv;
    TextView adTv;

    SearchAppsViewHolder(View v) {
        super(v);
        iv = (ImageView) v.findViewById(R.id.search_app_iv);
        tv = (TextView) v.findViewById(R.id.search_app_tv);
        adTv = (TextView) v.findViewById(R.id.search_app_ad_tv);
    }
}
