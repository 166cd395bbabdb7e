/*
 * STAND-IN for GLSurfaceView's GL thread and the GPU, which the Android host here (Robolectric, with
 * no EGL) does not have and which are not rebuilt. It takes the renderer that setRenderer stored in
 * a GLSurfaceView and drives it as the GL thread does: onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame, with a GL10 that hands out texture names 1, 2, 3... and records every call.
 */
package stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLThreadStandIn implements InvocationHandler
   {
   // The renderer found in the view
   public final GLSurfaceView.Renderer iRenderer;

   // The GL10 handed to the renderer
   public final GL10 iGl;

   // Every GL call as "name [arguments]"
   public final List<String> iCalls = new ArrayList<>();

   // Next texture name from glGenTextures
   private int iNextTextureName = 1;

   // Take the renderer that setRenderer stored in the view
   public GLThreadStandIn(GLSurfaceView aView) throws ReflectiveOperationException
      {
      Field lField = GLSurfaceView.class.getDeclaredField("mRenderer");
      lField.setAccessible(true);
      iRenderer = (GLSurfaceView.Renderer)lField.get(aView);
      if (iRenderer == null) throw new IllegalStateException("setRenderer was not called on this GLSurfaceView");
      iGl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
      }

   // Create the surface and give its size
   public void createSurface(int aWidth, int aHeight)
      {
      // Passes a null EGLConfig on the caller's thread, unlike GLSurfaceView's GL thread, which
      // passes the chosen config on its own thread.
      iRenderer.onSurfaceCreated(iGl, null);
      iRenderer.onSurfaceChanged(iGl, aWidth, aHeight);
      }

   // Draw a number of frames
   public void drawFrames(int aCount)
      {
      for (int ii = 0; ii < aCount; ++ii) iRenderer.onDrawFrame(iGl);
      }

   // Record the call, glGenTextures fills in new names
   @Override
   public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
      {
      if (aMethod.getName().equals("glGenTextures"))
         {
         int[] lNames = (int[])aArgs[1];
         int lOffset = (Integer)aArgs[2];
         for (int ii = 0; ii < (Integer)aArgs[0]; ++ii) lNames[lOffset + ii] = iNextTextureName++;
         }
      iCalls.add(aMethod.getName() + " " + Arrays.deepToString(aArgs == null ? new Object[0] : aArgs));
      Class<?> lType = aMethod.getReturnType();
      // Every query answers false, 0 or null, unlike a real GL10, which returns live state.
      if (lType == boolean.class) return false;
      if (lType == int.class) return 0;
      return null;
      }
   }
