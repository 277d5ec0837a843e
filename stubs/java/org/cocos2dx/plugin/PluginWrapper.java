// Stand-in for the cocos2d-x plugin-x wrapper: it keeps the context and GL view it is given.
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PluginWrapper {

    static Context context;
    static GLSurfaceView glSurfaceView;

    public static void init(Context context) {
        // Unlike plugin-x, no main-thread Handler is created here.
        PluginWrapper.context = context;
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

}
