package galmelin.jobs;

// this class is thrown if enqueueOnce() is invoked with a job that's already queued.
// it's just a 'symbolic' exception there is no reason or message to go with it
public class AlreadyQueuedException extends Exception {};
