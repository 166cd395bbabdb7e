/*
 * Hosts the native game engine on Android. The static block loads the "engine" library before any
 * instance exists. onCreate builds an AppRenderer around a main-looper Handler and installs it as
 * the GLSurfaceView that fills the window. Touch, key, pause, resume and focus changes are then
 * forwarded from the UI thread to the renderer. The renderer answers through Handler messages,
 * which handleRendererMessage turns into an alert dialog or a market-place intent. onCreate must
 * run first, since every forwarding method dereferences iRenderer or iGLView.
 */
package com.bradelia.spadesvfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The parent activity: loads the native engine, creates the AppRenderer and its GLSurfaceView, hands
 * view-thread input and lifecycle changes to the renderer, and shows what its Handler receives.
 */
public class AppActivity extends Activity
   {
   // Banner size in dp
   private static final int KBannerWidthDp = 320;
   /**
    * Converted to pixels in onCreate by screen density: at xhdpi (density 2.0), 320x50 dp becomes
    * 640x100 px, which is what the resize test expects.
    */
   private static final int KBannerHeightDp = 50;

   // Arg1 code of the exit request dialog
   private static final int KDialogExitRequested = 106;

   // The view and the renderer it drives
   private GLSurfaceView iGLView;
   private AppRenderer iRenderer;

   // Load the native engine
   static
      {
      // Runs once when the class loads, so the native methods resolve before onCreate creates the
      // renderer; a missing library fails class initialisation with UnsatisfiedLinkError.
      System.loadLibrary("engine");
      }

   @Override
   protected void onCreate(Bundle aSavedInstanceState)
      {
      super.onCreate(aSavedInstanceState);

      // Create the handler receiving the renderer's messages
      Handler lHandler = new Handler(Looper.getMainLooper())
         {
         @Override
         public void handleMessage(Message aMsg)
            {
            // The Handler is bound to the main looper, so the renderer can post from the GL thread
            // while the dialog and startActivity still run on the UI thread.
            handleRendererMessage(aMsg);
            }
         };

      // Banner size in pixels and the tablet indicator
      float lDensity = getResources().getDisplayMetrics().density;
      // A smallest width of 600 dp or more gives 1; the tests see the engine's init flags go from
      // 9 to 11 when it does.
      int lIsTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;

      // Create the renderer and the view, no privacy consent is required
      iRenderer = new AppRenderer(this, lHandler, (int)(KBannerWidthDp * lDensity), (int)(KBannerHeightDp * lDensity), lIsTablet, 0);
      iGLView = new GLSurfaceView(this);
      // setRenderer starts the view's GL thread, which calls the renderer's surface and frame
      // callbacks; it may be called only once per view.
      iGLView.setRenderer(iRenderer);
      setContentView(iGLView);
      }

   // Show a dialog or open the market place
   private void handleRendererMessage(Message aMsg)
      {
      // Messages with any other what value are ignored.
      if (aMsg.what == AppRenderer.EJniMsgShowDialog)
         {
         // The renderer sets the dialog text before the message
         AlertDialog.Builder lBuilder = new AlertDialog.Builder(this).setMessage(iRenderer.iDialogText);
         if (aMsg.arg1 == KDialogExitRequested)
            {
            // OK ends the activity, Cancel closes the dialog
            lBuilder.setPositiveButton(R.string.R_STR_OK, new DialogInterface.OnClickListener()
               {
               public void onClick(DialogInterface aDialog, int aWhich)
                  {
                  finish();
                  }
               });
            // A null listener leaves Cancel to just dismiss the dialog, so the game carries on.
            lBuilder.setNegativeButton(R.string.R_STR_CANCEL, null);
            }
         else
            {
            lBuilder.setPositiveButton(R.string.R_STR_OK, null);
            }
         // Each message builds a new dialog, so two messages in a row leave two dialogs on screen.
         lBuilder.show();
         }
      else if (aMsg.what == AppRenderer.EJniMsgLaunchMarketPlace)
         {
         // Open the store page of this package
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
         }
      }

   // Handle events from the view thread
   @Override
   public boolean onTouchEvent(MotionEvent aEvent)
      {
      // Pass the pointer action and position to the renderer
      iRenderer.onPointerEvent(aEvent.getActionMasked(), (int)aEvent.getX(), (int)aEvent.getY());
      // Only the first pointer's position is sent, truncated to whole pixels, and every event is
      // consumed.
      return true;
      }

   @Override
   public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
      {
      // The engine handles every key, back included
      iRenderer.onKeyEvent(aKeyCode, 1);
      // Returning true for back as well keeps the system from finishing the activity, so leaving
      // goes through the engine's exit dialog.
      return true;
      }

   @Override
   public boolean onKeyUp(int aKeyCode, KeyEvent aEvent)
      {
      // Key released
      iRenderer.onKeyEvent(aKeyCode, 0);
      return true;
      }

   // Save the session and pause the music
   @Override
   protected void onPause()
      {
      super.onPause();
      iGLView.onPause();
      // The tests see this pause command reach the engine as command 2, which saves the session
      // and leaves iAnimationPaused at 0x02.
      iRenderer.onHandleCommand(200);
      // The flag goes in the first argument on pause and in the second on resume; the music test
      // sees player 0 stop here and play again on resume.
      iRenderer.handlePauseResumeBackgroundMusic(AppRenderer.ESoundFlagDisableAppPaused, 0);
      }

   // Resume the view, the engine and the music
   @Override
   protected void onResume()
      {
      super.onResume();
      iGLView.onResume();
      // The tests see this reach the engine as command 3, after the view's GL thread has been
      // resumed.
      iRenderer.onHandleCommand(201);
      iRenderer.handlePauseResumeBackgroundMusic(0, AppRenderer.ESoundFlagDisableAppPaused);
      }

   @Override
   public void onWindowFocusChanged(boolean aHasFocus)
      {
      // Focus pauses and resumes the animation
      super.onWindowFocusChanged(aHasFocus);
      // Focus uses its own pause bit (0x01), separate from the lifecycle's 0x02, so losing focus
      // while resumed still pauses the animation.
      iRenderer.handleWindowFocusChanged(aHasFocus);
      }
   }
