/*
 * Drives the whole Android side under Robolectric. AppActivity is launched, and GLThreadStandIn
 * calls the renderer's surface and frame callbacks in place of the GL thread. The tests then read
 * what the engine did from three places: its "engine" log tag, the session file it writes on
 * pause, and the renderer's private fields. Handler messages, dialogs and media-player preparation
 * only advance when the main looper is idled, so most tests create the surface and idle before
 * acting. Each test starts from a fresh activity, and the media-info provider must be installed
 * before any player gets a data source.
 */
package com.bradelia.spadesvfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.GLThreadStandIn;

/**
 * What the game's Android side does, run through AppActivity, AppRenderer and the stand-ins of
 * stubs/ as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
   {
   private ActivityController<AppActivity> iController;
   private AppActivity iActivity;
   private GLThreadStandIn iGL;
   private AppRenderer iRenderer;

   // The sound players prepare as on a device
   @Before
   public void setUp()
      {
      // Every data source gets media info (1000 ms long, zero preparation delay), so the shadow
      // players can prepare as they would on a device.
      ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
      }

   // Launch the activity and take its renderer through the GL stand-in
   private void start() throws Exception
      {
      // setup() takes the activity through create, start, post-create, resume and visible, so
      // onResume has already sent its command before any surface exists.
      iController = Robolectric.buildActivity(AppActivity.class).setup();
      iActivity = iController.get();
      // The content view's only child is the GLSurfaceView installed in onCreate.
      iGL = new GLThreadStandIn((GLSurfaceView)((ViewGroup)iActivity.findViewById(android.R.id.content)).getChildAt(0));
      iRenderer = (AppRenderer)iGL.iRenderer;
      }

   // Launch, create the surface and let the players prepare
   private void startWithSurface() throws Exception
      {
      start();
      iGL.createSurface(1080, 1920);
      // Idling here lets the players finish preparing and delivers any Handler messages the
      // surface callbacks posted.
      idle();
      }

   private static void idle()
      {
      // Robolectric's main looper holds posted work until it is idled, so dialogs and intents
      // appear only after this call.
      shadowOf(Looper.getMainLooper()).idle();
      }

   // The engine's log lines
   private static String engineLog()
      {
      StringBuilder lText = new StringBuilder();
      for (ShadowLog.LogItem lItem : ShadowLog.getLogsForTag("engine")) lText.append(lItem.msg).append('\n');
      return lText.toString();
      }

   // The session file the engine wrote
   private File sessionFile()
      {
      // The file sits in the parent of the files directory, the app's data directory.
      return new File(iActivity.getFilesDir().getParent(), "GameSessionZ.bin");
      }

   private String session() throws Exception
      {
      return new String(Files.readAllBytes(sessionFile().toPath()));
      }

   // A private field of the renderer
   private Object field(String aName) throws Exception
      {
      Field lField = AppRenderer.class.getDeclaredField(aName);
      lField.setAccessible(true);
      return lField.get(iRenderer);
      }

   private MediaPlayer player(int aIndex) throws Exception
      {
      return ((MediaPlayer[])field("iMediaPlayers"))[aIndex];
      }

   private void touchDown(int aX, int aY)
      {
      iActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, aX, aY, 0));
      }

   private void pressBack()
      {
      iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      idle();
      }

   // The engine starts with the session paths and the phone flags
   @Test
   public void startInitialisesEngine() throws Exception
      {
      startWithSurface();
      // A phone with no privacy consent gives flags 9; the trailing space keeps a longer number
      // from matching.
      assertTrue(engineLog(), engineLog().contains("JNIInit session=" + sessionFile().getPath() + " flags=9 "));
      }

   // Tablet and privacy add their bits
   @Test
   public void flagsForTabletAndPrivacy() throws Exception
      {
      // sw600dp makes onCreate pass tablet 1, so flags rise from 9 to 11.
      RuntimeEnvironment.setQualifiers("+sw600dp");
      startWithSurface();
      assertTrue(engineLog(), engineLog().contains("flags=11 "));

      GLSurfaceView lView = new GLSurfaceView(iActivity);
      // A second renderer built directly with tablet 1 and privacy 1 logs flags 15; the privacy
      // argument thus adds 4 on top of the tablet's 2.
      lView.setRenderer(new AppRenderer(iActivity, new Handler(Looper.getMainLooper()), 320, 50, 1, 1));
      new GLThreadStandIn(lView).createSurface(1080, 1920);
      assertTrue(engineLog(), engineLog().contains("flags=15 "));
      }

   // Screen and banner sizes in pixels reach the engine
   @Test
   public void resizeSendsScreenAndBanner() throws Exception
      {
      // xhdpi density is 2.0, so the 320x50 dp banner arrives as 640x100 px.
      RuntimeEnvironment.setQualifiers("+xhdpi");
      startWithSurface();
      assertTrue(engineLog(), engineLog().contains("JNIResize screen=1080x1920 banner=640x100"));
      }

   // One engine render per frame
   @Test
   public void framesRender() throws Exception
      {
      startWithSurface();
      iGL.drawFrames(3);
      iController.pause();
      // Three onDrawFrame calls give frames=3 in the session written when the activity pauses.
      assertTrue(session(), session().contains("frames=3\n"));
      }

   // A tap plays the card tapped sound, a tap in the banner strip opens the market place
   @Test
   public void touchReachesEngine() throws Exception
      {
      startWithSurface();
      // The centre of the screen plays sound player 6 and starts no activity.
      touchDown(540, 960);
      assertTrue(player(6).isPlaying());
      assertNull(shadowOf(iActivity).getNextStartedActivity());

      // At the default density of 1.0 the banner is 50 px high, so y=1900 falls in the bottom
      // strip from 1870 to 1920.
      touchDown(540, 1900);
      // The market-place request travels through the Handler, so the intent exists only after
      // idling.
      idle();
      Intent lIntent = shadowOf(iActivity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, lIntent.getAction());
      assertEquals("market://details?id=com.bradelia.spadesvfree", lIntent.getDataString());
      iController.pause();
      // Both taps are counted, and the last position is stored as given.
      assertTrue(session(), session().contains("taps=2\nlasttap=540,1900\n"));
      }

   // Back asks to exit; Cancel keeps the game, OK ends the activity
   @Test
   public void backKeyAsksToExit() throws Exception
      {
      startWithSurface();
      // pressBack sends key down and key up, and the engine answers with the exit dialog (arg1
      // 106), whose text is "Exit".
      pressBack();
      AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Exit", shadowOf(lDialog).getMessage().toString());
      // Only the exit dialog shows a Cancel button.
      assertEquals(View.VISIBLE, lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
      lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      idle();
      assertFalse(lDialog.isShowing());
      assertFalse(iActivity.isFinishing());

      pressBack();
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
      assertTrue(iActivity.isFinishing());
      }

   // Pause saves the session, resume and other commands reach the engine
   @Test
   public void lifecycleCommands() throws Exception
      {
      startWithSurface();
      iController.pause();
      // The pause command reaches the engine as command 2, which writes the session and sets pause
      // bit 0x02.
      assertTrue(session(), session().contains("lastcommand=2\n"));
      assertEquals(0x02, (int)field("iAnimationPaused"));

      iController.resume();
      // Unlike 200 and 201, which arrive as 2 and 3, 42 passes through unchanged.
      iRenderer.onHandleCommand(42);
      // The session is externalised right after the pause command.
      assertTrue(engineLog(), engineLog().contains("JNIHandleCommand command=2\nJNIExternalize "));
      // endsWith checks that the resume command and 42 are the last two lines logged.
      assertTrue(engineLog(), engineLog().endsWith("JNIHandleCommand command=3\nJNIHandleCommand command=42\n"));
      assertEquals(0, (int)field("iAnimationPaused"));
      }

   // Commands before the first surface are dropped
   @Test
   public void commandsBeforeSurfaceDropped() throws Exception
      {
      // No surface exists yet, so onResume's command, the pause and 42 never reach the engine: the
      // log stays empty and no session file is written.
      start();
      iController.pause();
      iRenderer.onHandleCommand(42);
      assertEquals("", engineLog());
      assertFalse(sessionFile().exists());
      }

   // A pending reward claim reaches the engine once
   @Test
   public void rewardClaimSentOnce() throws Exception
      {
      startWithSurface();
      iRenderer.iClaimRewardRequired = 1;
      // Three pauses write the session three times, yet the reward count stays at 1 and the
      // renderer's flag is cleared.
      iController.pause().resume().pause().resume().pause();
      assertTrue(session(), session().contains("rewards=1\n"));
      assertEquals(0, iRenderer.iClaimRewardRequired);
      }

   // Window focus and the lifecycle set and clear their own pause bits
   @Test
   public void focusAndLifecyclePauseBitsIndependent() throws Exception
      {
      startWithSurface();
      iActivity.onWindowFocusChanged(false);
      iController.pause();
      // Focus loss sets 0x01 and pause sets 0x02, giving 0x03.
      assertEquals(0x03, (int)field("iAnimationPaused"));
      iController.resume();
      // Resume clears only the lifecycle bit, leaving 0x01.
      assertEquals(0x01, (int)field("iAnimationPaused"));
      iController.pause();
      iActivity.onWindowFocusChanged(true);
      // Regaining focus clears only 0x01, leaving the pause bit 0x02.
      assertEquals(0x02, (int)field("iAnimationPaused"));
      }

   // The engine draws the title with a loaded font and reads the glyphs back, ink within
   // the measured boxes
   @Test
   public void fontsDrawGlyphs() throws Exception
      {
      startWithSurface();
      iController.pause();
      Matcher lMatch = Pattern.compile("\ntitlewidth=(\\d+)\ntitlepixels=(\\d+)\n").matcher(session());
      assertTrue(session(), lMatch.find());
      int lPixels = Integer.parseInt(lMatch.group(2));
      // The ink count must be positive and below width times 64, so the drawn title fits a box the
      // measured width wide and 64 pixels high.
      assertTrue(session(), lPixels > 0 && lPixels < Integer.parseInt(lMatch.group(1)) * 64);
      }

   // 24 font slots, a deleted slot is used again
   @Test
   public void fontSlots() throws Exception
      {
      startWithSurface();
      // The first free slot after startup is 1, so slot 0 is already in use; loads fill slots 1 to
      // 23, and the 24th load gets -1.
      for (int ii = 1; ii < 24; ++ii) assertEquals(ii, iRenderer.fromJNILoadFont(20, 0, 0));
      assertEquals(-1, iRenderer.fromJNILoadFont(20, 0, 0));
      iRenderer.fromJNIDeleteFont(5);
      // The deleted slot 5 is handed out again as the first free one.
      assertEquals(5, iRenderer.fromJNILoadFont(20, 0, 0));
      }

   // Each drawable becomes a texture; 3, 15 and 103 give none
   @Test
   public void texturesReachEngine() throws Exception
      {
      startWithSurface();
      iController.pause();
      assertTrue(session(), session().contains("\ntextures=100:1:1024x1024 101:2:1024x1024 102:3:1024x1024 104:4:1024x1024 "
         + "2:5:2048x2048 4:6:1024x1024 5:7:1024x1024 6:8:2048x2048 7:9:2048x2048 8:10:2048x2048 9:11:2048x2048 "
         + "10:12:2048x2048 11:13:2048x2048 12:14:2048x2048 13:15:2048x2048 14:16:2048x2048\n"));
      // 3553 is GL_TEXTURE_2D, and 16 is the last name handed out.
      assertTrue(iGL.iCalls.contains("glBindTexture [3553, 16]"));
      }

   // Music loops, then plays, and pauses with the activity
   @Test
   public void backgroundMusic() throws Exception
      {
      startWithSurface();
      // The first frame sets the track looping without starting it; playback begins on the second
      // frame.
      iGL.drawFrames(1);
      assertTrue(player(0).isLooping());
      assertFalse(player(0).isPlaying());
      iGL.drawFrames(1);
      assertTrue(player(0).isPlaying());
      iController.pause();
      assertFalse(player(0).isPlaying());
      iController.resume();
      assertTrue(player(0).isPlaying());

      // A new surface releases the old players and the new track plays
      MediaPlayer lOldPlayer = player(0);
      // A second surface creation builds new players; the old one reaches END, the state a
      // released shadow player ends in.
      iGL.createSurface(1080, 1920);
      idle();
      iGL.drawFrames(2);
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(lOldPlayer).getState());
      assertTrue(player(0).isPlaying());
      }

   // No sound in silent mode or before the player is prepared
   @Test
   public void soundsOnlyWhenAllowedAndLoaded() throws Exception
      {
      start();
      iGL.createSurface(1080, 1920);
      // The players have not prepared yet because the looper was not idled, so the tap plays
      // nothing.
      touchDown(540, 960);
      assertFalse(player(6).isPlaying());

      idle();
      ((AudioManager)iActivity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
      touchDown(540, 960);
      assertFalse(player(6).isPlaying());
      }

   // Strings by index, the title for 345 and unknown indices
   @Test
   public void stringsByIndex() throws Exception
      {
      startWithSurface();
      assertEquals("OK", iRenderer.fromJNILoadString(1));
      assertEquals("Spades", iRenderer.fromJNILoadString(227));
      assertEquals("Spades", iRenderer.fromJNILoadString(345));
      // Index 345 and the unknown index 999 both fall back to the title.
      assertEquals("Spades", iRenderer.fromJNILoadString(999));
      assertTrue(engineLog(), engineLog().contains("title=Spades "));
      }

   // Other dialogs show with OK alone; leaderboard types send nothing
   @Test
   public void dialogsByType() throws Exception
      {
      startWithSurface();
      // Types 9 and 10 post no message, so even after idling no dialog exists.
      iRenderer.fromJNIDisplayDialog(9, 1);
      iRenderer.fromJNIDisplayDialog(10, 1);
      idle();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());

      // The dialog text is set from the first 8 characters before the display request that uses
      // it.
      iRenderer.fromJNIDialogMessage("Welcome!".toCharArray(), 8);
      iRenderer.fromJNIDisplayDialog(4, 1);
      idle();
      AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Welcome!", shadowOf(lDialog).getMessage().toString());
      assertEquals(View.GONE, lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
      lDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
      assertFalse(iActivity.isFinishing());
      }
   }
