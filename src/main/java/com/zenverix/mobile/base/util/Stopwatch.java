package com.zenverix.mobile.base.util;

/**
 * A simple utility class for capturing time.
 * 
 */
public class Stopwatch
{
    private long  _startTime = 0;
    private long  _stopTime = 0;
    private boolean _isRunning = false;
    
    /**
     * Instantiates a Stopwatch and starts it.
     */
    public Stopwatch()
    {
        this(true);
    }
    
    /**
     * The argument is ignored, and the stopwatch always starts.
     */
    public Stopwatch(boolean start)
    {
        start();
    }
    
    /**
     * Starts the stopwatch and records the time.
     */
    public void start()
    {
        _startTime = System.currentTimeMillis();
        _isRunning = true;
    }

    /**
     * Pauses the stopwatch and records the time. 
     */
    public void stop()
    {
        // Calling stop again overwrites the stop time, so the elapsed time is measured from start
        // to the latest stop.
        _stopTime = System.currentTimeMillis();
        _isRunning = false;
    }

    /**
     * Resumes the stopwatch.
     */
    public void resume()
    {
        // The start is moved forward by the paused interval, so the paused time is not included
        // in the elapsed time.
        if (!_isRunning)
        {
            _startTime += System.currentTimeMillis() - _stopTime;
        }
        _stopTime = 0;
        _isRunning = true;
    }

    /**
     * Resets the counter and starts it again.
     */
    public void reset()
    {
        stop();
        start();
    }

    /**
     * @return     the total number of milliseconds elapsed.
     */
    public long getElapsedTime()
    {
        // While running, the result is the current time minus the start. When stopped, it is the
        // fixed span from start to stop.
        return _isRunning ? System.currentTimeMillis() - _startTime : _stopTime - _startTime;
    }

    /**
     * @return     the total number of seconds elapsed.
     */
    public double getElapsedTimeInSeconds()
    {
        return _isRunning ? (System.currentTimeMillis() - _startTime) / 1000.0 : (_stopTime - _startTime) / 1000.0;
    }
}
