/*
 * Builds the offline screen in init. It inflates the offline layout and sizes its bars, labels,
 * center block, QR image and icon list as shares of the display's shorter side. The text and the
 * QR image are filled in later by resetTextData, resetTextStatus and resetQRCode, which do nothing
 * until init has set rootlayout. onCreateView returns that same prebuilt view.
 */
package com.alibaba.superhundredscreen.shswork.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.zxing.QRCodeUtil;

//离线状态下显示的界面，会有站点和屏幕基本的信息， 二维码， 屏幕的状态，目前只有离线
public class OffLineFragment extends BaseFragment {
    /**
     * Built by init. Every reset method checks it for null, so calls made before init are ignored.
     */
    private View rootlayout = null;

    /**
     * resetTextData redraws the QR code from this only when it is non-null.
     */
    private String siteUrl = null;
    /**
     * Public no-argument constructor, which Android needs to recreate the fragment.
     */
    public OffLineFragment(){
    }

    @Override
    public void init(Activity activity){
        super.init(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
       rootlayout = inflater.inflate(R.layout.offlinelayout, null);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screensize = new Point();
        display.getSize(screensize);
        // screenH is the shorter display side. At 1920 x 1080 it is 1080, the size used in the
        // examples below.
        int screenH;
        if(screensize.y < screensize.x){
            screenH = screensize.y;
        }else {
            screenH = screensize.x;
        }
        View topbar = rootlayout.findViewById(R.id.layout_topbar);
        ViewGroup.LayoutParams lp = topbar.getLayoutParams();
        // Top bar about 130 px high, full width.
        lp.height = (int)(0.12037037f*screenH);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        topbar.setLayoutParams(lp);

        TextView tv_notel = (TextView)rootlayout.findViewById(R.id.tv_screennote_l);
        // These casts need each view to sit directly inside a RelativeLayout in the layout file;
        // any other parent type throws ClassCastException here.
        RelativeLayout.LayoutParams lpre = (RelativeLayout.LayoutParams)tv_notel.getLayoutParams();
        // Left margin about 55 px. This label and the next three text views share a text size of
        // about 50 px.
        lpre.setMargins((int)(0.050925925f*screenH),0,0,0);
        tv_notel.setLayoutParams(lpre);
        tv_notel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.046296295f*screenH));

