package com.pellatia.playerui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellatia.library.AudioService;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.RepeatModeController;
import com.pellatia.wp.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The player of the system decoder mode (preference prefKeyCodecOption off): AudioService plays the
 * track with Android's MediaPlayer. This screen sends it messages 10 play, 11 pause, 12 stop, 13
 * seek, 14 resume, 15 change track, and AudioMessageHandler takes its replies.
 */
public class AudioMediaPlayer extends Activity implements View.OnClickListener
{
  /**
   * This field is static and shared by every player instance. onCreate resets it.
   */
  static CTrackInfo trackInfo = new CTrackInfo();
  CCommandFramework commandFramework;
  boolean registered;
  boolean serviceBound;
  /** the service has a prepared track, so transport commands are accepted */
  boolean ready;
  String callState;
  String extraKey = "PlayListName";
  int playedCount;
  int playlistId;
  /** fast seek steps per second */
  int refreshRate = 4;
  TextView elapsedTimeText;
  SeekBar seekBar;
  SharedPreferences prefs;
  Messenger replyMessenger;
  Messenger serviceMessenger;
  ServiceConnection serviceConnection;
  ScheduledExecutorService seekExecutor;
  RepeatModeController repeatButtonHelper;
  private ImageButton playButton;
  private ImageButton previousButton;
  private ImageButton nextButton;
  private TextView titleText;
  private TextView totalTimeText;
  private int seekSpeed = 1;
  private int seekDirection;
  private TelephonyManager telephonyManager;
  private PhoneStateListener callStateListener;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_media_player);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    this.commandFramework = AudioService.initFramework(this);
    // trackInfo is static, so values left by an earlier player are cleared here.
    trackInfo.reset();
    this.titleText = (TextView)findViewById(R.id.amp_tv_title);
    this.totalTimeText = (TextView)findViewById(R.id.amp_tv_total);
    this.elapsedTimeText = (TextView)findViewById(R.id.amp_tv_elapsed);
    this.elapsedTimeText.setOnClickListener(new AudioProgressRefreshListener(this));
    this.seekBar = (SeekBar)findViewById(R.id.amp_sb_progress);
    this.seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
    this.playButton = (ImageButton)findViewById(R.id.play);
    this.playButton.setOnClickListener(this);
    this.previousButton = (ImageButton)findViewById(R.id.amp_ib_previous);
    this.previousButton.setOnClickListener(new AudioPlayClickListener(this));
    this.previousButton.setOnLongClickListener(new AudioLongClickListener(this));
    this.nextButton = (ImageButton)findViewById(R.id.amp_ib_next);
    this.nextButton.setOnClickListener(new PlayToggleListener(this));
    this.nextButton.setOnLongClickListener(new MediaPlayerLongClickListener(this));
    findViewById(R.id.amp_ib_info).setOnClickListener(new TrackActionClickListener(this));
    this.repeatButtonHelper = new RepeatModeController((ImageButton)findViewById(R.id.amp_ib_repeat), this);
    // the track details dialog opens on this screen
    new FavoriteMenu(0, this);
    this.telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    this.callStateListener = new AudioCallStateListener(this);
    this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    this.replyMessenger = new Messenger(new AudioMessageHandler(this));
    this.serviceConnection = new AudioServiceConnection(this);
    Intent intent = new Intent(this, AudioService.class);
    intent.putExtra("ValidStart", true);
    // Starting the service, not only binding to it, keeps it running after this screen unbinds.
    startService(intent);
    intent = new Intent(this, AudioService.class);
    intent.putExtra("MessengerObj", this.replyMessenger);
    // The bind result is recorded so that onDestroy unbinds only a binding that succeeded.
    this.serviceBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    // the engine keeps only the play queue; MediaPlayer decodes
    this.commandFramework.Pellatia_Command_SetDecodingMode(101);
  }

  @Override
  protected void onDestroy()
  {
    // The call-state listener is removed so the telephony manager no longer holds this screen.
    this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
    if (this.serviceBound)
    {
      // sendMessage does not check serviceMessenger for null, so message 2 is sent only once the
      // messenger is set.
      if (this.serviceMessenger != null)
        sendMessage(2, 0);
      unbindService(this.serviceConnection);
      this.serviceBound = false;
    }
    super.onDestroy();
  }

  /** Play/pause; during a fast seek a press only ends the seek. A stopped track is played again. */
  @Override
  public final void onClick(View view)
  {
    // Any speed other than 1 means a fast seek is running.
    if (this.seekSpeed != 1)
    {
      resetSeek();
    }
    else if (this.ready)
    {
      // State 1 (playing) pauses with 11, and state 0 (paused) resumes with 14. Any other state
      // plays the track again with 10 and clears ready, so presses are ignored until ready is set
      // again.
      if (trackInfo.m_iIsPlayed == 1)
      {
        sendMessage(11, 0);
      }
      else if (trackInfo.m_iIsPlayed == 0)
      {
        sendMessage(14, 0);
      }
      else
      {
        this.ready = false;
        sendMessage(10, trackInfo.m_iTrackId);
      }
      // This reads m_iIsPlayed before showPlayState changes it: a playing track switches to 0 and
      // any other state to 1.
      showPlayState(trackInfo.m_iIsPlayed == 1 ? 0 : 1);
    }
  }

  /**
   * Registered with the service (reply 4): plays the track the intent picked (PlayListId,
   * PlayListName, IndexNo). Opened while the service plays (CallFromNotification 1), it shows
   * the playing track instead.
   */
  final void startPlayback()
  {
    Intent intent = getIntent();
    this.playlistId = intent.getIntExtra("PlayListId", 0);
    String playlistName = intent.getStringExtra(this.extraKey);
    int index = intent.getIntExtra("IndexNo", 0);
    boolean playing = intent.getIntExtra("CallFromNotification", 0) == 1;
    // The default is the last played track, or -1 if there is none. A newly picked list overwrites
    // it through GetTrackList.
    int[] trackId = { this.prefs.getInt("lptTrackId", -1) };
    if (!playing)
    {
      this.commandFramework.Pellatia_Command_SetActivePlayList(this.playlistId, playlistName, index);
      this.commandFramework.Pellatia_Command_GetTrackList(this.playlistId, playlistName, index, 1, trackId, new int[1]);
    }
    this.commandFramework.Pellatia_Command_GetTrackInfo(trackId[0], trackInfo);
    refreshDisplay();
    showPlayState(1);
    // A newly requested track leaves ready false, so play/pause presses are ignored until ready is
    // set again.
    this.ready = playing;
    if (!playing)
      sendMessage(10, trackId[0]);
  }

  /** Reply 31: the service has prepared the track; resume (14) starts it. */
  final void startPreparedTrack()
  {
    sendMessage(14, 0);
  }

  /** Ends a fast seek: normal speed and icons. Runs before track changes, after seeks and at track end. */
  final void resetSeek()
  {
    this.seekSpeed = 1;
    this.seekDirection = 0;
    this.previousButton.setImageResource(R.drawable.prev_button);
    this.nextButton.setImageResource(R.drawable.next_button);
  }

  /** Shows the track in trackInfo: title, length and position. */
  final void refreshDisplay()
  {
    this.titleText.setText(trackInfo.m_sTitle);
    this.totalTimeText.setText(trackInfo.getTotalTimeText());
    this.elapsedTimeText.setText(trackInfo.getElapsedTimeText());
    this.seekBar.setMax(trackInfo.m_iTotalTime);
    this.seekBar.setProgress(trackInfo.m_iElapsedTime);
  }

  /**
   * A long press on next (1) or previous (-1): fast seek at 2, 4, 6 and 8 times; the press after 8,
   * or one in the other direction, first returns to normal speed.
   */
  final void changeSeekSpeed(int direction)
  {
    if (this.seekDirection != direction)
    {
      resetSeek();
      // The direction is stored after the reset, because resetSeek clears it to 0.
      this.seekDirection = direction;
    }
    if (this.seekSpeed >= 8)
    {
      resetSeek();
      return;
    }
    // Speeds run 1, 2, 4, 6, 8. After 8, the next press goes back to 1.
    this.seekSpeed = this.seekSpeed == 1 ? 2 : this.seekSpeed + 2;
    (direction > 0 ? this.nextButton : this.previousButton).setImageResource(CTrackInfo.getSeekIcon(this.seekSpeed, direction));
  }

  /**
   * Reply 30: a seek ended at time ms. During a fast seek the next step, seekSpeed times the step
   * time further, is sent by SeekCompleteRunnable; a rewind ends at the start.
   */
  final void seekTo(int time)
  {
    trackInfo.m_iElapsedTime = time;
    if (this.seekSpeed == 1)
    {
      this.seekBar.setProgress(time);
      return;
    }
    // Integer arithmetic: at speed 4 with refreshRate 4 the step is 4 * 1000 / 4 = 1000 ms, and at
    // speed 2 it is 500 ms. A direction of -1 makes the step negative.
    int next = time + this.seekDirection * this.seekSpeed * 1000 / this.refreshRate;
    // The position is clamped to the range 0 to m_iTotalTime.
    trackInfo.m_iElapsedTime = Math.max(0, Math.min(next, trackInfo.m_iTotalTime));
    // A rewind that reaches 0 ends the fast seek. Reaching the end does not end it here.
    if (trackInfo.m_iElapsedTime == 0)
      resetSeek();
    this.seekExecutor = Executors.newSingleThreadScheduledExecutor();
    this.seekExecutor.execute(new SeekCompleteRunnable(this));
  }

  final void sendMessage(int what, int arg)
  {
    // arg goes in arg1, and arg2 is always 0.
    Message message = Message.obtain(null, what, arg, 0);
    // replyTo lets the service answer to AudioMessageHandler.
    message.replyTo = this.replyMessenger;
    try
    {
      this.serviceMessenger.send(message);
    }
    catch (RemoteException e)
    {
    }
  }

  /** Message 15: step through the playlist (1 next, -1 previous); mode 1 user, 0 automatic. */
  final void sendControl(int step, int mode)
  {
    try
    {
      // Unlike sendMessage, this sets no replyTo.
      this.serviceMessenger.send(Message.obtain(null, 15, step, mode));
    }
    catch (RemoteException e)
    {
    }
  }

  private void showPlayState(int isPlayed)
  {
    trackInfo.m_iIsPlayed = isPlayed;
    // Pause shows while playing, and play shows otherwise.
    this.playButton.setImageResource(isPlayed == 1 ? R.drawable.pause_button : R.drawable.play_button);
    // read by the service's call handling to resume after a call
    this.prefs.edit().putBoolean("Playstate", isPlayed == 1).commit();
  }
}
