package com.ibm.xsp.debug.timers;

import com.ibm.commons.util.profiler.HighResolutionTimer;
import com.ibm.domino.napi.c.WinUtil;

public class WindowsPerformanceCounter implements HighResolutionTimer {
    /**
     * Null when the native call fails or reports a zero frequency.
     */
    public static final HighResolutionTimer createHighResolutionCounter() {
        try {
            // First, instanciate the counter
            WindowsPerformanceCounter timer = new WindowsPerformanceCounter();
            if(!timer.isAvailable()){
                return null;            
            }
            return timer;
        } catch(Throwable e) {
            return null;
        }
    }
    
    /**
     * Ticks per second read once at construction; getTime divides by it, so it must stay positive.
     */
    private long frequency = 0;
    
    public WindowsPerformanceCounter(){
        this.frequency = getCounterFrequency();
    }
    
    public boolean isAvailable() {
        if(frequency > 0){
            return true;
        }
        return false;
    }
    
    // Real time mode
    public int getTimerMode() {
        return 0;
    }
    
    // Counter ticks converted to microseconds
    public long getTime() {
        // Scaled before dividing to keep precision: 5,000 ticks at 10 MHz gives 500 microseconds;
        // whole seconds and the remainder are scaled apart so large counts stay in range.
        long count = getCount();
        return (count / frequency) * (1000L * 1000L) + ((count % frequency) * (1000L * 1000L))/frequency;
    }
    
    private long getCount() {
        // JNI call
        return WinUtil.PerformanceCounterGetCount();
    }
    
    private long getCounterFrequency() {
        // JNI call
        return WinUtil.PerformanceCounterGetCounterFrequency();
    }
}
