/*
 * Holds an equalizer state value and sends it to the framework's SetGEQState command once, at
 * construction; the value cannot be changed afterwards.
 */
package com.pellatia.utils;

public final class EqualizerState {
   private int geqState;
   private CCommandFramework framework;

   public EqualizerState(int geqState, CCommandFramework framework) {
      this.geqState = geqState;
      this.framework = framework;
      this.framework.Pellatia_Command_SetGEQState(this.geqState);
   }

   public final int getGeqState() {
      return this.geqState;
   }
}
