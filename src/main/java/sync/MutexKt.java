/*
 * Provides the factory that builds MutexImpl and two named Symbol markers, NO_OWNER and
 * ALREADY_LOCKED_BY_OWNER.
 */
package sync;

import internal.Symbol;

public abstract class MutexKt {
   public static final Symbol NO_OWNER = new Symbol("NO_OWNER");
   public static final Symbol ALREADY_LOCKED_BY_OWNER;

   public static final Mutex createMutex(boolean locked) {
      return (Mutex)(new MutexImpl(locked));
   }

   /**
    * Bit 0 of mask forces locked to false; createMutex$default(true, 1, null) returns an unlocked
    * mutex. The last argument is not checked here.
    */
   public static Mutex createMutex$default(boolean locked, int mask, Object unused) {
      if ((mask & 1) != 0) {
         locked = false;
      }

      return createMutex(locked);
   }

   public static final Symbol getNoOwner() {
      return NO_OWNER;
   }

   static {
      ALREADY_LOCKED_BY_OWNER = new Symbol("ALREADY_LOCKED_BY_OWNER");
   }
}
