/*
 * Runs a full-screen display app. It builds the root layout, a no-network popup, a home and an
 * offline fragment, and a hidden debug tap area, then chooses on each push status update which
 * page to show. statusUpdate calls updateCurrentView, which reads stored config (modification
 * times, initialization flag, the server/client time pair, the schedule list) and picks the home
 * page, the offline page or a WebViewActivity loading the scheduled URL. cur_begintime,
 * cur_endtime and forceFresh carry the playing slot between calls, so the page reloads only when
 * the slot changes or a reload is forced. init must run first, since it creates the handler,
 * layouts and fragments every other method uses.
 */
package com.alibaba.superhundredscreen.shswork.manager;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.dfbrowser.DFJsPlugin;
import com.alibaba.dfbrowser.DFPluginCallback;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.data.JsonUtil;
import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;
import com.alibaba.superhundredscreen.shswork.net.PushListener;
import com.alibaba.superhundredscreen.shswork.net.PushService;
import com.alibaba.superhundredscreen.shswork.view.BaseFragment;
import com.alibaba.superhundredscreen.shswork.view.HomeFragment;
import com.alibaba.superhundredscreen.shswork.view.OffLineFragment;
import com.alibaba.superhundredscreen.shswork.view.TestView;
import com.alibaba.superhundredscreen.shswork.view.WebViewActivity;

public class SHSManager implements PushListener {
	FrameLayout rootlayout;
	FrameLayout mainlayout;
	FrameLayout loadlayout;
	TextView tv_nonet;
	View offlineview;
	RelativeLayout poplayout;
	
	
	/**
	 * Bound to the activity's main looper in init; UI work requested from push callbacks is posted
	 * through it.
	 */
	public Handler handler = null;
	private FragmentActivity activity = null;
	
	
	BaseFragment currentFragment = null;
	public HomeFragment  homefragment = null;
	public OffLineFragment  offlinefragment = null;

	
	
	/**
	 * Push payloads are forwarded to it, and it is asked for the server time.
	 */
	private CommandManager commandManager = null;
	/**
	 * Set only by updateConnectStatus; decides between the main and offline pages and which status
	 * text is shown.
	 */
	private boolean connectSuccess = false;
	
	/**
	 * Begin and end of the slot last shown, as returned by DataUtil.conVersionSecheduleTime;
	 * updateSchedule zeroes them so the next comparison counts as a change.
	 */
	long cur_begintime = 0;
	long cur_endtime = 0;
	
	/**
	 * Last modification times taken from ConfigData; a stored value only triggers a refresh when
	 * it is larger than these.
	 */
	long screenModifiedTime = 0;
	long scheduleModifiedTime = 0;
	/**
	 * Set by updateSchedule and cleared after one forced showPageMain in updateCurrentView.
	 */
	boolean forceFresh = false;
	
	/**
	 * Static and possibly null; every use here checks it first.
	 */
	public static WebViewActivity webViewActivity = null;
	public TestView testview;
	
	public void init(FragmentActivity fmactivity)
	{
		activity = fmactivity;
		PushService.getInstance().setPushInterface(this);
		handler =  new Handler(activity.getMainLooper());
		commandManager = new CommandManager(this,activity);
		rootlayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.mainframe, null);
		mainlayout = (FrameLayout)rootlayout.findViewById(R.id.mainlayout);	
		loadlayout = (FrameLayout)rootlayout.findViewById(R.id.loadlayout);	
		poplayout = (RelativeLayout)rootlayout.findViewById(R.id.poplayout);
		
		activity.setContentView(rootlayout);
		
		
		//make view----------------------------------------------------------------------------------------
		WindowManager manager = activity.getWindowManager();
		Display display = manager.getDefaultDisplay();
		Point screensize = new Point();
		display.getSize(screensize);
		// The smaller side keeps the popup the same size in portrait and landscape, e.g. 1920x1080
		// gives 1080.
		int shortside =  0;
		if(screensize.y<screensize.x)
			shortside = screensize.y;
		else shortside = screensize.x;
		
		LayoutInflater inflater=LayoutInflater.from(fmactivity);
    	offlineview = inflater.inflate(R.layout.alert_no_net, null);
    	tv_nonet = (TextView) offlineview.findViewById(R.id.tv);
		// With a short side of 1080 this gives a popup of about 550 by 250 pixels, centred.
		RelativeLayout.LayoutParams poplayoutdata = new RelativeLayout.LayoutParams((int) (0.5092593F * shortside), (int) (0.23148148F * shortside));
		poplayoutdata.addRule(RelativeLayout.CENTER_IN_PARENT);		
		poplayout.addView(offlineview, poplayoutdata);
		// Stays hidden until showNoNetNotice.
		offlineview.setVisibility(View.GONE);
		
