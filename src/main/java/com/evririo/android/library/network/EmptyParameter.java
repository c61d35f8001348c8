/*
 * A Parameter whose getParameters returns a new, empty map on each call.
 */
package com.evririo.android.library.network;

import java.util.HashMap;

public class EmptyParameter implements Parameter {

   @Override
   public HashMap<String, String> getParameters() {
      return new HashMap<String, String>();
   }
}
