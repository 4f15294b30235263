/*
 * Builds the home screen once, in init. It inflates the layout, encodes a login URL that carries
 * the screen id and the device's physical width and height into a QR bitmap, and sizes each widget
 * as a fixed share of the display's shorter side. onCreateView only hands back that view, so init
 * must run before the fragment is shown.
 */
package com.alibaba.superhundredscreen.shswork.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;
import com.alibaba.superhundredscreen.shswork.zxing.QRCodeUtil;

//首页
public class HomeFragment extends BaseFragment {
    /**
     * Null until init finishes; onCreateView returns whatever it holds.
     */
    RelativeLayout rootlayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Ignores inflater and container and returns the view built in init. If init has not run
        // it returns null, which leaves the fragment with no UI.
        return rootlayout;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.homelayout, null);
        ImageView iv_qr = (ImageView)layout.findViewById(R.id.iv_qr);

        String screenId = DataUtil.getScreenId(activity);
        float[] size = new  float[]{0.0f, 0.0f};
        // size is an output array. Its first entry goes into the URL as screenWidth and its second
        // as screenHeight; each stays 0.0 if it is not written.
        DataUtil.getScreenSizeOfDevice(activity, size);
        String url = "http://mp.example/baiping-login/view.html?screenId="+screenId+"&screenWidth="+size[0]+"&screenHeight="+size[1];
        Log.d("HomeFragment", "QR URL:"+url);

        Bitmap bm = QRCodeUtil.getQRBitmap(activity, "mainimg", url, R.drawable.qr_icon, true);

        iv_qr.setImageBitmap(bm);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screensize = new Point();
        display.getSize(screensize);
        // screenH is the shorter display side, in either orientation. Every size below scales from
        // it.
        int screenH;
        if(screensize.y <screensize.x){
             screenH = screensize.y;
        }else{
            screenH = screensize.x;
        }


        View view = layout.findViewById(R.id.centerlayout);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // For a 1920 x 1080 display screenH is 1080, so the center block is about 760 px high and
        // 720 px wide.
        lp.height = (int)(0.7037037f*screenH);
        lp.width = (int)(0.6666667f*screenH);
        view.setLayoutParams(lp);


        lp = iv_qr.getLayoutParams();
        // The QR view is square, about 470 px a side at 1080.
        lp.height = (int)(0.4351852f*screenH);
        lp.width = lp.height;
        iv_qr.setLayoutParams(lp);

        TextView tvtop = (TextView)layout.findViewById(R.id.tv_top);
        tvtop.getPaint().setFakeBoldText(true);
        // Sizes are raw pixels (COMPLEX_UNIT_PX), so they follow screen resolution rather than
        // density. At 1080 the title text is about 68 px in a row about 140 px high.
        tvtop.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.062962964f*screenH));
        lp = tvtop.getLayoutParams();
        lp.height = (int)(0.12962963f*screenH);
        tvtop.setLayoutParams(lp);

        view = layout.findViewById(R.id.bottomlayout);
        lp = view.getLayoutParams();
        // At 1080 the bottom bar is about 100 px high and full width, and its text is about 48 px.
        lp.height = (int)(0.09259259f*screenH);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(lp);

        TextView tvbottom = (TextView)layout.findViewById(R.id.tv_bottom);
        tvbottom.getPaint().setFakeBoldText(true);
        tvbottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.044444446f*screenH));
        // Stored last, after every view is sized.
        this.rootlayout = layout;

    }
    public void resetData(){

    }

}
