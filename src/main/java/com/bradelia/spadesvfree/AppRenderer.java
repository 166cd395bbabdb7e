/*
 * Bridges a GLSurfaceView to a native game engine in both directions. Surface, frame, key, pointer
 * and lifecycle events go from Java to the JNI methods. The fromJNI methods serve the engine: they
 * render one glyph at a time into a shared int pixel array, upload drawable resources as GL
 * textures, play MediaPlayer sounds, look up strings by index and post dialog or store requests to
 * the owning Handler. The pixel array, glyph canvas, cached GL10 and sound players are all created
 * in onSurfaceCreated, so that call must come before commands, glyph drawing or texture loads. Of
 * these, only onHandleCommand checks for it; it drops commands until then.
 */
package com.bradelia.spadesvfree;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * As a GLSurfaceView.Renderer, its three surface callbacks run on the view's GL thread. The
 * fromJNI methods are invoked by native code, and several depend on state built in
 * onSurfaceCreated; fromJNILoadBitmap issues GL calls through the cached GL10, so it needs the GL
 * context current on the thread that calls it.
 */
class AppRenderer implements GLSurfaceView.Renderer
   {
   // Some native methods
   private native void JNIInit(String aServerListPathPtr, String aSessionListPathPtr, int iFrameRate, int[] aPixels);
   /**
    * Receives engine command codes. onHandleCommand sends 2 on pause, 3 on resume and 8 for a
    * pending reward, and passes every other code through unchanged. Each call also gets iPixels,
    * the array that fromJNIDrawCharacter writes glyph pixels into.
    */
   private native void JNIHandleCommand(int aCommand, int[] aPixels);
   private native void JNIPointerEvent(int aPointerType, int aX, int aY, int[] aPixels);
   private native void JNIKeyEvent(int aEventType, int aChar, int[] aPixels);
   /**
    * Called once per frame from onDrawFrame; all drawing is done on the native side.
    */
   private native void JNIRender();
   /**
    * Both sizes arrive packed as (height << 16) + width, built in onSurfaceChanged, so each half
    * is expected to stay below 65536.
    */
   private native void JNIResize(int aPixelsXY, int aBannerXY, int[] aPixels);
   private native void JNIUpdateLocalGameState(byte[] aData);
   private native void JNIExternalize();
   /**
    * Tells the engine which GL texture name, decoded width and decoded height belong to a bitmap
    * index; aTexturePtr receives the name produced by glGenTextures.
    */
   private native void JNISetBitmapInfo(int aTextureIndex, int aTexturePtr, int aWidth, int aHeight);

   // Constants
   private static final int KAnimPausedWindowFocus = 0x01;
   /**
    * Bits of iAnimationPaused. Focus loss and app pause are tracked separately, so regaining focus
    * clears only 0x01 and a paused app stays marked by 0x02.
    */
   private static final int KAnimPausedAppLifeCycle = 0x02;

   /**
    * Size of the font table. Font handles are slot indices 0 to 23, and fromJNILoadFont returns -1
    * once all 24 are taken.
    */
   private static final int KMaxFontListEntries = 24;
   /**
    * Sizes both the glyph bitmap and iPixels, and serves as the row stride for getPixels, so a
    * glyph occupies the first rows of a 128 by 128 block of 16384 ints.
    */
   private static final int KMaxCharacterWidth = 128;
   /**
    * A glyph box taller than this cannot fit the bitmap; fromJNIDrawCharacter relies on descent
    * minus ascent plus one staying within it.
    */
   private static final int KMaxCharacterHeight = 128;

   // Encoded result to JNI from getInt.
   private static final int EJniGetIntIsSignedIn = 0;

   // Encoded messages to communicate with parent activity
   public static final int EJniMsgShowDialog = 0;
   /**
    * Values for Message.what sent to iMessageHandler: with 0, arg1 holds a dialog code, and with
    * 1, arg1 holds the marketplace handle.
    */
   public static final int EJniMsgLaunchMarketPlace = 1;
   
   // Encoded dialogs
   private static final int EJniShowDialogSignInSignOut = 0;
   /**
    * Dialog types as the engine passes them to fromJNIDisplayDialog, which maps them to the arg1
    * codes the Handler receives; types 9 and 10 have no mapping there and are never sent.
    */
   private static final int EJniShowDialogShareScore = 1;
   private static final int EJniShowDialogGetIAPPrices = 2;
   private static final int EJniShowDialogPurchaseIAPItem = 3;
   private static final int EJniShowDialogAppStarted = 4;
   private static final int EJniShowDialogBackgroundMusicAllowed = 5;
   private static final int EJniShowDialogInterstitialAd = 6;
   private static final int EJniShowDialogRemoveAdverts = 7;
   private static final int EJniShowDialogExitRequested = 8;
   private static final int EJniShowDialogUpdateLeaderboard = 9;
   private static final int EJniShowDialogDisplayLeaderboard = 10;
   private static final int EJniShowDialogPrivacyDetails = 11;
   private static final int EJniShowDialogConsent = 12;
   private static final int EJniShowDialogRateApplication = 13;
   
   // Bitmap resource identifiers requested by the native code
   private static final int EMbmFont1 = 100;
   /**
    * Indices 100 to 102 select three pages of one font image and 104 a second font image; 103 has
    * no case in fromJNILoadBitmap.
    */
   private static final int EMbmFont2 = 104;
   /**
    * Texture indices 2 to 15 come from the engine and are echoed back unchanged through
    * JNISetBitmapInfo, so the engine identifies each texture by this same value.
    */
   private static final int EMbmTexture1 = 2;
   private static final int EMbmTexture2 = 3;
   private static final int EMbmTexture3 = 4;
   private static final int EMbmTexture4 = 5;
   private static final int EMbmTexture5 = 6;
   private static final int EMbmTexture6 = 7;
   private static final int EMbmTexture6_2 = 8;
   private static final int EMbmTexture6_3 = 9;
   private static final int EMbmTexture6_4 = 10;
   private static final int EMbmTexture6_5 = 11;
   private static final int EMbmTexture6_6 = 12;
   private static final int EMbmTexture6_7 = 13;
   private static final int EMbmTexture6_8 = 14;
   private static final int EMbmTexture6_9 = 15;
   /**
    * One past EMbmTexture6_9.
    */
   private static final int ELastMbmTexture = 16;

   // Sound identifiers
   private static final int ESoundIdBackground = 0;
   /**
    * Sound ids are slots in iMediaPlayers and iMediaPlayerSoundLoaded. ESoundIdMenuButton and
    * ESoundIdDialogRemove both equal 2 and so name the same slot. Only slots 0, 4, 6 and 7 are
    * loaded in onSurfaceCreated.
    */
   private static final int ESoundIdMenuButton = 2;
   private static final int ESoundIdDialogArrive = 1;
   private static final int ESoundIdDialogRemove = 2;
   private static final int ESoundIdInvalidMove = 4;
   private static final int ESoundIdGameOver = 5;
   private static final int ESoundIdCardTapped = 6;
   private static final int ESoundIdDealing = 7;
   /**
    * Sizes the player arrays and bounds the index check in fromJNIPlaySound, so valid ids are 0 to
    * 7.
    */
   private static final int ELastSoundEffect = 8;

   // Background music pause flags
   public static final int ESoundFlagDisableVideoAd = 1;
   /**
    * Each flag is its own bit in iBackgroundMusicPaused, so several reasons to silence the music
    * can be held at once and cleared one by one.
    */
   public static final int ESoundFlagDisableUserSetting = 2;
   public static final int ESoundFlagDisableAppPaused = 4;
   /**
    * While this bit is set, handlePauseResumeBackgroundMusic neither starts nor pauses the music;
    * once it is the only bit left, that method clears the flags and enables looping.
    */
   public static final int ESoundFlagDisableLoopingRequired = 8;

   private static final int KGooglePlayCloudSlotId = 0;

   // Handler for messaging parent activity
   private Handler iMessageHandler;

   // Context of calling thread
   private Context iThreadContext;

   // OpenGL context
   private GL10 iGl;

   // Display metrics forwarded from Java
   private int iBannerWidth;
   /**
    * Packed with iBannerWidth into the second JNIResize argument in onSurfaceChanged.
    */
   private int iBannerHeight;
   /**
    * A value above zero picks 3 instead of 1 as the base of the JNIInit frame rate argument.
    */
   private int iIsTablet;

   // Set when screen animation paused
   private int iAnimationPaused;

   // List of fonts provided from Java
   private Paint[] iFontList;
   /**
    * Parallel to iFontList: -1 marks a free slot, and any other value (the slot's own index) marks
    * it taken.
    */
   private int[] iFontListItemUsed;

   // Render counter
   private int iRenderCount;

   // The public areas are used to communicate error dialogs, to the GLSurface view programmatically
   public String iDialogText;

   // Sound effect players and their loaded state
   private MediaPlayer[] iMediaPlayers;
   /**
    * Per slot, 1 once the player's asynchronous prepare has finished, else 0; fromJNIPlaySound
    * starts a player only when this is 1.
    */
   private int[] iMediaPlayerSoundLoaded;

   // Flags preventing the background music from playing
   private static int iBackgroundMusicPaused;

   // This is internal to the rendering thread, it is used to return strings and draw characters
   private int[] iPixels;
   /**
    * The canvas draws into iCanvasBitmap, whose pixels are then copied into iPixels; all three are
    * replaced on each onSurfaceCreated.
    */
   private Canvas iThreadCanvas;
   /**
    * An ARGB_8888 bitmap, so getPixels hands back each pixel as one packed ARGB int.
    */
   private Bitmap iCanvasBitmap;

   // Receives the generated texture name
   private int[] iTextureList = new int[1];

   // Set when a reward claim must be completed when the application resumes
   public int iClaimRewardRequired;
   /**
    * Read only in onSurfaceCreated, where a value above zero sets bit 0x04 of the JNIInit frame
    * rate argument.
    */
   private int iPrivacyRequired;
   
   // Load a sound asynchronously so the calling thread is not blocked
   public void antiAndroidANRLoadingSounds(int aSoundIndex, int aResID)
      {
      // Release the player of an earlier surface and mark the slot unloaded
      if (iMediaPlayers[aSoundIndex] != null) iMediaPlayers[aSoundIndex].release();
      // Resetting the flag before the new player exists keeps fromJNIPlaySound from starting this
      // slot until the new prepare finishes.
      iMediaPlayerSoundLoaded[aSoundIndex] = 0;

      // Create a media player object
      iMediaPlayers[aSoundIndex] = new MediaPlayer();

      // Set the OnPrepared Listener for this player
      iMediaPlayers[aSoundIndex].setOnPreparedListener(new MediaPlayer.OnPreparedListener()
         {
         public void onPrepared(MediaPlayer mp)
            {
            // Every slot is checked. The loaded flag is set only for the slot whose player sent the
            // callback.
            for (int ii = 0; ii < ELastSoundEffect; ++ii)
               {
               // Comparing by identity means a callback from a player that has since been replaced
               // in its slot finds no match and changes nothing.
               if (iMediaPlayers[ii] == mp)
                  {
                  iMediaPlayerSoundLoaded[ii] = 1;
                  break;
                  }
               }
            }
         });

      // Open asset descriptor
      AssetFileDescriptor afd = iThreadContext.getResources().openRawResourceFd(aResID);  
      // On this early return the new, unprepared player stays in its slot with the flag at 0, so
      // fromJNIPlaySound skips it, though onSurfaceCreated still configures it.
      if (afd == null)
         {
         // Media play will not be loaded
         return;
         }
      
      // Set the data source ready for asynchronous loading
      try 
         {
         // A raw resource is stored inside the package file, so the descriptor covers that file,
         // and the start offset and length pick out this sound's bytes.
         iMediaPlayers[aSoundIndex].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         // prepareAsync returns at once; the prepared listener set above flips the loaded flag
         // later.
         iMediaPlayers[aSoundIndex].prepareAsync();
         // The player no longer needs the caller's descriptor once setDataSource returns. If
         // setDataSource or prepareAsync throws, this close is skipped and the slot's flag stays
         // 0, so that sound never plays.
         afd.close();
         }
      catch (Exception e) 
         {
         }
      }

   // Initialise the AppRenderer object
   public AppRenderer(Context aContext, Handler aMessageHandler, int aBannerWidth, int aBannerHeight, int aIsTablet, int aPrivacyRequired)
      {
      // Save banner dimensions and Tablet indicator
      iThreadContext = aContext;
      // The context is kept for resources, the files directory and the audio service, all used
      // later from the surface callbacks and native callbacks.
      iMessageHandler = aMessageHandler;
      iBannerWidth = aBannerWidth;
      iBannerHeight = aBannerHeight;
      iIsTablet = aIsTablet;
      iPrivacyRequired = aPrivacyRequired;
      
      // Reset animation flag
      iAnimationPaused = 0x00;

      // Initialise the font list
      iFontList = new Paint[KMaxFontListEntries];
      // Every slot gets one anti-aliased Paint up front. Loading a font only resizes an existing
      // Paint, so no Paint is created or freed afterwards.
      iFontListItemUsed = new int[KMaxFontListEntries];
      for (int ii = 0; ii < KMaxFontListEntries; ++ii)
         {
         iFontList[ii] = new Paint();
         iFontList[ii].setAntiAlias(true);
         // After this loop all slots are free, so the default font loaded next always lands in
         // slot 0.
         iFontListItemUsed[ii] = -1;
         }

      // Load a default font
      fromJNILoadFont(56, 4, 0);
      
      // Initialise the counter
      iRenderCount = 0;
      
      // Create the sound player arrays
      iMediaPlayers = new MediaPlayer[ELastSoundEffect];
      // The players themselves stay null until onSurfaceCreated loads them, and slots it never
      // loads stay null for the object's life.
      iMediaPlayerSoundLoaded = new int[ELastSoundEffect];
      for (int ii = 0; ii < ELastSoundEffect; ++ii) iMediaPlayerSoundLoaded[ii] = 0;
      }

   /**
    * Runs when the garbage collector reclaims the object, at no fixed time. It releases every
    * player that was created and drops the references to the fonts, canvas and pixel buffers.
    */
   @Override
   protected void finalize() 
      {
      // Ensure all the font references are released
      for (int ii = 0; ii < KMaxFontListEntries; ++ii) iFontList[ii] = null;
      
      // Dispose of the sound effects
      for (int ii = 0; ii < ELastSoundEffect; ++ii)
         {
         // Null slots were never loaded and are skipped; each slot is nulled after release so the
         // released player is not touched again.
         if (iMediaPlayers[ii] != null) iMediaPlayers[ii].release();
         iMediaPlayers[ii] = null;
         }

      // Clear other references
      iPixels = null;
      iThreadCanvas = null;
      iCanvasBitmap = null;
      }   

   /**
    * Runs on the GL thread each time a new surface is created, which can happen more than once.
    * Each run rebuilds the glyph canvas and pixel array, reloads the sounds (releasing any earlier
    * players), and calls JNIInit again with the new array.
    */
   public void onSurfaceCreated(GL10 gl, EGLConfig config)   // And load the sounds etc
      {
   	// Cache the GL information
      iGl = gl;

   	// Create the canvas used to draw characters
      iCanvasBitmap = Bitmap.createBitmap(KMaxCharacterWidth, KMaxCharacterHeight, Bitmap.Config.ARGB_8888);
      // fromJNIDrawCharacter draws every glyph through this canvas.
      iThreadCanvas = new Canvas(iCanvasBitmap);

      // Create and clear the pixel array
      iPixels = new int[KMaxCharacterWidth * KMaxCharacterHeight];
      // Every element gets the same fixed opaque value before JNIInit sees the array.
      Arrays.fill(iPixels, 0, KMaxCharacterWidth * KMaxCharacterHeight, 0xff123456);
      
      // Load the sound assets
      antiAndroidANRLoadingSounds(ESoundIdBackground, R.raw.background);
      // Only four sounds are loaded; the other slots stay null, so a request for them in
      // fromJNIPlaySound does nothing.
      antiAndroidANRLoadingSounds(ESoundIdCardTapped, R.raw.cardtapped);
      antiAndroidANRLoadingSounds(ESoundIdDealing, R.raw.dealcards);
      antiAndroidANRLoadingSounds(ESoundIdInvalidMove, R.raw.invalidmove);
      
      // Pre-process the media player objects
      for (int ii = 0; ii < ELastSoundEffect; ++ii)
         {
         // Each loaded slot gets the same setup, and null slots are skipped.
         if (iMediaPlayers[ii] != null)
            {
            if (ii == ESoundIdBackground)
               {
               // Looping is not set here. Instead, this assignment replaces any earlier flags with
               // the looping flag alone. The field is static, so all instances share it, while
               // each instance has its own players.
               iBackgroundMusicPaused = ESoundFlagDisableLoopingRequired;
               }
            else
               {
               // Effects play once per start and then stop.
               iMediaPlayers[ii].setLooping(false);
               }
            // Routes playback through the music stream, so the media volume controls these sounds.
            iMediaPlayers[ii].setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The completion listener does nothing, so a finished effect stays in its completed
            // state until the next start replays it.
            iMediaPlayers[ii].setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
               {
               public void onCompletion(MediaPlayer mp) {}
               });
            // Returning true marks an error as handled, so MediaPlayer does not follow it with a
            // completion callback.
            iMediaPlayers[ii].setOnErrorListener(new MediaPlayer.OnErrorListener() 
               {
               public boolean onError(MediaPlayer mp, int what, int extra) { return true; }
               });
            }
         }

      // String are constructed passed to JNIInit
      String lPrivateSD = iThreadContext.getFilesDir().getParent().concat(File.separator);
      // Both data files sit in the parent of the files directory, beside it rather than inside it,
      // with the separator already appended.
      String lSessionListPathPtr = lPrivateSD.concat("GameSessionZ.bin");
      String lServerListPathPtr = lPrivateSD.concat("ZmGameServerZ.bin");

      // Initialise the Java/JNI interface
      int lFrameRate = iIsTablet > 0 ? 3 : 1;
      if (iPrivacyRequired > 0) lFrameRate |= 0x04;
      lFrameRate |= 0x08;
      // The engine receives iPixels here, and the later JNI calls pass the same array object.
      JNIInit(lServerListPathPtr, lSessionListPathPtr, lFrameRate, iPixels);
      }

   /**
    * Each half occupies 16 bits. A 1080 by 1920 surface gives 1920 * 65536 + 1080 = 125830200 as
    * the first argument, and a 320 by 50 banner gives 50 * 65536 + 320 = 3277120.
    */
   public void onSurfaceChanged(GL10 gl, int width, int height)
      {
      // Convey the dimensions of the screen to JNI
      JNIResize((height << 16) + width, (iBannerHeight << 16) + iBannerWidth, iPixels);
      }

   /**
    * Called by the GL thread for each frame. The engine does all the drawing, and iRenderCount
    * counts the calls, wrapping if it passes the int range.
    */
   public void onDrawFrame(GL10 gl) 
      {
      // Just convey the render call to the JNI
      JNIRender();
      
      // Update the render counter
      ++iRenderCount;
      }

   // Handle events from the view thread
   public void onKeyEvent(int aKeyCode, int aDown)
      {
      // Pass the key event to the JNI
      JNIKeyEvent(aDown, aKeyCode, iPixels);
      }
   
   /**
    * Arguments reach the engine in the order received, whereas onKeyEvent passes aDown before
    * aKeyCode to JNIKeyEvent.
    */
   public void onPointerEvent(int aEvent, int aXPos, int aYPos) 
      {
      // Pass the information to the JNI
      JNIPointerEvent(aEvent, aXPos, aYPos, iPixels);
      }

   // Handle signin/signout commands, local data updates and server synchronisation
   public void onHandleCommand(int aCommand)
      {
      // Before the first onSurfaceCreated, iGl is null and the command is logged and dropped, not
      // queued, so lifecycle commands sent that early are lost.
      if (iGl == null)
        {
        Log.i("onHandleCommand", "iGl is NULL!");
        return;
        }
      // Codes 200 and 201 are handled here and become engine commands 2 and 3; the engine never
      // receives 200 or 201 themselves.
      switch (aCommand)
         {
         case 200:         // The application is pausing, save the game session data
            // The engine handles command 2 before JNIExternalize runs, and only then is the
            // lifecycle pause bit set.
            JNIHandleCommand(2, iPixels);
            JNIExternalize();
            iAnimationPaused |= KAnimPausedAppLifeCycle;
            break;

         // Command 3 reaches the engine before the pause bit is cleared and before any pending
         // reward is sent.
         case 201:         // Application back in foreground
            JNIHandleCommand(3, iPixels);
            iAnimationPaused &= ~KAnimPausedAppLifeCycle;
            // iClaimRewardRequired is public and set elsewhere. It is cleared right after command
            // 8 is sent, so a pending claim is delivered once, on the first resume that finds it.
            if (iClaimRewardRequired != 0)
               {
               // Reward was pending at pause, handle it
               Log.i("AppRenderer", "claimReward was paused, poked it");
               JNIHandleCommand(8, iPixels);
               iClaimRewardRequired = 0;
               }
            break;

         default:          // All other commands handled by the JNI
            // Any code other than 200 and 201, including 2, 3 and 8 sent directly, goes to the
            // engine unchanged.
            JNIHandleCommand(aCommand, iPixels);
            break;
         }
      }

   // Handle change of window focus
   public void handleWindowFocusChanged(boolean aHasFocus)
      {
      // Only bit 0x01 is touched. With both bits set the value is 0x03, and regaining focus leaves
      // 0x02 until a resume command clears it.
      if (aHasFocus)
         {
         iAnimationPaused &= ~KAnimPausedWindowFocus;       // Clear the pause flag
         }
      else
         {
         iAnimationPaused |= KAnimPausedWindowFocus;
         }
      }
      
   // Methods called by JNI are below this point
   
   // Free off one of the font objects from the list
   public void fromJNIDeleteFont(int aFontHandle)
      {
      // Marks the slot free. Its Paint is kept and is resized by the next fromJNILoadFont that
      // takes this slot. aFontHandle must be 0 to 23, or the array access throws.
      iFontListItemUsed[aFontHandle] = -1;
      }
      
   /**
    * Returns -1 for every value of aEnum, including EJniGetIntIsSignedIn.
    */
   public int fromJNIGetInteger(int aEnum)
      {
      // No enumerations are supported
      return -1;
      }

   // Load a font from the Java context
   public int fromJNILoadFont(int aHeightPx, int aWidthPx, int aStyleBitmask)
      {
      // Default the error result
      int lResult = -1;

      // Look for a free slot in the font list
      for (int ii = 0; ii < KMaxFontListEntries; ++ii)
         {
         // The scan picks the lowest free slot, so a handle freed by fromJNIDeleteFont is reused
         // before any higher one.
         if (iFontListItemUsed[ii] < 0)
            {
            lResult = ii;
            // The height sets the Paint's text size in pixels and the width sets its stroke width.
            iFontList[ii].setTextSize(aHeightPx);
            iFontList[ii].setStrokeWidth(aWidthPx);
            // Storing the slot's own index, which is never negative, marks the slot taken.
            iFontListItemUsed[ii] = ii;
            break;        // Exit the loop
            }
         }
      
      // -1 when all 24 slots were in use.
      return lResult;
      }   

   // Generate a single character for the pixel array
   public int fromJNIDrawCharacter(char aCharPtr[], int aFontHandle)
      {
      // Locate the font object
      Paint lFont = iFontList[aFontHandle];

      // Measure the width and height of the character box
      int lHeightPx = (int)(lFont.descent() - lFont.ascent()) + 1;
      // The height is the font's descent minus ascent, truncated, plus one; the width is the
      // advance of the first character only. With ascent -52.3 and descent 13.6, the height is
      // (int) 65.9 + 1 = 66.
      int lWidthPx = (int)lFont.measureText(aCharPtr, 0, 1);
      // A zero width, as for a character with no advance, skips drawing and leaves iPixels as it
      // was, but the size is still returned.
      if (lWidthPx > 0)
         {
         // Clear the area used
         iThreadCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
         
         // Draw the text onto the canvas in white
         lFont.setColor(0xffffffff);
         // The baseline is placed at -ascent, so the top of the font box lands on row 0, and the
         // glyph starts at column 0.
         iThreadCanvas.drawText(aCharPtr, 0, 1, 0, -lFont.ascent(), lFont);
   
         // Copy out the bitmap
         iCanvasBitmap.getPixels(iPixels, 0, KMaxCharacterWidth, 0, 0, KMaxCharacterWidth, lHeightPx);
         }
      
      // Return the dimensions of the character
      return (lHeightPx << 16) + lWidthPx;
      }
   
   // Load a bitmap/sprite from a resource
   public void fromJNILoadBitmap(int aIndex)
      {
      // Locate the resource
      Bitmap lBitmap = null;
      // Decodes the drawable chosen by aIndex and, if one was decoded, uploads it as a new GL
      // texture and reports it to the engine; iGl must already be set by onSurfaceCreated.
      Resources lResources = iThreadContext.getResources();
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inScaled = false;            // This is required to avoid texture sizes being inflated for nearest neighbour

      // Switch in the resource data
      switch (aIndex)
         {
         // EMbmFont1 and the two indices after it map to pages of the first font. 103 and any index
         // not listed here leave lBitmap null, so no texture is made and JNISetBitmapInfo is not
         // called for it.
         case EMbmFont1:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.font2_1024x1024_0, opt);
            break;
         case 101:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.font2_1024x1024_1, opt);
            break;
         case 102:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.font2_1024x1024_2, opt);
            break;
         case EMbmFont2:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.font2_48_1024x1024_0, opt);
            break;

         case EMbmTexture1:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture1_2048x2048, opt);
            break;

         // EMbmTexture2 has a case but decodes nothing, so it ends like an unlisted index, with no
         // texture and no JNISetBitmapInfo.
         case EMbmTexture2:
            break;

         case EMbmTexture3:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture3_1024x1024, opt);
            break;

         case EMbmTexture4:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture4_1024x1024, opt);
            break;

         case EMbmTexture5:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture5_2048x2048, opt);
            break;

         // EMbmTexture6 and the variants 6_2 to 6_8 each have their own drawable; the engine tells
         // them apart only by the index echoed back in JNISetBitmapInfo.
         case EMbmTexture6:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_2048x2048, opt);
            break;

         case EMbmTexture6_2:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_2_2048x2048, opt);
            break;

         case EMbmTexture6_3:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_3_2048x2048, opt);
            break;

         case EMbmTexture6_4:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_4_2048x2048, opt);
            break;

         case EMbmTexture6_5:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_5_2048x2048, opt);
            break;

         case EMbmTexture6_6:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_6_2048x2048, opt);
            break;

         case EMbmTexture6_7:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_7_2048x2048, opt);
            break;

         case EMbmTexture6_8:
            lBitmap = BitmapFactory.decodeResource(lResources, R.drawable.texture6_8_2048x2048, opt);
            break;

         // Like EMbmTexture2, EMbmTexture6_9 decodes nothing.
         case EMbmTexture6_9:
            break;
         }

      // Only a loaded bitmap produces a texture
      if (lBitmap != null) 
         {
         // Generate the texture using the bitmap
         iGl.glGenTextures(1, iTextureList, 0);
         // iTextureList is reused by every call, so its one entry is overwritten each time; the
         // engine keeps the name once JNISetBitmapInfo has delivered it.
         iGl.glBindTexture(GL10.GL_TEXTURE_2D, iTextureList[0]);
         // Nearest filtering for both magnification and minification needs no mipmap levels, which
         // matches the single level uploaded below.
         iGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
         iGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
         // Uploads the bitmap as level 0, with the format taken from the bitmap itself and no
         // border.
         GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, lBitmap, 0);

         // The bitmap is associate with the handle
         JNISetBitmapInfo(aIndex, iTextureList[0], lBitmap.getWidth(), lBitmap.getHeight());
   
         // Dispose of the bitmap - not used any more
         lBitmap.recycle();
         }
      }
   
   // Display a dialog to the GLSurface view
   public void fromJNIDisplayDialog(int aDialogType, int aDialogButtons)
      {
      // obtainMessage takes a Message from the shared pool that already targets this handler.
      Message msg = iMessageHandler.obtainMessage();
      msg.what = EJniMsgShowDialog;
      msg.arg1 = -1;
      // Engine types 0 and 1 keep their values, 2 to 8 become 100 to 106, and 11 to 13 become 109
      // to 111. For example, EJniShowDialogConsent (12) is sent as 110. Types 9, 10 and any other
      // value return before anything is sent.
      switch (aDialogType)
         {
         case EJniShowDialogSignInSignOut:
            msg.arg1 = 0;
            break;
         case EJniShowDialogShareScore:
            msg.arg1 = 1;
            break;
         case EJniShowDialogGetIAPPrices:
            msg.arg1 = 100;
            break;
         case EJniShowDialogPurchaseIAPItem:
            msg.arg1 = 101;
            break;
         case EJniShowDialogAppStarted:
            msg.arg1 = 102;
            break;
         case EJniShowDialogBackgroundMusicAllowed:
            msg.arg1 = 103;
            break;
         case EJniShowDialogInterstitialAd:
            msg.arg1 = 104;
            break;
         case EJniShowDialogRemoveAdverts:
            msg.arg1 = 105;
            break;
         case EJniShowDialogExitRequested:
            msg.arg1 = 106;
            break;
         case EJniShowDialogPrivacyDetails:
            msg.arg1 = 109;
            break;
         case EJniShowDialogConsent:
            msg.arg1 = 110;
            break;
         case EJniShowDialogRateApplication:
            msg.arg1 = 111;
            break;
         default:
            // Other dialogs are not forwarded
            return;
         }
      
      // Update the dialog buttons (Enum definition)
      msg.arg2 = aDialogButtons; 
      
      // The Handler processes the message later, on its looper's thread, so the dialog appears
      // only after this call has returned.
      iMessageHandler.sendMessage(msg);
      }
   
   // Display a message to the GLSurface view
   public void fromJNIDialogMessage(char aTextPtr[], int aSize)
      {
      // Builds the text from every element of aTextPtr into the public iDialogText for other code
      // to read; each call replaces the previous text.
      iDialogText = new String(aTextPtr);
      }   

   /**
    * Asks the Handler to open the marketplace: what is EJniMsgLaunchMarketPlace, arg1 carries
    * aHandle and arg2 is always -1.
    */
   public void fromJNIDisplayMarketPlace(int aHandle)
      {
      Message msg = iMessageHandler.obtainMessage();
      msg.what = EJniMsgLaunchMarketPlace;
      msg.arg1 = aHandle;
      msg.arg2 = -1; 
      iMessageHandler.sendMessage(msg);
      }

   // Pause and resume background music based on the pause and resume flags
   public void handlePauseResumeBackgroundMusic(int aPauseFlags, int aResumeFlags)
      {
      // Clear the flags given in aResumeFlags
      iBackgroundMusicPaused = iBackgroundMusicPaused & ~aResumeFlags;
      
      // Now set the flags given in aPauseFlags
      iBackgroundMusicPaused |= aPauseFlags;
      
      // Looping required suppresses any playing
      if ((iBackgroundMusicPaused & ESoundFlagDisableLoopingRequired) != 0)
         {
         // No other flags set
         if ((iBackgroundMusicPaused & (~ESoundFlagDisableLoopingRequired)) == 0)
            {
            // Enable looping and clear the flags
            if (iMediaPlayers[ESoundIdBackground] != null)
               {
               // Resume flags are cleared before pause flags are set, so a flag passed in both
               // ends up set. Starting from the looping flag alone (8), a call that leaves no
               // other flag clears everything and turns looping on, but does not start playback;
               // the next call that leaves the flags at 0 reaches the last branch and starts it.
               // With 8 and any other flag set, for example 8 | 2 = 10, the call does nothing at
               // all.
               iBackgroundMusicPaused = 0;
               // Flags are cleared only when the background player exists, so without a player
               // the looping flag stays set and the music never starts or pauses.
               iMediaPlayers[ESoundIdBackground].setLooping(true);
               }
            }
         }
      else if (iBackgroundMusicPaused != 0)
         {
         // Any remaining flag, such as 1 while a video ad is shown, pauses the music; checking
         // isPlaying first means pause is only called on a playing player.
         if (iMediaPlayers[ESoundIdBackground] != null)
            {
            if (iMediaPlayers[ESoundIdBackground].isPlaying()) iMediaPlayers[ESoundIdBackground].pause();
            }
         }
      else
         {
         // With no flags left the music plays, and start is skipped when it is already playing.
         if (iMediaPlayers[ESoundIdBackground] != null)
            {
            if (!iMediaPlayers[ESoundIdBackground].isPlaying()) iMediaPlayers[ESoundIdBackground].start();
            }
         }
      }
   
   /**
    * Plays effect aIndex only when the ringer is in normal mode, so silent and vibrate modes mute
    * every effect. Index 0 passes the range check too, so the background player can also be
    * started here.
    */
   public void fromJNIPlaySound(int aIndex)
      {
      // Get the Audio service from the application
      AudioManager lAudio = (AudioManager)iThreadContext.getSystemService(Context.AUDIO_SERVICE); 
      
      // Only play sounds in the normal ringer mode
      int lRingerMode = lAudio.getRingerMode();
      // The ringer mode is read on every call, so a change takes effect with the next sound
      // requested.
      if (lRingerMode == AudioManager.RINGER_MODE_NORMAL)
         {
         // Play a sound
         if ((aIndex >= 0) && (aIndex < ELastSoundEffect))
            {
            // Wait for this player to complete its loading
            if (iMediaPlayerSoundLoaded[aIndex] != 0)
               {
               // A player that has completed starts again from the beginning, while one still
               // playing is not restarted, so a sound requested twice in quick succession is heard
               // once.
               if (iMediaPlayers[aIndex] != null) iMediaPlayers[aIndex].start();
               }
            }
         }
      }
   
   public void fromJNIExternalize(byte aDataPtr[])
      {
      }   

   // Load a string from a resource
   public String fromJNILoadString(int aIndex)
      {
      // Locate the resource
      Resources lResources = iThreadContext.getResources();
      // It stays null only until the switch runs. Every index assigns a value, those without a
      // case through the default branch, so the toString call below always has an object to work
      // on.
      CharSequence lString = null;

      // Switch in the resource data
      switch (aIndex)
         {
         // Indices 0 to 152 are contiguous. The gaps after that (153 to 163, 168 to 211, and 345)
         // fall to the default and return the app title.
         case 0:
            lString = lResources.getText(R.string.R_STR_OPTIONS);
            break;

         case 1:
            lString = lResources.getText(R.string.R_STR_OK);
            break;

         case 2:
            lString = lResources.getText(R.string.R_STR_CANCEL);
            break;

         case 3:
            lString = lResources.getText(R.string.R_STR_RETRY);
            break;

         case 4:
            lString = lResources.getText(R.string.R_STR_SONGS);
            break;

         case 5:
            lString = lResources.getText(R.string.R_STR_EXIT);
            break;

         case 6:
            lString = lResources.getText(R.string.R_STR_RESET);
            break;

         case 7:
            lString = lResources.getText(R.string.R_STR_BACK);
            break;

         case 8:
            lString = lResources.getText(R.string.R_STR_CHANGE);
            break;

         case 9:
            lString = lResources.getText(R.string.R_STR_DONE);
            break;

         case 10:
            lString = lResources.getText(R.string.R_STR_PLAY);
            break;

         case 11:
            lString = lResources.getText(R.string.R_STR_NEXT);
            break;

         case 12:
            lString = lResources.getText(R.string.R_STR_PREVIOUS);
            break;

         case 13:
            lString = lResources.getText(R.string.R_STR_NEW_GAME);
            break;

         case 14:
            lString = lResources.getText(R.string.R_STR_DELETE_GAME);
            break;

         case 15:
            lString = lResources.getText(R.string.R_STR_GAME_DETAILS);
            break;

         case 16:
            lString = lResources.getText(R.string.R_STR_REGISTER);
            break;

         case 17:
            lString = lResources.getText(R.string.R_STR_HELP);
            break;

         case 18:
            lString = lResources.getText(R.string.R_STR_VERSION);
            break;

         case 19:
            lString = lResources.getText(R.string.R_STR_ABOUT);
            break;

         case 20:
            lString = lResources.getText(R.string.R_STR_NEXT_GAME);
            break;

         case 21:
            lString = lResources.getText(R.string.R_STR_REPLAY_GAME);
            break;

         case 22:
            lString = lResources.getText(R.string.R_STR_SWITCH_BOARDS);
            break;

         case 23:
            lString = lResources.getText(R.string.R_STR_SWITCH_PIECES);
            break;

         case 24:
            lString = lResources.getText(R.string.R_STR_SWITCH_BACKGROUND);
            break;

         case 25:
            lString = lResources.getText(R.string.R_STR_SWITCH_VIEW);
            break;

         case 26:
            lString = lResources.getText(R.string.R_STR_HIGH_SCORES);
            break;

         case 27:
            lString = lResources.getText(R.string.R_STR_STATISTICS);
            break;

         case 28:
            lString = lResources.getText(R.string.R_STR_PREFERENCES);
            break;

         case 29:
            lString = lResources.getText(R.string.R_STR_OFF);
            break;

         case 30:
            lString = lResources.getText(R.string.R_STR_ON);
            break;

         case 31:
            lString = lResources.getText(R.string.R_STR_NO);
            break;

         case 32:
            lString = lResources.getText(R.string.R_STR_YES);
            break;

         case 33:
            lString = lResources.getText(R.string.R_STR_MOVE);
            break;

         case 34:
            lString = lResources.getText(R.string.R_STR_HINT);
            break;

         case 35:
            lString = lResources.getText(R.string.R_STR_PLAY_HINT);
            break;

         case 36:
            lString = lResources.getText(R.string.R_STR_HINT_PLAY_HINT);
            break;

         case 37:
            lString = lResources.getText(R.string.R_STR_UNDO);
            break;

         case 38:
            lString = lResources.getText(R.string.R_STR_REDO);
            break;

         case 39:
            lString = lResources.getText(R.string.R_STR_UNDO_ALL);
            break;

         case 40:
            lString = lResources.getText(R.string.R_STR_REDO_ALL);
            break;

         case 41:
            lString = lResources.getText(R.string.R_STR_CANCEL_UNDO);
            break;

         case 42:
            lString = lResources.getText(R.string.R_STR_VIEW);
            break;

         case 43:
            lString = lResources.getText(R.string.R_STR_SHOW_LEGAL_MOVES);
            break;

         case 44:
            lString = lResources.getText(R.string.R_STR_PLAYER_NAME);
            break;

         case 45:
            lString = lResources.getText(R.string.R_STR_TOOLTIP_SWITCH_VIEW);
            break;

         case 46:
            lString = lResources.getText(R.string.R_STR_TOOLTIP_SWITCH_BOARDS);
            break;

         case 47:
            lString = lResources.getText(R.string.R_STR_TOOLTIP_SWITCH_PIECES);
            break;

         case 48:
            lString = lResources.getText(R.string.R_STR_TOOLTIP_SWITCH_BACKGROUND);
            break;

         case 49:
            lString = lResources.getText(R.string.R_STR_SOUNDS);
            break;

         case 50:
            lString = lResources.getText(R.string.R_STR_SOUNDS_OFF);
            break;

         case 51:
            lString = lResources.getText(R.string.R_STR_SOUNDS_LOW);
            break;

         case 52:
            lString = lResources.getText(R.string.R_STR_SOUNDS_MEDIUM);
            break;

         case 53:
            lString = lResources.getText(R.string.R_STR_SOUNDS_HIGH);
            break;

         case 54:
            lString = lResources.getText(R.string.R_STR_PIECE_INFO);
            break;

         case 55:
            lString = lResources.getText(R.string.R_STR_GAME_INFO);
            break;

         case 56:
            lString = lResources.getText(R.string.R_STR_ADVERT_TEXT);
            break;

         case 57:
            lString = lResources.getText(R.string.R_STR_LANGUAGE_CODE);
            break;

         case 58:
            lString = lResources.getText(R.string.R_STR_PLAYER);
            break;

         case 59:
            lString = lResources.getText(R.string.R_STR_PERSON_NO_NAME);
            break;

         case 60:
            lString = lResources.getText(R.string.R_STR_PERSON_NAME_DIALOG_PROMPT);
            break;

         // Indices 61 to 66 are the six high-score names and 67 to 72 the matching scores, so name
         // i is at 61 + i and score i at 67 + i; name 2 is 63 and score 2 is 69.
         case 61:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_NAME_0);
            break;

         case 62:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_NAME_1);
            break;

         case 63:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_NAME_2);
            break;

         case 64:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_NAME_3);
            break;

         case 65:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_NAME_4);
            break;

         case 66:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_NAME_5);
            break;

         case 67:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_SCORE_0);
            break;

         case 68:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_SCORE_1);
            break;

         case 69:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_SCORE_2);
            break;

         case 70:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_SCORE_3);
            break;

         case 71:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_SCORE_4);
            break;

         case 72:
            lString = lResources.getText(R.string.R_STR_HIGHSCORE_SCORE_5);
            break;

         case 73:
            lString = lResources.getText(R.string.R_STR_GAME_OVER);
            break;

         case 74:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_GENERAL);
            break;

         case 75:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_HIGHSCORE);
            break;

         case 76:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_NEW_PB);
            break;

         case 77:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_AVG_UP);
            break;

         case 78:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_AVG_DOWN);
            break;

         case 79:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_AVG_SAME);
            break;

         case 80:
            lString = lResources.getText(R.string.R_STR_GAME_OVER_LOSE);
            break;

         case 81:
            lString = lResources.getText(R.string.R_STR_RESET_HIGHSCORES_DIALOG_TITLE);
            break;

         case 82:
            lString = lResources.getText(R.string.R_STR_RESET_HIGHSCORES_DIALOG_INFO);
            break;

         case 83:
            lString = lResources.getText(R.string.R_STR_RESET_STATISTICS_DIALOG_TITLE);
            break;

         case 84:
            lString = lResources.getText(R.string.R_STR_RESET_STATISTICS_DIALOG_INFO);
            break;

         case 85:
            lString = lResources.getText(R.string.R_STR_RESIGN_GAME_TITLE);
            break;

         case 86:
            lString = lResources.getText(R.string.R_STR_RESIGN_GAME_MESSAGE);
            break;

         case 87:
            lString = lResources.getText(R.string.R_STR_INVALID_MOVE);
            break;

         case 88:
            lString = lResources.getText(R.string.R_STR_NO_FURTHER_MOVES);
            break;

         case 89:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_HEADER);
            break;

         case 90:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_FOOTER);
            break;

         // Suits occupy 91 to 94, followed by the four compass seats at 95 to 98.
         case 91:
            lString = lResources.getText(R.string.R_STR_CLUBS);
            break;

         case 92:
            lString = lResources.getText(R.string.R_STR_DIAMONDS);
            break;

         case 93:
            lString = lResources.getText(R.string.R_STR_HEARTS);
            break;

         case 94:
            lString = lResources.getText(R.string.R_STR_SPADES);
            break;

         case 95:
            lString = lResources.getText(R.string.R_STR_SOUTH);
            break;

         case 96:
            lString = lResources.getText(R.string.R_STR_WEST);
            break;

         case 97:
            lString = lResources.getText(R.string.R_STR_NORTH);
            break;

         case 98:
            lString = lResources.getText(R.string.R_STR_EAST);
            break;

         case 99:
            lString = lResources.getText(R.string.R_STR_HUMAN_PLAYER_NAME);
            break;

         // Player names 100 to 105 and levels 106 to 111 follow the same order, so a level index
         // is its name index plus 6; for example, 103 and 109 are the intermediate pair.
         case 100:
            lString = lResources.getText(R.string.R_STR_BEGINNER_PLAYER_NAME);
            break;

         case 101:
            lString = lResources.getText(R.string.R_STR_NOVICE_PLAYER_NAME);
            break;

         case 102:
            lString = lResources.getText(R.string.R_STR_AMATEUR_PLAYER_NAME);
            break;

         case 103:
            lString = lResources.getText(R.string.R_STR_INTERMEDIATE_PLAYER_NAME);
            break;

         case 104:
            lString = lResources.getText(R.string.R_STR_DIFFICULT_PLAYER_NAME);
            break;

         case 105:
            lString = lResources.getText(R.string.R_STR_MASTER_PLAYER_NAME);
            break;

         case 106:
            lString = lResources.getText(R.string.R_STR_BEGINNER_LEVEL);
            break;

         case 107:
            lString = lResources.getText(R.string.R_STR_NOVICE_LEVEL);
            break;

         case 108:
            lString = lResources.getText(R.string.R_STR_AMATEUR_LEVEL);
            break;

         case 109:
            lString = lResources.getText(R.string.R_STR_INTERMEDIATE_LEVEL);
            break;

         case 110:
            lString = lResources.getText(R.string.R_STR_DIFFICULT_LEVEL);
            break;

         case 111:
            lString = lResources.getText(R.string.R_STR_MASTER_LEVEL);
            break;

         case 112:
            lString = lResources.getText(R.string.R_STR_SWNE);
            break;

         case 113:
            lString = lResources.getText(R.string.R_STR_MUST_FOLLOW_SUIT);
            break;

         case 114:
            lString = lResources.getText(R.string.R_STR_HAND_OVER);
            break;

         case 115:
            lString = lResources.getText(R.string.R_STR_SWITCH_CARDBACKS);
            break;

         case 116:
            lString = lResources.getText(R.string.R_STR_SWITCH_THEME);
            break;

         case 117:
            lString = lResources.getText(R.string.R_STR_GAME_PAUSED);
            break;

         case 118:
            lString = lResources.getText(R.string.R_STR_RESUMING_GAME);
            break;

         case 119:
            lString = lResources.getText(R.string.R_STR_RESUME_GAME_DIALOG_TITLE);
            break;

         case 120:
            lString = lResources.getText(R.string.R_STR_RESUME_GAME_DIALOG_FROM);
            break;

         case 121:
            lString = lResources.getText(R.string.R_STR_RESUME_GAME_DIALOG_FROM_DISPLAYED_POS);
            break;

         case 122:
            lString = lResources.getText(R.string.R_STR_RESUME_GAME_DIALOG_AFTER_ALL_MOVES);
            break;

         case 123:
            lString = lResources.getText(R.string.R_STR_GAME_PREFERENCES);
            break;

         case 124:
            lString = lResources.getText(R.string.R_STR_CARD_PREFERENCES);
            break;

         case 125:
            lString = lResources.getText(R.string.R_STR_PERSON_LEVEL_DIALOG_PROMPT);
            break;

         // 126 to 128 name the west, north and east players; this run has no south entry.
         case 126:
            lString = lResources.getText(R.string.R_STR_WEST_PLAYER);
            break;

         case 127:
            lString = lResources.getText(R.string.R_STR_NORTH_PLAYER);
            break;

         case 128:
            lString = lResources.getText(R.string.R_STR_EAST_PLAYER);
            break;

         case 129:
            lString = lResources.getText(R.string.R_STR_WHICH_PLAYER_NAME);
            break;

         case 130:
            lString = lResources.getText(R.string.R_STR_WHICH_PLAYER_LEVEL);
            break;

         case 131:
            lString = lResources.getText(R.string.R_STR_WHICH_COLLECT_CARDS);
            break;

         case 132:
            lString = lResources.getText(R.string.R_STR_COLLECT_CARDS);
            break;

         case 133:
            lString = lResources.getText(R.string.R_STR_USER_COLLECTS);
            break;

         case 134:
            lString = lResources.getText(R.string.R_STR_AUTO_COLLECTS);
            break;

         case 135:
            lString = lResources.getText(R.string.R_STR_WHICH_CARD_ORDER);
            break;

         case 136:
            lString = lResources.getText(R.string.R_STR_CARD_ORDER);
            break;

         case 137:
            lString = lResources.getText(R.string.R_STR_LOW_HIGH);
            break;

         case 138:
            lString = lResources.getText(R.string.R_STR_HIGH_LOW);
            break;

         case 139:
            lString = lResources.getText(R.string.R_STR_WHICH_SUIT_ORDER);
            break;

         case 140:
            lString = lResources.getText(R.string.R_STR_SUIT_ORDER);
            break;

         // The four suit orders at 141 to 144 have short forms at 145 to 148 in the same order, so
         // a short form sits at its long form plus 4; for example, 142 pairs with 146.
         case 141:
            lString = lResources.getText(R.string.R_STR_SHCD);
            break;

         case 142:
            lString = lResources.getText(R.string.R_STR_DCHS);
            break;

         case 143:
            lString = lResources.getText(R.string.R_STR_SHDC);
            break;

         case 144:
            lString = lResources.getText(R.string.R_STR_CDHS);
            break;

         case 145:
            lString = lResources.getText(R.string.R_STR_SHCD_SHORT);
            break;

         case 146:
            lString = lResources.getText(R.string.R_STR_DCHS_SHORT);
            break;

         case 147:
            lString = lResources.getText(R.string.R_STR_SHDC_SHORT);
            break;

         case 148:
            lString = lResources.getText(R.string.R_STR_CDHS_SHORT);
            break;

         case 149:
            lString = lResources.getText(R.string.R_STR_WHICH_SHOW_ACES);
            break;

         case 150:
            lString = lResources.getText(R.string.R_STR_SHOW_ACES);
            break;

         case 151:
            lString = lResources.getText(R.string.R_STR_ACES_LOW);
            break;

         case 152:
            lString = lResources.getText(R.string.R_STR_ACES_HIGH);
            break;

         // Store strings resume at 164, so indices 153 to 163 return the app title.
         case 164:
            lString = lResources.getText(R.string.R_STR_BUY_NOW);
            break;

         case 165:
            lString = lResources.getText(R.string.R_STR_RESTORE);
            break;

         case 166:
            lString = lResources.getText(R.string.R_STR_REMOVE_ADVERTS);
            break;

         case 167:
            lString = lResources.getText(R.string.R_STR_PRODUCT_PRICE);
            break;

         // Cross-promotion entries run from 212 to 226, with app n at 211 + n; app 15 is 226.
         case 212:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_1);
            break;

         case 213:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_2);
            break;

         case 214:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_3);
            break;

         case 215:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_4);
            break;

         case 216:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_5);
            break;

         case 217:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_6);
            break;

         case 218:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_7);
            break;

         case 219:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_8);
            break;

         case 220:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_9);
            break;

         case 221:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_10);
            break;

         case 222:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_11);
            break;

         case 223:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_12);
            break;

         case 224:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_13);
            break;

         case 225:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_14);
            break;

         case 226:
            lString = lResources.getText(R.string.R_STR_CROSS_PROMO_APP_15);
            break;

         // 227 returns the same string as the default branch, so an explicit request and an
         // unknown index look alike to the engine.
         case 227:
            lString = lResources.getText(R.string.R_STR_APP_TITLE);
            break;

         case 228:
            lString = lResources.getText(R.string.R_STR_APP_VERSION_INFO);
            break;

         case 229:
            lString = lResources.getText(R.string.R_STR_SPADES_NOT_BROKEN);
            break;

         case 230:
            lString = lResources.getText(R.string.R_STR_REACHED_MAX_CHOSEN);
            break;

         case 231:
            lString = lResources.getText(R.string.R_STR_NOT_ENOUGH_CHOSEN);
            break;

         case 232:
            lString = lResources.getText(R.string.R_STR_SCORE_TRICKS);
            break;

         case 233:
            lString = lResources.getText(R.string.R_STR_BAGS);
            break;

         case 234:
            lString = lResources.getText(R.string.R_STR_NORTHSOUTH);
            break;

         case 235:
            lString = lResources.getText(R.string.R_STR_EASTWEST);
            break;

         case 236:
            lString = lResources.getText(R.string.R_STR_HANDOVER_BID);
            break;

         case 237:
            lString = lResources.getText(R.string.R_STR_HANDOVER_MADE);
            break;

         case 238:
            lString = lResources.getText(R.string.R_STR_HANDOVER_BAGS);
            break;

         case 239:
            lString = lResources.getText(R.string.R_STR_HANDOVER_POINTS);
            break;

         case 240:
            lString = lResources.getText(R.string.R_STR_HANDOVER_BONUS);
            break;

         case 241:
            lString = lResources.getText(R.string.R_STR_HANDOVER_SCORE);
            break;

         case 242:
            lString = lResources.getText(R.string.R_STR_HANDOVER_TOTAL);
            break;

         case 243:
            lString = lResources.getText(R.string.R_STR_GAMEOVER_WIN);
            break;

         case 244:
            lString = lResources.getText(R.string.R_STR_GAMEOVER_LOSE);
            break;

         case 245:
            lString = lResources.getText(R.string.R_STR_HANDOVER_WINNING);
            break;

         case 246:
            lString = lResources.getText(R.string.R_STR_HANDOVER_DRAW);
            break;

         case 247:
            lString = lResources.getText(R.string.R_STR_WINNING_SCORE_DIALOG_TITLE);
            break;

         case 248:
            lString = lResources.getText(R.string.R_STR_WINNING_SCORE_INFO);
            break;

         // 249 to 252 hold the four winning-score choices, after the dialog title and info at 247
         // and 248.
         case 249:
            lString = lResources.getText(R.string.R_STR_TWO_FIFTY);
            break;

         case 250:
            lString = lResources.getText(R.string.R_STR_FIVE_HUNDRED);
            break;

         case 251:
            lString = lResources.getText(R.string.R_STR_SEVEN_FIFTY);
            break;

         case 252:
            lString = lResources.getText(R.string.R_STR_THOUSAND);
            break;

         case 253:
            lString = lResources.getText(R.string.R_STR_LOSING_SCORE_DIALOG_TITLE);
            break;

         case 254:
            lString = lResources.getText(R.string.R_STR_LOSING_SCORE_INFO);
            break;

         // 255 to 258 are the four losing-score choices, which follow the same layout as 247 to
         // 252, with the title and info at 253 and 254.
         case 255:
            lString = lResources.getText(R.string.R_STR_MINUS_ONE_HUNDRED);
            break;

         case 256:
            lString = lResources.getText(R.string.R_STR_MINUS_TWO_HUNDRED);
            break;

         case 257:
            lString = lResources.getText(R.string.R_STR_MINUS_THREE_HUNDRED);
            break;

         case 258:
            lString = lResources.getText(R.string.R_STR_MINUS_FOUR_HUNDRED);
            break;

         case 259:
            lString = lResources.getText(R.string.R_STR_NIL_SCORES_DIALOG_TITLE);
            break;

         case 260:
            lString = lResources.getText(R.string.R_STR_NIL_SCORES_INFO);
            break;

         case 261:
            lString = lResources.getText(R.string.R_STR_NIL_SCORES_50_POINTS);
            break;

         case 262:
            lString = lResources.getText(R.string.R_STR_NIL_SCORES_100_POINTS);
            break;

         // 263 to 267 form one dialog: a title, an info text, then three options.
         case 263:
            lString = lResources.getText(R.string.R_STR_104200_DIALOG_TITLE);
            break;

         case 264:
            lString = lResources.getText(R.string.R_STR_104200_DIALOG_INFO);
            break;

         case 265:
            lString = lResources.getText(R.string.R_STR_104200_NOT_PLAYED);
            break;

         case 266:
            lString = lResources.getText(R.string.R_STR_104200_10ORMORE);
            break;

         case 267:
            lString = lResources.getText(R.string.R_STR_104200_EXACTLY10);
            break;

         // Bid labels run from 268 to 281, and the help texts for special bids from 282 to 292.
         case 268:
            lString = lResources.getText(R.string.R_STR_BID_NIL);
            break;

         case 269:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_NIL);
            break;

         case 270:
            lString = lResources.getText(R.string.R_STR_BID_SHOW_CARDS);
            break;

         case 271:
            lString = lResources.getText(R.string.R_STR_BID_BOSTON);
            break;

         case 272:
            lString = lResources.getText(R.string.R_STR_BID_LITTLE_MOE);
            break;

         case 273:
            lString = lResources.getText(R.string.R_STR_BID_BIG_MOE);
            break;

         case 274:
            lString = lResources.getText(R.string.R_STR_BID_LITTLE_BEMO);
            break;

         case 275:
            lString = lResources.getText(R.string.R_STR_BID_BIG_BEMO);
            break;

         case 276:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_6);
            break;

         case 277:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_7);
            break;

         case 278:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_8);
            break;

         case 279:
            lString = lResources.getText(R.string.R_STR_BID_PLAY_CARDS);
            break;

         case 280:
            lString = lResources.getText(R.string.R_STR_BID_REBID_HAND);
            break;

         case 281:
            lString = lResources.getText(R.string.R_STR_BID_CHOOSE_CARDS);
            break;

         case 282:
            lString = lResources.getText(R.string.R_STR_BID_NIL_HELP);
            break;

         case 283:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_NIL_HELP);
            break;

         case 284:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_6_HELP);
            break;

         case 285:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_7_HELP);
            break;

         case 286:
            lString = lResources.getText(R.string.R_STR_BID_BLIND_8_HELP);
            break;

         case 287:
            lString = lResources.getText(R.string.R_STR_BID_BOSTON_HELP);
            break;

         case 288:
            lString = lResources.getText(R.string.R_STR_BID_LITTLE_MOE_HELP);
            break;

         case 289:
            lString = lResources.getText(R.string.R_STR_BID_BIG_MOE_HELP);
            break;

         case 290:
            lString = lResources.getText(R.string.R_STR_BID_LITTLE_BEMO_HELP);
            break;

         case 291:
            lString = lResources.getText(R.string.R_STR_BID_BIG_BEMO_HELP);
            break;

         case 292:
            lString = lResources.getText(R.string.R_STR_BID_SHOW_CARDS_HELP);
            break;

         // Numbered bid help runs from 293 to 305 for bids 1 to 13, at 292 + n, so bid 7 is 299.
         case 293:
            lString = lResources.getText(R.string.R_STR_BID_1_HELP);
            break;

         case 294:
            lString = lResources.getText(R.string.R_STR_BID_2_HELP);
            break;

         case 295:
            lString = lResources.getText(R.string.R_STR_BID_3_HELP);
            break;

         case 296:
            lString = lResources.getText(R.string.R_STR_BID_4_HELP);
            break;

         case 297:
            lString = lResources.getText(R.string.R_STR_BID_5_HELP);
            break;

         case 298:
            lString = lResources.getText(R.string.R_STR_BID_6_HELP);
            break;

         case 299:
            lString = lResources.getText(R.string.R_STR_BID_7_HELP);
            break;

         case 300:
            lString = lResources.getText(R.string.R_STR_BID_8_HELP);
            break;

         case 301:
            lString = lResources.getText(R.string.R_STR_BID_9_HELP);
            break;

         case 302:
            lString = lResources.getText(R.string.R_STR_BID_10_HELP);
            break;

         case 303:
            lString = lResources.getText(R.string.R_STR_BID_11_HELP);
            break;

         case 304:
            lString = lResources.getText(R.string.R_STR_BID_12_HELP);
            break;

         case 305:
            lString = lResources.getText(R.string.R_STR_BID_13_HELP);
            break;

         case 306:
            lString = lResources.getText(R.string.R_STR_BID_CHOOSE_CARDS_HELP);
            break;

         case 307:
            lString = lResources.getText(R.string.R_STR_BID_PLAY_CARDS_HELP);
            break;

         case 308:
            lString = lResources.getText(R.string.R_STR_BID_REBID_HAND_HELP);
            break;

         // Guide entries run from 309 to 322, and some steps have two parts; step 2, for example,
         // is 310 and 311.
         case 309:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_1);
            break;

         case 310:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_2_1);
            break;

         case 311:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_2_2);
            break;

         case 312:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_3_1);
            break;

         case 313:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_3_2);
            break;

         case 314:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_4_1);
            break;

         case 315:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_4_2);
            break;

         case 316:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_5);
            break;

         case 317:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_6);
            break;

         case 318:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_7);
            break;

         case 319:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_8);
            break;

         case 320:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_9);
            break;

         case 321:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_10);
            break;

         case 322:
            lString = lResources.getText(R.string.R_STR_GUIDE_CARDVIEW_11);
            break;

         // Button help strings run from 323 to 339 and continue at 342 to 344, after the two
         // welcome strings at 340 and 341.
         case 323:
            lString = lResources.getText(R.string.R_STR_BUTTON_REVIEWHAND_HELP);
            break;

         case 324:
            lString = lResources.getText(R.string.R_STR_BUTTON_HINT_HELP);
            break;

         case 325:
            lString = lResources.getText(R.string.R_STR_BUTTON_DISPLAYPREFS_HELP);
            break;

         case 326:
            lString = lResources.getText(R.string.R_STR_BUTTON_HELP_HELP);
            break;

         case 327:
            lString = lResources.getText(R.string.R_STR_BUTTON_OPTIONS_HELP);
            break;

         case 328:
            lString = lResources.getText(R.string.R_STR_BUTTON_HOME_HELP);
            break;

         case 329:
            lString = lResources.getText(R.string.R_STR_BUTTON_CARDSET_HELP);
            break;

         case 330:
            lString = lResources.getText(R.string.R_STR_BUTTON_CARDBACK_HELP);
            break;

         case 331:
            lString = lResources.getText(R.string.R_STR_BUTTON_CARDTABLE_HELP);
            break;

         case 332:
            lString = lResources.getText(R.string.R_STR_BUTTON_BACKGROUND_HELP);
            break;

         case 333:
            lString = lResources.getText(R.string.R_STR_BUTTON_ENDDISP_HELP);
            break;

         case 334:
            lString = lResources.getText(R.string.R_STR_BUTTON_UNDOALL_HELP);
            break;

         case 335:
            lString = lResources.getText(R.string.R_STR_BUTTON_UNDO_HELP);
            break;

         case 336:
            lString = lResources.getText(R.string.R_STR_BUTTON_STOPUNDO_HELP);
            break;

         case 337:
            lString = lResources.getText(R.string.R_STR_BUTTON_REDO_HELP);
            break;

         case 338:
            lString = lResources.getText(R.string.R_STR_BUTTON_REDOALL_HELP);
            break;

         case 339:
            lString = lResources.getText(R.string.R_STR_BUTTON_ENDREVIEW_HELP);
            break;

         case 340:
            lString = lResources.getText(R.string.R_STR_WELCOME_1);
            break;

         case 341:
            lString = lResources.getText(R.string.R_STR_WELCOME_2);
            break;

         case 342:
            lString = lResources.getText(R.string.R_STR_BUTTON_MUSIC_HELP);
            break;

         case 343:
            lString = lResources.getText(R.string.R_STR_BUTTON_SOUNDFX_HELP);
            break;

         case 344:
            lString = lResources.getText(R.string.R_STR_BUTTON_PLAY_HELP);
            break;

         // 345 has no case and returns the app title; 346 to 350 follow on from it.
         case 346:
            lString = lResources.getText(R.string.R_STR_DETAILS);
            break;

         case 347:
            lString = lResources.getText(R.string.R_STR_PRIVACY_1);
            break;
            
         case 348:
            lString = lResources.getText(R.string.R_STR_PRIVACY_2);
            break;
            
         case 349:
            lString = lResources.getText(R.string.R_STR_PRIVACY);
            break;
            
         case 350:
            lString = lResources.getText(R.string.R_STR_CONSENT);
            break;
            
         // Any index without a case, negative values included, returns the app title instead of
         // failing.
         default:
            lString = lResources.getText(R.string.R_STR_APP_TITLE);
            break;
         }

      // getText can return styled text; toString keeps only the characters.
      return lString.toString();
      }
   }
