/*
 * String constants shared across the program: two EXTRA_ keys, the name of a preferences store,
 * and three keys for entries inside that store.
 */
package de.symetix.deployplus;

public class DeployPlusDefinitions {

  public static final String EXTRA_APP = "DEPLOYPLUS_APP";
  public static final String EXTRA_APP_URL = "DEPLOYPLUS_APP_URL";

  public static final String PREFS_NAME = "USER_PREFS";
  public static final String PREF_CRASHREPORTER = "CRASHREPORTER";
  public static final String PREF_USERNAME = "USERNAME";
  public static final String PREF_PASSWORD = "PASSWORD";
}
