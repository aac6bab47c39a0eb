/*
 * Stand-in for the Baidu game SDK (sign-in, billing, ads), not the SDK: the application base class.
 */
package com.baidu.gamesdk;

import android.app.Application;

public class BDGameApplication extends Application {
}
