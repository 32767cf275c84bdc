/*
 * Holds one fixed-size block of atomic slots within a chain of segments, sized by
 * SemaphoreConstants.getSegmentSize. Cancelling a waiter at an index overwrites that slot with the
 * cancelled marker and then reports the cleaned slot to the Segment base.
 */
package sync;

import coroutines.CoroutineContext;

import internal.Segment;
import internal.Symbol;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends Segment {
   public final AtomicReferenceArray slots;

   public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
      super(id, prev, pointers);
      // The array and getNumberOfSlots read the same size, so any index valid for one is valid for
      // the other.
      this.slots = new AtomicReferenceArray(SemaphoreConstants.getSegmentSize());
   }

   @Override
   public int getNumberOfSlots() {
      return SemaphoreConstants.getSegmentSize();
   }

   @Override
   public void onCancellation(int index, Throwable cause, CoroutineContext context) {
      Symbol cancelled = SemaphoreConstants.getCancelled();
      this.getSlots().set(index, cancelled);
      this.onSlotCleaned();
   }

   public final AtomicReferenceArray getSlots() {
      return this.slots;
   }

   @Override
   public String toString() {
      return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
   }
}
