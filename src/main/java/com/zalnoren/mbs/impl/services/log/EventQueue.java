/*
 * Circular queue of dispatch events, each an Object pair with a LogEntryImpl at index 0 and its
 * target listener at index 1, held in the inherited array from first to last. removeBadListener
 * removes every pair for one listener and repacks the rest, and clear releases the entries and
 * resets the queue.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.event.Queue;

class EventQueue extends Queue {
  public EventQueue(int initial) {
    super(initial);
  }
  
  public void removeBadListener(Object badListener) {
    removeBadListener(badListener, super.first);
  }
  
  private void removeBadListener(Object badListener, int from) {
    if(super.count == 0) {
      return;
    }    
    int newLast = 0;
    // first greater than last means the entries wrap: they run from first to the array end, then
    // from 0 to last.
    if(super.first > super.last) {
      newLast = super.queue.length - 1;
      for(int i = super.first; i <= newLast;) {
        if(((Object[])super.queue[i])[1].equals(badListener)) {
          if(i == super.first) {
            super.queue[i] = null;  
            if(super.first == newLast) {
              super.first = 0;
              --super.count;
              newLast++;
              break;
            }
            ++i;
            ++super.first;
          } else if(i == newLast) {
            super.queue[i] = null;
            --newLast;
            ++i;
          } else {
            // A match in the middle shifts the rest of the tail segment left; i stays put, so the
            // entry moved into slot i is tested next.
            for(int j = i; j<newLast;) {
              super.queue[j] = super.queue[++j];
            }
            super.queue[newLast] = null;
            --newLast;
          }
          --super.count;
        } else {
          i++;
        }
      }
      // A front match is closed by shifting later entries left, and a kept entry moves into the
      // free slot after newLast while one exists. With length 5, first 3, last 1 and slot 4
      // removed, slot 0 moves to 4, slot 1 to 0, and last becomes 0.
      for(int i = 0; i<=super.last;) {
        if(((Object[])super.queue[i])[1].equals(badListener)) {
          if(i != super.last) {
            for(int j = i; j<super.last;) {
              super.queue[j] = super.queue[++j];
            }
          }
          super.queue[super.last] = null;
          --super.last;
          --super.count;
        } else {
          if(newLast < (super.queue.length - 1)) {
            super.queue[++newLast] = super.queue[i];
            for(int j = i; j<super.last;) {
              super.queue[j] = super.queue[++j];
            }
            super.queue[super.last] = null;
            --super.last;
          } else {
            if(newLast == super.queue.length) {
              super.first = 0;
              removeBadListener(badListener, i + 1);
              return;
            } else {
              i++;
            }
          }
        }
      }
      // Both segments emptied (newLast past the array end) keeps the empty state, first 0, last -1.
      if(super.last == -1 && super.count > 0) {
        // If the front segment was emptied but entries remain, the queue is contiguous from first
        // to newLast.
        super.last = newLast;
      }
    } else {
      // For an unwrapped queue, removing the only entry resets it to first 0, last -1.
      for(int i = from; i <= super.last; ) {
        if(((Object[])super.queue[i])[1].equals(badListener)) {
          if(i == super.first) { 
            super.queue[i] = null;             
            if(super.first == super.last) {
              super.first = 0;
              super.last = -1;
            } else {
              ++super.first;
              ++i;
            }
          } else if(i == super.last) {
            super.queue[i] = null;
            --super.last;
          } else {
            for(int j = i; j<super.last;) {
              super.queue[j] = super.queue[++j];
            }
            super.queue[super.last] = null;
            --super.last;            
          }
          --super.count;
        } else {
          ++i;
        }
      }
    }
  }
  
  public void clear() {
    while(super.count > 0) {
      LogEntryImpl logEntry = (LogEntryImpl)((Object[])super.queue[super.first])[0];
      // Entries still marked referenced are not released; only their slot is nulled.
      if(!logEntry.referenced) {
        logEntry.release();
      }
      // Walks from first and wraps at the array end, so all count entries are visited.
      super.queue[super.first++] = null;
      if (super.first == super.queue.length) {
        super.first = 0;
      }      
      --super.count;          
    }
    
    // An array that grew past the initial capacity is replaced by one of that capacity.
    if(super.queue.length > super.initial){
      super.queue = new Object[super.initial];
      super.count = 0;
    }
    
    first = 0;
    last = -1;
  }
}
