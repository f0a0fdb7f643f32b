/*
 * Timer reporting CPU time of the current thread through native Windows calls, handed out only by
 * a factory that returns null when the native side reports no support or throws.
 */
package com.ibm.xsp.debug.timers;

import com.ibm.commons.util.profiler.HighResolutionTimer;
import com.ibm.domino.napi.c.WinUtil;

public class WindowsCPUCounter implements HighResolutionTimer {
    public static final HighResolutionTimer createCPUCounter() {
        try {
            // First, instanciate the counter
            WindowsCPUCounter timer = new WindowsCPUCounter();
            if(!timer.isAvailable()){
                return null;            
            }
				return timer;
        } catch(Throwable e) {
				return null;
        }
    }
    
    public WindowsCPUCounter(){
    }
    
    public boolean isAvailable() {
        return hasCurrentThreadCPUTime();
    }
    
    // CPU time mode
    public int getTimerMode() {
        return 1;
    }
    
    public long getTime() {
        // Integer division of the native count by 1000, so a count of 2,500 yields 2.
        return getCount()/1000;
    }
    
    private boolean hasCurrentThreadCPUTime() {
        // JNI call
        return WinUtil.CPUCounterhasCurrentThreadCPUTime();
    }
    
    private long getCount() {
        // JNI call
        return WinUtil.CPUCounterGetCount();
    }
    
}
