package com.taldedex.usgp.en.ga2;

import android.app.Application;

/**
 * The application class the manifest names (through GameGA2Application).
 */
public class GlobalApplicationZ extends Application {

}
