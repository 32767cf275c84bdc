/*
 * Declares a lock that can record an owner, with a lock call that takes a continuation, plus a
 * bridge for calling unlock with the owner argument left out.
 */
package sync;

import coroutines.Continuation;

public interface Mutex {
   Object lock(Object owner, Continuation continuation);

   boolean isLocked();

   void unlock(Object owner);

   public abstract static class MutexDefaults {
      // Default-argument bridge: bit 0 of the mask means the owner was omitted
      public static void unlock$default(Mutex mutex, Object owner, int mask, Object unused) {
         if (unused != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
         }
         mutex.unlock((mask & 1) != 0 ? null : owner);
      }
   }
}
