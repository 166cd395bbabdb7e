/*
 * The start on this machine: Robolectric stands in for the Android device. It launches AppActivity,
 * lets GLThreadStandIn create the surface and draw frames, gives ShadowMediaPlayer media info so the
 * sounds prepare, then taps the table, taps the banner strip, presses back and pauses, printing the
 * engine's log lines and what the activity showed. Run by the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bradelia.spadesvfree.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HostStart
   {
   @Test
   public void start() throws Exception
      {
      // Log lines go to stdout, the sound players prepare
      ShadowLog.stream = System.out;
      ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

      // Launch the activity, create the surface and draw frames
      ActivityController<AppActivity> lController = Robolectric.buildActivity(AppActivity.class).setup();
      AppActivity lActivity = lController.get();
      GLThreadStandIn lGL = new GLThreadStandIn((GLSurfaceView)((ViewGroup)lActivity.findViewById(android.R.id.content)).getChildAt(0));
      lGL.createSurface(1080, 1920);
      shadowOf(Looper.getMainLooper()).idle();
      // Draws exactly two frames on this thread, unlike a device's continuous GL thread, which
      // keeps calling onDrawFrame.
      lGL.drawFrames(2);

      // Tap the table, then the banner strip
      System.out.println("-- tap the table at 540,960");
      // Sends ACTION_DOWN alone with no ACTION_UP, unlike a finger tap on a device, which ends
      // with ACTION_UP.
      lActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
      System.out.println("-- tap the banner strip at 540,1900");
      lActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1900, 0));
      shadowOf(Looper.getMainLooper()).idle();
      Intent lIntent = shadowOf(lActivity).getNextStartedActivity();
      System.out.println("-- started: " + (lIntent == null ? "nothing" : lIntent.getAction() + " " + lIntent.getDataString()));

      // Press back: the exit dialog shows
      System.out.println("-- press back");
      lActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      lActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("-- dialog: " + (lDialog == null ? "none" : shadowOf(lDialog).getMessage()));

      // Pause: the engine saves the session
      System.out.println("-- pause");
      lController.pause();
      }
   }
