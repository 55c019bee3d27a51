package com.pellatia.playerui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

/**
 * Plays the stream at the URL of the "OpenURL" extra (CTrackInfo.openStreamingUrl) with
 * MediaPlayer: a loading dialog until it is prepared, then play/pause, seek bar and elapsed time.
 * While playing, the controls hide after six seconds; a touch shows them again.
 */
public class StreamingVideoMediaPlayer extends Activity implements MediaPlayer.OnCompletionListener,
  MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback
{
  /**
   * Static, so it outlives any one activity; onCreate resets it for each stream.
   */
  static CTrackInfo trackInfo = new CTrackInfo();
  String callState;
  boolean controlsVisible = true;
  boolean isPrepared;
  boolean loading;
  boolean playing;
  boolean stopped;
  TextView elapsedTimeText;
  Handler handler;
  MediaPlayer mediaPlayer;
  ImageButton playPauseButton;
  SeekBar seekBar;
  private View controls;
  private SurfaceHolder surfaceHolder;
  private TelephonyManager telephonyManager;
  private PhoneStateListener callStateListener;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.streaming_player);
    this.controls = findViewById(R.id.svmp_controls);
    this.elapsedTimeText = (TextView)findViewById(R.id.svmp_tv_elapsed);
    this.seekBar = (SeekBar)findViewById(R.id.svmp_sb_progress);
    this.seekBar.setOnSeekBarChangeListener(new StreamingSeekListener(this));
    this.playPauseButton = (ImageButton)findViewById(R.id.play);
    this.playPauseButton.setOnClickListener(new PlayPauseClickListener2(this));
    this.handler = new StreamingPlayerHandler(this);
    ((SurfaceView)findViewById(R.id.svmp_surface)).getHolder().addCallback(this);
    this.telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    this.callStateListener = new CallStateListener2(this);
    // Paired with the LISTEN_NONE call in onDestroy; a listener left registered keeps this
    // activity referenced.
    this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    trackInfo.reset();
    // from the stopped state a press loads the stream and plays it
    this.playPauseButton.performClick();
  }

  @Override
  protected void onDestroy()
  {
    // Unregistered first, so no call state change reaches an activity being destroyed.
    this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
    this.stopped = true;
    this.playing = false;
    this.loading = false;
    // Released and set to null, so later surface callbacks skip the player.
    if (this.mediaPlayer != null)
    {
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
    super.onDestroy();
  }

  /** A touch shows the hidden controls. */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    setControlsVisibility(View.VISIBLE);
    return super.onTouchEvent(event);
  }

  /** Loads the stream into a new MediaPlayer; onPrepared (or onError) ends the loading. */
  final void preparePlayback()
  {
    // Any earlier player is released, so at most one instance is held.
    if (this.mediaPlayer != null)
      this.mediaPlayer.release();
    this.mediaPlayer = new MediaPlayer();
    this.mediaPlayer.setOnPreparedListener(this);
    this.mediaPlayer.setOnCompletionListener(this);
    this.mediaPlayer.setOnErrorListener(this);
    // surfaceHolder may still be null here; surfaceCreated sets the display later.
    this.mediaPlayer.setDisplay(this.surfaceHolder);
    this.isPrepared = false;
    this.loading = true;
    try
    {
      // An exception from setDataSource or prepareAsync goes to onError, which ends loading and
      // shows the error dialog.
      this.mediaPlayer.setDataSource(getIntent().getStringExtra("OpenURL"));
      this.mediaPlayer.prepareAsync();
    }
    catch (Exception e)
    {
      onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  /** After the loading (WaitForPlayerTask): starts the prepared stream at position ms. */
  final void startPlayback(int position)
  {
    // Does nothing until onPrepared has run, so duration and start are read only from a prepared
    // player.
    if (!this.isPrepared)
      return;
    // The bar's maximum is the duration in milliseconds, so progress and player position use the
    // same unit.
    trackInfo.m_iTotalTime = this.mediaPlayer.getDuration();
    this.seekBar.setMax(trackInfo.m_iTotalTime);
    this.mediaPlayer.seekTo(position);
    this.mediaPlayer.start();
    this.playing = true;
    this.stopped = false;
    // Every call starts a new updater thread.
    new Thread(new ElapsedTimeUpdater(this), "SVMP elapsed time").start();
  }

  /** The controls' visibility: VISIBLE or INVISIBLE. */
  final void setControlsVisibility(int visibility)
  {
    this.controls.setVisibility(visibility);
    // The flag follows the view, so anything other than VISIBLE counts as hidden.
    this.controlsVisible = visibility == View.VISIBLE;
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // WaitForPlayerTask waits for this, and for loading to turn false.
    this.isPrepared = true;
    this.loading = false;
  }

  /** The end of the stream, or OK in the error dialog: back to the stopped state. */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    this.playing = false;
    this.isPrepared = false;
    // -1 marks no stream playing; isPrepared false makes startPlayback do nothing until the next
    // preparePlayback.
    trackInfo.m_iIsPlayed = -1;
    this.playPauseButton.setImageResource(R.drawable.play);
    setControlsVisibility(View.VISIBLE);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // Loading ends here as well, so WaitForPlayerTask stops waiting after a failure.
    this.loading = false;
    new AlertDialog.Builder(this).setTitle("Streaming error")
        .setMessage("Cannot play " + getIntent().getStringExtra("OpenURL") + " (" + what + ", " + extra + ")")
        .setPositiveButton("OK", new CompletionDialogListener(this)).show();
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion itself;
    // the dialog's OK leads there.
    return true;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    this.surfaceHolder = holder;
    if (this.mediaPlayer != null)
      this.mediaPlayer.setDisplay(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // The display is cleared before the surface goes away, so the player never draws to a
    // destroyed surface.
    this.surfaceHolder = null;
    if (this.mediaPlayer != null)
      this.mediaPlayer.setDisplay(null);
  }

  /** The updater thread saw the stopped state: it ends. */
  static void handleTrackEnd(StreamingVideoMediaPlayer player)
  {
    // Only sets the flag; releasing the player is left to onDestroy.
    player.stopped = true;
  }

  /** Shows the loading dialog until the player is prepared, then starts it. */
  static void startWhenPrepared(StreamingVideoMediaPlayer player)
  {
    // A new task is made on each call, since an AsyncTask can be executed only once.
    new WaitForPlayerTask(player, (byte)0).execute();
  }
}
