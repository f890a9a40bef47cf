/*
 * Empty subclass of Application that adds nothing of its own.
 */
package com.taldedex.usgp.en.ga2;

import com.zenravio.engine10.Application;

public class GA2GameApplication extends Application {

}
