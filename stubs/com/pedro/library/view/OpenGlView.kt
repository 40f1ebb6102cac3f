// Stand-in for RootEncoder's OpenGlView (not served by the registries here): a plain SurfaceView
// that renders nothing.
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView

class OpenGlView(context: Context) : SurfaceView(context)
