/*
 * Wraps StorageCleaner.cleanOldRecordings in a Runnable so that startCleaning can run the deletion
 * on a separate thread.
 */
package polis.app.callrecorder.storage;

class CleanerRunnable implements Runnable {
    final StorageCleaner cleaner;

    CleanerRunnable(StorageCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void run()
    {
        cleaner.cleanOldRecordings();
    }
}