		//make fragments and btns-----------------------------------------------------------------------------
		homefragment = new HomeFragment();
		homefragment.init(activity);
		
		offlinefragment = new OffLineFragment();
		offlinefragment.init(activity);
		
		// invisible area in the bottom-right corner; tapping it repeatedly opens the debug view
		View clickview = new View(activity);
		
		// An 80dp square pinned to the bottom-right of the pop layer.
		RelativeLayout.LayoutParams clickdata = new RelativeLayout.LayoutParams(DataUtil.dip2px(activity, 80), DataUtil.dip2px(activity, 80));
		clickdata.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clickdata.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		poplayout.addView(clickview, clickdata);
		
        clickview.setOnClickListener(new View.OnClickListener() 
        {  
            @Override  
            public void onClick(View v) 
            {
    			// Taps are counted only while the debug view is not showing.
    			if(testview==null || testview.testview.getVisibility()!=View.VISIBLE)
    			{
    				long currenttime = System.currentTimeMillis();
    				// The 3 s window runs from the first tap of a sequence, not the latest one.
    				// The first tap sets the count to 0, the sixth shows the warning toast (count
    				// 5), and the tenth opens the debug view (count 9).
    				if(currenttime - openDebugTime>3000)
    				{
    					openDebugCount = 0;
    					openDebugTime = currenttime;
    				}
    				else
    				{
    					openDebugCount++;
    					if(openDebugCount==5)
    					{
    						Toast.makeText(activity, "继续连点将进入调试模式", Toast.LENGTH_SHORT).show();
    					}
    					if(openDebugCount>8)
    					{
    						Toast.makeText(activity, "处于调试模式", Toast.LENGTH_SHORT).show();
    						showTestView();
    					}
    				}
    			}
            }
        });
		
        //End make----------------------------------------------------------------------------------------------------
        
