/*
 * Holds up to six ints in a fixed array where -1 marks an empty slot; add fills the lowest empty
 * slot and removeAt shifts later values left to close the gap.
 */
package com.Belbeto.audio;

public final class SlotBuffer {
   String label;
   int count;
   // Six slots; -1 marks an empty one
   int[] slots;
   int colorIndex;
   static final int[] palette = new int[]{16711680, 43520, 255, 13421568};

   SlotBuffer(String label) {
      this.label = label;
      this.slots = new int[6];

      for(int i = 0; i < 6; ++i) {
         this.slots[i] = -1;
      }
   }

   /**
    * When all six slots are filled, the value is dropped without notice.
    */
   final void add(int value) {
      int freeIndex = -1;

      for(int i = 0; i < 6; ++i) {
         if(this.slots[i] == -1) {
            freeIndex = i;
            break;
         }
      }

      if(freeIndex > -1) {
         this.slots[freeIndex] = value;
      }

   }

   /**
    * Removing index 1 from [4,7,9,-1,-1,-1] leaves [4,9,-1,-1,-1,-1] and returns 7.
    */
   final int removeAt(int index) {
      int removed = this.slots[index];

      for(int i = index; i < 5; ++i) {
         this.slots[i] = this.slots[i + 1];
      }

      this.slots[5] = -1;
      return removed;
   }

   final int firstFreeSlot() {
      for(int i = 0; i < 6; ++i) {
         if(this.slots[i] == -1) {
            return i;
         }
      }

      // 6 means full, one past the last index.
      return 6;
   }

   final int total() {
      int sum = 0;

      for(int i = 0; i < 6; ++i) {
         if(this.slots[i] != -1) {
            sum += this.slots[i];
         }
      }

      return sum;
   }
}
