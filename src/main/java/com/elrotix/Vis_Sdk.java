/*
 * Wraps the static LivePlayer and LivePublisher into one session for either a two-way stream or a
 * play-only stream. Init stores the stream identity, resolves a play-only address, installs event
 * delegates on a background thread and starts camera preview. IsCanPublish then fetches the
 * publish and play addresses and media settings over HTTP, and Start needs those before it
 * publishes one channel and plays the other. Player and publisher events go both to the static
 * VisDelegate and to a Handler that records timings, buffer-empty time and buffer lengths into
 * visQualityObj. When startFlag returns to zero after stop events, sendDms posts that record.
 */
package com.elrotix;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import cn.soldafen.LivePlayer;
import cn.soldafen.LivePublisher;

import java.security.SecureRandom;
import java.util.Date;

import org.json.JSONObject;

public class Vis_Sdk {
	private static final String TAG = "visSdk";
	/**
	 * Supplies r in getKey, a double in [0,1) that goes into the signed string, so two requests in
	 * the same second still get different k values.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	// http url
	private String visUrl;
	private String app;
	private String stream;
	private String httpUrl;
	private String playUrl;
	private String publishUrl;
	// 播放点播放时，用该Url
	private String playOnlyUrl;
	private String strIp;
	
	/**
	 * These are defaults until networkTask overwrites them from the server reply; SetParam
	 * multiplies the two bitrates by 1000, so 32 reaches LivePublisher as 32000.
	 */
	private int buffertime = 1 * 1000;
	private int audioBitrate = 32;
	private int width = 360;
	private int height = 640;
	private int fps = 15;
	private int videoBitrate = 300;
	
	/**
	 * Codes of this SDK, sent through the same delegate callback as the library event codes;
	 * VISLOGEVENT carries the timing text built by sendUsedTime.
	 */
	public static final int VISINITSUCCESS = 10000;
	public static final int VISINITFAILED = 100001;
	public static final int VISLOGEVENT = 100003;
	
	private String uid;
	private String pwd;
	private SurfaceView publishVr;
	private SurfaceView playVr;
	
	// 开始预览的标志位
	private boolean bStartPreview = false;
	// 初始化播放器和推流器
	public Vis_Sdk(Context context)
	{
		// Both libraries get the Context here, before any other call this class makes on them.
		LivePlayer.init(context);
		LivePublisher.init(context);
		// Init replaces this with its visUrl argument.
		visUrl = "http://vis.example:5000";
	}
	
	// 开始推流的标志位
	private boolean bStartVis = false;
	// 请求http成功标志位
	private boolean bHttpSuccess = false;
	//开始拉流标志位
	private boolean bStartPlay = false;
	
	/**
	 * Each pair holds the moment a request was made and the moment the handler saw the matching
	 * event; their difference is logged and stored in visQualityObj.
	 */
	private long startPubTime;
	private long startPubSucTime;
	private long stopPubTime;
	private long stopPubSucTime;
	private long startPlayTime;
	private long startPlaySucTime;
	private long stopPlayTime;
	private long stopPlaySucTime;
	/**
	 * Raw reply of the second lookup in Init, sent as "ip" in the uploaded record.
	 */
	private String mIpRes;
	
	
	/**
	 * Samples LivePlayer's buffer length once a second, keeping a running average and a maximum;
	 * for samples 200, 400 and 300 the average is 900/3 = 300 and the maximum 400. An interrupt
	 * during sleep ends the thread, while any other exception skips to the next second.
	 */
	class timerThread extends Thread {  
	    private int seconds;
	    private int sumBufferlen;
	    
        public timerThread() {
        	super();
        	this.seconds = 0;
        	this.sumBufferlen = 0;
        	 
    	}
        
