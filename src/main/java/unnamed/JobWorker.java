/*
 * Runs IoRunnable jobs taken by index from a shared list, so several workers built with the same
 * counter, error slot and list split that list between them. The counter array is both the next
 * index and the lock for both shared arrays. Jobs already running in other workers still finish
 * after a failure; no new ones start.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

class JobWorker implements Runnable {
   final int[] counter;
   final IOException[] firstError;
   final List jobs;

   JobWorker(int[] counter, IOException[] firstError, List jobs) {
      this.counter = counter;
      this.firstError = firstError;
      this.jobs = jobs;
   }

   // Workers share the counter; the first failure stops all of them.
   @Override
   public void run() {
      while(true) {
         IoRunnable job;
         synchronized(this.counter) {
            if(this.firstError[0] != null || this.counter[0] >= this.jobs.size()) {
               return;
            }

            // Reading and advancing the index under one lock means each job is handed to exactly
            // one worker.
            job = (IoRunnable)this.jobs.get(this.counter[0]++);
         }

         try {
            job.run();
         } catch (IOException e) {
            synchronized(this.counter) {
               // Only the earliest failure is kept; later ones from other workers are dropped.
               if(this.firstError[0] == null) {
                  this.firstError[0] = e;
               }
            }
            return;
         } catch (RuntimeException e) {
            synchronized(this.counter) {
               if(this.firstError[0] == null) {
                  // A runtime exception is stored as an IOException carrying its text, so the
                  // error slot holds a single type.
                  this.firstError[0] = new IOException(e.toString());
               }
            }
            return;
         }
      }
   }
}
