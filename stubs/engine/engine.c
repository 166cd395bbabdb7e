/*
 * STAND-IN for the game's native engine, which is not part of this build and is not rebuilt here.
 * It implements each native method that AppRenderer calls, keeps the little state that these calls
 * carry, answers through AppRenderer's fromJNI callbacks and writes the session file, so that the
 * Java side runs as it does with the real engine. Every call but JNIRender logs one line, tag
 * "engine", through android.util.Log.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

// Glyph canvas width, the row stride of the pixel buffer
#define KMaxCharacterWidth 128

// Engine constants shared with AppRenderer
#define KTitleStringIndex 227
#define KExitStringIndex 5
#define KExitDialogType 8
#define KExitDialogButtons 1
#define KSoundIdCardTapped 6
#define KSoundFlagDisableUserSetting 2
#define KKeyBack 4
#define KPointerDown 0
#define KKeyDown 1
#define KCommandClaimReward 8
#define KMaxTextures 32

// Session and display state
static char iSessionPath[1024];
static int iFlags;
static int iScreenWidth, iScreenHeight, iBannerWidth, iBannerHeight;
static long iFrames, iTaps;
static int iLastTapX, iLastTapY;
static int iRewards, iLastCommand;

// Textures recorded through JNISetBitmapInfo: index, name, width, height
static int iTextures[KMaxTextures][4];
static int iTextureCount;

// The title as loaded and measured at initialisation
static char iTitle[256];
static int iTitleWidth, iTitlePixels;

// Log one line through android.util.Log, tag "engine"
static void logLine(JNIEnv *aEnv, const char *aFormat, ...)
   {
   char lText[1024];
   va_list lArgs;
   va_start(lArgs, aFormat);
   vsnprintf(lText, sizeof(lText), aFormat, lArgs);
   va_end(lArgs);
   jclass lLog = (*aEnv)->FindClass(aEnv, "android/util/Log");
   jmethodID lInfo = (*aEnv)->GetStaticMethodID(aEnv, lLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
   (*aEnv)->CallStaticIntMethod(aEnv, lLog, lInfo, (*aEnv)->NewStringUTF(aEnv, "engine"), (*aEnv)->NewStringUTF(aEnv, lText));
   }

// Look up a callback of the renderer
static jmethodID callback(JNIEnv *aEnv, jobject aRenderer, const char *aName, const char *aSignature)
   {
   return (*aEnv)->GetMethodID(aEnv, (*aEnv)->GetObjectClass(aEnv, aRenderer), aName, aSignature);
   }

// Call a void callback of the renderer
static void callVoid(JNIEnv *aEnv, jobject aRenderer, const char *aName, const char *aSignature, ...)
   {
   va_list lArgs;
   va_start(lArgs, aSignature);
   (*aEnv)->CallVoidMethodV(aEnv, aRenderer, callback(aEnv, aRenderer, aName, aSignature), lArgs);
   va_end(lArgs);
   }

// Call an int callback of the renderer
static jint callInt(JNIEnv *aEnv, jobject aRenderer, const char *aName, const char *aSignature, ...)
   {
   va_list lArgs;
   va_start(lArgs, aSignature);
   jint lResult = (*aEnv)->CallIntMethodV(aEnv, aRenderer, callback(aEnv, aRenderer, aName, aSignature), lArgs);
   va_end(lArgs);
   return lResult;
   }

// Load a string by index through fromJNILoadString
static jstring loadString(JNIEnv *aEnv, jobject aRenderer, int aIndex)
   {
   return (jstring)(*aEnv)->CallObjectMethod(aEnv, aRenderer, callback(aEnv, aRenderer, "fromJNILoadString", "(I)Ljava/lang/String;"), aIndex);
   }

// The characters of a Java string as a char array
static jcharArray charArray(JNIEnv *aEnv, jstring aString, int aStart, int aLength)
   {
   jcharArray lArray = (*aEnv)->NewCharArray(aEnv, aLength);
   const jchar *lChars = (*aEnv)->GetStringChars(aEnv, aString, NULL);
   (*aEnv)->SetCharArrayRegion(aEnv, lArray, 0, aLength, lChars + aStart);
   (*aEnv)->ReleaseStringChars(aEnv, aString, lChars);
   return lArray;
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIInit(JNIEnv *aEnv, jobject aRenderer, jstring aServerListPath, jstring aSessionListPath, jint aFlags, jintArray aPixels)
   {
   // Keep the session path and the flags, start from a clean state
   const char *lPath = (*aEnv)->GetStringUTFChars(aEnv, aSessionListPath, NULL);
   snprintf(iSessionPath, sizeof(iSessionPath), "%s", lPath);
   (*aEnv)->ReleaseStringUTFChars(aEnv, aSessionListPath, lPath);
   iFlags = aFlags;
   iFrames = iTaps = 0;
   iLastTapX = iLastTapY = -1;
   iRewards = iLastCommand = iTextureCount = 0;
   iTitleWidth = iTitlePixels = 0;

   // Restore the counters of a saved session
   FILE *lFile = fopen(iSessionPath, "r");
   if (lFile != NULL)
      {
      char lLine[1024];
      while (fgets(lLine, sizeof(lLine), lFile) != NULL)
         {
         sscanf(lLine, "frames=%ld", &iFrames);
         sscanf(lLine, "taps=%ld", &iTaps);
         }
      fclose(lFile);
      }

   // Load the title
   jstring lTitle = loadString(aEnv, aRenderer, KTitleStringIndex);
   const char *lTitleUtf = (*aEnv)->GetStringUTFChars(aEnv, lTitle, NULL);
   snprintf(iTitle, sizeof(iTitle), "%s", lTitleUtf);
   (*aEnv)->ReleaseStringUTFChars(aEnv, lTitle, lTitleUtf);

   // Draw each title character with a loaded font and count the glyph pixels read back
   jint lFont = callInt(aEnv, aRenderer, "fromJNILoadFont", "(III)I", 48, 0, 0);
   jsize lLength = (*aEnv)->GetStringLength(aEnv, lTitle);
   jint lPixels[KMaxCharacterWidth * KMaxCharacterWidth];
   for (int ii = 0; ii < lLength; ++ii)
      {
      jcharArray lChar = charArray(aEnv, lTitle, ii, 1);
      jint lSize = callInt(aEnv, aRenderer, "fromJNIDrawCharacter", "([CI)I", lChar, lFont);
      int lWidth = lSize & 0xffff;
      int lHeight = lSize >> 16;
      iTitleWidth += lWidth;
      if (lWidth > 0)
         {
         if (lHeight > KMaxCharacterWidth) lHeight = KMaxCharacterWidth;
         (*aEnv)->GetIntArrayRegion(aEnv, aPixels, 0, lHeight * KMaxCharacterWidth, lPixels);
         for (int pp = 0; pp < lHeight * KMaxCharacterWidth; ++pp) if (lPixels[pp] != 0) ++iTitlePixels;
         }
      (*aEnv)->DeleteLocalRef(aEnv, lChar);
      }
   callVoid(aEnv, aRenderer, "fromJNIDeleteFont", "(I)V", lFont);

   // Ask for the font pages and the textures
   for (int bb = 100; bb <= 104; ++bb) callVoid(aEnv, aRenderer, "fromJNILoadBitmap", "(I)V", bb);
   for (int bb = 2; bb <= 15; ++bb) callVoid(aEnv, aRenderer, "fromJNILoadBitmap", "(I)V", bb);

   logLine(aEnv, "JNIInit session=%s flags=%d frames=%ld taps=%ld title=%s titlewidth=%d titlepixels=%d textures=%d",
      iSessionPath, iFlags, iFrames, iTaps, iTitle, iTitleWidth, iTitlePixels, iTextureCount);
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNISetBitmapInfo(JNIEnv *aEnv, jobject aRenderer, jint aTextureIndex, jint aTexture, jint aWidth, jint aHeight)
   {
   // Record the texture
   if (iTextureCount < KMaxTextures)
      {
      iTextures[iTextureCount][0] = aTextureIndex;
      iTextures[iTextureCount][1] = aTexture;
      iTextures[iTextureCount][2] = aWidth;
      iTextures[iTextureCount][3] = aHeight;
      ++iTextureCount;
      }
   logLine(aEnv, "JNISetBitmapInfo index=%d texture=%d size=%dx%d", aTextureIndex, aTexture, aWidth, aHeight);
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIResize(JNIEnv *aEnv, jobject aRenderer, jint aPixelsXY, jint aBannerXY, jintArray aPixels)
   {
   // Unpack height << 16 | width
   iScreenWidth = aPixelsXY & 0xffff;
   iScreenHeight = (aPixelsXY >> 16) & 0xffff;
   iBannerWidth = aBannerXY & 0xffff;
   iBannerHeight = (aBannerXY >> 16) & 0xffff;
   logLine(aEnv, "JNIResize screen=%dx%d banner=%dx%d", iScreenWidth, iScreenHeight, iBannerWidth, iBannerHeight);
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIRender(JNIEnv *aEnv, jobject aRenderer)
   {
   // Count the frame and apply the music setting, music on
   ++iFrames;
   callVoid(aEnv, aRenderer, "handlePauseResumeBackgroundMusic", "(II)V", 0, KSoundFlagDisableUserSetting);
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIPointerEvent(JNIEnv *aEnv, jobject aRenderer, jint aPointerType, jint aX, jint aY, jintArray aPixels)
   {
   logLine(aEnv, "JNIPointerEvent type=%d x=%d y=%d", aPointerType, aX, aY);
   if (aPointerType != KPointerDown) return;

   // A tap in the banner strip opens the market place, any other plays the card tapped sound
   ++iTaps;
   iLastTapX = aX;
   iLastTapY = aY;
   if (aY >= iScreenHeight - iBannerHeight)
      {
      callVoid(aEnv, aRenderer, "fromJNIDisplayMarketPlace", "(I)V", 0);
      }
   else
      {
      callVoid(aEnv, aRenderer, "fromJNIPlaySound", "(I)V", KSoundIdCardTapped);
      }
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIKeyEvent(JNIEnv *aEnv, jobject aRenderer, jint aEventType, jint aChar, jintArray aPixels)
   {
   logLine(aEnv, "JNIKeyEvent type=%d key=%d", aEventType, aChar);

   // The back key asks to exit: the dialog text first, then the dialog
   if ((aEventType == KKeyDown) && (aChar == KKeyBack))
      {
      jstring lText = loadString(aEnv, aRenderer, KExitStringIndex);
      jsize lLength = (*aEnv)->GetStringLength(aEnv, lText);
      callVoid(aEnv, aRenderer, "fromJNIDialogMessage", "([CI)V", charArray(aEnv, lText, 0, lLength), lLength);
      callVoid(aEnv, aRenderer, "fromJNIDisplayDialog", "(II)V", KExitDialogType, KExitDialogButtons);
      }
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIHandleCommand(JNIEnv *aEnv, jobject aRenderer, jint aCommand, jintArray aPixels)
   {
   // Keep the command and count the reward claims
   iLastCommand = aCommand;
   if (aCommand == KCommandClaimReward) ++iRewards;
   logLine(aEnv, "JNIHandleCommand command=%d", aCommand);
   }

JNIEXPORT void JNICALL Java_com_bradelia_spadesvfree_AppRenderer_JNIExternalize(JNIEnv *aEnv, jobject aRenderer)
   {
   // The session as key=value lines
   char lText[4096];
   int lSize = snprintf(lText, sizeof(lText), "flags=%d\nscreen=%dx%d\nbanner=%dx%d\nframes=%ld\ntaps=%ld\nlasttap=%d,%d\ntextures=",
      iFlags, iScreenWidth, iScreenHeight, iBannerWidth, iBannerHeight, iFrames, iTaps, iLastTapX, iLastTapY);
   for (int tt = 0; tt < iTextureCount; ++tt)
      {
      lSize += snprintf(lText + lSize, sizeof(lText) - lSize, "%s%d:%d:%dx%d", tt > 0 ? " " : "",
         iTextures[tt][0], iTextures[tt][1], iTextures[tt][2], iTextures[tt][3]);
      }
   lSize += snprintf(lText + lSize, sizeof(lText) - lSize, "\ntitle=%s\ntitlewidth=%d\ntitlepixels=%d\nrewards=%d\nlastcommand=%d\n",
      iTitle, iTitleWidth, iTitlePixels, iRewards, iLastCommand);

   // Write the session file
   FILE *lFile = fopen(iSessionPath, "w");
   int lWritten = lFile != NULL;
   if (lWritten)
      {
      fwrite(lText, 1, lSize, lFile);
      fclose(lFile);
      }

   // Hand the same bytes to the renderer
   jbyteArray lData = (*aEnv)->NewByteArray(aEnv, lSize);
   (*aEnv)->SetByteArrayRegion(aEnv, lData, 0, lSize, (const jbyte *)lText);
   callVoid(aEnv, aRenderer, "fromJNIExternalize", "([B)V", lData);
   logLine(aEnv, "JNIExternalize %s %s(%d bytes):\n%s", iSessionPath, lWritten ? "" : "not written ", lSize, lText);
   }