        TextView tv_note = (TextView)rootlayout.findViewById(R.id.tv_screennote);
        RelativeLayout.LayoutParams lpre1 = (RelativeLayout.LayoutParams)tv_note.getLayoutParams();
        // The value views wrap their text, each with a left margin of about 40 px.
        lpre1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpre1.setMargins((int)(0.037037037f*screenH),0,0,0);
        tv_note.setLayoutParams(lpre1);
        tv_note.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.046296295f*screenH));

        TextView tv_areal = (TextView)rootlayout.findViewById(R.id.tv_screenarea_l);
        RelativeLayout.LayoutParams lpre2 = (RelativeLayout.LayoutParams)tv_areal.getLayoutParams();
        lpre2.setMargins((int)(0.037037037f*screenH),0,0,0);
        tv_areal.setLayoutParams(lpre2);
        tv_areal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.046296295f*screenH));

        TextView tv_area = (TextView)rootlayout.findViewById(R.id.tv_screenarea);
        RelativeLayout.LayoutParams lpre3 = (RelativeLayout.LayoutParams)tv_area.getLayoutParams();
        lpre3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpre3.setMargins((int)(0.037037037f*screenH),0,0,0);
        tv_area.setLayoutParams(lpre3);
        tv_area.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.046296295f*screenH));

        TextView tv_status = (TextView)rootlayout.findViewById(R.id.tv_status);
        RelativeLayout.LayoutParams lpre4 = (RelativeLayout.LayoutParams)tv_status.getLayoutParams();
        // The status view gets a fixed width of about 280 px, unlike the value views, which wrap
        // their text.
        lpre4.width = (int)(0.25925925f*screenH);
        tv_status.setLayoutParams(lpre4);
        tv_status.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.046296295f*screenH));



        View centerlayout = rootlayout.findViewById(R.id.centerlayout);
        lp = centerlayout.getLayoutParams();
        // Center block about 780 px high and 920 px wide.
        lp.height = (int)(0.7222222f*screenH);
        lp.width = (int)(0.8518519f*screenH);
        // The translation moves the drawn block about 40 px down after layout, without shifting
        // the views around it.
        centerlayout.setTranslationY((int)(0.037037037f*screenH));
        centerlayout.setLayoutParams(lp);

        TextView tvtop = (TextView)rootlayout.findViewById(R.id.tv_top);
        // The title is cut to one line and centred at the top of a row about 145 px high, with
        // about 40 px of top padding and 20 px at each side. Its bold text is about 58 px.
        tvtop.setMaxLines(1);
        RelativeLayout.LayoutParams lpre5 = (RelativeLayout.LayoutParams)tvtop.getLayoutParams();
        lpre5.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpre5.height = (int)(0.13425925f*screenH);
        tvtop.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        tvtop.setPadding((int)(0.018518519f*screenH),(int)(0.037037037f*screenH),(int)(0.018518519f*screenH),0);
        tvtop.setLayoutParams(lpre5);
        tvtop.getPaint().setFakeBoldText(true);
        tvtop.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.053703703f*screenH));

        View bodylayout = rootlayout.findViewById(R.id.bodylayout);
        lp = bodylayout.getLayoutParams();
        // The body is about 450 px high. The QR view below is a 450 px square, so it fills the
        // body's full height, with margins of about 55 px on its left and bottom.
        lp.height = (int)(0.41666666f*screenH);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bodylayout.setLayoutParams(lp);

        View iv_qr = rootlayout.findViewById(R.id.iv_qr);
        RelativeLayout.LayoutParams lpre6 = (RelativeLayout.LayoutParams)iv_qr.getLayoutParams();
        lpre6.height = (int)(0.41666666f*screenH);
        lpre6.width = (int)(0.41666666f*screenH);
        lpre6.setMargins((int)(0.050925925f*screenH), 0,0,(int)(0.050925925f*screenH));
        iv_qr.setLayoutParams(lpre6);

        LinearLayout iconlistlayout = (LinearLayout)rootlayout.findViewById(R.id.iconlist_layout);
        RelativeLayout.LayoutParams lpre7 = (RelativeLayout.LayoutParams)iconlistlayout.getLayoutParams();
        // The icon list matches the body height, wraps its width, and keeps margins of about 55 px
        // on its right and bottom.
        lpre7.height = (int)(0.41666666f*screenH);
        lpre7.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpre7.setMargins(0,0,(int)(0.050925925f*screenH), (int)(0.050925925f*screenH));
        iconlistlayout.setLayoutParams(lpre7);
        // Each child must be a LinearLayout whose first child is an ImageView and whose second is
        // a TextView, or the casts throw. Every icon becomes about an 82 px square, and each text
        // sits in an 82 px tall row at about 46 px.
        for(int i=0;i<iconlistlayout.getChildCount();i++){
            LinearLayout item = (LinearLayout)iconlistlayout.getChildAt(i);
            ImageView ivitem = (ImageView)item.getChildAt(0);
            LinearLayout.LayoutParams lpli = (LinearLayout.LayoutParams)ivitem.getLayoutParams();
            lpli.height = (int)(0.075925924f*screenH);
            lpli.width = (int)(0.075925924f*screenH);
            ivitem.setLayoutParams(lpli);

            TextView tvitem = (TextView)item.getChildAt(1);
            LinearLayout.LayoutParams lpli1 = (LinearLayout.LayoutParams)tvitem.getLayoutParams();
            lpli1.height = (int)(0.075925924f*screenH);
            lpli1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tvitem.setLayoutParams(lpli1);
            tvitem.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.042592593f*screenH));

        }

        View bottomlayout = rootlayout.findViewById(R.id.bottomlayout);
        RelativeLayout.LayoutParams lpre8 = (RelativeLayout.LayoutParams)bottomlayout.getLayoutParams();
        // Bottom bar about 130 px high with about 55 px of padding at each side. Its bold text is
        // about 34 px and wraps its width.
        lpre8.height = (int)(0.12037037f*screenH);
        lpre8.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomlayout.setPadding((int)(0.050925925f*screenH),0,(int)(0.050925925f*screenH),0);
        bottomlayout.setLayoutParams(lpre8);

        TextView tvbottom = (TextView)rootlayout.findViewById(R.id.tv_bottom);
        RelativeLayout.LayoutParams lpre9 = (RelativeLayout.LayoutParams)tvbottom.getLayoutParams();
        lpre9.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tvbottom.setLayoutParams(lpre9);
        tvbottom.getPaint().setFakeBoldText(true);
        tvbottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.031481482f*screenH));



    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns the view built in init and ignores the inflater. If init has not run it returns
        // null, which leaves the fragment with no UI.
        return rootlayout;
    }

    /**
     * Changes only the status text and leaves the other fields as they were.
     */
    public void resetTextStatus(String status){
        if(rootlayout != null) {
            TextView tv_screenstatus = (TextView) rootlayout.findViewById(R.id.tv_status);
            tv_screenstatus.setText(status);
        }

    }
    public void resetTextData(String siteName, String screenNote, String screenArea,  String status){
        if(rootlayout != null){
            TextView tvtop = (TextView)rootlayout.findViewById(R.id.tv_top);
            TextView tv_screennote = (TextView)rootlayout.findViewById(R.id.tv_screennote);
            TextView tv_screenarea = (TextView)rootlayout.findViewById(R.id.tv_screenarea);
            TextView tv_screenstatus = (TextView) rootlayout.findViewById(R.id.tv_status);
            // Appends a fixed welcome suffix; by Java string concatenation, a null siteName shows
            // as the text null.
            tvtop.setText(siteName+"欢迎您");
            tv_screennote.setText(screenNote);
            tv_screenarea.setText(screenArea);
            tv_screenstatus.setText(status);
            if(siteUrl != null){
                resetQRCode(siteUrl);
            }


        }

    }

    public void resetQRCode(String url){
        // Returns and keeps the old bitmap when the root or url is null, or when url is shorter
        // than seven characters. A six-character string is ignored; a seven-character one is
        // encoded.
        if(rootlayout == null || url == null || url.length() < 7){
            return ;
        }
        Log.d("OffLineFragment", "QR URL:"+url);
        ImageView iv_qr = (ImageView)rootlayout.findViewById(R.id.iv_qr);
        // Uses the Activity stored by init, with a different key and drawable from the ones
        // HomeFragment passes.
        Bitmap bm = QRCodeUtil.getQRBitmap(activity, "siteimg", url, R.drawable.qr_pay_icon, true);

        iv_qr.setImageBitmap(bm);
    }
}
