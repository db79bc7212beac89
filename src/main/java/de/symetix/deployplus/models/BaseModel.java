/*
 * Base for models filled from a JSONObject. Subclasses implement parseModel and read each field
 * through the typed getters here, which never throw. A null object, or a key that is missing or
 * holds JSON null, yields the default (0, false or ""). A value that cannot be converted prints a
 * stack trace and also yields the default.
 */
package de.symetix.deployplus.models;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

  public abstract void parseModel(JSONObject pJSON);

  public int getInt(JSONObject pJSON, String pKey) {
    int result = 0;

    // isNull covers both an absent key and an explicit JSON null. A numeric string such as "12" is
    // converted to 12 by getInt, while "abc" throws and leaves 0.
    if (pJSON != null && !pJSON.isNull(pKey)) {
      try {
        result = pJSON.getInt(pKey);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  public long getLong(JSONObject pJSON, String pKey) {
    long result = 0;

    if (pJSON != null && !pJSON.isNull(pKey)) {
      try {
        result = pJSON.getLong(pKey);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  public boolean getBoolean(JSONObject pJSON, String pKey) {
    boolean result = false;

    if (pJSON != null && !pJSON.isNull(pKey)) {
      try {
        result = pJSON.getBoolean(pKey);
      } catch (JSONException e) {
        e.printStackTrace();

        // try it as int
        try {
          // This is the fallback for values getBoolean rejects, such as numbers. A stored 1 gives
          // true, and 0 or a negative number gives false. If this also fails, the result stays
          // false.
          result = pJSON.getInt(pKey) > 0 ? true : false;
        } catch (JSONException e2) {
          e2.printStackTrace();
        }
      }
    }

    return result;
  }

  public String getString(JSONObject pJSON, String pKey) {
    String result = "";

    if (pJSON != null && !pJSON.isNull(pKey)) {
      try {
        result = pJSON.getString(pKey);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

}