        @Override  
        public void run(){
    		while(true)
    		{
    			try {
					sleep(1000);
					// seconds is incremented before the division, so the divisor is never zero.
					seconds++;
					int tmpBufferlen = LivePlayer.getBufferLength();
					sumBufferlen += tmpBufferlen;
					avBufferLen = sumBufferlen / seconds;
					
					if(tmpBufferlen > maxBufferLen)
					{
						maxBufferLen = tmpBufferlen;
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					continue;
				}
    		}
        }
	} 
	// The timer of the current play session; 1004 stops it.
	private timerThread mTimer;
	/**
	 * emptyTime sums the milliseconds between buffer-empty and buffer-full events; tmpEmptyTime of
	 * 0 means no empty period is open.
	 */
	private long emptyTime;
	private int avBufferLen ;
	private int maxBufferLen ;
	private long tmpEmptyTime ;
	private long tmpFullTime ;
	/**
	 * Denominator of the fluency figure in sendFluenAndBufferlen, which skips its work while it is
	 * 0.
	 */
	private long playTimeTotal ;
	private final String PLATFORM = "ANDROID"; 
	/**
	 * Written by the Init thread, the caller, the handler and dmsThread, so every put is inside
	 * synchronized on this object.
	 */
	private JSONObject visQualityObj = new JSONObject();
	/**
	 * 初始化
	 * @param publishSvr 推流主角路径
	 * @param playVr 播放主窗口路径
	 * @param visUrl 请求地址
	 * @param visApp 传入的app
	 * @param visStream 传入的stream
	 * @param pwd  秘钥(获取k用)
	 * @param uid 用户id
	 * @return 参数为空时返回false
	 */
	public boolean Init(SurfaceView publishSvr, SurfaceView playVr, String visUrl, String visApp, String visStream, String pwd, String uid)
	{
		long start = System.currentTimeMillis();
		// Only these three are checked; pwd, visUrl and the surfaces may still be null.
		if(null == uid || null == visApp || null == visStream)
			return false;
		
		this.visUrl = visUrl;
		app = visApp;
		stream = visStream;
		this.uid = uid;
		this.pwd = pwd;
		publishVr = publishSvr;
		this.playVr = playVr;
		// Hostname form of the play-only URL, used unless the lookup below returns a non-empty
		// address.
		playOnlyUrl = "rtmp://" + uid + "." + "lssplay.example/" + app + "/" + stream;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// If doGet returns null, isEmpty throws; the catch then keeps the hostname URL
					// and skips the second request, leaving mIpRes unset.
					strIp = new HttpRequestor().doGet("http://119.29.29.29/d?dn=" + uid + ".lssplay.example"); 
					if(!strIp.isEmpty())
					{
						playOnlyUrl = "rtmp://" + strIp + "/" + app + "/" + stream; 
					}
				   mIpRes =    new HttpRequestor().doGet("http://ip.taobao.com//service/getIpInfo.php?ip=myip");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				// Measured from the start of Init, so it covers thread start-up and both requests.
				long getIp = System.currentTimeMillis() - start;
				sendUsedTime(VISLOGEVENT,  "getIp time:" + getIp);
				addQuality("getIp", getIp + "");
				
				try 
				{
					// Every player or publisher event is posted to the handler for statistics and
					// also passed to the current VisDelegate.
					LivePlayer.setDelegate(new LivePlayer.LivePlayerDelegate() {
						@Override
						public void onEventCallback(int event, String msg) {
							sendHandleMsg(event, msg);
							if(null != m_visDelegate)
							{
								m_visDelegate.onEventCallback(event, msg);
							}
						}
					});
					LivePublisher.setDelegate(new LivePublisher.LivePublishDelegate() {
						@Override
						public void onEventCallback(int event, String msg) {
							sendHandleMsg(event, msg);
							if(null != m_visDelegate)
							{
								m_visDelegate.onEventCallback(event, msg);
							}
						}
					});
		
					// Uses the buffertime default unless IsCanPublish has already stored the
					// server value.
					setPlayParam();
					
					// Runs on the background thread, so the delegate is called off the caller's
					// thread.
					if(null != m_visDelegate)
					{
						m_visDelegate.onEventCallback(VISINITSUCCESS, "success");
					}
					
					Log.v("vis", String.valueOf(strIp));
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					
					if(null != m_visDelegate)
					{
						m_visDelegate.onEventCallback(VISINITFAILED,  e.getMessage());
					}
				}

			}
		}).start();
		// Runs at once on the caller's thread without waiting for the lookups, so the init time
		// covers preview but not the network work.
		startPreview();
		
		long init = System.currentTimeMillis() - start;
		sendUsedTime(VISLOGEVENT, "init time(Included:startPreview):" + init);
		addQuality("init", init + "");
		
		return true;
	}
	
	// 线程中调用的参数关联函数
	private void setPlayParam()
	{
		// 设置主播放窗口
		LivePlayer.setUIVIew(playVr);
        LivePlayer.setBufferTime(buffertime);
	}
	
	private void SetParam()
	{
        LivePlayer.setBufferTime(buffertime);
        LivePublisher.setAudioParam(audioBitrate * 1000, 1);  //设置音频码率，单声道
        LivePublisher.setVideoParam(height, width, fps, videoBitrate * 1000, 1);//设置视频分辨率、帧率和码率
        LivePublisher.setDenoiseEnable(true); //开启噪声消除
	}
	
	// interface 回调函数传递
	public interface VisDelegate {
		 void onEventCallback(int event, String msg);
	}
	
	/**
	 * Static, so all instances share one delegate and the last SetVisDelegate call wins.
	 */
	static private VisDelegate m_visDelegate;
	
	public void SetVisDelegate(VisDelegate delegate) {
		m_visDelegate = delegate;
	}
	
	/**
	 * 开始推流
	 * */
	public void Start()
	{
		
		// Start needs a successful IsCanPublish, which sets bHttpSuccess and the two URLs;
		// otherwise the delegate gets code 3.
		if(!bHttpSuccess)
		{
			if(null != m_visDelegate)
			{
				m_visDelegate.onEventCallback(3, "http is not return");
			}
			return;
		}
		
		startPubTime = System.currentTimeMillis();
		startPlayTime = System.currentTimeMillis();
		SetParam();
		
		// A play-only session is stopped first because the same LivePlayer plays the peer stream.
		if (bStartPlay == true) {
			StopPlay();
		}
		if(bStartVis == true)
		{
			return;
		}
		// Two stop events, 2004 and 1004, each take one off; after Start the count goes 2, 1, 0
		// and the record is uploaded on the second.
		startFlag += 2;
		// Plays playUrl, the opposite channel, while publishing to publishUrl.
		LivePlayer.startPlay(playUrl, "http://pageUrl.com", "http://swfurl.com");
		LivePublisher.setVideoOrientation(0); //设置为竖屏
        LivePublisher.setDenoiseEnable(true);
		LivePublisher.startPublish(publishUrl);
		bStartVis = true;
	}
	
	/**
	 * 开始播放
	 * */
	public void StartPlay()
	{
		// Ends a two-way session first, as both sessions use the one LivePlayer.
		if(bStartVis == true)
		{
			Stop();
		}
		if(bStartPlay == true)
		{
			return;
		}
		// One stop event, 1004, brings this back down.
		startFlag += 1;
		startPlayTime = System.currentTimeMillis();
		LivePlayer.startPlay(playOnlyUrl, "http://pageUrl.com", "http://swfurl.com");
		bStartPlay = true;
	}
	
	/**
	 * 停止播放
	 * */
	public void StopPlay()
	{
		if(bStartPlay == false)
		{
			return;
		}
		// The flag clears at once; the play statistics are finished when the 1004 event arrives.
		stopPlayTime = System.currentTimeMillis();
		LivePlayer.stopPlay();
		bStartPlay = false;
	}
	
	/**
	 * 停止流程
	 */
	public void Stop()
	{
		if(bStartVis == false)
		{
			return;
		}
		// 停止推流和主播放器
		stopPubTime = stopPlayTime = System.currentTimeMillis();
		LivePublisher.stopPublish();
		LivePlayer.stopPlay();
		bStartVis = false;
	}
	
	/*
	 *  开始预览
	 */
	public boolean startPreview()
	{
		// Init already calls this, so a later call returns false unless stopPreview ran in
		// between.
		if(bStartPreview)
			return false;
		LivePublisher.startPreview(publishVr, 0, 0);
		bStartPreview = true;
		return true;
	}
	
	/*
	 * 停止预览
	 */
	public boolean stopPreview()
	{
		if(!bStartPreview)
			return false;
		LivePublisher.stopPreview();
		bStartPreview = false;
		return true;
	}
	
	
	/**
	 * 切换主屏幕和小窗口画面
	 * showtype主屏幕类型：
	 *	 showtype=0，主屏幕显示自己的，小屏幕显示远端画面；
	 *	 showtype=1，主屏幕显示远端，小屏幕显示自己的画面。
	 */
	public void ChangeVideoShowType(int type, String managerPwd)
	{
		// getKey's result already starts with "&k=", so it is appended directly, here signed with
		// managerPwd; the request runs on netWorkThread, which reports only failures.
		String changeUrl = visUrl + "/ChangeVideoShowType?app=" + app + "&stream=" + stream + "&showtype=" + type + getKey(app, stream, managerPwd) + "&callback=?";
		new netWorkThread(changeUrl).start();
	}

	/**
	 * 请求发布，判断是否可以推流
	 */
	public boolean IsCanPublish()
	{
		long start = System.currentTimeMillis();
		// getAndSetParam blocks until networkTask finishes, so bHttpSuccess is settled when it is
		// read below.
		httpUrl =  visUrl + "/RequestPublish?app=" + app + "&stream=" + stream + "&clienttype=mobile" + getKey(app, stream, pwd);
		getAndSetParam();
		
		long IsCanPublish = System.currentTimeMillis() - start;
		sendUsedTime(VISLOGEVENT, "IsCanPublish time:" + IsCanPublish);
		addQuality("IsCanPublish", IsCanPublish + "");
		if(!bHttpSuccess)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * 请求发布，判断是否可以推流 with param
	 */
	public boolean IsCanPublishWithParam(String app, String stream, String pwd)
	{
		// The arguments shape only this URL and its key; networkTask builds the play and publish
		// URLs from the fields app and stream.
		httpUrl =  visUrl + "/RequestPublish?app=" + app + "&stream=" + stream + "&clienttype=mobile" + getKey(app, stream, pwd);
		getAndSetParam();
		
		if(!bHttpSuccess)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * 切换摄像头
	 * */
	public void SwitchCam()
	{
		LivePublisher.switchCamera();
	}
	
	public int setFlashEnable(boolean isFlashOn)
	{
		return LivePublisher.setFlashEnable(isFlashOn);
	}
	
	public int setMicEnable(boolean isMicOn)
	{
		return LivePublisher.setMicEnable(isMicOn);
	}

	public void setBufferTime(int bufferTime)
	{
		LivePlayer.setBufferTime(bufferTime);
	}
	
	public void setMaxBufferTime(int maxBufferTime)
	{
		LivePlayer.setMaxBufferTime(maxBufferTime);
	}
	
	public boolean playCapture(String savePath)
	{
		return LivePlayer.capturePicture(savePath);
	}
	
	public boolean publishCapture(String savePath)
	{
		return LivePublisher.capturePicture(savePath);
	}
	
	public int getBufferLen()
	{
		return LivePlayer.getBufferLength();
	}
	
	/**
	 * k is the MD5 of "app.stream.pwd.t.r" with t in seconds; app "a", stream "s", pwd "p", t 100
	 * and r 0.5 sign "a.s.p.100.0.5".
	 */
	private String getKey(String app, String stream, String pwd)
	{
		String result = "";
		// 当前时间戳(秒)
		long t = new Date().getTime()/1000;
		// 随机数
		double r = RANDOM.nextDouble();
		// md5编码
		String src = app + "." + stream + "." + pwd + "." + t + '.' + r;
		String k = MD5.stringMD5(src);
		
		result =  "&k=" + k + "&t=" + t + "&r=" + r; 
		
		return result;
	}
	
	// 获取key参数和参数处理
	private void getAndSetParam()
	{
		// The HTTP call runs off the calling thread, as Android requires for network work, while
		// join still makes the caller wait; an exception during join is printed and the method
		// returns.
		Thread httpThread  = new Thread(networkTask);
		httpThread.start();
		
		try {
			httpThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Expects a reply wrapped in parentheses: splitting "cb({...})" on runs of "(" or ")" leaves
	 * the JSON in str[1]. A reply without parentheses throws and is reported as "paraJson failed";
	 * a code of 0 or more reports nothing.
	 */
	public class netWorkThread extends Thread{
		String url;
		
		public netWorkThread(String httpUrl)
		{
			url = httpUrl;
		}
		
		@Override
		public void run() {
			
			String result;
			
			try {
				result = new HttpRequestor().doGet(url);
				
				String rex = "[()]+";
				String[] str = result.split(rex);
				JSONObject jsonObj = new JSONObject(str[1]);
				String returnCode = jsonObj.getString("code");
				
				int retCode = Integer.parseInt(returnCode);

				if(retCode < 0)
				{
					if(null != m_visDelegate)
					{
						m_visDelegate.onEventCallback(3,  result);
					}
					
					return;
				}
			}catch (Exception e1) {
				e1.printStackTrace();
				if(null != m_visDelegate)
				{
					m_visDelegate.onEventCallback(3, "paraJson failed");
				}
			}
		}
	}
	
	// 线程中涉及带网络的操作
	Runnable networkTask = new Runnable() {  
        // 在后台定义将要执行的方法  
        @Override
        public void run() {  
        	// 去除字符串前后的空白字符
        	httpUrl = httpUrl.trim();
			String result;
			
			try {
				// Success needs a code of 0 or more and every key read below; a missing key throws
				// and clears bHttpSuccess, though fields assigned before it keep their new values.
				result = new HttpRequestor().doGet(httpUrl);
				JSONObject jsonObj = new JSONObject(result);
				String returnCode = jsonObj.getString("code");
				
				int retCode = Integer.parseInt(returnCode);

				if(retCode < 0)
				{
					bHttpSuccess = false;
					if(null != m_visDelegate)
					{
						m_visDelegate.onEventCallback(3,  result);
					}
					
					return;
				}
				String ip = jsonObj.getString("ip");
				int publishChannel = jsonObj.getInt("channel");
				// Channels are 0 and 1: with channel 0 this side publishes stream.0 and plays
				// stream.1.
				int playChannel = 1 - publishChannel;
				playUrl =  "rtmp://" + ip +"/" + app + "/" + stream +"." + playChannel;  
				publishUrl =  "rtmp://" + ip +"/" + app + "/" + stream +"." + publishChannel;
				buffertime = jsonObj.getInt("bufferTimeSpeedTo");
				audioBitrate = jsonObj.getInt("audioBitrate");
				width = jsonObj.getInt("videoWidth");
				height = jsonObj.getInt("videoHeight");
				fps = jsonObj.getInt("fps");
				videoBitrate = jsonObj.getInt("videoBitrate");
		
				Log.v("vis", jsonObj.toString());
				bHttpSuccess = true;
				
			}catch (Exception e1) {
				bHttpSuccess = false;
				
				if(null != m_visDelegate)
				{
					m_visDelegate.onEventCallback(3, "paraJson failed");
				}
			}
        }  
    };  

    
    /**
     * Uploads only when no session is open; a start adds to startFlag and only stop events take it
     * back to zero.
     */
    public void sendDms()
    {
      
    	// 启动一次标记则不在允许dms上传，直到停止为0时上传dms
    	if(startFlag == 0)
    		new dmsThread().start();
    	
    }
    
    
    // 启动一个线程上传dms
    class dmsThread extends Thread
    {
    	@Override
    	public void run() {
    		try {

    			// The record goes as a string inside the "body" field, not as a nested object.
    			JSONObject tmpObj = new JSONObject();
    			// The identity fields are added and the text taken under the same lock addQuality
    			// uses, so no other write can land halfway through.
    			synchronized (visQualityObj) {
    				visQualityObj.put("app", app);
    				visQualityObj.put("stream", stream);
    				visQualityObj.put("ip", mIpRes);
    				visQualityObj.put("platform", PLATFORM);

    				tmpObj.put("body", visQualityObj.toString());
    			}
    			
    			String result =new HttpRequestor().DmsPost("http://api.dms.example/v1/messages/vis_log", tmpObj.toString());
	
				Log.i("DMS", result);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    
    
	private  void addQuality(String key, String value) {
		try {
			synchronized (visQualityObj) {
				visQualityObj.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendHandleMsg(int event, String msg)
	{
	   // Posting hands the statistics work to the thread the handler is bound to, rather than
	   // doing it on the library's callback thread.
	   Message message = new Message();
	   Bundle b = new Bundle();
	   b.putString("msg", msg);
	   message.setData(b);
	   message.what = event;
	   handler.sendMessage(message);
	}

	private void sendUsedTime(int event,  String msg)
	{
		if(null != m_visDelegate)
		{
			m_visDelegate.onEventCallback(event, msg);
		}
	}
	
    private void sendFluenAndBufferlen()
    {
    	// Integer arithmetic on longs: emptyTime 1500 over playTimeTotal 30000 gives 150000/30000
    	// = 5, so fluent is 95.
    	if(0 != playTimeTotal)
    	{
    		// 计算流畅度
    		int fluent = (int)(100 - (emptyTime * 100/ playTimeTotal));
    		sendUsedTime(VISLOGEVENT, "total fluent:"+ fluent + "empty:" + emptyTime + "to:"+playTimeTotal);
    		addQuality("totalFluenty", fluent+"");
    		// bufferlen

    		sendUsedTime(VISLOGEVENT, "maxBufferLen:"+ maxBufferLen + "avBufferLen:" +avBufferLen);
    		addQuality("maxBufferLen", maxBufferLen+"");
    		addQuality("avBufferLen", avBufferLen+"");
    	}
    }

	
	
	// 定义start标志位,0代表start结束，可以发送dms日志，其他情况不发送
    private int startFlag = 0;
	// 主要用于回调
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			 super.handleMessage(msg); 
			// Start events record success times, stop events close statistics and may upload, and
			// buffer events track empty time.
			switch(msg.what)
			{
			case 2001: 	// 视频开始发布成功
				startPubSucTime = System.currentTimeMillis();
				
				sendUsedTime(VISLOGEVENT, "startPubSucTime - startPubTime time:" + (startPubSucTime - startPubTime));
				addQuality("startPubSucTime", (startPubSucTime - startPubTime) + "");
				break;
			case 1001:	// 视频开始播放成功
				// 开启定时器
				// A new play session stops the earlier timer and counts its own buffer statistics.
				if(null != mTimer)
					mTimer.interrupt();
				// Counters reset at the success event, so connection time is not counted as empty
				// or buffered time.
				emptyTime = tmpEmptyTime = 0;
				maxBufferLen = avBufferLen = 0;
		    	mTimer = new timerThread();
		    	mTimer.start();

				startPlaySucTime = System.currentTimeMillis();
				
				sendUsedTime(VISLOGEVENT, "startPlaySucTime - startPlayTime time:" + (startPlaySucTime - startPlayTime));
				addQuality("startPlaySucTime", (startPlaySucTime - startPlayTime) + "");
				break;
				
			case 2004:	// 视频停止发送
				// Once this reaches zero, sendDms below uploads the record.
				startFlag --;
				
				stopPubSucTime = System.currentTimeMillis();
				sendUsedTime(VISLOGEVENT, "stopPubSucTime - stopPubTime time:" + (stopPubSucTime - stopPubTime));
				addQuality("stopPubSucTime", ((stopPubSucTime - stopPubTime)) + "");
				
				sendDms();
				break;
			case  1004: // 视频停止接收
				startFlag --;
				if(null != mTimer)
					mTimer.interrupt();
				
				stopPlaySucTime = System.currentTimeMillis();
				// Play time runs between the start and stop success events, not from the StartPlay
				// call.
				playTimeTotal = stopPlaySucTime - startPlaySucTime; 
				sendUsedTime(VISLOGEVENT, "stopPlaySucTime- stopPlayTime time:" + (stopPlaySucTime - stopPlayTime));
				addQuality("stopPlaySucTime", ((stopPlaySucTime - stopPlayTime)) + "");
				
				sendFluenAndBufferlen();
				sendDms();
				break;
			case 1100: // 缓存空
				System.out.println("NetStream.Buffer.Empty");
				tmpEmptyTime = System.currentTimeMillis();
				break;
			case 1102: // 缓存满
				System.out.println("NetStream.Buffer.Full");
				tmpFullTime = System.currentTimeMillis();
				
				// A full event with no open empty period adds nothing; empty at 1000 and full at
				// 1800 adds 800.
				if(0 != tmpEmptyTime)
				{
					emptyTime += tmpFullTime - tmpEmptyTime;
					tmpEmptyTime = 0;
				}
				
				break;
			case 1103: // 播放结束
				// 播放完成即接收完成
				playTimeTotal = System.currentTimeMillis()-startPlaySucTime;
				
				sendFluenAndBufferlen();
				break;
			default:;
			}
		}
	};

}
