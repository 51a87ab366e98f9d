/*
 * Sets up a surface view whose renderer draws nothing and only captures the OpenGL ES vendor and
 * renderer strings once the GL surface is created. Those strings are logged and stored through
 * DeviceInfoUtil under the keys gl_vendor and gl_renderer, and any exception while reading or
 * storing them is ignored.
 */
package com.norratro.sns;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.norratro.utils.android.DeviceInfoUtil;
import com.norratro.utils.android.RuntimeLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** <p>OpenGLESの情報を取得するGLSurfaceView。
 * <p>ゲームから利用する前提のクラスではないが、
 * GLSurfaceViewを利用するゲームはこのViewを利用することで、内部でOpenGLESの情報を保持することが可能となる。
 */
public class GameGLSurfaceView extends GLSurfaceView {

    /** Surfaceクラスコンストラクタ。
     * @param context アプリコンテキスト
     */
    public GameGLSurfaceView(Context context) {
        super(context);
        
        // OpenGLESの情報を取得のために、レンダラを設定
        setRenderer(new GlInfoRenderer());

    }

    /** レンダラクラス。
     */
    public class GlInfoRenderer implements Renderer {

        @Override
        public void onDrawFrame(GL10 gl) {
            // このメソッドは利用しない
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // このメソッドは利用しない
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            try {
            	RuntimeLog.d("onSurfaceCreated");
                // ベンダやレンダラをログ出力
            	RuntimeLog.d("vendor:"+gl.glGetString(GL10.GL_VENDOR));
            	RuntimeLog.d("renderer:"+gl.glGetString(GL10.GL_RENDERER));
            	
                // getContext() here is the enclosing view's context, reachable because the
                // renderer is a non-static inner class.
                DeviceInfoUtil.set(getContext(), "gl_vendor", gl.glGetString(GL10.GL_VENDOR));
                DeviceInfoUtil.set(getContext(), "gl_renderer", gl.glGetString(GL10.GL_RENDERER));
                
            } catch (Exception e) {
            }

        }
    }

}