		commandManager.requestServiceTime();
	}
	
	/**
	 * Used only by the debug tap listener above.
	 */
	int openDebugCount = 0;
	long openDebugTime = 0;
	
	/**
	 * Because activity is null afterwards, later calls that use it (page switches, starting the
	 * web view) would hit a null reference.
	 */
	public void finish()
	{
		homefragment.finish(activity);
		offlinefragment.finish(activity);
		activity = null;
		PushService.getInstance().stopPush();
	}
	
	/**
	 * Schedule state is reset before push starts, so the first status update after start reloads
	 * the page.
	 */
	public void start()
	{
        updateScreenInfo();
		updateSchedule();
		PushService.getInstance().startPush(activity);
	}

	public void stop()
	{
		PushService.getInstance().stopPush();
	}
	
	
	public void updateCurrentView()
	{
		long m_scheduleModifiedTime = ConfigData.getInstance().getConfigLong("scheduleModifiedTime", 0);
		long m_screenModifiedTime = ConfigData.getInstance().getConfigLong("screenModifiedTime", 0);
		// Schedule and screen info are refreshed only when the stored time is newer than the one
		// recorded here; equal times change nothing.
		if(m_scheduleModifiedTime > scheduleModifiedTime)
		{
			updateSchedule();
			scheduleModifiedTime = m_scheduleModifiedTime;
		}
		if(m_screenModifiedTime > screenModifiedTime)
		{
			updateScreenInfo();
			screenModifiedTime = m_screenModifiedTime;
		}
		
		// An uninitialized device shows the home page, and the popup mirrors the connection state.
		if(!ConfigData.getInstance().getConfigBoolean("isInitialize", false))
		{
			Log.d("SHSManager","系统未初始化，展示初始化页面");
			showPageHome();
			if(connectSuccess)
				dismissNoNetNotice();
			else showNoNetNotice();		
		}
		else
		{
			dismissNoNetNotice();
			// estimate the current server time from the offset recorded at the last sync
			long lastservicetime = ConfigData.getInstance().getConfigLong("serviceTime", 0);
			long lastclienttime = ConfigData.getInstance().getConfigLong("clientTime", 0);
			long clienttime = System.currentTimeMillis();
			// Applies the offset saved at the last sync to the local clock. For example,
			// serviceTime 1,000,000 and clientTime 990,000, with the clock now at 995,000, gives
			// 1,005,000. Before the first sync there is no offset and the estimate stays 0.
			long servicetime = lastservicetime == 0 ? 0 : clienttime + lastservicetime - lastclienttime;
			// 0 means no sync has happened yet, which is handled by the else branch below.
			if(servicetime!=0)
			{
				String url = ConfigData.getInstance().getConfigString("scheduleUrl", null);
				String sechedule = ConfigData.getInstance().getConfigString("schedulesData", null);
				String currentUrl = url; 
				// Unparsable or missing data becomes an empty list, so the loop is skipped and
				// scheduleUrl alone decides the page.
				JSONArray sjarray = JsonUtil.parseJsonArray(sechedule);
				if(sjarray==null)
					sjarray = new JSONArray();

				long best_begintime = 0;
				long best_endtime = 0;
				// The first entry whose converted window contains the server time wins. For
				// example, begin 1,000,000 and end 1,060,000 match a server time of 1,005,000. An
				// entry with an empty url still sets the slot times but keeps scheduleUrl.
				for(int i=0;i<sjarray.size();i++)
				{
					JSONObject item = sjarray.getJSONObject(i);
					
					long btime = JsonUtil.getLong(item, "beginTime");
					long etime = JsonUtil.getLong(item, "endTime");
					String itemurl = JsonUtil.getString(item, "url");

					btime =  DataUtil.conVersionSecheduleTime(servicetime, btime);
					etime =  DataUtil.conVersionSecheduleTime(servicetime, etime);
					
					// An entry is skipped only when both converted times are negative.
					if(btime>=0 || etime>=0)
					{
						if(servicetime>=btime && servicetime<etime)
						{
							best_begintime = btime;
							best_endtime = etime;
							if(itemurl!=null && itemurl.length()>0)
								currentUrl = itemurl;
							break;
						}
					}
				}
				// With neither a schedule URL nor a configured URL there is nothing to play.
				if(currentUrl==null || currentUrl.length()==0)
				{
					Log.d("SHSManager","当前无排期，展示断连页");
					showPageOffLine();
				}
				else 
				{
					// A slot counts as changed only when its begin or end moves by 2000 ms or
					// more. Begin 1,001,500 against a current 1,000,000 is the same slot. If no
					// entry matched, the best times are 0, so a previously matched slot counts as
					// changed.
					if(forceFresh || Math.abs(best_begintime-cur_begintime)>=2000 || Math.abs(best_endtime-cur_endtime)>=2000 )
					{
						forceFresh = false;
						Log.d("SHSManager","时间到，切换排期");
						
						cur_begintime = best_begintime;
						cur_endtime = best_endtime;
						if(connectSuccess)
							showPageMain(currentUrl, true);
						else showPageOffLine();
					}
					else
					{
						// Within the same slot, the page is force-reloaded only when its last load
						// failed.
						if(webViewActivity!=null && webViewActivity.getLoadStatus()==WebViewActivity.LOAD_STATUS.FAIL)
						{
							if(connectSuccess)
							{
								Log.d("SHSManager","当前排期播放中,加载失败，有网络，重新加载");
								showPageMain(currentUrl, true);
							}
							else
							{
								Log.d("SHSManager","当前排期播放中,加载失败，无网络，显示断连页");
								showPageOffLine();
							}
						}
						else
						{
							Log.d("SHSManager","当前排期播放中");
							showPageMain(currentUrl, false);
						}
					}
				}
			}
			else
			{
				// Without a time estimate the offline page is shown, and the server time is
				// requested again if connected.
				showPageOffLine();
				if(connectSuccess) 
					commandManager.requestServiceTime();
				Log.d("SHSManager","系统时间未同步，展示断连页");
				showPageOffLine();
			}
		}
	}
	
	/**
	 * Zeroing the slot makes the next updateCurrentView treat whatever slot matches as new.
	 */
	public void updateSchedule()
	{
		forceFresh = true;
		cur_begintime = 0;
		cur_endtime = 0;
	}
	
	public void updateScreenInfo()
	{
		// Config is read on the main thread each time it runs, so it reflects values stored before
		// the post executes.
		handler.post(new Runnable() {
			@Override 
			public void run() 
			{
				
			String siteUrl = ConfigData.getInstance().getConfigString("siteUrl", null);
			// A missing URL or one shorter than 7 characters is replaced by a built-in default
			// page address.
			if(siteUrl==null || siteUrl.length()<7)
				siteUrl = "http://screen.example/page/home.html";
			
			String siteName = ConfigData.getInstance().getConfigString("siteName","");					
			String screenNo =  ConfigData.getInstance().getConfigString("screenNo","");
			String screenArea = ConfigData.getInstance().getConfigString("screenArea","");
			String screenStatus = "待排期";
			if(!connectSuccess) screenStatus = "已断连";
			
			offlinefragment.resetTextData(siteName, screenNo, screenArea, screenStatus);
			offlinefragment.resetQRCode(siteUrl);
			homefragment.resetData();
			}
		});
	}
	
	public void showNoNetNotice()
	{
		// Visibility is checked on the calling thread, before the post runs.
		if(offlineview.getVisibility()!=View.VISIBLE)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					tv_nonet.setText("正在拼命加载中\n请稍候...");
					offlineview.setVisibility(View.VISIBLE);
					// The loading text is replaced by the network-error text after 10 seconds.
					handler.postDelayed(new Runnable() {
						@Override 
						public void run() 
						{
							tv_nonet.setText("当前网络异常\n请检查网络");
						}
					}, 10000);
				}
			});
		}
	}
	
	public void dismissNoNetNotice()
	{
		if(offlineview.getVisibility()!=View.GONE)
		{
			handler.post(new Runnable() {
				@Override 
				public void run() 
				{
					offlineview.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Any open web page is closed first so the fragment becomes visible; the replace is committed
	 * only when the fragment actually changes.
	 */
	private void transFragment(BaseFragment fm)
	{
		if(webViewActivity!=null)
			webViewActivity.finish();
		if(currentFragment!=fm)
		{
			FragmentManager fmgr = activity.getFragmentManager();
			FragmentTransaction ftr = fmgr.beginTransaction();
			ftr.replace(R.id.mainlayout, fm);
			ftr.commit();
			currentFragment = fm;
		}
	}
	
	public void showPageHome()
	{
		transFragment(homefragment);
	}
	
	public void refreshPageMain()
	{
		if(webViewActivity!=null)
			webViewActivity.refresh();
	}
	
	public void showPageMain(final String url,final boolean forceload)
	{
		handler.post(new Runnable() {
			@Override
			public void run() 
			{
				if(webViewActivity==null)
					gotoWebview(url);
				else
				{
					boolean doneWithNoJs = (webViewActivity.getLoadStatus()==WebViewActivity.LOAD_STATUS.DONE && !webViewActivity.isDoneWithJs());
					boolean statusFail = (webViewActivity.getLoadStatus()==WebViewActivity.LOAD_STATUS.FAIL);
					boolean urlChange = (url!=null && !url.equals(webViewActivity.getLasturl()));
					// Reloads when forced, when the page finished without its JS side, when the
					// last load failed, or when the URL differs from the last one loaded.
					if(forceload || doneWithNoJs || statusFail || urlChange)
					{
						refreshPageMain();
						
						gotoWebview(url);
						if(doneWithNoJs) Log.d("showPageMain","refresh with doneWithNoJs");
						if(statusFail) Log.d("showPageMain","refresh with statusFail");
						if(urlChange) Log.d("showPageMain","refresh with urlChange");
							
					}
				}
			}
		});
	}
	
	/**
	 * Any existing web page is finished before a new WebViewActivity is started with the url
	 * extra.
	 */
	private void gotoWebview(String url)
	{
		if(webViewActivity!=null)
			webViewActivity.finish();
		Intent intent = new Intent();  
        intent.putExtra("url", url); 
        intent.setClass(activity, WebViewActivity.class);
        activity.startActivity(intent);
	}
	
	public void showPageOffLine()
	{
		// Screen info is refreshed only on switching into the offline page, not when it is already
		// shown.
		if(currentFragment!=offlinefragment)
			updateScreenInfo();
		
		transFragment(offlinefragment);
		handler.post(new Runnable() {
			@Override 
			public void run() 
			{
				if(connectSuccess)
					offlinefragment.resetTextStatus("待排期");
				else offlinefragment.resetTextStatus("已断连");
			}
		});
	}
	
	/**
	 * The debug view is created once, attached full-screen to the root, and given a debug JS
	 * plugin on the current web page if there is one. Later calls only show it again.
	 */
	public void showTestView()
	{
		if(testview==null)
		{
			testview = new TestView(activity,this);
			rootlayout.addView(testview.testview,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if(webViewActivity!=null)
			{
				webViewActivity.webview.getJsbridge().setWingPlugin(new DFJsPlugin(webViewActivity.webview) {
					@Override
					public String getPluginName() {
						return "ShsDebugPlugin";
					}

					@Override
					public boolean callPlugin(DFPluginCallback callback, String functionName, String params) {
						Log.d("ShsDebugPlugin", functionName);
						if("alert".equals(functionName))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle("ShsDebugPlugin").setMessage(params).setPositiveButton("确定", null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
						else if("loginview".equals(functionName))
						{
							testview.log(params, false);
							testview.resetLog();
						}
						// Every function name, handled or not, is reported to the page as
						// successful.
						callback.callback(true, null);
						return true;
					}
				});
			}
		}
		testview.onShow();
		testview.testview.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Requires a prior showTestView, since testview is created there.
	 */
	public void dismissTestView()
	{
		testview.testview.setVisibility(View.GONE);
		testview.onDismiss();
	}
	
	/**
	 * Each status signal from the push service re-evaluates the page.
	 */
	@Override
	public void statusUpdate() {
		updateCurrentView();
	}
	
	@Override
	public void receivePushData(String pushdata) {
		commandManager.receivePushData(pushdata);
	}

	/**
	 * Only records the state; pages reflect it at the next updateCurrentView.
	 */
	@Override
	public void updateConnectStatus(boolean keepconnect) {
		if(keepconnect)
			connectSuccess = true;
		else connectSuccess = false;
	}
}
