/*
 * Subclass of GlobalApplicationZ that declares no members of its own.
 */
package com.taldedex.usgp.en.ga2;

public class GameGA2Application extends GlobalApplicationZ {

}
