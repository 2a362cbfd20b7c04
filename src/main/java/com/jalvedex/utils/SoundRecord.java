/*
 * Static helper that records microphone audio to a fixed file under external storage and plays
 * audio files back, keeping one shared recorder and one shared player in static fields.
 * startRecord sets up the recorder, and stopRecord or the info listener tears it down, with
 * isStopRecord guarding against a second stop. PlayMusic reuses or creates the player, which
 * releases itself on completion; stopPlayer, pauseSound and releaseSound release whatever is still
 * held.
 */
package com.jalvedex.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import com.jalvedex.Papaya;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundRecord
{
  /**
   * True whenever no recording is in progress; checked before stop so a recorder is not stopped
   * twice.
   */
  private static boolean isStopRecord = true;
  static MediaPlayer mp = null;
  private static MediaRecorder mMediaRecorder01 = null;
  static MediaRecorder.OnInfoListener info = new MediaRecorder.OnInfoListener()
  {
    public void onInfo(MediaRecorder recorder, int what, int extra)
    {
      // The what code is not checked, so every info event, such as reaching the maximum duration,
      // ends the recording; the toast shows even when it was already stopped.
      if ((recorder != null) && (!SoundRecord.isStopRecord))
      {
        SoundRecord.isStopRecord = true;
        recorder.stop();
        recorder.release();
        SoundRecord.mMediaRecorder01 = null;
      }
      Toast.makeText(Papaya.getApplicationContext(), "Time is out", 0).show();
    }
  };

  public static int startRecord()
  {
    boolean sdMounted = android.os.Environment.getExternalStorageState().equals("mounted");
    // Result codes: 0 when external storage is not mounted, 1 when recording started, 2 when any
    // step threw.
    int res = 0;
    if (sdMounted)
    {
      try
      {
        File recordDir = new File(Environment.getExternalStorageDirectory(), "ppy_record");
        if (!recordDir.exists())
          recordDir.mkdirs();
        if (mMediaRecorder01 == null)
          mMediaRecorder01 = new MediaRecorder();
        mMediaRecorder01.reset();
        File amrFile = new File(Environment.getExternalStorageDirectory() + "/ppy_record/ppy_temp.amr");
        mMediaRecorder01.setAudioSource(1);
        mMediaRecorder01.setOutputFormat(0);
        // Twenty seconds, in milliseconds; when it is reached the recorder reports it through the
        // info listener above.
        mMediaRecorder01.setMaxDuration(20000);
        mMediaRecorder01.setOnInfoListener(info);
        mMediaRecorder01.setAudioEncoder(0);
        mMediaRecorder01.setOutputFile(amrFile.getAbsolutePath());
        mMediaRecorder01.prepare();
        mMediaRecorder01.start();
        isStopRecord = false;
        res = 1;
      }
      catch (Exception e)
      {
        SysUtils.checkFreeSpace(Papaya.getApplicationContext());
        LogUtils.e(e, "error in startRecord! %s", new Object[] { e.getMessage() });
        res = 2;
      }
    }
    return res;
  }

  public static void stopRecord()
  {
    if ((mMediaRecorder01 != null) && (!isStopRecord))
    {
      isStopRecord = true;
      try
      {
        mMediaRecorder01.stop();
      }
      catch (RuntimeException e)
      {
        LogUtils.e(e, "error in stopRecord! %s", new Object[] { e.getMessage() });
      }
      // Release runs even if stop threw, and the field is cleared so the next startRecord builds a
      // new recorder.
      mMediaRecorder01.release();
      mMediaRecorder01 = null;
    }
  }

  public static int PlayMusic(File file)
  {
    int bSuc = 0;
    if (file != null)
    {
      // An existing player is reset so it can take a new data source; otherwise one is created.
      if (mp != null)
        mp.reset();
      else
        mp = new MediaPlayer();
      try
      {
        mp.setDataSource(file.getAbsolutePath());
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          public void onCompletion(MediaPlayer player)
          {
            // Clearing the field after release keeps stopPlayer and pauseSound from touching a
            // released player.
            SoundRecord.mp.release();
            SoundRecord.mp = null;
          }
        });
        mp.prepare();
        mp.setLooping(false);
        mp.start();
        bSuc = 1;
      }
      catch (Exception e)
      {
        LogUtils.e(e, "illegalArgument exception in playmusic %s", new Object[] { e.getMessage() });
      }
    }
    
    return bSuc;
  }

  public static void stopPlayer()
  {
    if (mp != null)
    {
      mp.release();
      mp = null;
    }
  }

  public static byte[] fileRead(File file)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    FileInputStream f1 = null;
    byte[] ret = null;
    
    try {
      f1 = new FileInputStream(file);
      int len;
      // On a read error the loop stops and the bytes read so far are returned; a missing file
      // gives an empty array.
      while((len = f1.read(buffer)) != -1) {
         bos.write(buffer, 0, len);
      }
    } catch (IOException e) {
       LogUtils.e(e, "read amr file error\'");
    }
    
    if(bos != null) {
       ret = bos.toByteArray();
    }
    
    try {
       bos.close();
       if (f1 != null) {
          f1.close();
       }
    } catch (IOException e) {
       e.printStackTrace();
    }
    
    return ret;
  }

  public static void releaseSound()
  {
    stopRecord();
    stopPlayer();
  }

  public static void pauseSound()
  {
    if (mMediaRecorder01 != null)
      stopRecord();
    // A player that exists but is not playing is left held here; stopPlayer releases it.
    if ((mp != null) && (mp.isPlaying()))
    {
      mp.stop();
      mp.release();
      mp = null;
    }
  }
}
