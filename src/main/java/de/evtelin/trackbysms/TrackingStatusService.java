/*
 * Runs one SMS tracking request as an Android started service. onStartCommand dispatches on an
 * integer "action" extra: the UI uses it to start or cancel a request, and the SMS components use
 * it to report progress. The state, number, timers and handler are static, so they are shared
 * across service instances and read by other classes. All progress reaches the GUI only as Handler
 * messages. startTrackingRequest sends the SMS and starts a 30-second sending countdown; a
 * delivery report swaps it for a waiting countdown of timeout seconds; a response or an error ends
 * the service, and an expired wait ends it through showErrorMessage.
 */
package de.evtelin.trackbysms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;

import com.splunk.mint.Mint;

import de.evtelin.sms.Receiver;
import de.evtelin.sms.Sender;
import de.evtelin.track.db.DBmanager;
import de.evtelin.utils.Constants;
import de.evtelin.utils.Logger;
import de.evtelin.utils.NotificationManger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingStatusService extends Service{

	public static final int START_TRACKING_REQUEST=25;
	public static final int CANCEL_TRACKING=44;
	public static final int START_REMAINING_TIMERS=26;
	

	/**
	 * Seconds the waiting timer runs. onCreate loads it from the "timeout" preference and keeps
	 * the default if that text is not an integer.
	 */
	public static int timeout=Constants.default_timeout_sec;
	Context mContext;
	Activity mActivity;
	Sender smsSender;
	public static String number;
	
	
	static RemainingTime  sendingTimer;
	static RemainingTime  waitingTimer;
	public boolean isCanceled=false;
	
	/**
	 * The STATE_ values are ordered on purpose: isStateRunning and the sending timer compare them
	 * with < and <=, so a new state must be placed by its number.
	 */
	public static int state=99;
	public static final int STATE_NOP=99;
	public static final int STATE_NUMBER_CHECKED=100;
	public static final int STATE_SMS_SENDING=101;
	public static final int STATE_SMS_SENT=102;
	public static final int STATE_SMS_SENT_ERROR=103;
	public static final int STATE_SMS_RECEIVED=104;
	public static final int STATE_SMS_RECEIVED_ERROR=105;
	public static final int STATE_SMS_RECEIVED_UNSURE=106;
	public static final int STATE_RESPONSE_OK=107;
	public static final int STATE_RESPONSE_ERROR=108;
	public static final int STATE_RESPONSE_NOT_RECEIVED=109;
	
	
	
	static Handler handler;

	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mContext=this;
		mActivity=MainActivity.activity;
		// The handler comes from MainActivity's static field and setHandler can replace it; the
		// notifyGui methods drop messages while it is null.
		handler=MainActivity.handler;
		SharedPreferences preferences = getBaseContext().getSharedPreferences("de.evtelin.trackbysms_preferences", 0);
		try{
			timeout=Integer.parseInt( preferences.getString("timeout", Constants.default_timeout) );
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Mint starts on its own thread, so onCreate returns without waiting for it.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Mint.initAndStartSession(TrackingStatusService.this.mContext.getApplicationContext(), "MINT_API_KEY");
			}
		});
		t.start();
		Logger.log("Service created: "+getClass().getSimpleName());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A null intent, as on a restart by the system, goes straight to super without reading an
		// action or changing state.
		if(intent==null){
			return super.onStartCommand(intent, flags, startId);
		}
		int action=intent.getIntExtra("action", 0);

		System.out.println("service action "+action);
		switch (action) 
		{
		case START_REMAINING_TIMERS:
			startWaitingTimer();
			break;
			
		case START_TRACKING_REQUEST:
			
			number=intent.getStringExtra("number");
			// On success the screen is kept on until onDestroy turns it off; a rejected number
			// stops the service after its error message has been sent.
			if(startTrackingRequest( number))
				setScreenOn4Ever(true);
			else
				stopSelf();
			break;

		case 1:
			state=STATE_SMS_SENT;
			notifyGui(action);
			break;
			
		case 3:
			// Delivery reports count only while a request is in progress, so a report arriving
			// after a response, error or cancel is ignored; otherwise the waiting countdown
			// replaces the sending one.
			if(isStateRunning())
			{
				state=STATE_SMS_RECEIVED;
				notifyGui(action);
				startWaitingTimer();
			}
			break;
			
		case 7:
			if(isStateRunning())
			{
				state=STATE_SMS_RECEIVED_UNSURE;
				notifyGui(action);
				startWaitingTimer();
			}
			break;
			
		case 5:
			// Timers and sender are stopped and the pending showErrorMessage is removed before
			// stopSelf, so no "not received" error follows a good response.
			state=STATE_RESPONSE_OK;
			Bundle trackInfo = intent.getExtras();
			notifyGui(action, trackInfo);
			showCoordinatesFoundNotification( trackInfo);
			decreaseCounter();	//show regestion in gui
			stopAll();
			
			handler.removeCallbacks(showErrorMessage);//in case it is running

			Sender.responseIsReceived=true;
			stopSelf();
			
			break;

		case 8:
		case 9:
			// Response errors also remove a pending showErrorMessage; the timers are stopped by
			// onDestroy's stopAll.
			state=STATE_RESPONSE_ERROR;
			handler.removeCallbacks(showErrorMessage);
			notifyGui(action);
			stopSelf();
			break;
		
		case 2:
			state=STATE_SMS_SENT_ERROR;
			// The notification appears only while MainActivity is not visible; the GUI message is
			// sent either way.
			if(!MainActivity.visible){
				NotificationManger eManger = new NotificationManger(mContext);
				eManger.youReceivedLocationError();
			}
			notifyGui(action);
			stopSelf();
			break;
			
		case 4:
			state=STATE_SMS_RECEIVED_ERROR;
			if(!MainActivity.visible){
				NotificationManger eManger = new NotificationManger(mContext);
				eManger.youReceivedLocationError();
			}
			notifyGui(action);
			stopSelf();
			break;

		case CANCEL_TRACKING:
			// isCanceled also makes any timer tick still running cancel its own timer.
			isCanceled=true;
			handler.removeCallbacks(showErrorMessage);
			stopAll();
			showProgressView(true, true);

			stopSelf();
			break;

		default:
			System.out.println("Nothing executed for "+action);
			break;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	


	void notifyGui(int action){
		if(handler!=null)
			handler.sendEmptyMessage(action);
	}
	
	void notifyGui(int action, Bundle b){
		if(handler!=null){
			Message msg = new Message();
			msg.what=action;
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The delay is in milliseconds; this parameter shadows the static timeout.
	 */
	void notifyGuiDelayed(int action, Bundle b, int timeout){
		if(handler!=null){
			Message msg = new Message();
			msg.what=action;
			msg.setData(b);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	
	/**
	 * True for STATE_NUMBER_CHECKED (100) through STATE_SMS_RECEIVED_UNSURE (106); STATE_NOP (99)
	 * and the response states (107 to 109) count as not running.
	 */
	public static boolean isStateRunning()
	{	
		return ( state>STATE_NOP && state<STATE_RESPONSE_OK) ;
	}

		
	/**
	 * Sleeps ms milliseconds on the AsyncTask's background thread, then calls stopSelf from there.
	 */
	public void stopServiceDelayed(final int ms)
	{
		AsyncTask<Void, Void, Void> stopTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopSelf();
				return null;
			}
		};
		stopTask.execute();
	}

	private void showCoordinatesFoundNotification(Bundle trackInfo) {
		SharedPreferences preferences = getBaseContext().getSharedPreferences("de.evtelin.trackbysms_preferences", 0);
		// Runs only when the activity is hidden and the "show_track_response_notification"
		// preference, default true, is on.
		if(!MainActivity.visible && preferences.getBoolean("show_track_response_notification", true)){
			String address = trackInfo.getString("address");
			float x=trackInfo.getFloat("x");
			float y=trackInfo.getFloat("y");
			float accuracy=trackInfo.getFloat("accuracy");
			String number = trackInfo.getString("sendersNumber");
			String name=trackInfo.getString("sendersName");
			NotificationManger eManger = new NotificationManger(mContext);
			eManger.youReceivedLocation(number, name, address, x, y, accuracy);
		}
	}
	
	public static void setHandler(Handler h)
	{
		handler=h;
	}
	
	
	void showProgressView(boolean on, boolean animation)
	{
		Bundle b = new Bundle();
		b.putBoolean("show", on);
		b.putBoolean("animation", animation);
		notifyGui(19, b);
	}


	/**
	 * Null or empty text, text without digits, and numbers failing isPhoneNumberValid each get
	 * their own message through phoneNumberError and a false result. A valid number is stored
	 * formatted in the static field, its SMS is sent, the state becomes STATE_SMS_SENDING and the
	 * sending timer starts.
	 */
	public boolean startTrackingRequest(final String number) 
	{
		isCanceled=false;
		// A delayed error from an earlier request must not fire into this one.
		handler.removeCallbacks(showErrorMessage);
		String number_field_text = number;
		if(number_field_text!=null && number_field_text.length()>0)
		{
			number_field_text=getNumber(number_field_text);
			if(number_field_text!=null)
			{
				if( isPhoneNumberValid(number_field_text) )
				{	
					state=STATE_NUMBER_CHECKED;
					MainActivity.hideKeyboard();
					TrackingStatusService.number=number_field_text;
					showProgressView(false, true);

					smsSender = new Sender(mContext, number_field_text);
					smsSender.sendSMSRequest();
					state=STATE_SMS_SENDING;
					notifyGui(24);
					
					startSendingTimer();
					
					return true;
					
				}else
					phoneNumberError(String.format((String) mContext.getText(R.string.number_is_valid_n), number_field_text));
			}else
				phoneNumberError( mContext.getText(R.string.invalid_number).toString() );
				
		}else
				phoneNumberError(  mContext.getText(R.string.no_number_entered).toString());
			
		return false;
	}
	
	
	/**
	 * smsSender must already exist from startTrackingRequest, otherwise this throws
	 * NullPointerException.
	 */
	void test(){
		
		Receiver r=new Receiver();
		smsSender.simulateSending(1, 3000, 3, 10000);
		r.simulateResponseReceived(this, 55000);
	}
	
	void phoneNumberError(String text){
		// STATE_NOP makes isStateRunning false, so later delivery reports for this attempt are
		// ignored.
		state=STATE_NOP;
		
		//show on top number error
		Message msg = new Message();
		msg.what=13;
		msg.obj=text;
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Records that the phone could not be located, sets STATE_RESPONSE_NOT_RECEIVED, sends message
	 * 21 and ends the service. A database failure is only printed, so the error still reaches the
	 * GUI.
	 */
	public Runnable showErrorMessage = new Runnable() {
		
		@Override
		public void run() 
		{
			// A response that came while the last waiting tick posted this has ended the request.
			if(!isStateRunning())
				return;
			try{
				
				DBmanager db = new DBmanager(mContext);
				db.open();
				db.phoneCanNotBeLocated();
				db.close();
			}catch(Exception e){e.printStackTrace();}
			state=STATE_RESPONSE_NOT_RECEIVED;
			//show error
			notifyGui(21);
			stopSelf();
		}
	};
	
	
	
	/**
	 * A Timer with one TimerTask that fires every second, counting ticks in current_run against
	 * duration seconds. The sending type reports progress and on timeout starts action 7. The
	 * waiting type reports progress and on timeout posts showErrorMessage. A cancelled Timer
	 * cannot be scheduled again, so the start methods build a new instance each time.
	 */
	class RemainingTime extends Timer
	{
		public static final int TYPE_SENDING=0;
		public static final int TYPE_WAINTING=1;
		
		private int duration=0; //seconds
		private int type;
		private int current_run=0;
		private boolean isRunning = false;
		private static final int INTERVAL=1000;
		
		public RemainingTime(int time, int type) {
			this.type=type;
			duration=time;
			current_run=0;
		}
		

		public boolean isRunning() {
			return isRunning;
		}

		TimerTask tt = new TimerTask() {

			@Override
			public void run() 
			{
				if(!isCanceled)
				{
					// Sending with duration 30: ticks 1 to 29 send message 23 with the tick in
					// arg2 while state is below 106. Tick 30 sends nothing, and tick 31 reaches
					// the timeout branch. A state above 106 leads there at once.
					current_run++;
					if(type==TYPE_SENDING)
					{
						if(current_run<=duration && state<=STATE_SMS_RECEIVED_UNSURE)
						{

							if(current_run<duration && state<STATE_SMS_RECEIVED_UNSURE)
							{
								Message msg = new Message();
								msg.what=23;
								msg.arg2=current_run;
								handler.sendMessage(msg);
							}

						}else{

							// Action 7 goes through onStartCommand, which, while the request is
							// running, sets STATE_SMS_RECEIVED_UNSURE and starts the waiting
							// timer. The delivery error is logged for the number and the sender is
							// stopped.
							Intent i1 = new Intent(mContext, TrackingStatusService.class);
							i1.putExtra("action", 7);
							mContext.startService(i1);

							DBmanager db = new DBmanager(mContext);
							db.open();
							db.deliveryError(number);
							db.close();
							smsSender.stop();

							// This cancel is the TimerTask's own; stopTimer then cancels the Timer
							// and clears isRunning.
							cancel();
							stopTimer();


						}
					}else if(type==TYPE_WAINTING)
					{
						// With timeout 60: ticks 1 to 59 send message 20 with the tick in arg2.
						// Tick 60 posts showErrorMessage, which fires about 66 s after the timer
						// started.
						if(current_run<duration && state!=STATE_RESPONSE_OK)
						{
							Message msg = new Message();
							msg.what=20;
							msg.arg2=current_run;
							handler.sendMessage(msg);
						}else{
							// The error is delayed by 6 s so that a late reply can still arrive.
							// Cases 5, 8 and 9, a cancel and a new request remove this callback;
							// a response that races this tick ends the request, which it checks.
							if(state != STATE_RESPONSE_OK)
								handler.postDelayed(showErrorMessage, 1000*6);//show error after 6 s
							cancel();
							stopTimer();
						}
					}
				}else{
					cancel();
					stopTimer();
				}

			}
		};
		
		/**
		 * The first tick runs at once (delay 0). A cancelled Timer throws IllegalStateException
		 * here, so each instance is started only once.
		 */
		public void startTimer(){
			scheduleAtFixedRate(tt, 0, INTERVAL );
			isRunning =true;
		}
		public void stopTimer(){
			cancel();
			isRunning =false;
		}

		/**
		 * Resets the progress view through messages 19, 15 and 17, then stops this timer.
		 */
		public void stopAll(){
			showProgressView(true, true);
			handler.sendEmptyMessage(15);
			clearProgress();
			stopTimer();
		}

	}
	
	public void startSendingTimer() 
	{
		// stopSendingTimer always leaves sendingTimer null, so the first branch runs and each call
		// starts a new 30-second timer.
		stopSendingTimer();
		if(sendingTimer==null){
			sendingTimer= new RemainingTime(30, RemainingTime.TYPE_SENDING);
			sendingTimer.startTimer();
		}else if(!sendingTimer.isRunning()){
			sendingTimer= new RemainingTime(30, RemainingTime.TYPE_SENDING);
			sendingTimer.startTimer();
		}
	}
	public void startWaitingTimer() 
	{
		// Both timers are stopped first so that only the waiting countdown runs, and it always
		// uses the current timeout.
		stopSendingTimer();
		stopWaitingTimer();
		if(waitingTimer==null){
			waitingTimer= new RemainingTime(timeout, RemainingTime.TYPE_WAINTING);
			waitingTimer.startTimer();
		}else if(!waitingTimer.isRunning()){
			waitingTimer= new RemainingTime(timeout, RemainingTime.TYPE_WAINTING);
			waitingTimer.startTimer();
		}
	}

	/**
	 * Each part checks for null, so this also works when nothing was started.
	 */
	public void stopAll()
	{
		stopWaitingTimer();
		stopSendingTimer();
		if(smsSender!=null)
			smsSender.stop();
	}
	
	public void stopSendingTimer()
	{
		if(sendingTimer!=null)
			sendingTimer.stopTimer();
		sendingTimer=null;
	}
	
	public void stopWaitingTimer()
	{
		if(waitingTimer!=null)
			waitingTimer.stopTimer();
		waitingTimer=null;
	}
	
	/**
	 * True whenever not cancelled; after a cancel, only while a waiting timer still reports
	 * running.
	 */
	public boolean isLoading(){
		if(isCanceled && waitingTimer!=null && waitingTimer.isRunning)
			return true;
		else if(!isCanceled)
			return true;
		return false;
	}

	@Override
	public void onDestroy() 
	{
		// STATE_NOP makes a still-pending showErrorMessage return without acting.
		state=STATE_NOP;
		setScreenOn4Ever(false);
		stopAll();
		Logger.log("Service stopped:"+getClass().getName());
		super.onDestroy();
	}

	void setScreenOn4Ever(boolean state)
	{
		Bundle b = new Bundle();
		b.putBoolean("state", state);
		notifyGui(22, b);
	}
	

	
	
	
	
	
	private boolean isPhoneNumberValid(String phoneNumber)
	{
		boolean isValid = false;
		
		// Takes an optional leading plus and 5 to 17 digits: "+12345678" (8 digits) matches,
		// "1234" does not. Strings it rejects, such as ones with separators added by formatting,
		// get a second check through isGlobalPhoneNumber.
		String expression = "[+]?\\d{5,17}";
		CharSequence inputStr = phoneNumber;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches())
			isValid = true;

		System.out.println("is valide "+phoneNumber);
		if(!isValid)
			isValid = PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
		return isValid;
	}
	
	private String getNumber(String numberIn)
	{
		// Commas and spaces are removed before formatting. Text without any digit gives null, which
		// is reported as an invalid number.
		numberIn=numberIn.replaceAll(",", "");
		numberIn=numberIn.replaceAll(" ", "");
		numberIn=numberIn.trim();
		// The digit check runs on the cleaned input, not on the formatted result.
		String formated= PhoneNumberUtils.formatNumber(numberIn);
		return numberIn.matches(".*\\d.*") ? formated : null;
	}
	
	void clearProgress()
	{
		handler.sendEmptyMessage(17);
	}
	
	
	/**
	 * Finds the service by comparing class names in ActivityManager's list of running services.
	 */
	public static boolean isRunning(Context c){
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TrackingStatusService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	
	private void decreaseCounter()
	{

		// On a background thread, reads the integer system setting under
		// MainActivity.mySecuryTitle (0 if absent), writes it back increased by one, prints it and
		// sends message 101.
		Thread t = new Thread(
				
				new Runnable()
				{
					@Override
					public void run() {
						
						int tmpCounter = Settings.System.getInt(mContext.getContentResolver(), MainActivity.mySecuryTitle, 0);
						Settings.System.putInt(mContext.getContentResolver(), MainActivity.mySecuryTitle, ++tmpCounter);
						System.out.println( Settings.System.getInt(mContext.getContentResolver(), MainActivity.mySecuryTitle, 1));
						notifyGui(101);	//show regestion in gui
					}
				}
		);
		t.start();
		
	}
}
